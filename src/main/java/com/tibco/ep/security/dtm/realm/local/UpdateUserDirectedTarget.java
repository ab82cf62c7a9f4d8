package com.tibco.ep.security.dtm.realm.local;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

/**
 * Directed target for updating a single user in the local realm.
 *
 */
class UpdateUserDirectedTarget extends UserDirectedTarget {

	static final String OPERATION_NAME = "updateUser";

	UpdateUserDirectedTarget(LocalRealm realm) {
		super(realm, OPERATION_NAME);
	}

	@Override
	public DirectedTargetParameter directedMethod(DirectedTargetParameter params) throws Exception {

		// Only the user name is taken from the parameters. validateParams rejects bad input before
		// the realm is changed.
		getRealm().updateUserInShiroRealm(validateParams(params).userName);
				
		return null;
	}
}
