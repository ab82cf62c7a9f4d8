package com.melnodor.sb.util;

import java.io.Serializable;

/**
 * How a connection or handle ended or stands: OK, closed normally, shut down with the server, or
 * with a warning or an error message. Levels order the statuses so the worst of several can be shown.
 */
public final class Status implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Severity, least to most severe. */
    public enum Level {
        OK, CLOSED, SHUTDOWN, WARNING, ERROR
    }

    public static final Status OK = new Status(Level.OK, null);
    public static final Status CLOSED = new Status(Level.CLOSED, null);
    public static final Status SHUTDOWN = new Status(Level.SHUTDOWN, null);

    private final Level level;
    private final String message;

    private Status(Level level, String message) {
        this.level = level;
        this.message = message;
    }

    public static Status error(String message) {
        return new Status(Level.ERROR, message);
    }

    /** An error status with the throwable's message (or its class name when it has none). */
    public static Status error(Throwable t) {
        return new Status(Level.ERROR, ErrorFormatter.format(t));
    }

    public static Status warning(String message) {
        return new Status(Level.WARNING, message);
    }

    public Level getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public boolean isOK() {
        return level == Level.OK;
    }

    public boolean isError() {
        return level == Level.ERROR;
    }

    public boolean isWorseThan(Status other) {
        return other == null || level.compareTo(other.level) > 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Status && ((Status) o).level == level && Util.equals(((Status) o).message, message);
    }

    @Override
    public int hashCode() {
        return level.hashCode() * 31 + (message == null ? 0 : message.hashCode());
    }

    /** "OK", "CLOSED", "SHUTDOWN", or "WARNING: message" / "ERROR: message". */
    @Override
    public String toString() {
        return message == null ? level.name() : level.name() + ": " + message;
    }
}
