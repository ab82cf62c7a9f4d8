/*
 * Defines the single callback runtime errors are handed to.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Receives runtime errors (to log them and send them to the error streams).
 */
public interface ErrorReporter {
    void reportError(EvalException e);
}
