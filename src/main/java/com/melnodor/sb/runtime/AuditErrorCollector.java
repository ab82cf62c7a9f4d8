/*
 * Collects audit errors, which are added one by one, read back as a list and cleared.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.AuditError;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * Collects audit errors: problems found in an application that are reported but do not stop it
 * from being built.
 */
public interface AuditErrorCollector {
    /**
     * Records one problem of the given kind at the item's location.
     */
    void addAuditError(ErrorKind kind, LocatedItem location, String message);

    List<AuditError> getAuditErrors();

    /**
     * Forgets the errors collected so far.
     */
    void clearAuditErrors();
}
