/*
 * Keeps one process-wide registry that maps realm names to live realm objects. addRealm picks the
 * RealmInfoProvider whose configuration interface the configuration implements, preferring the
 * most specific interface, instantiates that provider's realm class reflectively, initializes it
 * with the shared trusted-hosts and role managers and only then publishes it under the
 * configuration's name; removeRealm unpublishes first and then deinitializes. Adds and removes are
 * synchronized on the registry, while getRealm reads the concurrent map without locking and so
 * sees only realms whose init has finished.
 */
package com.tibco.ep.security.realm;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.realm.AuthorizingRealm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Shiro realms of this process, built from the realm configurations as they are activated:
 * each configuration is matched, through the {@link RealmInfoProvider}s found by
 * {@link ServiceLoader}, to the realm class for its configuration interface. Also holds the
 * node's trusted hosts and role to privilege mappings that every realm uses.
 */
public final class ShiroRealmRegistry
{
    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(ShiroRealmRegistry.class);

    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static final ShiroRealmRegistry INSTANCE = new ShiroRealmRegistry();

    /**
     * A concurrent map, so getRealm can read without the registry lock while addRealm and
     * removeRealm change it.
     */
    private final Map<String, ConfigManagedRealm> realms = new ConcurrentHashMap<>();
    /**
     * Created once and handed to every realm's init, so all realms share the same trusted hosts
     * and role mappings.
     */
    private final TrustedHostsManager trustedHostsManager = new TrustedHostsManager();
    private final RoleManager roleManager = new RoleManager();
    /**
     * Filled lazily by findProvider and only touched inside synchronized addRealm; once loaded the
     * list is never reloaded.
     */
    private List<RealmInfoProvider> providers;

    public static ShiroRealmRegistry getInstance()
    {
        return INSTANCE;
    }

    private ShiroRealmRegistry()
    {
    }

    public TrustedHostsManager getTrustedHostsManager()
    {
        return trustedHostsManager;
    }

    public RoleManager getRoleManager()
    {
        return roleManager;
    }

    /**
     * @param name a realm name
     * @return the realm, or null if there is none of that name
     */
    public AuthorizingRealm getRealm(String name)
    {
        // The null check matters because ConcurrentHashMap.get throws NullPointerException for a
        // null key. Every registered realm must extend AuthorizingRealm or this cast throws
        // ClassCastException.
        return name == null ? null : (AuthorizingRealm) realms.get(name);
    }

    /**
     * Builds and registers the realm of a configuration.
     *
     * @param realmConfig the configuration
     * @throws SecurityRuntimeException if a realm of that name exists or no realm kind fits
     */
    public synchronized void addRealm(RealmConfig realmConfig)
    {
        // Checked first, so a duplicate name fails before any provider lookup or realm
        // construction.
        if (realms.containsKey(realmConfig.getName()))
        {
            throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.REALM_REGISTRY_DUPLICATE,
                realmConfig.getName()));
        }
        RealmInfoProvider provider = findProvider(realmConfig);
        ConfigManagedRealm realm;
        try
        {
            // Needs a public no-argument constructor; a missing or inaccessible one, or one that
            // throws, surfaces as a ReflectiveOperationException.
            realm = provider.getRealmImplClass().getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.REALM_REGISTRY_CREATE_FAILED,
                realmConfig.getName(), provider.getRealmImplClass().getName()), e);
        }
        // init runs before put: if it throws, nothing is registered and getRealm never returns a
        // half-built realm.
        realm.init(realmConfig, trustedHostsManager, roleManager);
        realms.put(realmConfig.getName(), realm);
        DEBUG_LOGGER.debug("added realm \"{}\" ({})", realmConfig.getName(), provider.getRealmDescription());
    }

    /**
     * Drops the realm of a configuration (no-op if it is not registered).
     *
     * @param realmConfig the configuration
     */
    public synchronized void removeRealm(RealmConfig realmConfig)
    {
        // remove returns null for an unknown name, which makes the call a no-op; removing first
        // means lookups stop returning the realm before deinit runs.
        ConfigManagedRealm realm = realms.remove(realmConfig.getName());
        if (realm != null)
        {
            realm.deinit(realmConfig);
            DEBUG_LOGGER.debug("removed realm \"{}\"", realmConfig.getName());
        }
    }

    /** The provider whose configuration interface the configuration has; the most specific wins. */
    private RealmInfoProvider findProvider(RealmConfig realmConfig)
    {
        if (providers == null)
        {
            providers = new ArrayList<>();
            // Uses the registry's own class loader, and the providers are read only once, so
            // providers added later are not seen.
            for (RealmInfoProvider p : ServiceLoader.load(RealmInfoProvider.class, ShiroRealmRegistry.class.getClassLoader()))
            {
                providers.add(p);
            }
        }
        RealmInfoProvider best = null;
        for (RealmInfoProvider p : providers)
        {
            // Prefers the more specific interface: if providers exist for PasswordRealmConfig and
            // for LocalRealmConfig, a LocalRealmConfig instance matches both, and since
            // PasswordRealmConfig is assignable from LocalRealmConfig the latter wins. Between
            // unrelated matching interfaces the first one found is kept; for the same interface
            // the last one found wins.
            if (p.getRealmConfigInterface().isInstance(realmConfig)
                && (best == null || best.getRealmConfigInterface().isAssignableFrom(p.getRealmConfigInterface())))
            {
                best = p;
            }
        }
        if (best == null)
        {
            // Reports the realm name and the configuration's concrete class.
            throw new SecurityRuntimeException(MessageFormat.format(SecurityMessageBundle.REALM_REGISTRY_NO_PROVIDER,
                realmConfig.getName(), realmConfig.getClass().getName()));
        }
        return best;
    }
}
