package com.tibco.ep.security.realm;

import com.tibco.ep.security.SecurityMessageBundle;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.permission.PermissionResolver;
import org.apache.shiro.authz.permission.WildcardPermissionResolver;
import org.apache.shiro.util.PermissionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class that manages the mapping from LiveView roles (based on {@link PrivilegeConfig} objects) and Apache Shiro
 * permissions.
 */
public class RoleManager {
    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(RoleManager.class);

    /**
     * The permission mapper used to translate privileges to Shiro permissions and back again.
     */
    private PermissionMapper permissionMapper;

    /**
     * A map from role / group name to the set of Shiro {@code Permission} objects that role or group allows.
     */
    private final Map<String, Set<Permission> > roleToPermissionMappings = new HashMap<String, Set<Permission>>();

    /**
     * A map from each activated mappings name to its map of role name to the set of {@link PrivilegeConfig}s for that
     * role.
     */
    private final Map<String, Map<String, Set<PrivilegeConfig> >> roleToPrivilegeMappingsMap =
        new HashMap<String, Map<String, Set<PrivilegeConfig> >>();

    /**
     * The object responsible for resolving (converting) Shiro permission strings into Shiro {@code Permission} objects.
     */
    private final PermissionResolver permissionResolver = new WildcardPermissionResolver();


    /**
     * Constructs a RoleManager with the identity {@link PermissionMapper}.
     */
    public RoleManager() {
        // The default mapper passes privilege names through unchanged, so a privilege named "read"
        // becomes the Shiro permission "read".
        setPermissionMapper ( new IdentityPermissionMapper() );
    }

    /**
     * Sets the permission mapper in use by this role manager.
     *
     * @param mapper the mapper to set
     */
    public void setPermissionMapper( PermissionMapper mapper ) {
        // Only later recalculations use the new mapper. Permissions already built stay as they
        // were until the next activate, replace or deactivate.
        permissionMapper = mapper;
        DEBUG_LOGGER.debug("setting role manager permission mapper to {}", mapper);
    }

    /**
     * Initializes this role manager with the privilege mappings map provided, or adds them to the set of role info
     * mappings if there are already some mappings. The newly added mappings will overwrite any older mappings with the
     * same name.
     *
     * @param mappingsName the name of the mappings to activate
     * @param activated the privileges to use in determining roles, does not permit null
     */
    public void onActivate( final String mappingsName, final Map<String, PrivilegeConfig[] > activated ) {
        // These checks run only when assertions are enabled. Without them a null name is stored as
        // a map key, and a null map fails inside copyOf.
        assert mappingsName != null : MessageFormat.format( SecurityMessageBundle.SECURITY_NULL_VALUE, "mappingsName" );
        assert activated != null : MessageFormat.format( SecurityMessageBundle.SECURITY_NULL_VALUE, "activated" );

        // Storing and recalculating under one lock means readers, which take the same lock, never
        // see the permission map cleared or half rebuilt.
        synchronized ( this ) {
            // Storing a copy keeps later changes to the caller's map or arrays out of the stored
            // mappings. An existing entry with the same name is replaced whole, not merged.
            roleToPrivilegeMappingsMap.put( mappingsName, copyOf ( activated ) );
            // Every activation rebuilds the permissions of all roles from all stored mappings, not
            // just the new ones.
            recalculateShiroPermissions();
        }
    }

    /**
     * Replaces the privilege mappings stored under the provided name.
     *
     * @param mappingsName the name of the mappings to replace
     * @param activated the privileges to use in determining roles, does not permit null
     */
    public void onReplace( final String mappingsName, final Map<String, PrivilegeConfig[] > activated ) {
        assert mappingsName != null : MessageFormat.format( SecurityMessageBundle.SECURITY_NULL_VALUE, "mappingsName" );
        assert activated != null : MessageFormat.format( SecurityMessageBundle.SECURITY_NULL_VALUE, "activated" );

        // Since we add all the permissions to one big place onActivate( name ) is the same as onReplace( name )!
        onActivate( mappingsName, activated );
    }

    /**
     * Removes the privilege mappings stored under the provided name.
     *
     * @param mappingsName the name of the mappings to remove
     */
    public void onDeactivate( final String mappingsName ) {
        assert mappingsName != null : MessageFormat.format( SecurityMessageBundle.SECURITY_NULL_VALUE, "mappingsName" );

        synchronized ( this ) {
            // Removing an unknown name still triggers a full rebuild, which leaves the permissions
            // unchanged.
            roleToPrivilegeMappingsMap.remove( mappingsName );
            recalculateShiroPermissions();
        }
    }

