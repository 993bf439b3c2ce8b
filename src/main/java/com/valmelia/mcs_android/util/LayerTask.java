package com.valmelia.mcs_android.util;

import com.valmelia.mcs_android.layer.LayerException;

/**
 * A class representing a {@link Runnable} task that performs work on a scheduled interval.
 *
 * Subclass of {@code LayerTask} should implement the {@code doWork} method to perform the task.
 */
public abstract class LayerTask implements Runnable
{

    /**
     * The {@link Thread} who is responsible for executing {@link #doWork()} on a regular interval.
     */
    private volatile Thread thread = null;

    /**
     * Indicates the state of this layer's {@link #thread} and {@link #run()}.
     */
    protected boolean running = false;

    /**
     * number of milliseconds between each call to {@link #doWork()}.
     */
    protected int interval = 10;

    /**
     * The task to run on a regular timed interval.
     */
    public abstract void doWork() throws LayerException;

    /**
     * Infinitely loop, performing the task required of this layer, until the running flag is
     * reset. Quit running if the thread is interrupted or the task fails.
     */
    public void run()
    {
        // The label lets the InterruptedException handler inside the sleep block leave the outer
        // while loop.
        loop:
        while (running && thread == Thread.currentThread())
        {
            try
            {
                doWork();
                // An interval of 0 or less runs doWork back to back with no pause.
                if (interval > 0)
                {
                    try
                    {
                        Thread.sleep(interval);
                    }
                    catch (InterruptedException e)
                    {
                        // interrupted: leave the loop; the running flag is reset below
                        break loop;
                    }
                }
            }
            catch (Exception e)
            {
                // a failing task ends the loop; the running flag is reset below
                break;
            }
        }
        // running is cleared however the loop ends, so that a later start() can launch a fresh
        // thread; a thread that start() has already replaced leaves the new run's flag alone.
        synchronized (this)
        {
            if (thread == Thread.currentThread())
            {
                running = false;
            }
        }
    }

    /**
     * Convenience method to start this runnable in its own thread.
     *
     * @param name The name to give the thread associated with this lower layer.
     */
    public final void start(String name)
    {
        // Calling start while already running is ignored, so at most one worker thread is started
        // per run. Each start replaces the previous thread.
        if (!running)
        {
            running = true;
            thread = new Thread(this);
            thread.setName(name);
            thread.start();
        }
    }

    /**
     * Convenience method to stop this runnable.
     */
    public final void stop()
    {
        if (running)
        {
            // Clearing the flag first lets the loop exit on its next check. The short sleep gives
            // it a chance to do so before the interrupt.
            running = false;
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                // wait a little before calling interrupt on our thread below
            }
            if (thread.isAlive())
            {
                // The interrupt wakes the thread from Thread.sleep, which ends the loop through
                // the labeled break.
                thread.interrupt();
            }
        }
    }
}
