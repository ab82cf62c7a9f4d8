/*
 * Carries an operator notifier's answer back to the caller as a Node.NotifierResult.Status and a
 * message. Both values are fixed at construction.
 */
package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.annotation.Managed;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

/**
 * What an operator's artifact notifier answered: pass or fail, with the failure's message.
 */
@Managed
@SuppressWarnings("serial")
class CallNotifierReturn extends DirectedTargetParameter
{
    private final Node.NotifierResult.Status m_status;
    private final String m_message;

    CallNotifierReturn(Node.NotifierResult.Status status, String message)
    {
        m_status = status;
        m_message = message;
    }

    Node.NotifierResult.Status getStatus()
    {
        return m_status;
    }

    String getMessage()
    {
        return m_message;
    }
}
