/*
 * Sends a tool's messages to its output stream, verbose ones only when verbose was set at
 * construction, and fatal ones to the error stream. die() prints the message and then throws Died,
 * so code after a die() call never runs and callers need no return after it.
 */
package com.lanbeto.platform.management;

import java.io.PrintStream;

/**
 * Where an administration tool writes: messages, verbose messages (only with verbose on) and
 * fatal errors, which end the tool.
 */
class Output
{
    /** Thrown by {@link Output#die(String)}; the tool's main prints the message and exits with 1. */
    static final class Died extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        Died(String message)
        {
            super(message);
        }
    }

    private final PrintStream m_out;
    private final PrintStream m_err;
    private final boolean m_verbose;

    Output(PrintStream out, PrintStream err, boolean verbose)
    {
        m_out = out;
        m_err = err;
        m_verbose = verbose;
    }

    void print(String message)
    {
        m_out.println(message);
    }

    void verbosePrint(String message)
    {
        if (m_verbose)
        {
            m_out.println(message);
        }
    }

    /**
     * Reports a fatal error and ends the tool.
     *
     * @throws Died always
     */
    void die(String message)
    {
        m_err.println(message);
        // The message is printed before the throw, so it appears even if a caller catches Died.
        throw new Died(message);
    }
}
