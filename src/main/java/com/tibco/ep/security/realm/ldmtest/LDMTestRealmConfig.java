package com.tibco.ep.security.realm.ldmtest;

import com.tibco.ep.security.realm.RealmConfig;

/**
 * The configuration of the test realm that reads users from a class path resource.
 */
public interface LDMTestRealmConfig extends RealmConfig
{
    /** @return the resource path of the users file */
    String getAuthResourcePath();
}
