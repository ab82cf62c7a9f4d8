/*
 * Authenticates and authorizes DTM administration requests through one managed authenticator
 * instance, which getOrCreate fetches or creates. Password logins go first to a temporary password
 * record when one exists, and otherwise to the Shiro realm named by adminRealmName as found in
 * ShiroRealmRegistry. Token logins are checked by TokenManager. Each successful login writes a
 * CurrentAuthenticatedPrincipal object keyed by the current transaction identifier, and
 * isPermittedToExecute reads it back to judge token users. That record is deleted when the
 * transaction commits or rolls back, so a login and the permission checks that rely on it must run
 * in the same transaction.
 */
package com.tibco.ep.security.dtm.admin;

import com.lanbeto.internal.Pinned;
import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.swbuiltin.TransactionNotifier;
import com.lanbeto.platform.switchadmin.Authenticator;
import com.lanbeto.platform.switchadmin.Const;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.dtm.token.TokenException;
import com.tibco.ep.security.dtm.token.TokenManager;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The DTMAdminAuthenticator is a singleton authenticator for DTM administration.
 */
@Managed
public final class DTMAdminAuthenticator
    extends Authenticator
{
    /**
     * Prefix of every permission string built by getPermission, so realm permissions for admin
     * commands must start with it.
     */
    public static final String ADMIN_EXECUTE_SHIRO_PERMISSION = "epadminrun";

    /**
     * Privilege that roleHasResourceWithExecute requires some role to hold on a target.command
     * resource.
     */
    private static final String ADMIN_RUN_COMMAND_PRIVILEGE = "AdminRunCommand";
    /**
     * The key field name, the instance name and the key name come from the platform's Const, so
     * getOrCreate queries the same key the platform defines for authenticators.
     */
    private static final String NAME_FIELD_NAME = Const.AuthenticatorNameFieldName();
    private static final String NAME = Const.AuthenticatorName();
    private static final String KEY_NAME = Const.AuthenticatorKeyName();

    /**
     * Notifiers told by setRealmName whenever the realm is set. The list is held by reference, and
     * register and unregister change it in place.
     */
    @ByReference
    private List<IDTMAdminRealmNotifier> dtmAdminRealmNotifiers;

    //If whiteboxSet to true, no need to notify
    private boolean whiteboxSet;
    /**
     * Realm name to use for authentication of all token authenticated sessions.
     */
    static final String TOKEN_REALM = DTMAdminAuthenticator.class.getName();

    /**
     * Every outcome in this class is logged only at trace or debug level, apart from the audit
     * record written for a failed token.
     */
    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(DTMAdminAuthenticator.class);

    /**
     * Gets or creates the singleton DTMAdminAuthenticator.
     *
     * @return The singleton DTMAdminAuthenticator.
     *
     */
    public static DTMAdminAuthenticator getOrCreate() {
        // The lookup is by key rather than by extent, so a caller always gets the one instance
        // stored under NAME.
        KeyManager<DTMAdminAuthenticator> keyManager = new KeyManager<DTMAdminAuthenticator>();
        KeyQuery<DTMAdminAuthenticator> keyQuery = keyManager.createKeyQuery(
            DTMAdminAuthenticator.class, KEY_NAME);

        // Only one key field is set, to the platform-defined authenticator name, so every call
        // resolves to the same object.
        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add(NAME_FIELD_NAME, NAME);
        keyQuery.defineQuery(keyFieldValueList);

        // If no instance exists yet, one is created through the constructor whose parameter
        // carries the key field. No lock is taken, so callers that then change fields such as the
        // realm name rely on the platform's locking when they write.
        DTMAdminAuthenticator auth = keyQuery.getOrCreateSingleResult(
            LockMode.NOLOCK, null);
        return auth;
    }

    /**
     * A new instance starts on the realm named default-realm with an empty notifier list. The
     * enabled flag is not set here.
     */
    DTMAdminAuthenticator(@KeyField(fieldName = "name") String name) {
        super(name);

        adminRealmName = "default-realm";
        dtmAdminRealmNotifiers = new ArrayList<IDTMAdminRealmNotifier>();
    }

    @Override
    public boolean authenticate(String userName, String password, String sourceAddr) {
        // These asserts run only when assertions are enabled, so without them a null password
        // fails later, when the realm path calls toCharArray on it.
        assert userName != null : MessageFormat.format(
            SecurityMessageBundle.SECURITY_NULL_VALUE, "userName");
        assert password != null : MessageFormat.format(
            SecurityMessageBundle.SECURITY_NULL_VALUE, "password");

        // A disabled authenticator accepts any user but still records the user under the admin
        // realm. Later permission checks therefore see a principal that is not in the token realm.
        if (!enabled) {
            DEBUG_LOGGER
                .trace(
                    "admin authenticator is not enabled, returning success for authenticate of \"{}\" from \"{}\"",
                    userName, sourceAddr);
            setAuthenticatedPrincipalInCurrentTransaction(userName, adminRealmName);
            return true;
        }

        // if a temporary password authenticator is installed, call it instead

        try {
            // A temporary password record takes over completely: a failed check returns false
            // without trying the realm.
            TempPasswordInfo tempPasswordInfo = new TempPasswordInfo();
            if (tempPasswordInfo.exists()) {
                if (!tempPasswordInfo.authenticate(userName, password, sourceAddr)) {
                    return false;
                }

                // The principal is recorded under the admin realm name even though the realm was
                // never consulted.
                setAuthenticatedPrincipalInCurrentTransaction(userName, adminRealmName);
                return true;
            }
        }
        catch (SecurityRuntimeException e) {
            // An unreadable temporary password file is logged and ignored, and control falls
            // through to the realm check below.
            DEBUG_LOGGER.debug("temp password authentication file exists but cannot be read, ignoring",
                e);
        }

        return authenticateWithRealm(userName, password, sourceAddr);
    }


    /**
     * Handles the realm path of authenticate. It returns false for a failed login but throws when
     * the realm itself is missing.
     */
    private boolean authenticateWithRealm(String userName, String password, String sourceAddr)
    {
        assert userName != null : MessageFormat.format(
            SecurityMessageBundle.SECURITY_NULL_VALUE, "userName");
        assert password != null : MessageFormat.format(
            SecurityMessageBundle.SECURITY_NULL_VALUE, "password");

        DEBUG_LOGGER
            .trace(
                "authenticating \"{}\" from \"{}\" with DTM admin authenticator, realm \"{}\"",
                userName, sourceAddr, adminRealmName);

        // make sure that the corresponding shiro realm exists

        AuthorizingRealm realm = ShiroRealmRegistry.getInstance().getRealm(adminRealmName);

        // A realm name that no longer exists in the registry is treated as a configuration error,
        // not as a failed login.
        if (realm == null) {
            throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.REALM_NO_SUCH_REALM,
                adminRealmName));
        }

        // sourceAddr is passed as the token's host so the realm can see where the request came
        // from.
        UsernamePasswordToken token = new UsernamePasswordToken(userName, password.toCharArray(),
            sourceAddr);
        try {
            // A realm may signal failure either by returning null here or by throwing
            // AuthenticationException. Both lead to false.
            if (realm.getAuthenticationInfo(token) == null) {
                DEBUG_LOGGER.trace("authentication failed, no authentication info");
                return false;
            }

            // The principal is recorded only after the realm accepts the credentials, so a failed
            // login never overwrites an earlier principal in the transaction.
            setAuthenticatedPrincipalInCurrentTransaction(userName, adminRealmName);
        }
        catch (AuthenticationException e) {
            // The full throwable is rendered only into the trace log, and the caller sees just
            // false.
            DEBUG_LOGGER.trace("authentication failed, {}",
                LoggingHelpers.throwableToString(e, true, null));
            return false;
        }

        DEBUG_LOGGER.trace("authentication succeeded");
        return true;
    }

    /**
     * verifyToken returns the user the token was issued to, and that user, not any name the caller
     * gives, becomes the transaction's principal.
     */
    @Override
    public boolean authenticateToken(String token, String sourceAddr) {
        assert token != null : MessageFormat.format(
            SecurityMessageBundle.SECURITY_NULL_VALUE, "token");

        DEBUG_LOGGER.trace("authenticating token from \"{}\" with DTM admin authenticator",
            sourceAddr);

        String authenticatedUser;
        try {
            authenticatedUser = new TokenManager().verifyToken(token);

            // TOKEN_REALM marks this principal as token-authenticated, which switches
            // isPermittedToExecute to its identity-only check.
            setAuthenticatedPrincipalInCurrentTransaction(authenticatedUser, TOKEN_REALM);
        }
        catch (TokenException e) {
            DEBUG_LOGGER.trace("token authenticate failed, {}",
                LoggingHelpers.throwableToString(e, true, null));
            // Every token failure is also written to the audit log, unlike failed password logins,
            // which are only traced.
            LoggingHelpers.audit(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * The checks run in this order: disabled authenticator, temporary password record, token
     * principal, then realm permission. The first one that applies decides the answer.
     */
    @Override
    public boolean isPermittedToExecute(String userName, String targetName, String commandName)
    {
        assert userName != null : MessageFormat.format(
            SecurityMessageBundle.SECURITY_NULL_VALUE, "userName");
        assert targetName != null : MessageFormat.format(
            SecurityMessageBundle.SECURITY_NULL_VALUE, "targetName");
        assert commandName != null : MessageFormat.format(
            SecurityMessageBundle.SECURITY_NULL_VALUE, "commandName");

        // Mirrors authenticate: while disabled, every command on every target is allowed.
        if (!enabled) {
            DEBUG_LOGGER
                .trace(
                    "admin authenticator is not enabled, returning success for execute permission query of \"{}\" of \"{} {}\"",
                    userName, commandName, targetName);
            return true;
        }

        // if a temporary password authenticator is installed, call it instead

        try {
            // While a temporary password record exists, it alone decides command permission, even
            // for token-authenticated users.
            TempPasswordInfo tempPasswordInfo = new TempPasswordInfo();
            if (tempPasswordInfo.exists()) {
                return tempPasswordInfo.isPermittedToExecute(userName, targetName, commandName);
            }
        }
        catch (SecurityRuntimeException e) {
            DEBUG_LOGGER.debug("temp password authentication file exists but cannot be read, ignoring",
                e);
        }

        // if authenticated by token, confirm that the authenticated principal is the one being
        // asked about

        CurrentAuthenticatedPrincipal cap = getCurrentAuthenticatedPrincipalInstance();
        // A token-authenticated user may run any command, but only under their own name. For
        // example, a token issued to alice permits alice to run anything and refuses bob, and no
        // realm permission is consulted.
        if ((cap != null) && cap.authenticationRealm.equals(TOKEN_REALM)) {
            boolean permitted = cap.authenticatedPrincipal.equals(userName);

            if (permitted) {
                DEBUG_LOGGER
                    .trace(
                        "user \"{}\" in active transaction \"{}\" is permitted to execute command \"{} {}\" based upon token authentication",
                        userName, Transaction.getIdentifier(), commandName, targetName);
            }
            else {
                DEBUG_LOGGER
                    .debug(
                        "user \"{}\" in active transaction \"{}\" is not permitted to execute command \"{} {}\" - not the user authenticated in this transaction",
                        userName, Transaction.getIdentifier(), commandName, targetName);
            }

            return permitted;
        }

        // make sure that the corresponding shiro realm exists
        AuthorizingRealm realm = ShiroRealmRegistry.getInstance().getRealm(adminRealmName);
        // Reached for password logins in this transaction, or with no principal recorded at all.
        // In both cases only the named user's realm permissions count.
        if (realm == null) {
            throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.REALM_NO_SUCH_REALM,
                adminRealmName));
        }
        // The principal collection is built from the bare user name, so permissions are looked up
        // for that name in the realm even when no login happened in this transaction.
        PrincipalCollection pc = new SimplePrincipalCollection(userName, realm.getName());

        // check if user is permitted to run this command on this target resource
        String permission = getPermission(targetName, commandName);
        // Shiro matches the permission string against the user's roles. A wildcard such as
        // epadminrun:* would grant every target and command.
        if (!realm.isPermitted(pc, permission)) {
            DEBUG_LOGGER.debug(
                "user \"{}\" in active transaction \"{}\" is not permitted to execute command \"{} {}\"",
                userName, Transaction.getIdentifier(), commandName, targetName);
            return false;
        }

        DEBUG_LOGGER
            .trace(
                "admin authenticator returns success for execute permission query of \"{}\" of \"{} {}\"",
                userName, commandName, targetName);
        return true;
    }

    /**
     * Builds the Shiro permission string for executing a command on a target.
     *
     * @param targetName Name of administration target
     * @param commandName Name of administration command
     * @return the permission string
     */
    public static String getPermission(String targetName, String commandName) {
        // For example, target node and command display give epadminrun:node.display. Neither part
        // is escaped, so a name containing a colon or dot changes how Shiro splits the permission.
        return String.format("%s:%s.%s", ADMIN_EXECUTE_SHIRO_PERMISSION, targetName, commandName);
    }

    /**
     * Static execution permission check, returning immediately whether the Shiro {@link Subject}
     * associated with the current thread (i.e. with {@link SecurityUtils#getSubject}) can execute
     * the specified target/command combination.
     *
     * @param target Name of administration target
     * @param command Name of administration command
     * @return true if the current {@link Subject} is permitted to execute the specified target and
     *         command and false if not
     */
    public static boolean isPermittedToExecute(String target, String command) {
        // Unlike the instance method, this check skips the enabled flag, the temporary password
        // record and token principals, and asks only the current Shiro subject.
        String permission = getPermission(target, command);
        return SecurityUtils.getSubject().isPermitted(permission);
    }

    @Override
    public boolean roleHasResourceWithExecute(String targetName, String commandName)
    {
        assert targetName != null : MessageFormat.format(
            SecurityMessageBundle.SECURITY_NULL_VALUE, "targetName");
        assert commandName != null : MessageFormat.format(
            SecurityMessageBundle.SECURITY_NULL_VALUE, "commandName");

        // The resource has the same target.command form as the part after the colon in
        // getPermission, for example node.display.
        String resourceName = String.format("%s.%s", targetName, commandName);
        // Checks that some role grants the run privilege on this resource, without regard to any
        // particular user.
        if (!ShiroRealmRegistry.getInstance().getRoleManager().roleHasPrivilegeAndResource(
            resourceName, ADMIN_RUN_COMMAND_PRIVILEGE)) {
            DEBUG_LOGGER.debug(
                "administration command resource \"{}.{}\" is missing execute permission role existence",
                targetName, commandName);
            return false;
        }

        DEBUG_LOGGER
            .trace(
                "admin authenticator returns success for execute permission role existence for \"{}.{}\"",
                targetName, commandName);
        return true;
    }

    /**
     * Returns null outside a transaction or when no login has been recorded in it, otherwise the
     * realm name stored at login, which may be TOKEN_REALM.
     */
    String getCurrentAuthenticatingRealm() {
        CurrentAuthenticatedPrincipal cap = getCurrentAuthenticatedPrincipalInstance();
        return (cap == null) ? null : cap.authenticationRealm;
    }

    /**
     * Sets the name of the admin realm to use for authentication. If this is null then the
     * default realm is used. If the named realm does not exist then a
     * SecurityRuntimeException is thrown.
     *
     * @param realmName Name of realm to use, or null to use the default.
     *
     * @return The previous Shiro realm name.
     */
    public String setRealmName(String realmName) throws SecurityRuntimeException {
        // The old name is captured first so it can be returned and logged, whichever branch runs.
        String oldName = adminRealmName;
        // Null resets to default-realm without checking that realm exists in the registry.
        if (realmName == null) {
            adminRealmName = "default-realm";
        }
        else {
            // The check comes before the assignment, so a rejected name leaves the current realm
            // unchanged.
            if (ShiroRealmRegistry.getInstance().getRealm(realmName) == null) {
                throw new SecurityRuntimeException(MessageFormat.format(
                    SecurityMessageBundle.REALM_NO_SUCH_REALM, realmName));
            }
            adminRealmName = realmName;
        }
        // Notifiers run on every successful call, even when the name did not change, unless the
        // whitebox flag is set.
        if (!whiteboxSet) {
            // notify all registered realm notifiers of the change
            for (IDTMAdminRealmNotifier notifier : dtmAdminRealmNotifiers) {
                notifier.notifyRealmChanges();
            }
        }

        DEBUG_LOGGER.debug("changing DTM admin authenticator realm name, was \"{}\", is \"{}\"",
            oldName, adminRealmName);

        return oldName;
    }

    /**
     * Gets the name of the shiro realm currently being used.
     *
     * @return name of the active realm
     */
    public String getRealmName() {
        return adminRealmName;
    }

    /**
     * After this call the authenticator will perform user authentication and authorization based on
     * the realm it is configured to use.
     */
    public void enable() {
        // Has no effect on principals already recorded while the authenticator was disabled.
        enabled = true;
        DEBUG_LOGGER.debug("enabled DTM admin authenticator");
    }

    /**
     * After this call the authenticator will no longer perform user authentication.
     */
    void disable() {
        // Package-private; ComponentNotifier calls it during configuration termination on the
        // administration engine.
        enabled = false;
        DEBUG_LOGGER.debug("disabled DTM admin authenticator");
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getCurrentAuthenticatedPrincipal() {
        // The principal comes from the current transaction's record, so the same user reads as
        // null once that transaction has committed or rolled back.
        CurrentAuthenticatedPrincipal cap = getCurrentAuthenticatedPrincipalInstance();
        return (cap == null) ? null : cap.authenticatedPrincipal;
    }

    /**
     * Registers a notifier to be told about realm changes. Only valid in the administration engine.
     *
     * @param dtmAdminRealmChangeNotifier the notifier to register
     * @return true if the notifier was added, false if it was already registered
     */
    @Pinned
    public boolean register(IDTMAdminRealmNotifier dtmAdminRealmChangeNotifier) {
        // The engine-name check is an assert, so it is enforced only when assertions are enabled.
        String engineName = System.getProperty("com.lanbeto.platform.engine.name");
        assert ("System::administration".equals(engineName)) :
            "register DTMAdminRealmNotifier can not be called from engine: " + engineName; //NON-NLS

        // Tolerates a null list by creating one here, instead of relying on the constructor's
        // list.
        if (dtmAdminRealmNotifiers == null) {
            dtmAdminRealmNotifiers = new ArrayList<IDTMAdminRealmNotifier>();
        }

        // contains and remove use equals, so a notifier is treated as already registered when it
        // equals one in the list.
        if (dtmAdminRealmNotifiers.contains(dtmAdminRealmChangeNotifier)) {
            return false;
        }

        return dtmAdminRealmNotifiers.add(dtmAdminRealmChangeNotifier);
    }

    /**
     * Unregisters a realm change notifier.
     *
     * @param dtmAdminRealmChangeNotifier the notifier to remove
     * @return true if the notifier was removed, false if it was not registered
     */
    public boolean unregister(IDTMAdminRealmNotifier dtmAdminRealmChangeNotifier) {
        // A notifier that is not in the list is reported as false rather than failing.
        if (!dtmAdminRealmNotifiers.contains(dtmAdminRealmChangeNotifier)) {
            return false;
        }

        return dtmAdminRealmNotifiers.remove(dtmAdminRealmChangeNotifier);
    }

    private CurrentAuthenticatedPrincipal getCurrentAuthenticatedPrincipalInstance() {
        // The principal record is scoped to a transaction, so with no active transaction there is
        // nothing to find.
        if (Transaction.isActive()) {
            String tid = Transaction.getIdentifier().toString();

            KeyQuery<CurrentAuthenticatedPrincipal> keyQuery = getCurrentAuthenticatedPrincipalKeyQuery(tid);
            // Reads without a lock and returns null when no login has been recorded in this
            // transaction.
            CurrentAuthenticatedPrincipal cap = keyQuery.getSingleResult(LockMode.NOLOCK);

            DEBUG_LOGGER.trace(
                "current authenticated principal for active transaction \"{}\" is \"{}\"",
                tid, (cap == null) ? "" : cap.authenticatedPrincipal);
            return cap;
        }
        else {
            DEBUG_LOGGER.trace("no active transaction, current authenticated principal is null");
            return null;
        }
    }

    /**
     * When true, setRealmName skips notifying registered notifiers.
     */
    void whiteboxSetTestRunning(boolean isTestRunning) {
        this.whiteboxSet = isTestRunning;
    }

    /**
     * Deletes the transaction's principal record on commit and on rollback, so the record never
     * outlives its transaction. onPrepare does nothing.
     */
    private static class AuthenticatedPrincipalMaintainer
        extends TransactionNotifier
    {
        @Override
        public void onPrepare() {
        }

        @Override
        public void onRollback() {
            clearAuthenticatedPrincipalInCurrentTransaction();
        }

        @Override
        public void onCommit() {
            clearAuthenticatedPrincipalInCurrentTransaction();
        }
    }

    /**
     * Writes the principal and realm for the current transaction. Outside a transaction the login
     * still succeeds, but nothing is recorded.
     */
    private static void setAuthenticatedPrincipalInCurrentTransaction(String authenticatedPrincipal,
        String authenticationRealm) {
        if (Transaction.isActive()) {
            String tid = Transaction.getIdentifier().toString();

            KeyQuery<CurrentAuthenticatedPrincipal> keyQuery = getCurrentAuthenticatedPrincipalKeyQuery(tid);
            // The record is fetched or created under a write lock, and a later login in the same
            // transaction overwrites the earlier principal and realm.
            CurrentAuthenticatedPrincipal cap = keyQuery.getOrCreateSingleResult(LockMode.WRITELOCK, null);
            cap.authenticatedPrincipal = authenticatedPrincipal;
            cap.authenticationRealm = authenticationRealm;

            DEBUG_LOGGER.trace("set authenticated user for active transaction \"{}\" to \"{}\"",
                tid, authenticatedPrincipal);

            // clears the principal again when the transaction ends
            new AuthenticatedPrincipalMaintainer();
        }
        else {
            DEBUG_LOGGER
                .trace("no active transaction, not setting authenticated principal for transaction");
        }
    }

    /**
     * Runs from the maintainer's commit and rollback callbacks and deletes the record keyed by the
     * current transaction identifier.
     */
    private static void clearAuthenticatedPrincipalInCurrentTransaction() {
        if (Transaction.isActive()) {
            String tid = Transaction.getIdentifier().toString();

            KeyQuery<CurrentAuthenticatedPrincipal> keyQuery = getCurrentAuthenticatedPrincipalKeyQuery(tid);
            // The record may already be absent, for example if more than one maintainer was
            // created in this transaction, so null is skipped rather than deleted.
            CurrentAuthenticatedPrincipal cap = keyQuery.getSingleResult(LockMode.NOLOCK);
            if (cap != null) {
                ManagedObject.delete(cap);
            }

            DEBUG_LOGGER.trace(
                "cleared authenticated principal for active transaction \"{}\"", tid);
        }
        else {
            DEBUG_LOGGER
                .trace("no active transaction, not clearing authenticated principal for transaction");
        }
    }

    /**
     * Builds a key query on ByTransactionID with the transaction identifier's string form as
     * owningTransactionID. Callers then choose the lock mode and whether a missing record is
     * created.
     */
    private static KeyQuery<CurrentAuthenticatedPrincipal> getCurrentAuthenticatedPrincipalKeyQuery(
        String tid) {
        KeyManager<CurrentAuthenticatedPrincipal> keyManager = new KeyManager<CurrentAuthenticatedPrincipal>();
        KeyQuery<CurrentAuthenticatedPrincipal> keyQuery = keyManager.createKeyQuery(
            CurrentAuthenticatedPrincipal.class, "ByTransactionID"); //NON-NLS

        KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
        keyFieldValueList.add("owningTransactionID", tid); //NON-NLS
        keyQuery.defineQuery(keyFieldValueList);
        return keyQuery;
    }

}
