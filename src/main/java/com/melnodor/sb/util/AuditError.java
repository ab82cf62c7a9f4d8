/*
 * Ties an ErrorKind, a location and a message into one audit entry through the generic Audit base.
 */
package com.melnodor.sb.util;

/** An audit error of some {@link ErrorKind}, at a location. */
public class AuditError extends Audit<ErrorKind> {

    public AuditError(ErrorKind kind, LocatedItem loc, CharSequence message) {
        super(kind, loc, message);
    }
}
