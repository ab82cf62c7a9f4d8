/*
 * Provides one managed object per local realm, kept unique by the ByRealm key, whose lock other
 * code takes to serialize changes to that realm's users; it carries nothing but the realm name.
 */
package com.tibco.ep.security.dtm.realm.local;

import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;

/**
 * The shared-memory object whose write lock serializes every change to the users of one local
 * realm.
 */
@Managed
@Key(name = "ByRealm", fields = { "owningRealmName" }, unique = true)
class RealmLock
{
    /** The realm locked. */
    final String owningRealmName;

    RealmLock(@KeyField(fieldName = "owningRealmName") String owningRealmName)
    {
        this.owningRealmName = owningRealmName;
    }
}
