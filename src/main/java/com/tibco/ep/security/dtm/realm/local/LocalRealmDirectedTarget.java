/*
 * Abstract base for the managed dispatch targets through which a local realm reaches the same
 * realm on other engines; each subclass handles one operation and passes its realm and operation
 * name here, which fixes a target name unique to that pair.
 */
package com.tibco.ep.security.dtm.realm.local;

import com.lanbeto.platform.annotation.Managed;
import com.tibco.ep.dtm.dispatch.DirectedTarget;

/**
 * A target through which a local realm tells the same realm on the other engines of the node to
 * reload users from shared memory. One target per realm and operation, named
 * {@code <realm>:<operation>}.
 */
@Managed
@SuppressWarnings("serial")
abstract class LocalRealmDirectedTarget extends DirectedTarget
{
    private static final String TARGET_PREFIX = "com.tibco.ep.security.dtm.realm.local.";

    private final transient LocalRealm realm;

    protected LocalRealmDirectedTarget(LocalRealm realm, String operationName)
    {
        // getDirectedTargetName is static so it can build the name inside the super call, before
        // this.realm is set.
        super(getDirectedTargetName(realm.getName(), operationName));
        this.realm = realm;
    }

    /**
     * @param realmName     a realm name
     * @param operationName an operation (addUser, removeUser, updateUser, reloadRealm)
     * @return the name of the target of that realm and operation
     */
    static String getDirectedTargetName(String realmName, String operationName)
    {
        // For realm "local" and operation "addUser" the name is TARGET_PREFIX followed by
        // "local:addUser".
        return TARGET_PREFIX + realmName + ":" + operationName;
    }

    /** @return the realm the target acts on */
    protected LocalRealm getRealm()
    {
        return realm;
    }
}
