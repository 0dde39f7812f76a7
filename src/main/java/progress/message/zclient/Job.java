package progress.message.zclient;

import progress.message.client.EInterrupted;
import progress.message.client.ETimeout;

/**
 * A job the client waits on, such as a publication or a request. Its status is 1 while the job
 * is pending, 0 once done, and a negative error code when it failed.
 */
public abstract class Job
{
    protected int status;
    int jobType;
    Connection owner; // the connection that added the job

    public abstract void cancel();
    public abstract void start();
    public abstract void suspend();

    /**
     * Waits until the job is no longer pending.
     */
    public synchronized void join() throws EInterrupted
    {
        try
        {
            while (status == 1)
                wait();
        }
        catch (InterruptedException e)
        {
            throw new EInterrupted();
        }
    }

    /**
     * Waits at most timeout milliseconds; ETimeout if the job is still pending then.
     */
    synchronized void joinMillis(long timeout) throws EInterrupted, ETimeout
    {
        long end = System.currentTimeMillis() + timeout;
        try
        {
            for (long left = timeout; status == 1 && left > 0; left = end - System.currentTimeMillis())
                wait(left);
        }
        catch (InterruptedException e)
        {
            throw new EInterrupted();
        }
        if (status == 1)
            throw new ETimeout();
    }

    public int getStatus()
    {
        return status;
    }

    public synchronized void setStatus(int status)
    {
        this.status = status;
        notifyAll();
    }

    /**
     * Completes the job with the given status (a lost job found again by a ping reply).
     */
    void resubmit(int status)
    {
        setStatus(status);
    }
}
