/*
 * CSV throws this for malformed lines, for value counts that do not match, and for lists or
 * timestamps it cannot read, optionally carrying the parse error as the cause.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.StreamBaseException;

/** A line of delimited values that breaks the rules of {@link CSV}. */
public class CSVParseException extends StreamBaseException {

    private static final long serialVersionUID = 1L;

    public CSVParseException(String message) {
        super(message);
    }

    public CSVParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
