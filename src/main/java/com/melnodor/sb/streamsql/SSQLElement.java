/*
 * Holds the source location and the ERROR INTO stream shared by every StreamSQL statement and
 * expression. Composite elements override setErrorStream to call this one and then pass the same
 * stream to their parts, so one ERROR INTO clause reaches every operator beneath it.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/**
 * A piece of a StreamSQL program: it knows where in the source it was written, and the error
 * stream (ERROR INTO) its operators report to.
 */
public abstract class SSQLElement implements LocatedItem {

    private Location location;
    private Stream errorStream;
    private Location errorStreamLocation;

    @Override
    public Location getLocation() {
        return location;
    }

    public boolean hasLocation() {
        // A location that exists but is the nowhere location counts as absent.
        return location != null && !location.isNowhere();
    }

    public void setLocation(LocatedItem loc) {
        this.location = loc == null ? null : loc.getLocation();
    }

    public void setLocation(AST ast) {
        this.location = LocUtil.fromAST(ast);
    }

    /**
     * Sets the error stream of this element (ERROR INTO name).
     * @param s the stream, null when no stream of that name exists
     * @param l where the stream was named
     */
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        if (s == null) {
            // A null stream means the ERROR INTO name was not declared; the error is reported
            // where that name was written.
            throw new SSQLException("Undeclared error stream", l);
        }
        this.errorStream = s;
        this.errorStreamLocation = l;
    }

    public Stream getErrorStream() {
        return errorStream;
    }

    /** The error stream's name at the place it was named, or null when none was set. */
    public LocatedString getErrorStreamName() {
        if (errorStream == null) {
            return null;
        }
        return LocatedString.wrap(errorStream.getName(), errorStreamLocation);
    }
}
