/*
 * Shares parameter checking among targets that change one user's record. Subclasses pass the realm
 * and their operation name to the base class, then call validateParams to get a typed parameter
 * whose user name is non-null.
 */
package com.tibco.ep.security.dtm.realm.local;

import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.dtm.DTMMessageBundle;

import java.text.MessageFormat;

/**
 * A convenience base class for directed targets that act on certain alterations to a user's record.
 *
 */
abstract class UserDirectedTarget extends LocalRealmDirectedTarget {
	
	protected UserDirectedTarget(LocalRealm realm, String operationName) {
		super(realm, operationName);
	}

	protected UserDirectedTargetParameter validateParams(DirectedTargetParameter params) {
		
		// A null parameter is always rejected, whether or not assertions are enabled.
		if (params == null) {
			throw new IllegalArgumentException(MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "parameters"));
		}
		
		// The type check runs only with assertions enabled; otherwise a wrong type fails with
		// ClassCastException at the casts below.
		assert (params instanceof UserDirectedTargetParameter) : MessageFormat.format(DTMMessageBundle.LOCAL_REALM_DIRECTED_TARGET_BAD_PARAM_TYPE, UserDirectedTargetParameter.class.getName(), params.getClass().getName());
		
		// The user name is required because every subclass passes it straight to the realm.
		if (((UserDirectedTargetParameter)params).userName == null) {
			throw new IllegalArgumentException(MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "params.userName"));
		}
		
		return (UserDirectedTargetParameter)params;
	}
}
