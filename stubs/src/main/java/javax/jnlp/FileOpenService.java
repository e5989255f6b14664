/*
 * Stand-in for Java Web Start's javax.jnlp.FileOpenService: a JFileChooser in the given folder,
 * showing files with the given extensions; null when the user cancels.
 */
package javax.jnlp;

import java.io.File;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public interface FileOpenService {

    default FileContents openFileDialog (String path, String[] extensions) {
        JFileChooser chooser = new JFileChooser (path);
        chooser.setFileFilter(new FileNameExtensionFilter ("Structure files", extensions));
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        File file = chooser.getSelectedFile();
        return new FileContents () {
            public String getName () {
                return file.getName();
            }
            public boolean canRead () {
                return file.canRead();
            }
            public java.io.InputStream getInputStream () throws java.io.IOException {
                return new java.io.FileInputStream (file);
            }
        };
    }
}
