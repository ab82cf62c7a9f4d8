package com.tibco.ep.security.dtm.realm.local;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

/**
 * Directed target for removing a single user from the local realm.
 *
 */
class RemoveUserDirectedTarget extends UserDirectedTarget {

	static final String OPERATION_NAME = "removeUser";

	RemoveUserDirectedTarget(LocalRealm realm) {
		super(realm, OPERATION_NAME);
	}

	@Override
	public DirectedTargetParameter directedMethod(DirectedTargetParameter params) throws Exception {

		// Only the user name is taken from the parameters. validateParams rejects bad input before
		// the realm is changed.
		getRealm().removeUserFromShiroRealm(validateParams(params).userName);
				
		return null;
	}
}
