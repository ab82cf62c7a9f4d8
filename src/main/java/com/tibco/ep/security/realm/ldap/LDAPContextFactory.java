package com.tibco.ep.security.realm.ldap;

import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationClientConfig;
import com.tibco.ep.security.comm.SecureCommunicationSocketFactory;
import com.tibco.ep.security.crypto.MasterSecretManager;

import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;

import org.apache.shiro.realm.ldap.JndiLdapContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extend the Shiro JndiLdapContextFactory to enable secure communication support for ldaps URLs
 */
public class LDAPContextFactory extends JndiLdapContextFactory {

    private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(LDAPContextFactory.class);

    private SecureCommunicationClientConfig secureCommConfig;

    /**
     * Construct LDAPContextFactory without secure communication support, optionally must call
     * {@link #setSecureCommunicationConfig(SecureCommunicationClientConfig)} to enable it later.
     */
    LDAPContextFactory() {
        // must call setSecureCommunicationConfig
    }

    /**
     * Enable secure communication for ldaps URLs.
     *
     * @param secureCommConfig the client-side secure communication configuration
     */
    void setSecureCommunicationConfig(SecureCommunicationClientConfig secureCommConfig) {
        this.secureCommConfig = secureCommConfig;
    }

    /*
     * @see org.apache.shiro.realm.ldap.JndiLdapContextFactory#getSystemLdapContext()
     */
    @Override
    public LdapContext getSystemLdapContext() throws NamingException {
        String systemPass;
        try {
            // The stored system password may be encrypted. It is decrypted only here, just before
            // binding, so getSystemPassword() keeps the stored form.
            systemPass = MasterSecretManager.getInstance().decryptIfNeeded(getSystemPassword());
        } catch (SecurityRuntimeException e) {
            // This method may throw only NamingException, so a decryption failure is wrapped, with
            // the original kept as the root cause.
            NamingException ex = new NamingException(e.getMessage());
            ex.setRootCause(e);
            throw ex;

        }
        // The casts make the call resolve to the (Object, Object) overload below, so the ldaps
        // handling also applies to the system bind.
        return getLdapContext((Object) getSystemUsername(), (Object) systemPass);
    }

    @Override
    public LdapContext getLdapContext(Object username, Object password) throws NamingException {
        // if we are an SSL URL, we need to set the socket factory in the env before calling back
        if (getUrl().startsWith("ldaps:")) {
            DEBUG_LOGGER.trace("getting LDAP context for SSL URL, initializing SSL factory first");
            try {
                // The JNDI provider creates the socket factory from its class name, so the client
                // configuration is handed over through this static call before the context is
                // built.
                SecureCommunicationSocketFactory.setSSLSocketFactory(getUrl(), this.secureCommConfig, "LDAPS");
            } catch (SecurityRuntimeException e) {
                // replace with NamingException
                NamingException ne = new NamingException(e.getMessage());
                ne.initCause(e);
                throw ne;
            }
            // This entry must be in the environment before super.getLdapContext builds the context
            // from it, and it stays there for later calls. The prefix check is case-sensitive.
            getEnvironment().put("java.naming.ldap.factory.socket", SecureCommunicationSocketFactory.class.getName());
        }
        DEBUG_LOGGER.trace("getting LDAP context for user {}", username);
        return super.getLdapContext(username, password);
    }
}
