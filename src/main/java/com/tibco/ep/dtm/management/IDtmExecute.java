package com.tibco.ep.dtm.management;

/**
 * The implementation of one management command: run to completion (or until canceled).
 */
interface IDtmExecute
{
    /**
     * Runs the command, delivering results through its progress object.
     */
    void run();

    /**
     * Asks a running command to stop.
     */
    void cancel();
}
