/*
 * Maps a data construct type string to a new parameters object; the class has only static use.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

/**
 * Creates the parameters object of a data construct from its type.
 */
public final class DataParamsFactoryIr
{
    private DataParamsFactoryIr()
    {
    }

    /**
     * "querytable" gives query table params, "jdbc" JDBC table params, "lockset" lock set params,
     * "materializedwindow" window params; anything else is an error.
     */
    public static BaseIr createParams(LocatedString type) throws StreamBaseException
    {
        // Normalized to trimmed lower case, so " JDBC " matches "jdbc". A null or empty type
        // becomes "", since a switch on a null String would throw, and lands in default.
        String t = Util.isEmpty(type) ? "" : type.getString().trim().toLowerCase();
        // Each kind also accepts a hyphenated or "table" spelling; the new object receives the
        // located type text.
        switch (t)
        {
        case "querytable":
        case "query-table":
            return new QueryDataParamsIr(type);
        case "jdbc":
        case "jdbctable":
            return new JdbcDataParamsIr(type);
        case "lockset":
        case "lock-set":
            return new LockSetDataParamsIr(type);
        case "materializedwindow":
            return new WindowsParamsIr(type);
        default:
            // The message quotes the normalized text, not the original.
            throw new StreamBaseException(type, Msg.format("Unknown data construct type {0}", Util.quote(t)));
        }
    }
}
