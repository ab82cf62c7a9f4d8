/*
 * Produces a value for a build task, failing only with a StreamBaseException as its checked
 * exception.
 */
package com.melnodor.sb.codegen.artifact;

import com.melnodor.sb.StreamBaseException;

/**
 * Builds a value; may fail with a StreamBaseException.
 */
@FunctionalInterface
public interface ISBCallable<T> {
    T call() throws StreamBaseException;
}
