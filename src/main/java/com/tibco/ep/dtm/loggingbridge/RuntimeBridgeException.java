package com.tibco.ep.dtm.loggingbridge;

/**
 * Exception used to indicate failure in the Runtime Bridge
 */
class RuntimeBridgeException extends Exception
{

    private static final long serialVersionUID = 1L;

    /**
     * Checked exception; read is the only bridge method declaring it.
     */
    RuntimeBridgeException(String reason)
    {
        super(reason);
    }
}
