/*
 * Handle for a management command running in the background. start picks the implementation for
 * the command name and runs it on a daemon thread, which does not keep the JVM alive. The
 * implementation moves the shared state to CANCELING and finally to IDLE through the
 * package-private setters. All state access goes through this object's monitor, and setIdle wakes
 * every thread blocked in waitForIdle.
 */
package com.tibco.ep.dtm.management;

import java.util.Map;

/**
 * A management command run on this process: it runs on its own thread, can be canceled, and
 * ends idle with an exit code (0: done, -100: canceled, otherwise a failure code).
 */
public class DtmCommand
{
    /** Where a command is in its run. */
    public enum State
    {
        RUNNING, CANCELING, IDLE
    }

    private final String m_name;
    private State m_state = State.RUNNING;
    private int m_exitCode;
    private IDtmExecute m_execute;

    DtmCommand(String name)
    {
        m_name = name;
    }

    /**
     * Starts a command.
     *
     * @param name command name ("browse services")
     * @param parameters command parameters
     * @param progress receives the results
     * @return the running command
     * @throws IllegalArgumentException for an unknown command
     */
    public static DtmCommand start(String name, Map<String, String> parameters, IDtmProgress progress)
    {
        DtmCommand command = new DtmCommand(name);
        if (!"browse services".equals(name))
        {
            throw new IllegalArgumentException("unknown command " + name);
        }
        command.m_execute = new DtmExecuteBrowseServicesCommand(command, parameters, progress);
        // The thread is named after the command, for example "dtm-command-browse services".
        Thread t = new Thread(command.m_execute::run, "dtm-command-" + name);
        t.setDaemon(true);
        t.start();
        return command;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Asks the command to stop.
     */
    public void cancel()
    {
        // Forwards the request only while RUNNING, so cancelling a command that is already
        // cancelling or idle does nothing.
        if (m_execute != null && getState() == State.RUNNING)
        {
            m_execute.cancel();
        }
    }

    public synchronized State getState()
    {
        return m_state;
    }

    public synchronized int getExitCode()
    {
        return m_exitCode;
    }

    synchronized void setCanceling()
    {
        m_state = State.CANCELING;
    }

    synchronized void setIdle(int exitCode)
    {
        m_state = State.IDLE;
        m_exitCode = exitCode;
        notifyAll();
    }

    /**
     * Waits until the command is idle.
     *
     * @return true if it became idle within the time
     */
    public synchronized boolean waitForIdle(long milliseconds) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + milliseconds;
        // Loops because wait can return early or spuriously, and each pass waits only for the time
        // left: with 500 ms given and a wake-up after 200 ms, the next wait is about 300 ms. A
        // zero or negative time returns false at once unless the command is already idle.
        while (m_state != State.IDLE)
        {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0)
            {
                return false;
            }
            wait(left);
        }
        return true;
    }
}
