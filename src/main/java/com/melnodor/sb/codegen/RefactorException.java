/*
 * Signals a failed refactoring pass; RefactorContext.refactorBlock throws it naming the failing
 * statement and method, keeping the original exception as cause.
 */
package com.melnodor.sb.codegen;

/**
 * Splitting generated methods (refactoring) failed.
 */
public class RefactorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public RefactorException(String message) {
        super(message);
    }

    public RefactorException(String message, Throwable cause) {
        super(message, cause);
    }
}
