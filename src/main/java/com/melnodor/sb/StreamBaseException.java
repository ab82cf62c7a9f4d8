/*
 * Carries a failure together with an optional place in the user's source, a type name and an error
 * code, and renders it either as a located message or as nested XML for client replies. Locations
 * come from any LocatedItem and are stored as Location values, with Location.NOWHERE turned into
 * null so every reader tests for one thing only. Type and code are plain settable strings that
 * asXmlString writes as attributes when they are present.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

/**
 * The checked exception of the server and its client API. It may carry the place in the user's
 * source where the problem was found, and a type name (set by subclasses, e.g. the error class of
 * a runtime evaluation error) that error handlers and error streams report.
 */
public class StreamBaseException extends Exception implements LocatedItem {
    private static final long serialVersionUID = 1L;

    private Location location;
    private String type;
    private String code;

    public StreamBaseException() {
        super();
    }

    public StreamBaseException(String message) {
        super(message);
    }

    public StreamBaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public StreamBaseException(Throwable cause) {
        // Passes the cause's own message, since Exception(Throwable) would use cause.toString(),
        // which prefixes the cause's class name.
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public StreamBaseException(LocatedItem loc, String message) {
        super(message);
        setLocation(loc);
    }

    public StreamBaseException(LocatedItem loc, String message, Throwable cause) {
        super(message, cause);
        setLocation(loc);
    }

    public StreamBaseException(LocatedItem loc, Throwable cause) {
        this(loc, cause == null ? null : cause.getMessage(), cause);
    }

    /** Where in the user's source the problem is, or null when unknown. */
    public Location getLocation() {
        return location;
    }

    /** Sets the location only when none is set yet. */
    public void maybeSetLocation(LocatedItem loc) {
        // The first location set stays, so an outer handler can call this on its way up without
        // replacing a location already given.
        if (location == null)
            setLocation(loc);
    }

    public void setLocation(LocatedItem loc) {
        Location l = loc == null ? null : loc.getLocation();
        // NOWHERE is treated as unknown, and a null loc also clears any location already set.
        this.location = (l == Location.NOWHERE) ? null : l;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCode() {
        return code;
    }

    /** Sets the error code; returns this exception, so it can be thrown in one statement. */
    public StreamBaseException setCode(String code) {
        this.code = code;
        return this;
    }

    /**
     * The exception as an XML element text, for error replies to clients:
     * &lt;exception type="..." code="..." location="..."&gt;message&lt;/exception&gt; with each
     * cause nested inside.
     */
    public String asXmlString() {
        StringBuilder sb = new StringBuilder();
        appendXml(sb, this);
        return sb.toString();
    }

    private static void appendXml(StringBuilder sb, Throwable t) {
        // Every element names the Java class; the type, code and location attributes follow only
        // for StreamBaseException instances that have them.
        sb.append("<exception class=\"").append(xmlEscape(t.getClass().getName())).append('"');
        if (t instanceof StreamBaseException) {
            StreamBaseException e = (StreamBaseException) t;
            if (e.type != null)
                sb.append(" type=\"").append(xmlEscape(e.type)).append('"');
            if (e.code != null)
                sb.append(" code=\"").append(xmlEscape(e.code)).append('"');
            if (e.location != null)
                sb.append(" location=\"").append(xmlEscape(e.location.toHumanReadableString())).append('"');
        }
        sb.append('>');
        // The base message is used because the location already sits in an attribute; other
        // throwables give getMessage, which may be null, and then the element gets no text.
        String m = t instanceof StreamBaseException ? ((StreamBaseException) t).getBaseMessage() : t.getMessage();
        if (m != null)
            sb.append(xmlEscape(m));
        // Each cause becomes a child element inside its parent, so the chain reads outermost
        // first.
        if (t.getCause() != null && t.getCause() != t)
            appendXml(sb, t.getCause());
        sb.append("</exception>");
    }

    private static String xmlEscape(String s) {
        // The ampersand goes first; replaced later, it would double-escape the entities added by
        // the other replacements.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The message without the location. */
    public String getBaseMessage() {
        return super.getMessage();
    }

    /** The message, preceded by the location when one is known. */
    public String getLocatedMessage() {
        String msg = getBaseMessage();
        if (location == null)
            return msg;
        return location.toHumanReadableString() + ": " + msg;
    }
}
