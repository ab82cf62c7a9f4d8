/*
 * Reports where the security module's HOCON schema files live on the classpath, through the
 * SchemaInfoProvider interface. Each call builds and returns a new set holding nine fixed resource
 * paths, one for each realm, privilege, profile or trusted-host schema.
 */
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.dtm.configuration.hocon.schema.SchemaInfoProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * Provide Security related schema files.
 */
public class SecuritySchemaInfoProvider implements SchemaInfoProvider {

    /**
     * Get schema resources defined by the module.
     *
     * @return schema resource paths.
     */
    @Override
    public Set<String> getSchemaResourcePaths() {
        // A new HashSet is built on every call, so a caller can change the returned set without
        // affecting later calls. Its iteration order is unspecified and need not follow the order
        // of the adds below.
        final Set<String> paths = new HashSet<>();
        paths.add("com/tibco/ep/dtm/configuration/security/KerberosAuthenticationRealm.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/LDAPAuthenticationRealm.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/LocalAuthenticationRealm.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/OIDCAuthenticationRealm.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/PrivilegeSettingsGroup.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/RoleToPrivilegeMappings.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/SecureCommunicationClientProfile.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/SecureCommunicationServerProfile.schema");
        paths.add("com/tibco/ep/dtm/configuration/security/TrustedHosts.schema");
        return paths;
    }
}
