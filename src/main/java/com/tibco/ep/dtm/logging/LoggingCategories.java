/*
 * Constants that each carry a logger name, which toString returns, so a constant can be passed
 * wherever a logger name is needed; LoggingHelpers gets its audit logger this way.
 */
package com.tibco.ep.dtm.logging;

/**
 * Names of the logging categories (logger names) of the node's components.
 */
public final class LoggingCategories
{
    private LoggingCategories()
    {
    }

    /** Categories of the node runtime components. */
    public enum DTM
    {
        Security("com.tibco.ep.dtm.security"),
        Audit("com.tibco.ep.dtm.audit"),
        Configuration("com.tibco.ep.dtm.configuration"),
        HighAvailability("com.tibco.ep.dtm.ha");

        private final String m_name;

        DTM(String name)
        {
            m_name = name;
        }

        /** @return the logger name of the category */
        @Override
        public String toString()
        {
            return m_name;
        }
    }
}
