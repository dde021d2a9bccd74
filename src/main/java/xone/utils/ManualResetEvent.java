package xone.utils;

/**
 * A gate threads wait on: set() opens it and lets every waiter through until reset() closes it
 * again.
 */
public class ManualResetEvent {
    private final Object m_lock = new Object();
    private volatile boolean m_bSignaled;

    public ManualResetEvent(boolean bInitialState) {
        m_bSignaled = bInitialState;
    }

    public void set() {
        synchronized (m_lock) {
            m_bSignaled = true;
            m_lock.notifyAll();
        }
    }

    public void reset() {
        synchronized (m_lock) {
            m_bSignaled = false;
        }
    }

    /**
     * Blocks until the event is set.
     */
    public void waitOne() throws InterruptedException {
        synchronized (m_lock) {
            while (!m_bSignaled)
                m_lock.wait();
        }
    }
}
