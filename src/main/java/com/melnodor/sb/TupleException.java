/*
 * Checked exception for tuple failures; every constructor passes its message, cause and optional
 * LocatedItem straight to StreamBaseException. The binary, converter and JSON code here throw it
 * for corrupt bytes, unconvertible values and unknown field names.
 */
package com.melnodor.sb;

import com.melnodor.sb.util.LocatedItem;

/**
 * A tuple could not be built, read or written: a bad field name, index or type, or a bad value.
 */
public class TupleException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public TupleException() {
        super();
    }

    public TupleException(String message) {
        super(message);
    }

    public TupleException(String message, Throwable cause) {
        super(message, cause);
    }

    public TupleException(Throwable cause) {
        super(cause);
    }

    public TupleException(LocatedItem loc, String message) {
        super(loc, message);
    }

    public TupleException(LocatedItem loc, String message, Throwable cause) {
        super(loc, message, cause);
    }

    public TupleException(LocatedItem loc, Throwable cause) {
        super(loc, cause);
    }
}
