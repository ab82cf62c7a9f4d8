/*
 * Runs an action whose only checked failure is a StreamBaseException, usable as a lambda.
 */
package com.melnodor.sb.codegen.artifact;

import com.melnodor.sb.StreamBaseException;

/**
 * An action that may fail with a StreamBaseException.
 */
@FunctionalInterface
public interface ISBRunnable {
    void run() throws StreamBaseException;
}
