/*
 * Wraps an existing application stream for a FROM clause. The schema and tuple handle come
 * straight from the stream, and the alias only changes the name that getName returns.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/** A stream named in a FROM clause, with its optional alias. */
public class SSQLStreamRef extends SSQLStream {

    private final Stream stream;
    private final String alias;

    public SSQLStreamRef(Stream stream, String alias, Location location) {
        this.stream = stream;
        this.alias = alias;
        setLocation(location);
    }

    @Override
    public Stream getStream(SSQLApplication app) {
        // The stream already exists, so nothing is added to app.
        return stream;
    }

    @Override
    public String getName() {
        // The alias is used when given; without one, the stream's own name is returned.
        return alias != null ? alias : stream.getName();
    }

    @Override
    public LocatedString getLocatedName() {
        // Always the real stream name, even when an alias is given, located at this reference.
        return LocatedString.wrap(stream.getName(), getLocation());
    }

    @Override
    public Schema getSchema() {
        return stream.getSchema();
    }

    @Override
    public TupleHandle getTupleHandle() {
        return stream.getTupleHandle();
    }
}
