package com.tibco.ep.security.dtm.realm.local;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ObjectNotUniqueError;
import com.lanbeto.platform.ResourceUnavailableException;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.ktvmadmin.engine.EngineRecord;
import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.crypto.MasterSecretManager;
import com.tibco.ep.security.dtm.DTMMessageBundle;
import com.tibco.ep.security.realm.AuditHelpers;
import com.tibco.ep.security.realm.BasicAndClientAuthenticationFilter;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RoleManager;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.ExpiredCredentialsException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.SimpleAccount;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.SimpleCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.authz.permission.RolePermissionResolver;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.CollectionUtils;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a Shiro realm that uses users stored in shared memory.
 */
public class LocalRealm extends SimpleAccountRealm implements ConfigManagedRealm {

  /**
   * Type of realm
   */
  public static final String REALM_DESC = DTMMessageBundle.LOCAL_REALM_DESC;

  private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(LocalRealm.class);

  // Classes that may appear in a stream read by restore, in the current and older formats
  private static final Set<String> RESTORE_CLASS_NAMES = new HashSet<>(Arrays.asList(
      SerializableLocalRealm106.class.getName(),
      SerializableLocalPrincipal106.class.getName(),
      SerializableLocalPrincipal106[].class.getName(),
      SerializableLocalRealm.class.getName(),
      SerializableLocalPrincipal.class.getName(),
      SerializableLocalPrincipal[].class.getName(),
      String.class.getName(),
      String[].class.getName()));

  private TrustedHostsManager trustedHostsManager;
  private RoleManager roleManager;

  private DirectedTarget addUserDirectedTarget;
  private DirectedTarget reloadRealmDirectedTarget;
  private DirectedTarget removeUserDirectedTarget;
  private DirectedTarget updateUserDirectedTarget;

  private boolean allowSecureCommunicationClientAuthentication;
  private boolean requireTrustedHostMembership;
  private boolean requirePassword;

  private int failedLoginLockoutThreshold;
  private int failedLoginLockoutDurationMinutes;

  /**
   * Create new local realm, which is uninitialized
   */
  public LocalRealm() {
    // Passwords are stored hashed, so the default Shiro equality check is replaced by hash
    // verification.
    setCredentialsMatcher(new LocalCredentialMatcher());
  }

  /**
   * {@inheritDoc}
   * <p>
   *   {@link SimpleAccountRealm} makes this protected, but we need it public to allow access
   *   to filters
   * </p>
   */
  @Override
  public SimpleAccount getUser(final String name) {
    // Widens the visibility of the Shiro lookup. It returns null when the name is unknown.
    return super.getUser(name);
  }

  /**
   * Return whether secure communication client authentication is allowed in this realm
   *
   * @return whether secure communication client authentication is allowed
   */
  public boolean isAllowSecureCommunicationClientAuthentication() {
    // The configuration fields are written under this lock by init and update, so the getters read
    // them under the same lock.
    synchronized(this) {
      return allowSecureCommunicationClientAuthentication;
    }
  }

  /**
   * Return whether client must have membership in trusted host to authenticate using this realm
   *
   * @return whether client must have membership in trusted host
   */
  public boolean isRequireTrustedHostMembership() {
    synchronized(this) {
      return requireTrustedHostMembership;
    }
  }

  /**
   * Return to whether client's use of passwords when authenticating using this realm is required
   *
   * @return whether client's use of passwords when authenticating using this realm is required
   */
  public boolean isRequirePassword() {
    synchronized(this) {
      return requirePassword;
    }
  }

  /**
   * Return number of failed logins needed to automatically lock account
   *
   * @return number of failed logins to lock account, 0 implies never lock
   */
  public int getFailedLoginLockoutThreshold() {
    synchronized(this) {
      return failedLoginLockoutThreshold;
    }
  }

  /**
   * Return duration of automatic lockout
   *
   * @return duration in minutes of automatic lockout, 0 implies account remains locked until
   *         explicitly unlocked
   */
  public int getFailedLoginLockoutDurationMinutes() {
    synchronized(this) {
      return failedLoginLockoutDurationMinutes;
    }
  }