    /**
     * Uses the {@link #roleToPrivilegeMappingsMap} field to (re)calculate the {@link #roleToPermissionMappings} field.
     */
    private void recalculateShiroPermissions() {
        // Callers must hold this object's lock, because the clear and rebuild below are not atomic
        // on their own.
        DEBUG_LOGGER.trace ( "(re)initializing role manager from {} role-to-privilege mappings",
            roleToPrivilegeMappingsMap.size()
            );
        // Clearing first drops roles that no longer appear in any stored mapping.
        roleToPermissionMappings.clear();

        for ( final Map.Entry<String, Set<PrivilegeConfig> > ent : makeSingleMapFromMappingsMap().entrySet() ) {
            // This is a set, so two privileges that map to the same permission string yield one
            // permission.
            final Set<String> shiroPermissionStrings = new HashSet<String>();

            for ( final PrivilegeConfig p : ent.getValue() ) {
                final String shiroPermissionString = mapToPermission ( p );

                if ( !shiroPermissionString.isEmpty() ) {
                    shiroPermissionStrings.add ( shiroPermissionString );
                }
            }

            // For example, privileges ("read", "stream1") and ("write", null) give the strings
            // "read:stream1" and "write", which resolve to two wildcard permissions.
            final Set<Permission> permissions = PermissionUtils.resolvePermissions
                ( shiroPermissionStrings, permissionResolver );
            DEBUG_LOGGER.trace ( "(re)initializing role \"{}\" with Shiro permissions {}", ent.getKey(), permissions );
            roleToPermissionMappings.put( ent.getKey(), permissions );
        }
    }

    /**
     * Creates a single map, with LiveView role names as keys and sets of corresponding {@link PrivilegeConfig} objects
     * as values, from all the activated role to privilege config mappings.
     *
     * @return a map from security group name to set of privilege config objects, never null
     */
    private Map<String, Set<PrivilegeConfig> > makeSingleMapFromMappingsMap() {
        // A role named in several mappings gets the union of their privileges, and duplicates
        // collapse through InternalPrivilegeConfig equality. Each call builds new maps and sets,
        // so callers may change the result.
        final Map<String, Set<PrivilegeConfig> > allPrivs = new HashMap<String, Set<PrivilegeConfig> >();

        // This reads the stored mappings, so callers must hold this object's lock.
        for ( final Map<String, Set<PrivilegeConfig> > m : roleToPrivilegeMappingsMap.values() ) {
            for ( final Map.Entry<String, Set<PrivilegeConfig> > roleEnt : m.entrySet() ) {
                final String roleName = roleEnt.getKey();
                final Set<PrivilegeConfig> newPrivs = roleEnt.getValue();
                Set<PrivilegeConfig> privsWithThisRoleName = allPrivs.get ( roleName );

                if ( privsWithThisRoleName == null ) {
                    privsWithThisRoleName = new HashSet<PrivilegeConfig>();
                    allPrivs.put ( roleName, privsWithThisRoleName );
                }

                // add all newPrivs to privsWithThisRoleName
                privsWithThisRoleName.addAll ( newPrivs );
            }
        }

        return allPrivs;
    }

    /**
     * Returns a map that maps LiveView role name to sets of Shiro {@code Permission}s.
     *
     * @return a map that maps LiveView role name to sets of Shiro {@code Permission}s
     */
    Map<String, Set<Permission> > getAllRoleNamesAndPermissions() {
        synchronized ( this ) {
            // Only the outer map is copied. The permission sets are the same instances held here,
            // and a rebuild replaces them rather than altering them.
            return new HashMap<String, Set<Permission>>( roleToPermissionMappings );
        }
    }

    /**
     * Returns a copy of the set of {@link Permission} objects associated with the provided LiveView role name.
     *
     * @param roleName the role name to find permissions for
     *
     * @return a set of permissions associated with the role, or null if the role is unknown
     */
    public Set<Permission> getPermissionsForRole( final String roleName ) {
        assert roleName != null : MessageFormat.format( SecurityMessageBundle.SECURITY_NULL_VALUE, "roleName" );

        synchronized ( this ) {
            final Set<Permission> perms = roleToPermissionMappings.get ( roleName );
            // Callers get a new set they can change without touching the stored permissions. Null
            // marks an unknown role, while a role with an empty privilege array yields an empty
            // set.
            return perms == null? null : new HashSet<Permission>( perms );
        }
    }

