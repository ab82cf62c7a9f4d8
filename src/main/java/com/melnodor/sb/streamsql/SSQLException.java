/*
 * Carries the source place of a StreamSQL error, taken from an explicit location, a parse tree
 * node, or failing those the cause. Single-error constructors leave the error list empty; the list
 * constructor joins every error's located message under the given message and takes its location
 * from the first. locationOf reads a location from a cause that has one, or builds a text location
 * from an ANTLR recognition error with a positive line.
 */
package com.melnodor.sb.streamsql;

import antlr.RecognitionException;
import antlr.collections.AST;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.TextLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An error in a StreamSQL program: a syntax error, or a statement that cannot be added to the
 * application. It carries the place in the source where the problem is, when known.
 */
public class SSQLException extends StreamBaseException {

    private static final long serialVersionUID = 1L;

    /** The errors gathered when more than one statement failed; empty otherwise. */
    private final List<StreamBaseException> errors;

    public SSQLException(String message) {
        super(message);
        errors = Collections.emptyList();
    }

    public SSQLException(String message, AST ast) {
        super(LocUtil.fromAST(ast), message);
        errors = Collections.emptyList();
    }

    public SSQLException(String message, LocatedItem loc) {
        super(loc, message);
        errors = Collections.emptyList();
    }

    public SSQLException(String message, Throwable cause) {
        super(message, cause);
        errors = Collections.emptyList();
        // With no explicit location the cause's location is used; it stays null when the cause has
        // none.
        setLocation(locationOf(cause));
    }

    public SSQLException(String message, Throwable cause, LocatedItem loc) {
        super(loc, message, cause);
        errors = Collections.emptyList();
        // An explicit location wins; the cause is consulted only when that location is null.
        if (getLocation() == null) {
            setLocation(locationOf(cause));
        }
    }

    /** Wraps another error, keeping its message and its location. */
    public SSQLException(Throwable cause) {
        super(cause);
        errors = Collections.emptyList();
        setLocation(locationOf(cause));
    }

    /** Wraps another error at the given place (the cause's own location is the fallback). */
    public SSQLException(Throwable cause, LocatedItem loc) {
        super(loc, cause);
        errors = Collections.emptyList();
        if (getLocation() == null) {
            setLocation(locationOf(cause));
        }
    }

    public SSQLException(Throwable cause, AST ast) {
        // Converts the node to a location and defers to the located wrapping constructor, so the
        // cause still fills in when the node gives none.
        this(cause, LocUtil.fromAST(ast));
    }

    /** Several errors, reported together; the first one's location stands for all. */
    public SSQLException(String message, List<StreamBaseException> errors) {
        // Example: message "Errors" with two errors gives "Errors:" then each error's located
        // message on its own line.
        super(message + ":\n" + joinMessages(errors));
        // Copied, so later changes to the caller's list do not alter this report.
        this.errors = new ArrayList<StreamBaseException>(errors);
        if (!errors.isEmpty()) {
            setLocation(errors.get(0).getLocation());
        }
    }

    /** The individual errors of a multiple-error report (empty for a single error). */
    public List<StreamBaseException> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    private static String joinMessages(List<StreamBaseException> errors) {
        StringBuilder sb = new StringBuilder();
        for (StreamBaseException e : errors) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(e.getLocatedMessage());
        }
        return sb.toString();
    }

    /** Where a cause says the problem is: its own location, or the token an ANTLR error names. */
    private static Location locationOf(Throwable cause) {
        if (cause instanceof LocatedItem) {
            return ((LocatedItem) cause).getLocation();
        }
        if (cause instanceof RecognitionException) {
            RecognitionException re = (RecognitionException) cause;
            // A line of zero or less is treated as unknown, so no text location is built.
            if (re.getLine() > 0) {
                return new TextLocation(re.getFilename(), re.getLine(), re.getColumn());
            }
        }
        return null;
    }
}
