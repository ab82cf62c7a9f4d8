/*
 * Bundles several failures into one StreamBaseException. The list keeps all of them, the first
 * also becomes the standard cause, and getMessage appends each one's message.
 */
package com.melnodor.sb;

import java.util.ArrayList;
import java.util.List;

import com.melnodor.sb.util.LocatedItem;

/**
 * An exception that stands for several: each cause is kept, and the message lists them after the
 * summary.
 */
public class StreamBaseListException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    private final List<Throwable> causes = new ArrayList<Throwable>();

    public StreamBaseListException(String message) {
        super(message);
    }

    public StreamBaseListException(String message, LocatedItem loc) {
        super(loc, message);
    }

    public StreamBaseListException(String message, Throwable cause) {
        super(message, cause);
        if (cause != null)
            causes.add(cause);
    }

    public <T extends Throwable> StreamBaseListException(String message, List<T> causes) {
        // A null or empty list leaves getCause null; the addAll below also skips a null list.
        super(message, causes == null || causes.isEmpty() ? null : causes.get(0));
        if (causes != null)
            this.causes.addAll(causes);
    }

    @Override
    public String getMessage() {
        String base = super.getMessage();
        // With one cause or none, the summary alone is returned; a summary "2 errors" with causes
        // a and b gives "2 errors" followed by "  a" and "  b", each on its own line.
        if (causes.size() <= 1)
            return base;
        StringBuilder sb = new StringBuilder(base == null ? "" : base);
        for (Throwable t : causes)
            sb.append("\n  ").append(t.getMessage());
        return sb.toString();
    }
}
