/*
 * Accumulates typecheck errors, warnings and audit errors in three separate lists. The error
 * overloads normalize whatever they are given into a TypecheckException, using Location.NOWHERE
 * when no location is known. Callers keep checking after a failure and inspect or throw the first
 * error at the end. One instance can be merged into another with addAll. The lists are returned
 * live, not copied, so callers' changes affect this collector.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.AuditError;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Warning;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collects the errors, warnings and audit errors found while typechecking, so that one run
 * reports everything it finds instead of stopping at the first problem.
 */
public class TypecheckErrors implements com.melnodor.sb.runtime.WarningCollector {

    /** An empty collection, for results that have no errors; never add to it. */
    public static final TypecheckErrors NO_ERRORS = new TypecheckErrors();

    /**
     * Errors in the order they were reported; getFirst and throwFirstError depend on this order.
     */
    private final List<TypecheckException> errors = new ArrayList<TypecheckException>();
    private final List<Warning> warnings = new ArrayList<Warning>();
    private final List<AuditError> auditErrors = new ArrayList<AuditError>();

    public TypecheckErrors() {
    }

    public void error(TypecheckException e) {
        errors.add(e);
    }

    /** Adds the exception, as a typecheck error at its location when it is not one already. */
    public void error(StreamBaseException e) {
        // Any other StreamBaseException is wrapped with its own location and message and kept as
        // the cause, so the list holds only TypecheckExceptions.
        errors.add(e instanceof TypecheckException ? (TypecheckException) e
                : new TypecheckException(e.getLocation(), e.getMessage(), e));
    }

    public void error(LocatedItem loc, String message) {
        // A null location becomes Location.NOWHERE, so every stored error has a location.
        errors.add(new TypecheckException(loc == null ? Location.NOWHERE : loc, message));
    }

    public void error(LocatedItem loc, String message, Throwable cause) {
        errors.add(new TypecheckException(loc == null ? Location.NOWHERE : loc, message, cause));
    }

    public void error(LocatedItem loc, Throwable cause) {
        // The message is taken from the cause and may be null if the cause has none.
        errors.add(new TypecheckException(loc == null ? Location.NOWHERE : loc, cause.getMessage(), cause));
    }

    /** The message, with the exception as its cause (and its location). */
    public void error(String message, Throwable cause) {
        // Only a StreamBaseException cause supplies a location; any other cause is placed at
        // NOWHERE.
        errors.add(new TypecheckException(cause instanceof StreamBaseException ? ((StreamBaseException) cause).getLocation()
                : Location.NOWHERE, message, cause));
    }

    /** Any other failure, at no location. */
    public void error(Exception e) {
        // The cast selects the StreamBaseException overload. Without it, error(e) would call this
        // same method again endlessly. For any other exception, String.valueOf turns a null
        // message into "null".
        if (e instanceof StreamBaseException)
            error((StreamBaseException) e);
        else
            errors.add(new TypecheckException(Location.NOWHERE, String.valueOf(e.getMessage()), e));
    }

    public void error(String message) {
        errors.add(new TypecheckException(Location.NOWHERE, message));
    }

    /**
     * Reports an error (the message formatted with args) when condition holds. Returns true when
     * there was no error, so callers can go on with the checks that depend on this one.
     */
    public boolean errorIfTrue(boolean condition, LocatedItem loc, String message, Object... args) {
        // The message goes through Msg.format only when arguments are given, so a message with no
        // args is stored exactly as written. For example, errorIfTrue(true, loc, "x {0}", "a")
        // records "x a" and returns false.
        if (condition)
            error(loc, args.length == 0 ? message : Msg.format(message, args));
        return !condition;
    }

    public void add(TypecheckException e) {
        error(e);
    }

    public void add(StreamBaseException e) {
        error(e);
    }

    /**
     * Copies all three lists from other into this one, leaving other unchanged. Errors are copied
     * as they are, without being wrapped again.
     */
    public void addAll(TypecheckErrors other) {
        errors.addAll(other.errors);
        warnings.addAll(other.warnings);
        auditErrors.addAll(other.auditErrors);
    }

    /**
     * Each exception goes through error(StreamBaseException), so non-typecheck ones are wrapped.
     */
    public void addAll(Collection<? extends StreamBaseException> other) {
        for (StreamBaseException e : other)
            error(e);
    }

    /** Forgets the errors collected so far (warnings and audit errors stay). */
    public void clear() {
        errors.clear();
    }

    public List<TypecheckException> errors() {
        // The live list: additions or removals made through it change this collector.
        return errors;
    }

    public TypecheckException get(int i) {
        return errors.get(i);
    }

    public TypecheckException getFirst() {
        // Null, not an exception, when nothing was reported.
        return errors.isEmpty() ? null : errors.get(0);
    }

    public int size() {
        return errors.size();
    }

    public boolean isEmpty() {
        return errors.isEmpty();
    }

    /** Throws the first error collected, if any. */
    public void throwFirstError() throws TypecheckException {
        // Throws the stored instance itself; it stays in the list afterwards.
        if (!errors.isEmpty())
            throw errors.get(0);
    }

    public void addWarning(Warning.WarningKind kind, LocatedItem loc, String message) {
        warnings.add(new Warning(kind, loc, message));
    }

    public void addWarning(Warning warning) {
        warnings.add(warning);
    }

    public List<Warning> getWarnings() {
        return warnings;
    }

    /** Drops the warnings; true when there were any. */
    public boolean clearWarnings() {
        // The test happens before clearing so the result reflects whether any warnings were
        // dropped.
        boolean had = !warnings.isEmpty();
        warnings.clear();
        return had;
    }

    public void addAuditError(ErrorKind kind, LocatedItem loc, String message) {
        auditErrors.add(new AuditError(kind, loc, message));
    }

    public List<AuditError> getAuditErrors() {
        return auditErrors;
    }

    public void clearAuditErrors() {
        auditErrors.clear();
    }

    @Override
    public String toString() {
        // Only the errors are shown; warnings and audit errors are left out.
        return errors.toString();
    }
}
