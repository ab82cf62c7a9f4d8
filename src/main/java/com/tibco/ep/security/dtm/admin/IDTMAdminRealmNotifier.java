package com.tibco.ep.security.dtm.admin;

/**
 * Told when the realm used for node administration changes (see
 * {@code DTMAdminAuthenticator.register}).
 */
public interface IDTMAdminRealmNotifier
{
    /** The administration realm changed. */
    void notifyRealmChanges();
}
