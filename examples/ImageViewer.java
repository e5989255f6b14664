import gov.nih.ncgc.imaging.ImagePanel;

import java.awt.Container;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Opens the TIFF named on the command line in an ImagePanel, with the panel's histogram box on the
 * frame's glass pane: its range slider rescales the display, a click on its border hides it.
 */
public class ImageViewer {
    public static void main (String[] argv) throws Exception {
        ImagePanel panel = new ImagePanel ();
        panel.setImage(new File (argv[0]));
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame (argv[0] + " (" + panel.getResWidth() + " x "
                                       + panel.getResHeight() + " " + panel.getUnit() + ")");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.getContentPane().add(new JScrollPane (panel));
            frame.setSize(800, 600);
            frame.setVisible(true);

            var box = panel.getHistogramGlassBox();
            box.setVisible(true);
            box.showOnGlassPane((Container)frame.getGlassPane(), 10, 10);
        });
    }
}
