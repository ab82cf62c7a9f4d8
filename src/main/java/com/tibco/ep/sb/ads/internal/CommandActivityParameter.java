/*
 * Carries a request to set or get the time of one CommandActivity.Command. m_name names the
 * activity, and the action chooses whether the command's time is recorded or read. Every field is
 * fixed at construction.
 */
package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.annotation.Managed;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

/**
 * Request to the engine that owns a {@link CommandActivity}: record or read the time a command ran.
 */
@Managed
@SuppressWarnings("serial")
class CommandActivityParameter extends DirectedTargetParameter
{
    /** What to do with the command's time. */
    enum Action
    {
        /**
         * SET records the command's time, and GET reads it back, with the answer in a
         * CommandActivityReturn.
         */
        SET, GET
    }

    private final String m_name;
    private final Action m_action;
    private final CommandActivity.Command m_command;

    CommandActivityParameter(String name, Action action, CommandActivity.Command command)
    {
        m_name = name;
        m_action = action;
        m_command = command;
    }

    String getName()
    {
        return m_name;
    }

    Action getAction()
    {
        return m_action;
    }

    CommandActivity.Command getCommand()
    {
        return m_command;
    }
}