    /**
     * Returns a map from the LiveView security group name to the set of {@link PrivilegeConfig} objects associated with that group.
     *
     * @return the map as described above, possibly empty, but never null
     */
    public Map<String, Set<PrivilegeConfig> > getAllRoleNamesAndPrivileges() {
        synchronized ( this ) {
            return makeSingleMapFromMappingsMap();
        }
    }

    /**
     * Look up the set of {@link PrivilegeConfig} objects corresponding to the provided LiveView role name and returns
     * that set.
     *
     * @param roleName the role name to find the set of privileges for
     *
     * @return a copy of the set described above, or null if the provided role name is unknown
     */
    public Set<PrivilegeConfig> getPrivilegesForRole( final String roleName ) {
        assert roleName != null : MessageFormat.format( SecurityMessageBundle.SECURITY_NULL_VALUE, "roleName" );

        // This builds the whole merged map under the lock and then returns only this role's set,
        // which is already a fresh copy.
        return getAllRoleNamesAndPrivileges().get ( roleName );
    }

    /**
     * Returns the privilege for the provided Shiro {@link Permission} object, as a two element string array containing
     * the permission name and resource name, or null if there is not a match or this permission mapper does not handle
     * this particular privilege.
     *
     * @param desiredPermission the Shiro permission to use to select a privilege, does not permit null
     * @return a two element array, first element holds the permission name and second element the resource name, or
     *         null to indicate inability to map to a privilege
     */
    public String[] getPrivilegeForPermission( final Permission desiredPermission ) {
        assert desiredPermission != null : MessageFormat.format
            ( SecurityMessageBundle.SECURITY_NULL_VALUE, "desiredPermission" );

        // The permission is parsed from its string form, and only the first colon splits the
        // permission from the resource.
        final String desiredPermissionStr = desiredPermission.toString();
        final int sepIdx = desiredPermissionStr.indexOf( ':' );
        final String permissionPart;
        final String resourcePart;

        // For example, a string such as "[read]:[stream1]" gives "read" and "stream1", "[read]"
        // gives "read" with a null resource, and "[read]:[a, b]" gives the resource "a, b".
        if ( sepIdx == -1 )
        {
            permissionPart = desiredPermissionStr.replace( "[", "" ).replace( "]", "" );
            resourcePart = null;
        }
        else
        {
            permissionPart = desiredPermissionStr.substring ( 0, sepIdx ).replace( "[", "" ).replace( "]", "" );
            resourcePart = desiredPermissionStr.substring ( sepIdx + 1 ).replace( "[", "" ).replace( "]", "" );
        }

        // Only the permission part passes through the mapper; the resource is returned as parsed.
        final String privilege = permissionMapper.permissionToPrivilege ( permissionPart );
        return privilege == null? null : new String[] { privilege, resourcePart };
    }

