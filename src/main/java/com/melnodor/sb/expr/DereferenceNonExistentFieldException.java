/*
 * Unchecked exception raised during typecheck-time evaluation when a field with no value yet is
 * read; it carries only a message.
 */
package com.melnodor.sb.expr;

/**
 * Thrown while evaluating an expression at typecheck time when it reads a field that has no value
 * yet (the tuple it belongs to only exists at run time). Callers treat the value as unknown.
 */
public class DereferenceNonExistentFieldException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DereferenceNonExistentFieldException(String message) {
        super(message);
    }
}
