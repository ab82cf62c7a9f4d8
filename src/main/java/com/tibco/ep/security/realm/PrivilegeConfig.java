package com.tibco.ep.security.realm;

/**
 * A privilege granted to a role: a privilege name and, optionally, the resource it applies to.
 */
public interface PrivilegeConfig
{
    /** @return the privilege name, e.g. "StreamEnqueue" */
    String getPrivilege();
    /** @return the resource, or null for every resource */
    String getResource();
}
