package weblogic.jsp.internal.client;

/**
 * Counts the jobs a caller waits for: each job increments it when the waiter is added and
 * decrements it when the job ends. A job that fails also marks the waiter failed.
 */
public class JobWaiter
{
    private int     _pending;
    private boolean _failed;

    public synchronized void increment()
    {
        _pending++;
    }

    public synchronized void decrement()
    {
        _pending--;
        // Using <= rather than == means a surplus decrement still wakes the waiters.
        if (_pending <= 0)
        {
            notifyAll();
        }
    }

    public synchronized void fail()
    {
        _failed = true;
    }

    public synchronized int getPending()
    {
        return _pending;
    }

    /**
     * Waits until no job is pending or the timeout passes; returns true if all jobs ended and none
     * failed.
     */
    public synchronized boolean waitForJobs(long timeoutMillis) throws InterruptedException
    {
        // The deadline is fixed once, so each early wake-up waits only for the time still left.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (_pending > 0)
        {
            long left = end - System.currentTimeMillis();
            // With jobs pending and a timeout of zero or less, this returns false at once.
            if (left <= 0)
            {
                return false;
            }
            wait(left);
        }
        // Nothing resets _failed, so once any job has failed, every later wait returns false.
        return !_failed;
    }
}
