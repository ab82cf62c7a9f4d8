/*
 * Lists the settings a Kerberos realm reads: the Kerberos configuration file, the server keytab
 * and principal, an optional ticket cache, JAAS debugging, the internal client's keytab, principal
 * and login file, and a temp folder.
 */
package com.tibco.ep.security.realm.kerberos;

import com.tibco.ep.security.realm.FallbackUsingRealmConfig;

/**
 * The configuration of a Kerberos (SPNEGO) realm.
 */
public interface KerberosRealmConfig extends FallbackUsingRealmConfig
{
    String getKerberosConfigFile();
    String getServerKeytabFile();
    String getServerPrincipalName();
    String getTicketCacheFile();
    boolean isJaasDebug();
    String getInternalClientKeytabFile();
    String getInternalClientPrincipalName();
    String getInternalClientLoginConfigFile();
    /** @return where the realm writes its generated login configuration */
    java.nio.file.Path getTempFolder();
}
