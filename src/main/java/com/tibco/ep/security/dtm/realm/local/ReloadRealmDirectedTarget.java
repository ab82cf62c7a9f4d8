/*
 * Directed target named reloadRealm that makes the owning LocalRealm load its users again. It
 * returns null.
 */
package com.tibco.ep.security.dtm.realm.local;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

/**
 * Directed target for reloading the users of the local realm.
 *
 */
class ReloadRealmDirectedTarget extends LocalRealmDirectedTarget {

	static final String OPERATION_NAME = "reloadRealm";
	
	ReloadRealmDirectedTarget(LocalRealm realm) {
		super(realm, OPERATION_NAME);
	}

	@Override
	public DirectedTargetParameter directedMethod(DirectedTargetParameter params) throws Exception {

		// The params argument is never read, so any value, including null, is accepted.
		getRealm().loadShiroRealmUsers();
				
		return null;
	}
}
