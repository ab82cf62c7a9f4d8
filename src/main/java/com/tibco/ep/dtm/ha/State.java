package com.tibco.ep.dtm.ha;

/**
 * Configuration state of a router.
 */
public enum State
{
    /** Created, not yet configured. */
    INITIAL,
    /** Configured and usable. */
    CONFIGURED
}
