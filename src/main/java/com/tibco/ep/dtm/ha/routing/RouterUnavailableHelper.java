/*
 * Formats and parses the messages of router-unavailable exceptions, so that a reason can travel
 * inside a plain message string and be recovered later. getRouterUnavailableMessage fills a Code's
 * pattern with the router and node names. getCode maps a message back to its Code by matching the
 * fixed phrases of those patterns.
 */
package com.tibco.ep.dtm.ha.routing;

import com.lanbeto.platform.ResourceUnavailableException;

import java.text.MessageFormat;

/**
 * Builds and reads the messages of the {@link ResourceUnavailableException}s routing throws, so
 * that the reason can be told apart (and the most telling one reported).
 */
final class RouterUnavailableHelper
{
    /** Why a router is unavailable; later values are the more telling ones. */
    enum Code
    {
        NONE("Router ''{0}'' is not available on node ''{1}''"),
        NOT_CONFIGURED("Router ''{0}'' on node ''{1}'' has not yet been configured"),
        ROUTER_DOES_NOT_EXIST("Router ''{0}'' does not exist on node ''{1}''"),
        ENGINE_START_IN_PROGRESS("Router ''{0}'' on node ''{1}'' is not available, engine start is in progress");

        /**
         * MessageFormat pattern in which the doubled quotes yield single quotes around each
         * argument, because a lone quote would start a literal section.
         */
        final String m_format;

        Code(String format)
        {
            m_format = format;
        }
    }

    private RouterUnavailableHelper()
    {
    }

    static String getRouterUnavailableMessage(String routerName, String nodeName, Code code)
    {
        return MessageFormat.format(code.m_format, routerName, nodeName);
    }

    /**
     * @return the reason a routing exception gives, NONE when the message is not one of ours
     */
    static Code getCode(ResourceUnavailableException e)
    {
        // A null message is read as empty, which matches no phrase and so gives NONE.
        String message = e.getMessage() == null ? "" : e.getMessage();
        // The most telling reason is tested first, so each later test only sees messages without
        // the engine-start phrase.
        if (message.endsWith("engine start is in progress"))
        {
            return Code.ENGINE_START_IN_PROGRESS;
        }
        if (message.contains("does not exist on node"))
        {
            return Code.ROUTER_DOES_NOT_EXIST;
        }
        if (message.contains("has not yet been configured"))
        {
            return Code.NOT_CONFIGURED;
        }
        return Code.NONE;
    }
}
