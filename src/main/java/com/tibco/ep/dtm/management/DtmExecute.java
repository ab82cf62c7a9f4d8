/*
 * Shared base that holds the command handle and the result sink an implementation reports through.
 */
package com.tibco.ep.dtm.management;

/**
 * Base of the management command implementations: the command and where its results go.
 */
abstract class DtmExecute
{
    private final DtmCommand m_command;
    private final IDtmProgress m_progress;

    DtmExecute(DtmCommand command, IDtmProgress progress)
    {
        m_command = command;
        m_progress = progress;
    }

    DtmCommand getCommand()
    {
        return m_command;
    }

    IDtmProgress getProgress()
    {
        return m_progress;
    }

    /**
     * Reports a failure and ends the command with the failure code.
     */
    void reportFailure(int code, Exception cause)
    {
        // A null message is replaced by the exception's toString. The failure is delivered before
        // setIdle, so a thread woken in waitForIdle already has it.
        m_progress.failure(code, cause.getMessage() == null ? cause.toString() : cause.getMessage());
        m_command.setIdle(code);
    }
}
