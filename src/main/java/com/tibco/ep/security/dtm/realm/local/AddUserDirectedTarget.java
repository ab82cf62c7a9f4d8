package com.tibco.ep.security.dtm.realm.local;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

/**
 * Directed target for adding a single user to the local realm.
 *
 */
class AddUserDirectedTarget extends UserDirectedTarget {

	static final String OPERATION_NAME = "addUser";

	AddUserDirectedTarget(LocalRealm realm) {
		super(realm, OPERATION_NAME);
	}

	@Override
	public DirectedTargetParameter directedMethod(DirectedTargetParameter params) throws Exception {

		// validateParams throws IllegalArgumentException for null parameters or a null user name
		// before the realm is changed. The result is always null.
		getRealm().addUserToShiroRealm(validateParams(params).userName);
				
		return null;
	}
}
