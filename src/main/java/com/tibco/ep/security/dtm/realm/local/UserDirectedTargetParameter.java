package com.tibco.ep.security.dtm.realm.local;

import com.lanbeto.platform.annotation.Managed;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;

/**
 * The user a local realm notification (add, remove, update) is about.
 */
@Managed
@SuppressWarnings("serial")
class UserDirectedTargetParameter extends DirectedTargetParameter
{
    /** The user name. */
    String userName;
}
