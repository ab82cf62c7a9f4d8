/*
 * Holds the Kerberos realm settings read from configuration and exposes them through
 * KerberosRealmConfig getters. On activation or replacement, the superclass checks run first.
 * commonValidate then checks that the referenced files exist on the local file system. It gathers
 * every problem into one ConfigurationException instead of stopping at the first. getTempFolder
 * does not use the configuration at all; it reads a JVM system property.
 */
package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.Configuration;
import com.tibco.ep.security.realm.kerberos.KerberosRealmConfig;

import java.text.MessageFormat;

/**
 * Kerberos authentication realm.
 */
public final class KerberosAuthenticationRealm extends FallbackUsingAuthenticationRealm implements KerberosRealmConfig
{
    @Configuration.Mandatory
    String kerberosConfigurationFile;
    @Configuration.Mandatory
    String serverKeytabFile;
    @Configuration.Mandatory
    String serverPrincipalName;
    /**
     * Optional. When it is set, only its parent directory is checked, so the cache file itself
     * does not have to exist yet.
     */
    String ticketCacheFile;

    boolean jaasDebug = false;

    /**
     * The internal client keytab and login configuration paths are checked for existence only when
     * set; the internal client principal name is never checked.
     */
    String internalClientKeytabFile;
    String internalClientPrincipalName;
    String internalClientLoginConfigurationFile;

    /** get the kerberosConfigurationFile value */
    @Override
    public String getKerberosConfigFile()
    {
        return kerberosConfigurationFile;
    }

    /** get the serverKeytabFile value */
    @Override
    public String getServerKeytabFile()
    {
        return serverKeytabFile;
    }

    /** get the serverPrincipalName value */
    @Override
    public String getServerPrincipalName()
    {
        return serverPrincipalName;
    }

    /** get the ticketCacheFile value */
    @Override
    public String getTicketCacheFile()
    {
        return ticketCacheFile;
    }

    /** get the jaasDebug value */
    @Override
    public boolean isJaasDebug()
    {
        return jaasDebug;
    }

    /** get the internalClientKeytabFile value */
    @Override
    public String getInternalClientKeytabFile()
    {
        return internalClientKeytabFile;
    }

    /** get the internalClientPrincipalName value */
    @Override
    public String getInternalClientPrincipalName()
    {
        return internalClientPrincipalName;
    }

    /** get the internalClientLoginConfigurationFile value */
    @Override
    public String getInternalClientLoginConfigFile()
    {
        return internalClientLoginConfigurationFile;
    }

    /** get the data area path value if specified, otherwise return {@code null}. */
    @Override
    public java.nio.file.Path getTempFolder()
    {
        // See if data area path is set
        java.nio.file.Path rv = null;
        // An empty property value is treated the same as an unset one, so both give null.
        String dataArea = System.getProperty("com.tibco.ep.dtm.engine.data.area");
        if (dataArea != null && !dataArea.isEmpty()) {
            rv = java.nio.file.Paths.get(dataArea);
        }
        return rv;
    }


    @Override
    void runtimeValidateActivate(Version activating) throws ConfigurationException
    {
        super.runtimeValidateActivate(activating);
        // Runs after the superclass checks, so a superclass failure is thrown before any file is
        // looked at.
        commonValidate(activating);
    }

    @Override
    void runtimeValidateReplace(Version deactivating, Version activating) throws ConfigurationException
    {
        super.runtimeValidateReplace(deactivating, activating);
        // Only the incoming settings are checked here; the deactivating version is passed to the
        // superclass alone.
        commonValidate(activating);
    }


    private void commonValidate(Version activating) throws ConfigurationException
    {
        // Each failure is appended as its message followed by ", ", using the same message key for
        // every file. serverPrincipalName is not checked here.
        StringBuilder errorBuffer = new StringBuilder();
        if (kerberosConfigurationFile != null && !java.nio.file.Files.exists(java.nio.file.Paths.get(kerberosConfigurationFile))) {
            errorBuffer.append(MessageFormat.format(SecurityMessageBundle.KERBEROS_REALM_INVALID_CONFIG_FILE, kerberosConfigurationFile));
            errorBuffer.append(", ");
        }
        if (serverKeytabFile != null && !java.nio.file.Files.exists(java.nio.file.Paths.get(serverKeytabFile))) {
            errorBuffer.append(MessageFormat.format(SecurityMessageBundle.KERBEROS_REALM_INVALID_CONFIG_FILE, serverKeytabFile));
            errorBuffer.append(", ");
        }
        // A bare file name such as "krb5cache" has no parent path. getParent then returns null, so
        // the name is reported as invalid even if the working directory exists.
        if (ticketCacheFile != null) {
            java.nio.file.Path ticketCacheFileParent = java.nio.file.Paths.get(ticketCacheFile).getParent();
            if (ticketCacheFileParent == null || !java.nio.file.Files.isDirectory(ticketCacheFileParent)) {
                errorBuffer.append(MessageFormat.format(SecurityMessageBundle.KERBEROS_REALM_INVALID_CONFIG_FILE, ticketCacheFile));
                errorBuffer.append(", ");
            }
        }
        if (internalClientKeytabFile != null && !java.nio.file.Files.exists(java.nio.file.Paths.get(internalClientKeytabFile))) {
            errorBuffer.append(MessageFormat.format(SecurityMessageBundle.KERBEROS_REALM_INVALID_CONFIG_FILE, internalClientKeytabFile));
            errorBuffer.append(", ");
        }
        if (internalClientLoginConfigurationFile != null && !java.nio.file.Files.exists(java.nio.file.Paths.get(internalClientLoginConfigurationFile))) {
            errorBuffer.append(MessageFormat.format(SecurityMessageBundle.KERBEROS_REALM_INVALID_CONFIG_FILE, internalClientLoginConfigurationFile));
            errorBuffer.append(", ");
        }
        // Cuts the final ", " so that two missing files give "msg1, msg2".
        if (errorBuffer.length() > 0) {
            errorBuffer.setLength(errorBuffer.length() - 2);
            throw new ConfigurationException(errorBuffer.toString());
        }
    }
}
