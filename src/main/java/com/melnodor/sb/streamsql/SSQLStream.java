package com.melnodor.sb.streamsql;

import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocatedString;

/** A stream a statement reads: a named stream, or a subquery's output. */
public abstract class SSQLStream extends SSQLElement implements SSQLAliasedTupleItem {

    /**
     * The application stream these tuples travel on; for a subquery, the first call adds the
     * subquery's operators.
     */
    public abstract Stream getStream(SSQLApplication app) throws SSQLException;

    /** The name of the stream in the application. */
    public abstract LocatedString getLocatedName();
}
