/*
 * Keeps one local-realm user as a managed object, found either among all users of a realm
 * (ByRealm) or by realm and name together (ByRealmAndName). The constructor sets the two key
 * fields, then queries the unique key and, if an object other than itself comes back, deletes
 * itself and throws ObjectNotUniqueError, so a realm does not end up with two records for one
 * name. The other public fields are mutable account state that realm code reads and writes: hash,
 * roles, lock flag, failed-login counter, lockout start and password expiry.
 */
package com.tibco.ep.security.dtm.realm.local;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ObjectNotUniqueError;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.annotation.Managed;

/**
 * A user of a local realm, kept in shared memory so that every engine of the node sees the same
 * users: the password hash, roles, lock state and password expiry.
 */
@Managed
@KeyList(keys = {
    @Key(name = "ByRealm", fields = { "owningRealmName" }, unique = false),
    @Key(name = "ByRealmAndName", fields = { "owningRealmName", "name" }, unique = true) })
public class LocalPrincipal extends ManagedObject
{
    /** The realm of the user. */
    public final String owningRealmName;

    /** The user name. */
    public final String name;

    /** The password hash (see {@link CredentialHasher}). */
    public String hashedPassword;

    /** The roles granted. */
    public String[] roles;

    /** True if logins are refused. */
    public boolean locked;

    /** Failed logins since the last good one. */
    public int failedLoginCount;

    /** When an automatic lockout started, 0 when there is none. */
    public long autoLockoutStartTimeMsecs;

    /** How long a password stays valid, 0 for ever. */
    public long passwordExpirationPeriodMsecs;

    /** When the password was set (expiry is counted from then). */
    public long passwordExpirationBaseMsecs;

    /**
     * Creates the user in shared memory.
     *
     * @throws ObjectNotUniqueError if the realm already has a user of that name
     */
    LocalPrincipal(@KeyField(fieldName = "owningRealmName") String owningRealmName,
                   @KeyField(fieldName = "name") String name)
    {
        // The key fields must be set before the query below, which matches on them.
        this.owningRealmName = owningRealmName;
        this.name = name;
        final KeyQuery<LocalPrincipal> query =
            new KeyManager<LocalPrincipal>().createKeyQuery(LocalPrincipal.class, "ByRealmAndName");
        final KeyFieldValueList values = new KeyFieldValueList();
        values.add("owningRealmName", owningRealmName);
        values.add("name", name);
        query.defineQuery(values);
        // The results may include this new object itself; a read lock is taken on every match.
        for (LocalPrincipal other : query.getResults(LockMode.READLOCK))
        {
            // Only a different object with the same realm and name counts as a duplicate.
            if (other != this)
            {
                // Deleted before throwing so the rejected object does not remain in shared memory
                // next to the existing user.
                ManagedObject.delete(this);
                throw new ObjectNotUniqueError("user " + name + " already exists in realm " + owningRealmName);
            }
        }
    }

    @Override
    public String toString()
    {
        // Gives e.g. "admin@local (locked)" for a locked user admin of realm local, or
        // "admin@local" when unlocked.
        return name + "@" + owningRealmName + (locked ? " (locked)" : "");
    }
}
