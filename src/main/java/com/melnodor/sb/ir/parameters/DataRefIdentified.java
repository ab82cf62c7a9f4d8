package com.melnodor.sb.ir.parameters;

/**
 * Parameters of a data construct that operators refer to through data references.
 */
public interface DataRefIdentified
{
    /**
     * The kind of data construct, as data references of operators expect it (e.g. "querytable").
     */
    String getDataRefId();
}
