/*
 * Counts active workers under this object's monitor so other threads can block until a worker has
 * begun or the count falls to zero; an interrupt ends either wait early and silently.
 */
package gov.nih.ncgc.util.threads;

public class Done {

    public synchronized void waitDone() {
        try {
            while (_activeThreads > 0)
                wait();
        } catch (InterruptedException ignore) {
        }
    }

    public synchronized void waitBegin() {
        try {
            while (!_started)
                wait();
        } catch (InterruptedException ignore) {
        }
    }

    public synchronized void workerBegin() {
        _activeThreads++;
        _started = true;
        notifyAll();
    }

    public synchronized void workerEnd() {
        _activeThreads--;
        notifyAll();
    }

    /**
     * Clears the count only; _started stays true, so waitBegin no longer blocks.
     */
    public synchronized void reset() {
        _activeThreads = 0;
    }

    private int _activeThreads = 0;
    private boolean _started = false;
}
