package com.tibco.ep.dtm.management;

/**
 * Receives what a management command produces.
 */
public interface IDtmProgress
{
    /**
     * A table of results.
     */
    void results(DtmResults results);

    /**
     * The command failed.
     *
     * @param code failure code (nonzero)
     * @param message what failed
     */
    void failure(int code, String message);
}
