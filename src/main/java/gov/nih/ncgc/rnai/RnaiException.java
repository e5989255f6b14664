/*
 * Checked exception that carries a message, a cause, or both, so callers must catch or declare it.
 */
package gov.nih.ncgc.rnai;

/**
 * <p/>
 * A convenience class for Exceptions
 */
public class RnaiException extends Exception {
    public RnaiException(String msg) {
        super(msg);
    }

    public RnaiException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public RnaiException(Throwable throwable) {
        super(throwable);
    }
}