  /**
   * {@inheritDoc}
   * <p>
   *   As a side-effect of realm initialization, Shiro users are loaded from principals already
   *   stored in shared memory, or an initial set of principals is loaded from the configuration.
   *   See {@link #loadShiroRealmUsers} and {@link #initPrincipals}.
   */
  @Override
  public void init(
      final RealmConfig realmConfig,
      final TrustedHostsManager trustedHostsManager,
      final RoleManager roleManager) {
    assert realmConfig != null
        : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");
    assert realmConfig instanceof LocalRealmConfig || realmConfig instanceof AdminRealmConfig
        : MessageFormat.format(
          SecurityMessageBundle.REALM_WRONG_CONFIG_TYPE,
          LocalRealmConfig.class.getName(), realmConfig.getClass().getName());
    assert trustedHostsManager != null
        : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "trustedHostsManager");
    assert roleManager != null
        : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "roleManager");

    DEBUG_LOGGER.debug("initializing local realm {}", realmConfig.getName());
    synchronized(this) {
      setName(realmConfig.getName());
      super.init();
      this.roleManager = roleManager;
      this.trustedHostsManager = trustedHostsManager;
      requireTrustedHostMembership = realmConfig.isRequireTrustedHostMembership();
      // An AdminRealmConfig carries no password, client-authentication or lockout settings. Those
      // fields keep their prior values, which on first init are false and 0.
      if (realmConfig instanceof LocalRealmConfig) {
        requirePassword = ((LocalRealmConfig) realmConfig).isRequirePassword();
        allowSecureCommunicationClientAuthentication =
            ((LocalRealmConfig) realmConfig).isAllowSecureCommunicationClientAuthentication();
        failedLoginLockoutThreshold =
            ((LocalRealmConfig) realmConfig).getFailedLoginLockoutThreshold();
        failedLoginLockoutDurationMinutes =
            ((LocalRealmConfig) realmConfig).getFailedLoginLockoutDurationMinutes();
      }
      // Directed targets are created only once. A repeated init keeps the existing ones, and
      // deinit deletes them and nulls the fields so the next init recreates them.
      if (addUserDirectedTarget == null) {
        addUserDirectedTarget = new AddUserDirectedTarget(this);
      }
      if (reloadRealmDirectedTarget == null) {
        reloadRealmDirectedTarget = new ReloadRealmDirectedTarget(this);
      }
      if (removeUserDirectedTarget == null) {
        removeUserDirectedTarget = new RemoveUserDirectedTarget(this);
      }
      if (updateUserDirectedTarget == null) {
        updateUserDirectedTarget = new UpdateUserDirectedTarget(this);
      }
      setRolePermissionResolver(new RolePermissionResolver() {
        @Override
        public Collection<Permission> resolvePermissionsInRole(final String name) {
          // An unknown role resolves to no permissions rather than null.
          final Set<Permission> perms = LocalRealm.this.roleManager.getPermissionsForRole(name);
          return (perms == null) ? Collections.emptyList() : perms;
        }
      });
    }

    // See whether shared memory already has principals for this realm, which is true when the
    // node starts with state
    lockRealmInSharedMemory();
    // Counting under the realm lock means only one node seeds the principals when shared memory is
    // empty. Any node that starts later, or restarts with state, loads the existing principals
    // instead.
    if (makeAllLocalPrincipalsQuery().cardinality() == 0) {
      DEBUG_LOGGER.debug("no local principals exist, creating from configuration initial principal list");
      if (realmConfig instanceof LocalRealmConfig) {
        initPrincipals((LocalRealmConfig) realmConfig);
      } else if (realmConfig instanceof AdminRealmConfig) {
        initPrincipals((AdminRealmConfig) realmConfig);
      }
    } else {
      DEBUG_LOGGER.debug("local principals already exist");
      loadShiroRealmUsers();
    }

    DEBUG_LOGGER.debug("initialized local realm {}", getName());
  }

  // Create initial set of principals for this configuration
  private void initPrincipals(final LocalRealmConfig realmConfig) {
    for (final PrincipalConfig configPrincipal : realmConfig.getInitialPrincipals()) {
      DEBUG_LOGGER.trace("adding new local principal {} in local realm {}",
          configPrincipal.getUserName(), getName());
      try {
        // The configured password may be encrypted with the master secret. It is decrypted and
        // then hashed, so only the hash is stored.
        final String hashedPassword = hashCredential(configPrincipal.getPassword());
        add(new LocalAccount(createNewLocalPrincipal(
                configPrincipal.getUserName(),
                hashedPassword,
                configPrincipal.getPasswordExpirationPeriodDays() * 86400000L,
                -1,
                configPrincipal.isLocked(),
                0, // failedLoginCount
                0, // autoLockoutStartTimeMsecs
                configPrincipal.getRoles())));
      } catch (final SecurityRuntimeException e) {
        DEBUG_LOGGER.debug("failed to add new local principal {} in local realm {}: {}",
            configPrincipal.getUserName(), getName(), e.getMessage(), e);
      }
    }
  }

  // Security layer internally works with hashed passwords
  private String hashCredential(final String password) throws SecurityRuntimeException {
    return new CredentialHasher().hashCredential(
        MasterSecretManager.getInstance().decryptIfNeeded(password).toCharArray());
  }

  // Create initial set of principals from a legacy administrator realm configuration
  private void initPrincipals(final AdminRealmConfig realmConfig) {
    for (final AdminPrincipalConfig configPrincipal : realmConfig.getPrincipals()) {
      DEBUG_LOGGER.trace(
          "adding new local principal {} in local realm {} from legacy administrator principal",
          configPrincipal.getUserName(), getName());
      try {
        add(new LocalAccount(createNewLocalPrincipal(
                configPrincipal.getUserName(),
                configPrincipal.getHashedPassword(),
                configPrincipal.getPasswordExpirationPeriodDays() * 86400000L,
                -1,
                false, // locked
                0, // failedLoginCount
                0, // autoLockoutStartTimeMsecs
                configPrincipal.getRoles())));
      } catch (final SecurityRuntimeException e) {
        DEBUG_LOGGER.debug("failed to add new local principal {} in local realm {}: {}",
            configPrincipal.getUserName(), getName(), e.getMessage(), e);
      }
    }
  }

  /**
   * {@inheritDoc}
   *
   * <p>
   *   Shiro users are not reloaded as a result of update.
   *   </p>
   * <p>
   *   Initial principals are ignored during update.
   *   </p>
   */
  @Override
  public void update(final RealmConfig realmConfig) {
    assert realmConfig != null
        : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "activatingConfigRealm");
    assert realmConfig instanceof LocalRealmConfig || realmConfig instanceof AdminRealmConfig
        : MessageFormat.format(
          SecurityMessageBundle.REALM_WRONG_CONFIG_TYPE,
          LocalRealmConfig.class.getName(), realmConfig.getClass().getName());

    DEBUG_LOGGER.debug("updating local realm {} with new configuration", getName());

    synchronized(this) {
      requireTrustedHostMembership = realmConfig.isRequireTrustedHostMembership();
      if (realmConfig instanceof LocalRealmConfig) {
        requirePassword = ((LocalRealmConfig) realmConfig).isRequirePassword();
        allowSecureCommunicationClientAuthentication =
            ((LocalRealmConfig) realmConfig).isAllowSecureCommunicationClientAuthentication();
        final int newFailedLoginLockoutThreshold =
            ((LocalRealmConfig) realmConfig).getFailedLoginLockoutThreshold();
        // A threshold of 0 means lockout is disabled, so moving to or from 0 is audited as added
        // or removed, and any other difference as changed. For example, 0→5 is added, 5→0 is
        // removed, 3→5 is changed, and 5→5 is not audited.
        if (failedLoginLockoutThreshold == 0 && newFailedLoginLockoutThreshold > 0) {
          DEBUG_LOGGER.debug("local realm {} now has a failed login lockout threshold of {}",
              getName(), Integer.valueOf(newFailedLoginLockoutThreshold));
          LoggingHelpers.audit(MessageFormat.format(
              DTMMessageBundle.FAILED_LOGIN_LOCKOUT_THRESHOLD_ADDED,
              getName(), Integer.valueOf(newFailedLoginLockoutThreshold)));
        } else if (failedLoginLockoutThreshold > 0 && newFailedLoginLockoutThreshold == 0) {
          DEBUG_LOGGER.debug("local realm {} no longer has a failed login lockout threshold",
              getName());
          LoggingHelpers.audit(MessageFormat.format(
              DTMMessageBundle.FAILED_LOGIN_LOCKOUT_THRESHOLD_REMOVED,
              getName()));
        } else if (failedLoginLockoutThreshold != newFailedLoginLockoutThreshold) {
          DEBUG_LOGGER.debug(
              "local realm {} login lockout threshold changes from {} to {}",
              getName(),
              Integer.valueOf(failedLoginLockoutThreshold),
              Integer.valueOf(newFailedLoginLockoutThreshold));
          LoggingHelpers.audit(MessageFormat.format(
              DTMMessageBundle.FAILED_LOGIN_LOCKOUT_THRESHOLD_CHANGED,
              getName(),
              Integer.valueOf(failedLoginLockoutThreshold),
              Integer.valueOf(newFailedLoginLockoutThreshold)));
        }
        failedLoginLockoutThreshold = newFailedLoginLockoutThreshold;
        final int newFailedLoginLockoutDurationMinutes =
            ((LocalRealmConfig) realmConfig).getFailedLoginLockoutDurationMinutes();
        // Same audit rules as the threshold. A duration of 0 means locked accounts stay locked
        // until explicitly unlocked.
        if (failedLoginLockoutDurationMinutes == 0 && newFailedLoginLockoutDurationMinutes > 0) {
          DEBUG_LOGGER.debug("local realm {} now has a failed login lockout duration of {} minutes",
              getName(), Integer.valueOf(newFailedLoginLockoutDurationMinutes));
          LoggingHelpers.audit(MessageFormat.format(
              DTMMessageBundle.FAILED_LOGIN_LOCKOUT_DURATION_ADDED,
              getName(), Integer.valueOf(newFailedLoginLockoutDurationMinutes)));
        } else if (failedLoginLockoutDurationMinutes > 0 && newFailedLoginLockoutDurationMinutes == 0) {
          DEBUG_LOGGER.debug("local realm {} no longer has a failed login duration", getName());
          LoggingHelpers.audit(MessageFormat.format(
              DTMMessageBundle.FAILED_LOGIN_LOCKOUT_DURATION_REMOVED,
              getName()));
        } else if (failedLoginLockoutDurationMinutes != newFailedLoginLockoutDurationMinutes) {
          DEBUG_LOGGER.debug(
              "local realm {} login lockout duration changes from {} minutes to {} minutes",
              getName(),
              Integer.valueOf(failedLoginLockoutDurationMinutes),
              Integer.valueOf(newFailedLoginLockoutDurationMinutes));
          LoggingHelpers.audit(MessageFormat.format(
              DTMMessageBundle.FAILED_LOGIN_LOCKOUT_DURATION_CHANGED,
              getName(),
              Integer.valueOf(failedLoginLockoutDurationMinutes),
              Integer.valueOf(newFailedLoginLockoutDurationMinutes)));
        }
        failedLoginLockoutDurationMinutes = newFailedLoginLockoutDurationMinutes;
        // Initial principals only seed an empty realm at init, so they are reported and otherwise
        // ignored here.
        if (((LocalRealmConfig) realmConfig).getInitialPrincipals().length > 0) {
          DEBUG_LOGGER.debug("local realm {} initial principals ignored during update", getName());
        }
      }
    }

    DEBUG_LOGGER.debug("updated local realm {} with new configuration", getName());
  }

  /**
   * Deinitialize realm
   * @param realmConfig configuration of instance of realm being deinitialized
   */
  @Override
  public void deinit(final RealmConfig realmConfig) {
    assert realmConfig != null
        : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");

    DEBUG_LOGGER.debug("deinitializing local realm {}", getName());
    synchronized(this) {
      if (addUserDirectedTarget != null) {
        ManagedObject.delete(addUserDirectedTarget);
        addUserDirectedTarget = null;
      }
      if (removeUserDirectedTarget != null) {
        ManagedObject.delete(removeUserDirectedTarget);
        removeUserDirectedTarget = null;
      }
      if (reloadRealmDirectedTarget != null) {
        ManagedObject.delete(reloadRealmDirectedTarget);
        reloadRealmDirectedTarget = null;
      }
      if (updateUserDirectedTarget != null) {
        ManagedObject.delete(updateUserDirectedTarget);
        updateUserDirectedTarget = null;
      }
    }
    // The local Shiro accounts are dropped before the shared-memory principals are deleted.
    USERS_LOCK.writeLock().lock();
    try {
      users.clear();
    } finally {
      USERS_LOCK.writeLock().unlock();
    }
    lockRealmInSharedMemory();
    for (final LocalPrincipal localPrincipal
        : makeAllLocalPrincipalsQuery().getResults(LockMode.WRITELOCK)) {
      DEBUG_LOGGER.debug("removing principal {} from local realm {}",
          localPrincipal.name, getName());
      ManagedObject.delete(localPrincipal);
    }
    DEBUG_LOGGER.debug("deinitialized local realm {}", getName());
  }

  /**
   * {@inheritDoc}
   * <p>
   *   Create web filter that performs authentication for users in this realm.
   *   </p>
   */
  @Override
  public AuthenticationFilter getFilter(
      final SecureCommunicationServerConfig secureCommunicationConfig) {
    DEBUG_LOGGER.debug("creating authentication filter for local realm {}", getName());
    synchronized(this) {
      final BasicAndClientAuthenticationFilter filter =
          new BasicAndClientAuthenticationFilter(secureCommunicationConfig,
              allowSecureCommunicationClientAuthentication);
      filter.setName(getName());
      return filter;
    }
  }

  /**
   * Dump out local realm users to a stream.
   * @param os stream to receive the Java serialized version of the local realm users
   * @param streamDesc name of stream, used for error messages only
   * @throws IOException any error writing to the stream
   */
  public void backup(
      final OutputStream os,
      final String  streamDesc) throws IOException {
    assert os != null
        : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "os");
    assert streamDesc != null
        : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "streamDesc");

    DEBUG_LOGGER.debug("backing up local realm {} to {}", getName(), streamDesc);

    // Just dump out the key aspects of the principals

    final List<SerializableLocalPrincipal106> backupPrincipals = new ArrayList<>();
    // Every persisted field of the principal is copied, so a restore reproduces the lockout and
    // expiration state as well as the credentials.
    for (final LocalPrincipal localPrincipal
        : makeAllLocalPrincipalsQuery().getResults(LockMode.READLOCK)) {
      final SerializableLocalPrincipal106 backupPrincipal = new SerializableLocalPrincipal106();
      backupPrincipal.name = localPrincipal.name;
      backupPrincipal.hashedPassword = localPrincipal.hashedPassword;
      backupPrincipal.passwordExpirationBaseMsecs = localPrincipal.passwordExpirationBaseMsecs;
      backupPrincipal.passwordExpirationPeriodMsecs = localPrincipal.passwordExpirationPeriodMsecs;
      backupPrincipal.locked = localPrincipal.locked;
      backupPrincipal.failedLoginCount = localPrincipal.failedLoginCount;
      backupPrincipal.autoLockoutStartTimeMsecs = localPrincipal.autoLockoutStartTimeMsecs;
      backupPrincipal.roles = localPrincipal.roles;
      backupPrincipals.add(backupPrincipal);
    }

    // The realm name is saved so that restore can check it matches the restoring realm

    final SerializableLocalRealm106 backupRealm =
        new SerializableLocalRealm106();
    // The realm name is read under the same lock that init uses to set it.
    synchronized(this) {
      backupRealm.name = getName();
    }
    backupRealm.principals =
        backupPrincipals.toArray(new SerializableLocalPrincipal106[backupPrincipals.size()]);

    // The write. Closing the object stream does not close the caller's stream. Exceptions
    // writing to the stream are wrapped with the realm and stream names.

    try (ObjectOutputStream oos = new ObjectOutputStream(new NonClosingOutputStream(os));) {
      oos.writeObject(backupRealm);
      oos.flush();
    } catch (final IOException e) {
      throw new IOException(
          MessageFormat.format(DTMMessageBundle.LOCAL_REALM_BACKUP_ERROR, getName(), streamDesc),
          e);
    }
    DEBUG_LOGGER.debug("backed up local realm {} to {}", getName(), streamDesc);
  }

  /**
   * Restore local realm user information from stream previously created with backup.
   *
   * <p>
   *   All users in this local realm are replaced by the users in the stream. Failure to add a
   *   user from the stream fails the restore.
   * </p>
   *
   * @param is stream to read, supplying the Java serialized version of the local realm users
   * @param streamDesc name of stream, used for error messages only
   * @throws IOException any error reading from the stream, or if the dump format is invalid
   */
  public void restore(
      final InputStream is,
      final String  streamDesc) throws IOException {
    assert is != null
    : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "is");
    assert streamDesc != null
    : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "streamDesc");

    DEBUG_LOGGER.debug("restoring local realm {} from {}", getName(), streamDesc);

    // The read. Closing the object stream does not close the caller's stream. Exceptions
    // reading the stream are wrapped with the realm and stream names.

    final SerializableLocalRealm106 backupRealm;
    try (ObjectInputStream ois = new ObjectInputStream(new NonClosingInputStream(is)) {
          @Override
          protected Class<?> resolveClass(final ObjectStreamClass desc)
              throws IOException, ClassNotFoundException {
            // Deserialization is limited to the backup formats and the String types their fields
            // use. Any other class is rejected before it is loaded, so no arbitrary type in the
            // stream gets instantiated.
            if (!RESTORE_CLASS_NAMES.contains(desc.getName())) {
              throw new InvalidClassException(desc.getName(),
                  "class not permitted in local realm backup");
            }
            return super.resolveClass(desc);
          }

          @Override
          protected Class<?> resolveProxyClass(final String[] interfaces)
              throws IOException, ClassNotFoundException {
            // Dynamic proxies never appear in a backup, so any proxy descriptor fails the read.
            throw new InvalidClassException("proxy class not permitted in local realm backup");
          }
        };) {
      final Object backupRealmObj;
      try {
        backupRealmObj = ois.readObject();
      } catch (ClassNotFoundException e) {
        // A missing class is reported as a format error. The outer catch then wraps it with the
        // realm and stream names.
        throw new IOException(DTMMessageBundle.LOCAL_REALM_BACKUP_FORMAT_ERROR);
      }
      if (backupRealmObj instanceof SerializableLocalRealm106) {
        backupRealm = (SerializableLocalRealm106) backupRealmObj;
      } else if (backupRealmObj instanceof SerializableLocalRealm) {
        // An older-format backup is converted so the rest of restore handles one representation
        // only.
        backupRealm = new SerializableLocalRealm106((SerializableLocalRealm) backupRealmObj);
      } else {
        throw new IOException(DTMMessageBundle.LOCAL_REALM_BACKUP_FORMAT_ERROR);
      }

      // A backup of a different realm is refused before any principal is deleted.
      if (!backupRealm.name.equals(getName())) {
        throw new IOException(MessageFormat.format(
            DTMMessageBundle.LOCAL_REALM_BACKUP_NAME_MISMATCH_ERROR, getName(), backupRealm.name));
      }
    } catch (final IOException e) {
      throw new IOException(MessageFormat.format(
          DTMMessageBundle.LOCAL_REALM_RESTORE_ERROR, getName(), streamDesc), e);
    }

    // All principals in the realm are replaced by those from the stream

    lockRealmInSharedMemory();

    for (final LocalPrincipal localPrincipal
        : makeAllLocalPrincipalsQuery().getResults(LockMode.WRITELOCK)) {
      DEBUG_LOGGER.trace("removing principal {} from local realm {}",
          localPrincipal.name, getName());
      ManagedObject.delete(localPrincipal);
    }
    // Unlike initPrincipals, restore aborts on the first principal that cannot be added. Stored
    // password expiration bases and lockout state are replayed as they were.
    for (final SerializableLocalPrincipal106 backupPrincipal : backupRealm.principals) {
      try {
        add(new LocalAccount(createNewLocalPrincipal(
                backupPrincipal.name,
                backupPrincipal.hashedPassword,
                backupPrincipal.passwordExpirationPeriodMsecs,
                backupPrincipal.passwordExpirationBaseMsecs,
                backupPrincipal.locked,
                backupPrincipal.failedLoginCount,
                backupPrincipal.autoLockoutStartTimeMsecs,
                backupPrincipal.roles)));
      } catch (final SecurityRuntimeException e) {
        throw new IOException(MessageFormat.format(
            DTMMessageBundle.LOCAL_REALM_RESTORE_ERROR, getName(), streamDesc), e);
      }
    }
    notifyEnginesToReloadRealm(); // We make one invocation vs. one per user

    DEBUG_LOGGER.debug("restored local realm {} from {}", getName(), streamDesc);
  }

  // Use a RealmLock managed object to lock all realm global state in DTM. Must be called before
  // querying the principal extent. This is a lock funneling technique to enforce the allowed
  // consistency of the realm, which is accurate to transaction/DTM lock boundaries.

  private RealmLock lockRealmInSharedMemory() {
    final KeyManager<RealmLock> keyManager = new KeyManager<>();
    final KeyQuery<RealmLock> keyQuery =
        keyManager.createKeyQuery(RealmLock.class, "ByRealm");
    final KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
    keyFieldValueList.add("owningRealmName", getName());
    keyQuery.defineQuery(keyFieldValueList);

    // Every realm operation funnels through this one lock object. The write lock serializes
    // concurrent changes to the realm's principals across nodes, and the first caller creates the
    // object.
    return keyQuery.getOrCreateSingleResult(
        LockMode.WRITELOCK, null); // Parameters only needed to create first time
  }

  /**
   * Add new user to this realm. If all the arguments are valid, the user is added to this realm.
   * Its password is immediately valid for authentication.
   *
   * @param name user name, which must be unique within this realm
   * @param password password to verify the user's identity
   * @param passwordExpirationPeriodMsecs millisecond period after which user's password expires,
   *                                      or 0 to indicate no expiration
   * @param locked whether new user's logins are initially blocked
   * @param roles roles granted to this user
   * @throws SecurityRuntimeException failure to add principal
   */
  public void addUser(
      final String name,
      final String password,
      final long passwordExpirationPeriodMsecs,
      final boolean locked,
      final String[] roles)
              throws SecurityRuntimeException {
    assert name != null
        : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "name");
    assert password != null
        : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "password");

    DEBUG_LOGGER.debug("adding new user {} in local realm {}", name, getName());
    // Unlike init and restore, this does not call add(). This realm's Shiro account comes from the
    // addUser notification.
    createNewLocalPrincipal(
        name,
        hashCredential(password),
        passwordExpirationPeriodMsecs,
        -1,
        locked,
        0, // failedLoginCount
        0,// autoLockoutStartTimeMsecs
        roles);
    DEBUG_LOGGER.debug("added new user {} in local realm {}", name, getName());
    notifyEnginesToAddUser(name);
  }

  // Inline method that actually adds the principal to shared memory. If the principal creation
  // process is repeated to recreate reloaded principals, specify a non-negative password
  // expiration base to replicate the last password change time of the replaced principal.

  private LocalPrincipal createNewLocalPrincipal(
      final String name,
      final String hashedPassword,
      final long passwordExpirationPeriodMsecs,
      final long passwordExpirationBaseMsecs,
      final boolean locked,
      final int failedLoginCount,
      final long autoLockoutStartTimeMsecs,
      final String[] roles)
          throws SecurityRuntimeException {

    final LocalPrincipal principal;
    try {
      // Creating the principal fails with ObjectNotUniqueError when the realm already has a
      // principal of that name. That is reported as an existing user.
      principal = new LocalPrincipal(getName(), name);
    } catch (final ObjectNotUniqueError e) {
      throw new SecurityRuntimeException(MessageFormat.format(
          DTMMessageBundle.LOCAL_REALM_USER_ALREADY_EXISTS, name));
    }
    principal.hashedPassword = hashedPassword;
    principal.roles = roles;
    principal.locked = locked;
    principal.failedLoginCount = failedLoginCount;
    principal.autoLockoutStartTimeMsecs = autoLockoutStartTimeMsecs;

    // A zero or negative period leaves the field untouched here, so no expiration period is set
    // from it.
    if (passwordExpirationPeriodMsecs > 0) {
      principal.passwordExpirationPeriodMsecs = passwordExpirationPeriodMsecs;
    }
    // -1 starts the expiration clock now. Restore passes the saved base so expiry stays where it
    // was.
    if (passwordExpirationBaseMsecs == -1) {
      principal.passwordExpirationBaseMsecs = System.currentTimeMillis();
    } else {
      principal.passwordExpirationBaseMsecs = passwordExpirationBaseMsecs;
    }
    return principal;
  }

  /**
   * Remove user from realm.
   * @param name user name
   * @throws SecurityRuntimeException no such user exists in the realm, or the user is the last
   *         one in the realm
   */
  public void removeUser(final String name) throws SecurityRuntimeException {
    assert name != null
        : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "name");

    DEBUG_LOGGER.debug("removing user {} from local realm {}", name, getName());
    lockRealmInSharedMemory();
    final LocalPrincipal principal =
        makeSingleLocalPrincipalQuery(name).getSingleResult(LockMode.WRITELOCK);
    if (principal == null) {
      throw new SecurityRuntimeException(MessageFormat.format(
          DTMMessageBundle.LOCAL_REALM_NO_SUCH_USER, name));
    } else if (makeAllLocalPrincipalsQuery().cardinality() == 1) {
      throw new SecurityRuntimeException(MessageFormat.format(
          DTMMessageBundle.LOCAL_REALM_REMOVE_LAST_USER, name));
    }
    ManagedObject.delete(principal);
    DEBUG_LOGGER.debug("removed user {} from local realm {}", name, getName());
    notifyEnginesToRemoveUser(name);
  }

  /**
   * Update client authentication related aspects of a user in the local realm.
   * @param name user name
   * @param passwordExpirationPeriodMsecs millisecond period after which user's password expires,
   *                                      or 0 to indicate no expiration
   * @param locked whether user's logins are blocked
   * @param roles roles granted to this user
   * @throws SecurityRuntimeException no such user exists in the realm
   */
  public void updateUser(
      final String name,
      final long passwordExpirationPeriodMsecs,
      final boolean locked,
      final String[] roles) throws SecurityRuntimeException {
    assert name != null
        : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "name");

    DEBUG_LOGGER.debug("updating user {} in local realm {}", name, getName());

    final LocalPrincipal principal =
        makeSingleLocalPrincipalQuery(name).getSingleResult(LockMode.WRITELOCK);
    if (principal == null) {
      throw new SecurityRuntimeException(MessageFormat.format(
          DTMMessageBundle.LOCAL_REALM_NO_SUCH_USER, name));
    } else if (principal.passwordExpirationPeriodMsecs == passwordExpirationPeriodMsecs
        && principal.locked == locked
        && (!principal.locked || !locked || principal.autoLockoutStartTimeMsecs <= 0)
        && Arrays.equals(principal.roles, roles)) {
      DEBUG_LOGGER.debug(
          "existing and updated settings are the same, no changes for user {} in local realm {}",
          name, getName());
      return;
    }
    // A zero or negative period is stored as 0, which means no expiration.
    principal.passwordExpirationPeriodMsecs =
        passwordExpirationPeriodMsecs <= 0 ? 0 : passwordExpirationPeriodMsecs;
    // Any change of the locked flag, or any update while an automatic lockout is active, clears
    // the failure state. An explicit unlock therefore starts with a zero failure count, and an
    // explicit lock has no start time, so checkAutoLockout never lifts it.
    if (principal.locked != locked || principal.autoLockoutStartTimeMsecs > 0) {
      principal.failedLoginCount = 0;
      principal.autoLockoutStartTimeMsecs = 0;
    }
    principal.locked = locked;
    principal.roles = roles;
    DEBUG_LOGGER.debug("updated user {} in local realm {}", name, getName());
    notifyEnginesToUpdateUser(name);
  }

  /**
   * Change the password of a user in the local realm. If all the arguments are valid, the user's
   * password is changed and the new password is immediately valid for authentication.
   *
   * @param name user name
   * @param newPassword Updated password for user
   * @throws SecurityRuntimeException failure to change password
   */
  public void changeUserPassword(final String name, final String newPassword)
      throws SecurityRuntimeException {
    assert name != null
        : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "name");
    assert newPassword != null
        : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "newPassword");

    DEBUG_LOGGER.debug("changing hashedPassword for user {} in local realm {}", name, getName());

    final LocalPrincipal principal =
        makeSingleLocalPrincipalQuery(name).getSingleResult(LockMode.WRITELOCK);
    if (principal == null) {
      throw new SecurityRuntimeException(MessageFormat.format(
          DTMMessageBundle.LOCAL_REALM_NO_SUCH_USER, name));
    }

    final String decryptedNewPassword =
        MasterSecretManager.getInstance().decryptIfNeeded(newPassword);

    // Re-setting the current password changes nothing. Neither the hash nor the expiration base is
    // touched, so the expiration clock is not restarted.
    if (!new CredentialHasher().verifyCredential(decryptedNewPassword.toCharArray(),
        principal.hashedPassword)) {
      principal.hashedPassword = hashCredential(decryptedNewPassword);
      // A new password restarts the expiration period from now.
      principal.passwordExpirationBaseMsecs = System.currentTimeMillis();
      DEBUG_LOGGER.debug("changed password for user {} in local realm {}", name, getName());
      notifyEnginesToUpdateUser(name);
    } else {
      DEBUG_LOGGER.debug(
          "existing and new passwords are the same, no changes for user {} in local realm {}",
          name, getName());
    }
  }

  /**
   * Return collection of local principals in realm.
   * @return collection of local principals, possibly empty
   */
  public Collection<LocalPrincipal> getUsers() {
    // The realm lock must be taken before the principal extent is queried.
    lockRealmInSharedMemory();
    final Collection<LocalPrincipal> principals = new ArrayList<LocalPrincipal>();
    for (final LocalPrincipal localPrincipal
        : makeAllLocalPrincipalsQuery().getResults(LockMode.READLOCK)) {
      principals.add(localPrincipal);
    }
    return principals;
  }

  /**
   * Return single local principal from a realm. Modifying the data fetched from shared memory is
   * highly discouraged.
   * @param name user name
   * @return local principal, or null if no such principal exists
   */
  public LocalPrincipal getUserReadOnly(final String name) {
    // The realm lock must be taken before the principal is queried.
    lockRealmInSharedMemory();
    return makeSingleLocalPrincipalQuery(name).getSingleResult(LockMode.READLOCK);
  }

  // Return query for all local principals in this realm
  KeyQuery<LocalPrincipal> makeAllLocalPrincipalsQuery() {
    final KeyManager<LocalPrincipal> keyManager = new KeyManager<LocalPrincipal>();
    final KeyQuery<LocalPrincipal> keyQuery =
        keyManager.createKeyQuery(LocalPrincipal.class, "ByRealm");
    final KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
    keyFieldValueList.add("owningRealmName", getName());
    keyQuery.defineQuery(keyFieldValueList);

    return keyQuery;
  }

  // Return query for a single local principal in this realm
  KeyQuery<LocalPrincipal> makeSingleLocalPrincipalQuery(final String principalName) {
    final KeyManager<LocalPrincipal> keyManager = new KeyManager<LocalPrincipal>();
    final KeyQuery<LocalPrincipal> keyQuery =
        keyManager.createKeyQuery(LocalPrincipal.class, "ByRealmAndName");
    final KeyFieldValueList keyFieldValueList = new KeyFieldValueList();
    keyFieldValueList.add("owningRealmName", getName());
    keyFieldValueList.add("name", principalName);
    keyQuery.defineQuery(keyFieldValueList);

    return keyQuery;
  }

  //
  // Checks for subject permissions to do something or access something. These methods parallel
  // the methods in SimpleAccountRealm, but audit authorization failures.
  //
  // The Shiro permission check taking an AuthorizationInfo is looked up and called reflectively.
  //

  @Override
  public boolean isPermitted(
      final PrincipalCollection principals,
      final Permission permission) {
    return isPermitted(principals, permission, getAuthorizationInfo(principals));
  }

  @Override
  public boolean[] isPermitted(
      final PrincipalCollection principals,
      final List<Permission> permissions) {
    // Authorization info is fetched once and reused for every permission in the list.
    final AuthorizationInfo info = getAuthorizationInfo(principals);
    final boolean[] result;
    // Null or empty input yields an empty result array, matching the number of permissions
    // checked.
    if ((permissions == null) || permissions.isEmpty()) {
      result = new boolean[0];
    } else {
      final int size = permissions.size();
      int i = 0;
      result = new boolean[size];
      for (final Permission p : permissions) {
        result[i++] = isPermitted(principals, p, info);
      }
    }
    return result;
  }

  @Override
  public boolean isPermittedAll(
      final PrincipalCollection principals,
      final Collection<Permission> permissions) {
    final AuthorizationInfo info = getAuthorizationInfo(principals);
    // An empty or null set of permissions is vacuously permitted.
    if ((permissions == null) || permissions.isEmpty()) {
      return true;
    } else {
      for (final Permission p : permissions) {
        if (!isPermitted(principals, p, info)) {
          return false;
        }
      }
      return true;
    }
  }

  @Override
  public void checkPermission(
      final PrincipalCollection principals,
      final Permission permission) throws AuthorizationException {
    checkPermission(principals, permission, getAuthorizationInfo(principals));
  }

  @Override
  public void checkPermissions(
      final PrincipalCollection principals,
      final Collection<Permission> permissions) throws AuthorizationException {
    final AuthorizationInfo info = getAuthorizationInfo(principals);
    // A null or empty collection checks nothing and never throws.
    if ((permissions != null) && !permissions.isEmpty()) {
      for (final Permission p : permissions) {
        checkPermission(principals, p, info);
      }
    }
  }

  private void checkPermission(
      final PrincipalCollection principals,
      final Permission permission,
      final AuthorizationInfo info) throws AuthorizationException {
    if (!isPermitted(principals, permission, info)) {
      throw new UnauthorizedException(SecurityMessageBundle.REALM_PERMISSION_DENIED);
    }
  }

  private boolean isPermitted(
      final PrincipalCollection principals,
      final Permission permission,
      final AuthorizationInfo info) {
    // No authorization info means no account for these principals. That counts as a denial and is
    // audited like any other.
    if (info == null) {
      AuditHelpers.auditAuthorizationFailure(getName(), principals, permission);
      return false;
    }

    boolean res = false;
    Method m = null;
    Class<?> c = getClass();
    while (c != null) {
      try {
        // Walks up from the runtime class to the first class declaring isPermitted(Permission,
        // AuthorizationInfo), which Shiro keeps protected. The private overload in this class
        // takes three parameters, so it is never matched. setAccessible is required because
        // getDeclaredMethod also returns non-public methods.
        m = c.getDeclaredMethod("isPermitted", Permission.class, AuthorizationInfo.class);
        m.setAccessible(true);
      } catch (final NoSuchMethodException e) {
        c = c.getSuperclass();
        continue;
      }
      break;
    }
    if (m == null) {
      DEBUG_LOGGER.debug("internal error: no isPermitted method found");
      return false;
    }

    try {
      res = ((Boolean)
          m.invoke(this, permission, info)).booleanValue();
    } catch (IllegalAccessException | InvocationTargetException e) {
      DEBUG_LOGGER.debug("internal error: unexpected error from isPermitted: {}", e);
      return false;
    }
    // Only denials are audited. Successful checks are silent.
    if (!res) {
      AuditHelpers.auditAuthorizationFailure(getName(), principals, permission);
    }
    return res;
  }

  //
  // The role check methods parallel the methods in SimpleAccountRealm.
  //

  @Override
  public boolean hasRole(final PrincipalCollection principals, final String roleIdentifier) {
    return hasRole(principals, roleIdentifier, getAuthorizationInfo(principals));
  }

  @Override
  public boolean[] hasRoles(
      final PrincipalCollection principals,
      final List<String> roleIdentifiers) {
    final AuthorizationInfo info = getAuthorizationInfo(principals);
    final boolean[] result;
    if ((roleIdentifiers == null) || roleIdentifiers.isEmpty()) {
      result = new boolean[0];
    } else {
      final int size = roleIdentifiers.size();
      int i = 0;
      result = new boolean[size];
      for (final String roleName : roleIdentifiers) {
        result[i++] = hasRole(principals, roleName, info);
      }
    }
    return result;
  }

  @Override
  public boolean hasAllRoles(
      final PrincipalCollection principals,
      final Collection<String> roleIdentifiers) {
    final AuthorizationInfo info = getAuthorizationInfo(principals);
    // An empty or null set of roles is vacuously held.
    if ((roleIdentifiers == null) || roleIdentifiers.isEmpty()) {
      return true;
    } else {
      for (final String roleName : roleIdentifiers) {
        if (!hasRole(principals, roleName, info)) {
          return false;
        }
      }
      return true;
    }
  }

  @Override
  public void checkRole(final PrincipalCollection principals, final String role)
          throws AuthorizationException {
    checkRole(principals, role, getAuthorizationInfo(principals));
  }

  @Override
  public void checkRoles(final PrincipalCollection principals, final Collection<String> roles)
          throws AuthorizationException {
    final AuthorizationInfo info = getAuthorizationInfo(principals);
    // A null or empty collection checks nothing and never throws.
    if ((roles != null) && !roles.isEmpty()) {
      for (final String roleName : roles) {
        checkRole(principals, roleName, info);
      }
    }
  }

  private void checkRole(
      final PrincipalCollection principals,
      final String role,
      final AuthorizationInfo info) {
    if (!hasRole(principals, role, info)) {
      throw new UnauthorizedException(SecurityMessageBundle.REALM_PERMISSION_DENIED);
    }
  }

  private boolean hasRole(
      final PrincipalCollection principals,
      final String roleIdentifier,
      final AuthorizationInfo info) {
    // Unlike the permission checks, a failed role check is not audited.
    return hasRole(roleIdentifier, info);
  }

  //
  // Authentication overrides audit failures and handle automatic lockout.
  //

  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token)
          throws AuthenticationException {
    final UsernamePasswordToken upToken = (UsernamePasswordToken) token;

    try {
      // A null result means no account of that name exists in this realm's Shiro map, which is
      // audited as a missing user.
      final AuthenticationInfo info = super.doGetAuthenticationInfo(token);
      if (info == null) {
        AuditHelpers.auditAuthenticationFailureMissingUser(getName(), upToken.getUsername());
      }
      return info;
    } catch (final LockedAccountException e) {
      if (checkAutoLockout(upToken.getUsername())) {
        // The retry runs at most once more. checkAutoLockout returns true only after setting
        // autoLockoutStartTimeMsecs to 0. If the refreshed account still reports locked, the
        // second pass therefore takes the manual-lock branch, returns false, and rethrows instead
        // of recursing again.
        return doGetAuthenticationInfo(token); // Retries after automatic unlock
      } else {
        throw e;
      }
    } catch (final ExpiredCredentialsException e) {
      // An expired password is audited before the exception propagates to the caller.
      AuditHelpers.auditAuthenticationFailureExpiredPassword(getName(), upToken);
      throw e;
    }
  }

  // Handle auto-lockout by checking if lockout duration has expired, unlocking the account if so.
  // Returns whether the account was unlocked.
  private boolean checkAutoLockout(final String name) {
    // A one-element array lets the transaction lambda hand its result back, since locals captured
    // by a lambda must be effectively final.
    final boolean[] result = new boolean[1];
    if (failedLoginLockoutDurationMinutes > 0) {
      executeInTransaction(name, (final String acctName) -> {
        result[0] = false;
        final LocalPrincipal principal =
            makeSingleLocalPrincipalQuery(acctName).getSingleResult(LockMode.WRITELOCK);
        // A start time of 0 means the account was locked explicitly or without a duration, so it
        // is never unlocked automatically here.
        if (principal.autoLockoutStartTimeMsecs > 0) {
          // Remaining lockout is start plus the duration in milliseconds minus now. For example, a
          // 15 minute duration adds 900000 ms, so with the lockout started 600000 ms ago, 300000
          // ms remain.
          final long timeLeft =
              principal.autoLockoutStartTimeMsecs
                  + (60 * 1000 * failedLoginLockoutDurationMinutes)
                  - System.currentTimeMillis();
          if (timeLeft <= 0) {
            principal.failedLoginCount = 0;
            principal.autoLockoutStartTimeMsecs = 0;
            principal.locked = false;
            // Notify engines so that they reload principal before it's used to verify password
            notifyEnginesToUpdateUser(name);
            result[0] = true;
            AuditHelpers.auditAccountAutoUnlocked(
                getName(), name, failedLoginLockoutDurationMinutes);
          } else {
            // The remaining time is rounded to the nearest minute before auditing. For example,
            // 90000 ms plus 30000 gives 120000, which reports 2 minutes, while 89000 ms reports 1
            // minute.
            AuditHelpers.auditAuthenticationFailureAccountLocked(getName(), name,
                (int) ((timeLeft + (30 * 1000)) / (60 * 1000)));
          }
        } else {
          AuditHelpers.auditAuthenticationFailureAccountLocked(getName(), name);
        }
      });
    } else {
      // With no lockout duration configured, a locked account is only reported, never unlocked.
      AuditHelpers.auditAuthenticationFailureAccountLocked(getName(), name);
    }
    return result[0];
  }

  // Reset failed login count on successful authentication, running in a new transaction if none
  // is active
  private void resetFailedLoginCount(final String name) {
    executeInTransaction(name, (final String acctName) -> {
      LocalPrincipal principal =
          makeSingleLocalPrincipalQuery(acctName).getSingleResult(LockMode.WRITELOCK);
      principal.failedLoginCount = 0;
      principal.autoLockoutStartTimeMsecs = 0; // Auto-lockout not active
      // Notify engines so that they reload principal before it's used to verify password
      notifyEnginesToUpdateUser(name);
    });
  }

  // Update failed login count on failed login attempt, running in a new transaction if none is
  // active
  private void updateFailedLoginCount(final String name) {
    executeInTransaction(name, (final String acctName) -> {
      LocalPrincipal principal =
          makeSingleLocalPrincipalQuery(acctName).getSingleResult(LockMode.WRITELOCK);
      // Counts every failure, including those after the account has already locked.
      ++principal.failedLoginCount;
      AuditHelpers.auditAuthenticationFailureBadPassword(
          getName(), name, principal.failedLoginCount, failedLoginLockoutThreshold);
      // The account locks only when the count reaches the threshold exactly. With a threshold of
      // 3, the third bad password locks it. Later failures keep incrementing the count without
      // locking again. This is only reached when the threshold is above 0.
      if (principal.failedLoginCount == failedLoginLockoutThreshold) {
        principal.locked = true;
        if (failedLoginLockoutDurationMinutes > 0) {
          // The start time is recorded only when a duration is configured. With a duration of 0
          // the start time stays 0, so the lock holds until updateUser clears it.
          principal.autoLockoutStartTimeMsecs = System.currentTimeMillis();
          AuditHelpers.auditLockedBadPassword(getName(), name, failedLoginLockoutDurationMinutes);
        } else {
          AuditHelpers.auditLockedBadPassword(getName(), name);
        }
      }
      // Notify engines so that they reload principal before it's used to verify password
      notifyEnginesToUpdateUser(name);
    });
  }

  // Run the function in a transaction, if it's not already in one.
  private void executeInTransaction(
      final String name,
      final PrincipalManagementFunction func) {
    // When a transaction is already active, the function joins it, so its changes commit or roll
    // back with the caller's work. Otherwise it gets its own transaction.
    if (Transaction.isActive()) {
      func.execute(name);
    } else {
      new Transaction() {
        @Override
        protected void run() throws Transaction.Rollback {
          func.execute(name);
        }
      }.execute();
    }
  }

  // The configuration values for allowing client certificate authentication, trusted hosts, and
  // requiring a password are considered in assertCredentialsMatch, through the trusted hosts
  // manager.

  @Override
  protected void assertCredentialsMatch(
      final AuthenticationToken token,
      final AuthenticationInfo info) throws AuthenticationException {
    // Only UsernamePasswordToken is accepted. The cast below depends on this check.
    if (!supports(token)) {
      DEBUG_LOGGER.debug("credential matcher failure, unsupported authentication token type {}",
          token.getClass().getName());
      throw new AuthenticationException(SecurityMessageBundle.REALM_INVALID_CREDENTIALS);
    }

    final UsernamePasswordToken upToken = (UsernamePasswordToken) token;
    final TrustedHostsManager.TrustStatus status;
    // The configuration flags are read under the same lock that init and update use to write them,
    // so the trust check sees one consistent set.
    synchronized(this) {
      status = trustedHostsManager.checkTrustStatus(
          this.requireTrustedHostMembership,
          this.requirePassword,
          this.allowSecureCommunicationClientAuthentication,
          upToken,
          this.getName());

    }

    switch(status) {
      case REJECTED:
        DEBUG_LOGGER.debug(
            "trusted host manager rejects \"{}\" authentication token", upToken.getUsername());
        throw new AuthenticationException(SecurityMessageBundle.REALM_INVALID_CREDENTIALS);

      // A trusted client skips password verification entirely, so failed-login counting and reset
      // do not apply.
      case TRUSTED:
        DEBUG_LOGGER.trace(
            "trusted host manager trusts client, "
            + "no credential verification for \"{}\" authentication token required",
            upToken.getUsername());
        break;

      case CHECK_PASSWORD:
        DEBUG_LOGGER.trace(
            "trusted host manager requires credential verification for \"{}\" authentication token",
            upToken.getUsername());
        try {
          super.assertCredentialsMatch(token, info);
          // Successful password match resets failed login count if not already zero
          if (((LocalAccount) info).getFailedLoginCount() > 0) {
            resetFailedLoginCount(upToken.getUsername());
          }
        } catch (final IncorrectCredentialsException e) {
          // With a threshold of 0 failures are audited but not counted, so the account never locks
          // automatically.
          if (failedLoginLockoutThreshold > 0) {
            // Incorrect password locks the account when failed login count reaches lockout threshold
            updateFailedLoginCount(upToken.getUsername());
          } else {
            AuditHelpers.auditAuthenticationFailureBadPassword(getName(), upToken.getUsername());
          }
          // The original exception is replaced with a generic invalid-credentials message whether
          // or not the failure was counted.
          throw new IncorrectCredentialsException(SecurityMessageBundle.REALM_INVALID_CREDENTIALS);
        }
        break;

      default:
        DEBUG_LOGGER.debug(
            "unknown trusted host status \"{}\", cannot verify authentication token for \"{}\"",
            status,
            upToken.getUsername());
        throw new AuthenticationException(
            MessageFormat.format(SecurityMessageBundle.REALM_UNKNOWN_ENUM, status));
    }
  }

  // Engines to notify are found by enumerating the DTM engine record extent. The administration
  // engine is also added.
  private Set<String> getEngineNames() {
    final Set<String> engines = new HashSet<String>();
    for (final EngineRecord er : ManagedObject.extent(EngineRecord.class)) {
      engines.add(er.name);
    }
    // The administration engine is always notified. The set removes the duplicate if the engine
    // records already list it.
    engines.add("System::administration");
    return engines;
  }

  // Single notification method for reload of realm from shared memory on all engines
  private void notifyEnginesToReloadRealm() {
    // Reload needs no user name, so no parameter is passed.
    notifyEngines(
        LocalRealmDirectedTarget.getDirectedTargetName(getName(), "reloadRealm"),
        null);
  }

  // Notification method for adding user to realm on all engines
  private void notifyEnginesToAddUser(final String userName) {
    notifyEnginesUser(
        LocalRealmDirectedTarget.getDirectedTargetName(getName(), "addUser"),
        userName);
  }

  // Notification method for removing user from realm on all engines
  private void notifyEnginesToRemoveUser(final String userName) {
    notifyEnginesUser(
        LocalRealmDirectedTarget.getDirectedTargetName(getName(), "removeUser"),
        userName);
  }

  // Notification method for updating user in realm on all engines
  private void notifyEnginesToUpdateUser(final String userName) {
    notifyEnginesUser(
        LocalRealmDirectedTarget.getDirectedTargetName(getName(), "updateUser"),
        userName);
  }

  // Helper for the common case of directed targets that take the user name in their parameter
  private void notifyEnginesUser(final String operationName, final String userName) {
    final UserDirectedTargetParameter param = new UserDirectedTargetParameter();
    param.userName = userName;
    notifyEngines(operationName, param);
  }

  // Helper that actually sends a notification to engines
  private void notifyEngines(
      final String operationName,
      final DirectedTargetParameter param) {
    for (final String engineName : getEngineNames()) {
      try {
        DirectedTarget.invoke(operationName, engineName, param);
      } catch (final ReflectiveOperationException e) {
        // An engine that has not loaded this realm has no directed target to invoke, so it is
        // skipped. Any other failure stops notification of the remaining engines.
        if (e.getCause() instanceof ResourceUnavailableException) {
          DEBUG_LOGGER.trace("realm \"{}\" not loaded on engine {}, notification ignored",
              getName(), engineName);
          continue;
        }
        throw new InternalErrorException(
            MessageFormat.format(DTMMessageBundle.LOCAL_REALM_DIRECTED_TARGET_INVOKE_ERROR,
                getName()), e);
      }
    }
  }

  // Populate Shiro users mapping from principals
  void loadShiroRealmUsers() {
    DEBUG_LOGGER.debug("loading Shiro users from principals in local realm {}", getName());

    // The write lock is held across clear and reload so readers never see a partially filled map.
    USERS_LOCK.writeLock().lock();
    try {
      users.clear();
      for (final LocalPrincipal localPrincipal
          : makeAllLocalPrincipalsQuery().getResults(LockMode.READLOCK)) {
        add(new LocalAccount(localPrincipal));
      }
    } finally {
      USERS_LOCK.writeLock().unlock();
    }
    DEBUG_LOGGER.debug("loaded Shiro users from principals in local realm {}", getName());
  }

  void addUserToShiroRealm(final String name) {
    assert name != null
        : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "name");

    DEBUG_LOGGER.debug("adding Shiro user {} to local realm {}", name, getName());

    final LocalPrincipal localPrincipal =
        makeSingleLocalPrincipalQuery(name).getSingleResult(LockMode.READLOCK);
    // A null means the principal is gone from shared memory, so nothing is added.
    if (localPrincipal != null) {
      add(new LocalAccount(localPrincipal));
    }
    DEBUG_LOGGER.debug("added Shiro user {} to local realm {}", name, getName());
  }

  void removeUserFromShiroRealm(final String name) {
    assert name != null
        : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "name");

    DEBUG_LOGGER.debug("removing Shiro user {} from local realm {}", name, getName());

    // Remove the user directly from the users mapping
    USERS_LOCK.writeLock().lock();
    try {
      users.remove(name);
    } finally {
      USERS_LOCK.writeLock().unlock();
    }
    DEBUG_LOGGER.debug("removed Shiro user {} from local realm {}", name, getName());
  }

  void updateUserInShiroRealm(final String name) {
    assert name != null
        : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "name");

    DEBUG_LOGGER.debug("updating Shiro user {} in local realm {}", name, getName());

    // The lock spans the lookup and the put, so a concurrent reload cannot interleave between
    // them.
    USERS_LOCK.writeLock().lock();
    try {
      final LocalPrincipal localPrincipal =
          makeSingleLocalPrincipalQuery(name).getSingleResult(LockMode.READLOCK);
      // A principal missing from shared memory leaves any existing Shiro account in place.
      if (localPrincipal != null) {
        users.put(name, new LocalAccount(localPrincipal));
      }
    } finally {
      USERS_LOCK.writeLock().unlock();
    }
    DEBUG_LOGGER.debug("updated Shiro user {} in local realm {}", name, getName());
  }

  /**
   * Shiro user which is a thin wrapper around a {@code LocalPrincipal}. {@code SimpleAccount}
   * serves as the base class
   */
  private class LocalAccount extends SimpleAccount {
    private static final long serialVersionUID = 8451673326075670662L;

    private final long passwordExpirationTimeMsecs;
    private final int failedLoginCount;

    private LocalAccount(final LocalPrincipal principal) {
      super(principal.name, principal.hashedPassword, LocalRealm.this.getName(),
          (principal.roles == null) ? null : CollectionUtils.asSet(principal.roles), null);
      setLocked(principal.locked);
      // Expiration is an absolute time. A base of 1000000 plus a period of 86400000 gives
      // 87400000. A period of 0 yields 0, which means the password never expires.
      passwordExpirationTimeMsecs = (principal.passwordExpirationPeriodMsecs == 0)
          ? 0 : principal.passwordExpirationBaseMsecs + principal.passwordExpirationPeriodMsecs;
      // The failed-login count is captured as it was when this account was built. It is used after
      // a successful match to decide whether a reset is needed.
      failedLoginCount = principal.failedLoginCount;
    }

    @Override
    public boolean isCredentialsExpired() {
      // The password is expired from the exact expiration millisecond onward.
      return ((passwordExpirationTimeMsecs != 0)
          && (System.currentTimeMillis() >= passwordExpirationTimeMsecs));
    }

    int getFailedLoginCount() {
      return failedLoginCount;
    }
  }

  // Matcher that verifies the token credentials against the stored hashed credentials. The
  // token credentials are hashed as they are checked.

  private class LocalCredentialMatcher extends SimpleCredentialsMatcher {
    // Arguments are Object because that is how they come from Shiro
    @Override
    protected boolean equals(
        final Object tokenCredentials,
        final Object accountCredentials) {
      // Only String or char[] credentials can be hashed and compared. Any other type fails the
      // match.
      if ((!(tokenCredentials instanceof String) && !(tokenCredentials instanceof char[]))
          || (!(accountCredentials instanceof String) && !(accountCredentials instanceof char[]))) {
        DEBUG_LOGGER.debug(
            "token credentials type {} and/or account credentials type {} "
            + "cannot be compared because they are not character data",
            tokenCredentials.getClass().getName(), accountCredentials.getClass().getName());
        return false;
      }

      final String stringAccountCredentials;
      if (accountCredentials instanceof String) {
        stringAccountCredentials = (String) accountCredentials;
      } else {
        // Account credentials are the stored hash, which verifyCredential takes as a String.
        stringAccountCredentials = new String((char[]) accountCredentials);
      }
      final char[] clearTokenCredentials;
      if (tokenCredentials instanceof String) {
        clearTokenCredentials = ((String) tokenCredentials).toCharArray();
      } else {
        // The token's char array is copied so that zeroing below does not wipe the caller's array.
        // The String branch already gets a fresh array from toCharArray.
        clearTokenCredentials = Arrays.copyOf(
            (char[]) tokenCredentials, ((char[]) tokenCredentials).length);
      }

      final boolean success;
      try {
        success = new CredentialHasher().verifyCredential(
            clearTokenCredentials, (stringAccountCredentials));
      } catch (final SecurityRuntimeException e) {
        DEBUG_LOGGER.debug("hashed password could not be checked against: {}", e.getMessage(), e);
        return false;
      } finally { // Clear the copy of the token credentials
        // The plaintext copy is zeroed on every path, including a failed verification.
        Arrays.fill(clearTokenCredentials, (char) 0);
      }
      if (success) {
        DEBUG_LOGGER.trace("credential verification succeeded");
      } else {
        DEBUG_LOGGER.debug("credential verification failed");
      }
      return success;
    }
  }

  /**
   * Backup/restore representation of versioned DTM objects.
   */
  public static class SerializableLocalRealm106 implements Serializable {
    /**
     * The stream identity of this format. Changing it makes existing backups unreadable.
     */
    private static final long serialVersionUID = 106L;

    /**
     * Name of local realm the principals were part of.
     */
    String name;
    /**
     * Principals that were a part of the realm when backup is performed.
     */
    SerializableLocalPrincipal106[] principals;

    // Used by backup
    private SerializableLocalRealm106() {
      // Empty
    }

    // Converts an older-format realm read by restore
    private SerializableLocalRealm106(final SerializableLocalRealm pre106Realm) {
      // Only the name and principals are carried over. The older format's realm-level flags are
      // dropped, because those settings come from the restoring realm's configuration.
      name = pre106Realm.name;
      principals = new SerializableLocalPrincipal106[pre106Realm.principals.length];
      for (int i = 0; i < pre106Realm.principals.length; i++) {
        principals[i] = new SerializableLocalPrincipal106(pre106Realm.principals[i]);
      }
    }
  }

  /**
   * Backup/restore representation of versioned DTM objects.
   */
  public static class SerializableLocalPrincipal106 implements Serializable {
    private static final long serialVersionUID = 106L;

    /**
     * Name of the Principal.
     */
    String name;

    /**
     * Hashed value of password.
     */
    String hashedPassword;

    /**
     * Base msecs for determining password expiration.
     */
    long passwordExpirationBaseMsecs;

    /**
     * Period from password expiration base after which user's password expires.
     *
     * <p>
     * 0 means user's password does not expire.
     */
    long passwordExpirationPeriodMsecs;

    /**
     * If true, user is locked and logins blocked.
     */
    boolean locked;

    /**
     * Number of failed login attempts since last successful login.
     */
    int failedLoginCount;

    /**
     * When auto-lockout started (0 if not active).
     */
    long autoLockoutStartTimeMsecs;

    /**
     * Roles granted to user to represent user's permissions.
     */
    String[] roles;

    // Used by backup
    private SerializableLocalPrincipal106() {
      // Empty
    }

    // Converts an older-format principal read by restore, without failed login state

    private SerializableLocalPrincipal106(final SerializableLocalPrincipal pre106Principal) {
      name = pre106Principal.name;
      hashedPassword = pre106Principal.hashedPassword;
      passwordExpirationBaseMsecs = pre106Principal.passwordExpirationBaseMsecs;
      passwordExpirationPeriodMsecs = pre106Principal.passwordExpirationPeriodMsecs;
      locked = pre106Principal.locked;
      // The older format had no failed-login state, so converted principals start with no failures
      // and no automatic lockout.
      failedLoginCount = 0;
      autoLockoutStartTimeMsecs = 0;
      roles = pre106Principal.roles;
    }
  }

  /**
   * Backup/restore representation of versioned DTM objects. This older format is still accepted
   * by restore, which converts it to a {@code SerializableLocalRealm106}; backup no longer
   * writes it.
   */
  public static class SerializableLocalRealm implements Serializable {
    /**
     * The stream identity of the older format. It must stay the same for older backups to be
     * accepted.
     */
    private static final long serialVersionUID = 103L;

    String name;
    boolean allowSecureCommunicationClientAuthentication;
    boolean requireTrustedHostMembership;
    boolean requirePassword;
    SerializableLocalPrincipal[] principals;
  }

  /**
   * Backup/restore representation of versioned DTM objects. This older format is still accepted
   * by restore, which converts it to a {@code SerializableLocalPrincipal106}; backup no longer
   * writes it.
   */
  public static class SerializableLocalPrincipal implements Serializable {
    private static final long serialVersionUID = 103L;

    String name;
    String hashedPassword;
    long passwordExpirationBaseMsecs;
    long passwordExpirationPeriodMsecs;
    boolean locked;
    String[] roles;
  }

  // The function's argument is the account name
  @FunctionalInterface
  protected interface PrincipalManagementFunction {
    /**
     * Called with the account name, either inside the caller's transaction or inside a new one.
     */
    void execute(String name);
  }


  // Replacement output stream for backup which does not close the wrapped stream
  class NonClosingOutputStream extends FilterOutputStream {
    public NonClosingOutputStream(final OutputStream wrapped) {
      super(wrapped);
    }

    /**
     * Closing the object stream reaches this method, which leaves the caller's stream open for
     * further use.
     */
    @Override
    public void close() {
      // We must not close the underlying stream
    }
  }

  // Replacement input stream for restore which does not close the wrapped stream
  private class NonClosingInputStream extends FilterInputStream {
    public NonClosingInputStream(final InputStream wrapped) {
      super(wrapped);
    }

    /**
     * Closing the object stream reaches this method, which leaves the caller's stream open for
     * further use.
     */
    @Override
    public void close() {
      // We must not close the underlying stream
    }
  }
}
