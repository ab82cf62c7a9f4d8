package com.tibco.ep.security.dtm.realm.local;

import com.tibco.ep.security.realm.RealmConfig;

/**
 * The configuration of the node administration realm.
 */
public interface AdminRealmConfig extends RealmConfig
{
    /** @return the administrators */
    AdminPrincipalConfig[] getPrincipals();
}