    /**
     * Returns true if the provided privilege for the provided resource exists against the roles defined in the realm,
     * otherwise false.
     *
     * @param resourceName the resource name to test against, may be null
     * @param privilege the privilege to test against, does not permit null
     *
     * @return true if the provided privilege and resource is present in any of the roles defined
     */
    public boolean roleHasPrivilegeAndResource( final String resourceName, final String privilege )
    {
        assert privilege != null : MessageFormat.format( SecurityMessageBundle.SECURITY_NULL_VALUE, "privilege" );

        synchronized( this )
        {
            for ( final Map<String, Set<PrivilegeConfig> > m : roleToPrivilegeMappingsMap.values() )
            {
                for ( final Set<PrivilegeConfig> privs : m.values() )
                {
                    // This searches every activated mapping and role, and the first hit returns.
                    // Resource names are compared ignoring case and privilege names exactly. A
                    // null resourceName matches only privileges without a resource.
                    for ( final PrivilegeConfig priv : privs )
                    {
                        // If the privilege's resource is null then this will match against any resource
                        if ( ( ( resourceName != null && priv.getResource() != null &&
                                 resourceName.equalsIgnoreCase( priv.getResource() ) ) ||
                               priv.getResource() == null ) && privilege.equals( priv.getPrivilege() ) )
                        {
                            return true;
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * Returns a copy of the provided map of {@link PrivilegeConfig}. The map returned could further be
     * modified without affecting that passed in.
     *
     * @param map the map to copy, does not permit null
     *
     * @return a copy of the map provided
     */
    private Map<String, Set<PrivilegeConfig> > copyOf( Map<String, PrivilegeConfig[]> map ) {
        final Map<String, Set<PrivilegeConfig> > copy = new HashMap<String, Set<PrivilegeConfig> >();

        for ( final Map.Entry<String, PrivilegeConfig[]> ent : map.entrySet() ) {
            final Set<PrivilegeConfig> privSet = new HashSet<PrivilegeConfig>();

            for ( final PrivilegeConfig privConfig : ent.getValue() ) {
                // Each element is wrapped as an independent value object. Every element and its
                // privilege must be non-null, because the constructor and hashCode dereference
                // them. Duplicate entries in one array collapse to one.
                privSet.add ( new InternalPrivilegeConfig( privConfig ) );
            }

            copy.put( ent.getKey(), privSet );
        }

        return copy;
    }

    /**
     * Maps the provided {@link PrivilegeConfig} object to a string representing a Shiro permission for the same
     * privilege.
     *
     * @param privilege the privilege to map from
     *
     * @return the corresponding Shiro permission, or an empty string if the privilege does not map to a permission
     */
    private String mapToPermission( final PrivilegeConfig privilege ) {
        final StringBuilder sb = new StringBuilder();
        // A null from the mapper means the privilege has no Shiro form, and an empty string is
        // returned.
        final String shiroPermission = permissionMapper.privilegeToPermission ( privilege.getPrivilege() );

        if ( shiroPermission != null ) {
            // create the Shiro permission from the privilege name and resource (may even have multiple wildcards), ...
            sb.append( shiroPermission );

            // add as a permission; without resources the Shiro permission is just the permission, ...
            if ( privilege.getResource() != null ) {
                // so if there is a resource then append a string such that the Shiro permission comprises the permission
                // and resource, separated by a colon (multiple parts can be separated by a comma)
                sb.append ( ':' ).append ( privilege.getResource() );
            }
        }

        // For example, privilege "read" with resource "stream1" gives "read:stream1"; with a null
        // resource it gives just "read".
        return sb.toString();
    }

    /**
     * Privilege config class used for maintaining a set of {@link PrivilegeConfig} objects in a {@code Map} which is
     * then used as the basis to implement the {@link RoleManager}.
     */
    private class InternalPrivilegeConfig implements PrivilegeConfig {
        /**
         * The fields are final, so an instance cannot change after it has been put into a hash
         * set.
         */
        private final String privilege;
        private final String resource;

        private InternalPrivilegeConfig( final String privilege, final String resource ) {
            this.privilege = privilege;
            this.resource = resource;
        }

        private InternalPrivilegeConfig( final PrivilegeConfig privilege ) {
            this.privilege = privilege.getPrivilege();
            this.resource = privilege.getResource();
        }

        /**
         * @see com.tibco.ep.security.realm.PrivilegeConfig#getPrivilege()
         */
        @Override
        public String getPrivilege() {
            return privilege;
        }

        /**
         * @see com.tibco.ep.security.realm.PrivilegeConfig#getResource()
         */
        @Override
        public String getResource() {
            return resource;
        }

        /*
         * @see java.lang.Object#hashCode()
         */
        @Override
        public int hashCode() {
            // This stays consistent with equals, where the privilege must match and the resource
            // must match or both be null.
            return privilege.hashCode() ^ ( resource == null? 0 : resource.hashCode() );
        }

        /*
         * @see java.lang.Object#equals(java.lang.Object)
         */
        @Override
        public boolean equals( final Object o ) {
            if (this == o)
                return true;
            // Any PrivilegeConfig with the same privilege and resource counts as equal, not only
            // instances of this class.
            if ( ! (o instanceof PrivilegeConfig) )
                return false;

            if ( ! privilege.equals ( ((PrivilegeConfig) o).getPrivilege() ) )
                return false;
            if ( (resource == null) != (((PrivilegeConfig) o).getResource() == null) )
                return false;
            if ( resource != null && ! resource.equals ( ((PrivilegeConfig) o).getResource() ) )
                return false;

            return true;
        }
    }

    /**
     * A permission map that maps from LiveView privilege names to Shiro permissions, and back again, using the identity
     * mapping.
     */
    private class IdentityPermissionMapper implements PermissionMapper {
        /**
         * @see com.tibco.ep.security.realm.PermissionMapper#privilegeToPermission(String)
         */
        @Override
        public String privilegeToPermission( final String privilege ) {
            // The mapping is the identity in both directions, so
            // permissionToPrivilege(privilegeToPermission(x)) returns x.
            return privilege;
        }

        /**
         * @see com.tibco.ep.security.realm.PermissionMapper#permissionToPrivilege(String)
         */
        @Override
        public String permissionToPrivilege( final String permission ) {
            return permission;
        }
    }
}
