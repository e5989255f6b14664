/*
 * Stand-in for Java Web Start's javax.jnlp.ServiceManager (the Web Start host is gone from the
 * JDK and no registry serves it). It knows one service, "javax.jnlp.FileOpenService", which opens
 * files through a JFileChooser.
 */
package javax.jnlp;

public final class ServiceManager {

    private ServiceManager () {
    }

    public static Object lookup (String name) {
        if ("javax.jnlp.FileOpenService".equals(name)) {
            return new FileOpenService () { };
        }
        throw new IllegalArgumentException ("Unavailable service: " + name);
    }
}
