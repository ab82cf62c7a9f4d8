/*
 * Local password realm whose principals come from two arrays: the deprecated principals array and
 * initialPrincipals, which getInitialPrincipals merges into one. Activation validation rejects
 * user names repeated within or across the two arrays, and passwords the master secret manager
 * cannot decrypt. Replacement and deactivation are refused for the realm named default-realm.
 * Replacement also requires both principal arrays to match those of the same-named realm in the
 * deactivating version.
 */
package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.switchconfig.Config;
import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;
import com.tibco.ep.security.dtm.realm.local.LocalRealmConfig;
import com.tibco.ep.security.dtm.realm.local.PrincipalConfig;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/***
 * Local authentication realm. Contains a list of principals whose passwords
 * must be decryptable by the master secret manager.
 */
public final class LocalAuthenticationRealm extends PasswordAuthenticationRealm implements LocalRealmConfig
{
    /* Deprecated! Use initialPrincipals instead */
    @Deprecated
    Principal[] principals=new Principal[0];

    Principal[] initialPrincipals=new Principal[0];

    /**
     * Both lockout settings default to 0 and are returned unchanged by their getters; no range
     * check is made here.
     */
    int failedLoginLockoutThreshold = 0;
    int failedLoginLockoutDurationMinutes = 0;

    @Override
    public PrincipalConfig[] getInitialPrincipals()
    {
        // Deprecated entries come first. For example, 2 principals and 3 initialPrincipals give a
        // 5-element array with the deprecated two at indexes 0 and 1.
        Principal[] combinedPrincipals = new Principal[principals.length + initialPrincipals.length];
        System.arraycopy(principals, 0, combinedPrincipals, 0, principals.length);
        System.arraycopy(initialPrincipals, 0, combinedPrincipals, principals.length, initialPrincipals.length);
        return combinedPrincipals;
    }

    @Override
    public int getFailedLoginLockoutThreshold()
    {
        return failedLoginLockoutThreshold;
    }

    @Override
    public int getFailedLoginLockoutDurationMinutes()
    {
        return failedLoginLockoutDurationMinutes;
    }

    // CONFIGURATION VALIDATION
    @Override
    void runtimeValidateActivate(Version activating) throws ConfigurationException
    {
        super.runtimeValidateActivate(activating);
        // One name set spans both arrays, so a user listed once in each array counts as a
        // duplicate.
        Set<String> uniqueNames = new HashSet<>();
        Set<String> duplicateNames = new HashSet<>();
        StringBuilder duplicateNamesStr = new StringBuilder();
        StringBuilder badPasswordNamesStr = new StringBuilder();
        if (principals != null) {
            for (Principal p : principals) {
                // A name is recorded only on its first repeat. For a, a, a the second a is
                // recorded, while the first and third fall to the else branch and have their
                // passwords checked.
                if (!uniqueNames.add(p.userName) && duplicateNames.add(p.userName)) {
                    duplicateNamesStr.append(p.userName);
                    duplicateNamesStr.append(", ");
                }
                else {
                    try {
                        MasterSecretManager.getInstance().decryptIfNeeded(p.password);
                    } catch( SecurityRuntimeException e) {
                        badPasswordNamesStr.append(p.userName);
                        badPasswordNamesStr.append(", ");
                    }
                }
            }
        }
        if (initialPrincipals != null) {
            for (Principal p : initialPrincipals) {
                if (!uniqueNames.add(p.userName) && duplicateNames.add(p.userName)) {
                    duplicateNamesStr.append(p.userName);
                    duplicateNamesStr.append(", ");
                }
                else {
                    try {
                        MasterSecretManager.getInstance().decryptIfNeeded(p.password);
                    } catch( SecurityRuntimeException e) {
                        badPasswordNamesStr.append(p.userName);
                        badPasswordNamesStr.append(", ");
                    }
                }
            }
        }
        // Duplicates are reported before bad passwords, so a configuration with both problems
        // shows only the duplicates. The message is built from the duplicate set's string form,
        // not from the trimmed list.
        if (duplicateNamesStr.length() > 0) {
            duplicateNamesStr.setLength(duplicateNamesStr.length() - 2);
            throw new ConfigurationException(MessageFormat.format(SecurityMessageBundle.LOCAL_REALM_DUPLICATE_USERS, duplicateNames.toString()));
        }
        if (badPasswordNamesStr.length() >0) {
            badPasswordNamesStr.setLength(badPasswordNamesStr.length()-2);
            // Every principal whose password failed to decrypt is listed, separated by ", ".
            throw new ConfigurationException(MessageFormat.format(SecurityMessageBundle.LOCAL_REALM_BAD_PASSWORDS,badPasswordNamesStr.toString()));
        }
    }

    @Override
    void runtimeValidateReplace(Version deactivating, Version activating) throws ConfigurationException
    {
        super.runtimeValidateReplace(deactivating, activating);
        // default-realm can be neither replaced nor deactivated; its check runs after the
        // superclass checks.
        if (name.equals("default-realm")) {
            throw new ConfigurationException(MessageFormat.format(SecurityMessageBundle.DEFAULT_REALM_UPDATE_PROHIBITED, name));
        }
        // Make sure initial principals were not changed
        for (Config config : deactivating.getConfigs()) {
            // Only a realm with the same name in the deactivating version is compared. If there is
            // none, the principals are not checked.
            if (config instanceof LocalAuthenticationRealm && ((LocalAuthenticationRealm)config).name.equals(this.name)) {
                comparePrincipals(((LocalAuthenticationRealm) config).principals, this.principals);
                comparePrincipals(((LocalAuthenticationRealm) config).initialPrincipals, this.initialPrincipals);
            }
        }
    }

    @Override
    void runtimeValidateDeactivate(Version deactivating) throws ConfigurationException
    {
        super.runtimeValidateDeactivate(deactivating);
        if (name.equals("default-realm")) {
            throw new ConfigurationException(MessageFormat.format(SecurityMessageBundle.DEFAULT_REALM_UPDATE_PROHIBITED, name));
        }
    }

    /**
     * Two nulls pass, and exactly one null counts as a change. Otherwise Arrays.equals compares
     * the lengths and then each element with equals, in order, so reordering the same principals
     * also counts as a modification.
     */
    private void comparePrincipals(Principal[] principalArray1, Principal[] principalArray2) throws ConfigurationException
    {
        if ((principalArray1 == null) != (principalArray2 == null)) {
            throw new ConfigurationException(MessageFormat.format(SecurityMessageBundle.LOCAL_REALM_INITIAL_PRINCIPAL_MODIFICATION, name));
        }
        else if (principalArray1 != null && !Arrays.equals(principalArray1, principalArray2)) {
            throw new ConfigurationException(MessageFormat.format(SecurityMessageBundle.LOCAL_REALM_INITIAL_PRINCIPAL_MODIFICATION, name));
        }
    }
}
