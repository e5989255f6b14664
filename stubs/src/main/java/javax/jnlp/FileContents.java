/*
 * Stand-in for Java Web Start's javax.jnlp.FileContents: a file the user chose, by name and
 * content.
 */
package javax.jnlp;

import java.io.IOException;
import java.io.InputStream;

public interface FileContents {
    String getName () throws IOException;

    boolean canRead () throws IOException;

    InputStream getInputStream () throws IOException;
}
