/*
 * Checked exception for a failed compile of generated code. When compiler output is given, it is
 * appended to the message and also kept separately for getCompilerOutput.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;

/**
 * Generated code could not be compiled. When the compiler reported errors, its output is kept.
 */
public class CompilationException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    private final String compilerOutput;

    public CompilationException(String message) {
        // The cast selects the String overload over the Throwable one.
        this(message, (String) null);
    }

    public CompilationException(String message, String compilerOutput) {
        // Example: ("compilation errors", "E") gives the message "compilation errors: E", while
        // getCompilerOutput returns just "E".
        super(compilerOutput == null ? message : message + ": " + compilerOutput);
        this.compilerOutput = compilerOutput;
    }

    public CompilationException(String message, Throwable cause) {
        super(message, cause);
        this.compilerOutput = null;
    }

    public CompilationException(Throwable cause) {
        super(cause);
        this.compilerOutput = null;
    }

    /** The compiler's output, or the message when there was none. */
    public String getCompilerOutput() {
        // Falls back to getMessage when no output was kept, so callers get text either way.
        return compilerOutput == null ? getMessage() : compilerOutput;
    }
}
