/*
 * Pairs the command with its time, so a reply says which command it answers. Both values are fixed
 * at construction.
 */
package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.annotation.Managed;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

import java.util.Date;

/**
 * The time a command last ran, as read by the engine that owns a {@link CommandActivity}.
 */
@Managed
@SuppressWarnings("serial")
class CommandActivityReturn extends DirectedTargetParameter
{
    private final CommandActivity.Command m_command;
    /**
     * The Date reference is stored and returned without a copy.
     */
    private final Date m_timestamp;

    CommandActivityReturn(CommandActivity.Command command, Date timestamp)
    {
        m_command = command;
        m_timestamp = timestamp;
    }

    CommandActivity.Command getCommand()
    {
        return m_command;
    }

    /**
     * @return when the command last ran, or null if never
     */
    Date getTimestamp()
    {
        return m_timestamp;
    }
}
