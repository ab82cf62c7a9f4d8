/*
 * Stores in a managed object the user and realm that authenticated in one transaction, and the
 * unique ByTransactionID key allows at most one such record per transaction ID. Only the ID is
 * fixed at construction, bound to the key field by the annotation, while the user and realm are
 * set later.
 */
package com.tibco.ep.security.dtm.admin;

import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;

/**
 * Who was authenticated in one transaction, and by which realm; deleted when the transaction
 * ends.
 */
@Managed
@Key(name = "ByTransactionID", fields = { "owningTransactionID" }, unique = true)
class CurrentAuthenticatedPrincipal
{
    /** The transaction. */
    final String owningTransactionID;

    /** The user authenticated. */
    String authenticatedPrincipal;

    /** The realm (or token) that authenticated the user. */
    String authenticationRealm;

    CurrentAuthenticatedPrincipal(@KeyField(fieldName = "owningTransactionID") String owningTransactionID)
    {
        this.owningTransactionID = owningTransactionID;
    }
}
