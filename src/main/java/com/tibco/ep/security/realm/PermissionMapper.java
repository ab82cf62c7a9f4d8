package com.tibco.ep.security.realm;

/**
 * Maps configured privilege names to Shiro permission strings and back.
 */
public interface PermissionMapper
{
    /** @return the permission for a privilege, or null if there is none */
    String privilegeToPermission(String privilege);
    /** @return the privilege for a permission, or null if there is none */
    String permissionToPrivilege(String permission);
}
