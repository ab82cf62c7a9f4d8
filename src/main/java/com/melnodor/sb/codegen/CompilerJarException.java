/*
 * Checked exception for a failure while packing compiled classes into a jar; one constructor
 * formats its message with MessageFormat.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.StreamBaseException;

import java.text.MessageFormat;

/**
 * Packing compiled classes into a jar failed.
 */
public class CompilerJarException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public CompilerJarException(String message, Throwable cause) {
        super(message, cause);
    }

    public CompilerJarException(Throwable cause) {
        super(cause);
    }

    /** The message is a MessageFormat pattern filled with the arguments. */
    public CompilerJarException(String format, Object... args) {
        // With no arguments the text is used as it is, so braces or quotes in a plain message are
        // not interpreted by MessageFormat.
        super(args.length == 0 ? format : MessageFormat.format(format, args));
    }
}
