package com.tibco.ep.security.trustedhosts;

import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.realm.AuditHelpers;
import com.tibco.ep.security.realm.PreauthenticatedToken;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * TrustedHostsManager
 * </p>
 *
 * The TrustedHostsManager is responsible for managing Security Tokens that refer to explicitly configured trusted hosts 
 * as well as the the default trusted hosts under EpClass.  The trusted hosts are represented as host names and are converted 
 * to host addresses when comparing with trusted hosts.  In this way multiple host names that resolve to the same host will 
 * be trusted.
 * <ul>
 * <li>There is only one TrustedHostsManager per security configuration.</li>
 * <li>The TrustedHostsManager maintains an internal set of trusted hosts made up of the explicitly configured trusted hosts
 * obtained from EpClass and a set of default trusted hosts maintained by the TrustedHostsManager itself (i.e. localhost).
 * </li>
 * </ul>
 *
 */
public class TrustedHostsManager {
    /**
     * This is the result of checkTrustStatus. CHECK_PASSWORD means the caller must still verify
     * the supplied password.
     */
    public static enum TrustStatus{
        /** Host certainly not trusted */
        REJECTED, 
        
        /** Password check needed */
        CHECK_PASSWORD, 
        
        /** Host certainly trusted */
        TRUSTED, 
    };
    
    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(TrustedHostsManager.class);
    
    /** A mapping between an absolute EpClass path and the trusted hosts literal array that path identifies. */
    private final Map<String, String[]> trustedhostsConfigurationMap;
    
    /**
     * All sub-managers share this object's trustedCache. The configured and PQDN managers also
     * share reverseLookupCache, so clearing either here affects them too.
     */
    private final DefaultTrustedHostsManager     defaultTrustedHostsManager;
    private final ConfiguredTrustedHostsManager  configuredTrustedHostsManager;
    private final CIDRTrustedHostsManager        cidrTrustedHostsManager;
    private final PQDNTrustedHostsManager        pqdnTrustedHostsManager;
  
    private final List<TrustCachingSubManager>   subManagerOrderList;
    
    /**
     * If there are denormalized trusted mappings configured 
     * (e.g, PQDNs, CIDRs) that require connect time resolution.
     */
    private boolean cacheInUse = false;
    
    /**
     * Since domain name to address mapping is time costly
     * every connection will perform a full trusted hosts check sequence
     * and the outcome will be cached. This cache is good
     * until any trust mapping changes.
     * 
     * Can be multithreaded
     */
    private TrustedCache trustedCache;
    
    /**
     * To increase performance remember what has been 
     * rejected so far
     */
    private final Set<InetAddress> untrustedCache = new HashSet<>();
    
    /**
     * To avoid slowness of gethostname, 
     * reverse lookup results are cached.
     */
    private final Map<InetAddress,String> reverseLookupCache;
    
    /**
     * Used as the host name in getHosts when an address cannot be resolved.
     */
    static final String UNKNOWN_HOST = "";
    static final String LOCALHOST = "localhost";
    static final String DEFAULT = "default";
    static final String CONFIGURED = "configured";
    
    /**
     * Constructor: Initializes a new or empty TrustedHostsManager
     */
    public TrustedHostsManager()
    {
        this.trustedCache = new TrustedCacheImpl();
        this.reverseLookupCache = new HashMap<>();
        
        this.trustedhostsConfigurationMap = new HashMap<>();

        this.defaultTrustedHostsManager = 
                new DefaultTrustedHostsManager(this.trustedCache);
        
        this.configuredTrustedHostsManager = 
                new ConfiguredTrustedHostsManager(this.trustedCache, this.reverseLookupCache);
        
        this.cidrTrustedHostsManager = 
                new CIDRTrustedHostsManager(this.trustedCache);
        
        this.pqdnTrustedHostsManager = 
                new PQDNTrustedHostsManager(this.trustedCache, this.reverseLookupCache);
        
        // This order drives both registration and lookup. In recalculateTrustedhosts the first
        // sub-manager whose add accepts a host owns it, and later ones never see it. In
        // isTrustedHost the first sub-manager that trusts an address ends the check. Reordering
        // changes which manager owns an entry.
        this.subManagerOrderList = 
                Arrays.asList(this.defaultTrustedHostsManager, this.configuredTrustedHostsManager,
                        this.cidrTrustedHostsManager, this.pqdnTrustedHostsManager);
        
        // The map is still empty here, so only the default hosts are set up and cacheInUse ends up
        // false.
        this.recalculateTrustedhosts();
    }

    /**
     * Set the given {@link TrustedCache} instance into use. If the cache is in use,
     * the current cache content is copied into it. If the given option is empty, a new
     * {@link TrustedCacheImpl} instance will be used instead.
     * @param trustedCacheOption
     */
    public synchronized void setTrustedCache (Optional<TrustedCache> trustedCacheOption) {
        DEBUG_LOGGER.debug("setting optional trusted cache {}",trustedCacheOption);
        final TrustedCache trustedCache = trustedCacheOption.orElse(new TrustedCacheImpl());
        // Old entries are carried over only while the cache is in use. Otherwise nothing in them
        // is consulted.
        if (this.cacheInUse) {
            this.trustedCache.toMap().forEach((host,source) -> trustedCache.put(host,source));
        }
        this.trustedCache = trustedCache;
        this.subManagerOrderList.forEach(subManager -> subManager.trustedCache = trustedCache);
    }

    /**
     * Handles activation notification.
     * <p>
     * 
     * The user-defined trusted hosts must reside under the user config but
     * that is not strictly enforced.
     * </p>
     * <p>
     * This is synchronized as hostArrayIdentifier->trustedHost map is modified immediately.
     * </p>
     *
     * @param hostArrayIdentifier The Epclass path to the array property that changed.
     * @param activated The value of the properties in the array property
     */
    public void onActivate(String hostArrayIdentifier, String[] activated) 
    {
        assert hostArrayIdentifier != null : MessageFormat.format(
                SecurityMessageBundle.SECURITY_NULL_VALUE, "hostArrayIdentifier");
        assert activated != null : MessageFormat.format(
                SecurityMessageBundle.SECURITY_NULL_VALUE, "activated");
        
        
        // The map update and the rebuild share the lock with isTrustedHost, so a check never sees
        // a partly rebuilt set.
        synchronized (this) {
            // put new overwriting old
            this.trustedhostsConfigurationMap.put( hostArrayIdentifier, activated );
            this.recalculateTrustedhosts();
        }
        
    }
    
    /**
     * Handles modification notification.
     * <p>
     * 
     * The user-defined trusted hosts must reside under the user config but
     * that is not strictly enforced.
     * </p>
     * <p>
     * This is synchronized as hostArrayIdentifier->trustedHost map is modified immediately.
     * </p>
     *
     * @param hostArrayIdentifier The Epclass path to the array property that changed.
     * @param activated The value of the properties in the array property
     */
    public void onReplace(String hostArrayIdentifier, String[] activated)
    {
        assert hostArrayIdentifier != null : MessageFormat.format(
                SecurityMessageBundle.SECURITY_NULL_VALUE, "hostArrayIdentifier");
        assert activated != null : MessageFormat.format(
                SecurityMessageBundle.SECURITY_NULL_VALUE, "activated");
        
        // The put in onActivate overwrites the previous array for the same identifier, so a
        // replace is handled exactly like an activate.
        this.onActivate(hostArrayIdentifier, activated);
    }
    /**
     * Handles deactivate notification.
     * 
     * 
     * <p/>
     * The user-defined trusted hosts must reside under the user config but
     * that is not strictly enforced.
     * <p>
     * This is synchronized as hostArrayIdentifier->trustedHost map is modified immediately.
     * </p>
     * @param hostArrayIdentifier The Epclass path to the array property that changed.
     */
    public void onDeactivate(String hostArrayIdentifier) 
    {
        assert hostArrayIdentifier != null : MessageFormat.format(
                SecurityMessageBundle.SECURITY_NULL_VALUE, "hostArrayIdentifier");
        
        synchronized (this) {
            // Removing an identifier that was never activated changes nothing but still triggers a
            // full rebuild.
            this.trustedhostsConfigurationMap.remove(hostArrayIdentifier);
            this.recalculateTrustedhosts();
        }
    }
    
    /**
     * calculates trusted host set and resets the trusted
     * hosts resolution caches.
     */
    private void recalculateTrustedhosts() {
        
        // The trusted and untrusted caches are cleared only if PQDN or CIDR entries existed before
        // this rebuild. The untrusted cache is filled only while cacheInUse is true, and
        // isTrustedHost consults neither cache otherwise.
        if (this.cacheInUse) {
            this.trustedCache.clear();
            this.untrustedCache.clear();
        }
        // Always cleared because the configured and PQDN sub-managers share this map, and a
        // configuration change can change which names matter.
        this.reverseLookupCache.clear();     
        
        
        // Every rebuild starts from empty sub-managers and re-adds everything from
        // trustedhostsConfigurationMap. No entry survives from the previous configuration.
        this.subManagerOrderList.forEach(subManager -> subManager.reset());
        
        
        /*
         * Get a set of all configured hosts, we
         * use the Set implementation to handle cross-
         * array duplicates
         */
        
        Set<String> allTrustedhosts = new HashSet<>();
        // The HashSet merges a host listed in several arrays so it is offered to the chain once.
        // Iteration order is unspecified, but ownership depends only on the chain order.
        this.trustedhostsConfigurationMap.values()
                                         .forEach(trustedhosts -> Arrays.stream(trustedhosts)
                                                                        .forEach(trustedhost -> allTrustedhosts.add(trustedhost)));
        
        DEBUG_LOGGER.debug("resolving user-defined trusted hosts");
        
        for (String trustedHost : allTrustedhosts) {
            
            Iterator<TrustCachingSubManager> updateChain = this.subManagerOrderList.iterator();
            
            boolean accepted = false;
            
            // Stops at the first sub-manager that accepts the host. A host that all four refuse is
            // only logged and never trusted.
            while (updateChain.hasNext() && !accepted) {
                accepted = updateChain.next().add(trustedHost);
            }
            
            if (!accepted) {
                DEBUG_LOGGER.debug("user-defined host '{}' cannot be added to any sub trusted hosts manager, ignoring host",trustedHost);
            }
        }
        
        // if there is denormalized trusted mappings (e.g, PQDNs, CIDRs)
        // that require later connect time resolution.
        this.cacheInUse = 
                !this.pqdnTrustedHostsManager.getHosts().isEmpty()  ||
                !this.cidrTrustedHostsManager.getHosts().isEmpty();
        
        
        // getConfiguredHosts also includes the default hosts, so they are subtracted for the log.
        // For example, 1 default and 4 total entries are logged as 1 default and 3 user-defined.
        int defaultSize = this.defaultTrustedHostsManager.getHosts().size();
        Set<String> hosts = this.getConfiguredHosts();
        if (hosts.size() > defaultSize ) {
            DEBUG_LOGGER.debug("using {} default and {} user-defined trusted hosts for trusted host authentication: {}", 
                    defaultSize,hosts.size()-defaultSize,hosts);
        } else {
            DEBUG_LOGGER.debug("using {} default trusted hosts and no user-defined trusted hosts: {}", 
                    hosts.size(),hosts);
        }
    }
    
    /**
     * Checks if the host of the given {@link UsernamePasswordToken} is trusted.
     * 
     * @param hostMustBeTrusted if the host is not trusted, return REJECTED
     * @param requirePassword if password is required, a missing password is rejected 
     * @param upToken A non-null UsernamePasswordToken to match against the trusted hosts collection.
     * @return {@link TrustStatus}
     */
    public TrustStatus checkTrustStatus(
            boolean hostMustBeTrusted,
            boolean requirePassword,
            boolean allowPreauthenticatedTokens,
            UsernamePasswordToken upToken,
            String realmName) {
        
        assert upToken != null : MessageFormat.format(
                SecurityMessageBundle.SECURITY_NULL_VALUE,
                "upToken");
        
        assert realmName != null : MessageFormat.format(
                SecurityMessageBundle.SECURITY_NULL_VALUE,
                "realmName");
            
        // The token holds a char array. A null password stays null rather than becoming a string.
        final String password = upToken.getPassword() == null ? 
                                     null : String.valueOf(upToken.getPassword());
        
        // Null and empty passwords both count as absent.
        final boolean passwordPresent = password == null || password.isEmpty() ? false : true;
        final boolean preauthenticated = upToken instanceof PreauthenticatedToken;
        final boolean trustedHost = this.isTrustedHost(upToken);
        
        // hostMustBeTrusted overrides everything else. An untrusted host is rejected even with a
        // password or a preauthenticated token.
        if (hostMustBeTrusted && !trustedHost) {
            DEBUG_LOGGER.debug("host must be trusted, and \"{}\" authentication token host is not trusted",upToken.getPrincipal());
            AuditHelpers.auditAuthenticationFailureTrustedRequiredSourceHostNotTrusted(realmName, upToken);
            return TrustStatus.REJECTED;
        } else if (
                !passwordPresent
                &&
                (
                    (
                            allowPreauthenticatedTokens 
                            && 
                            preauthenticated
                    )
                    || 
                    (
                            trustedHost 
                            && 
                            !requirePassword
                    )
                )
           ) {
            // TRUSTED is returned only when no password was supplied. That requires either an
            // allowed preauthenticated token, or a trusted host with no password requirement.
            return TrustStatus.TRUSTED;
        } else if (passwordPresent) {
            // A supplied password is always checked, even from a trusted host or in a
            // preauthenticated token.
            return TrustStatus.CHECK_PASSWORD;
        } else {
            // The audit reason is chosen in this order: preauthenticated token not allowed, then
            // password required, otherwise host not trusted.
            if (preauthenticated && !allowPreauthenticatedTokens) {
                AuditHelpers.auditAuthenticationFailureNoPasswordPreauthenticatedNotAllowed(realmName, upToken);
            } else if (requirePassword) {
                AuditHelpers.auditAuthenticationFailureNoPasswordWhenRequired(realmName, upToken);
            } else {
                AuditHelpers.auditAuthenticationFailureNoPasswordSourceHostNotTrusted(realmName, upToken);
            }
            return TrustStatus.REJECTED;
        }
    }
    
    /**
     * Checks if the host of the given {@link UsernamePasswordToken} is trusted.
     * It is synchronized to the trusted hosts resolution cache and
     * to this manager. Only one token at time.
     *
     * @param upToken A non-null UsernamePasswordToken to match against the trusted hosts collection.
     * @return true if the host of this token is contained in the collection.
     */ 
    private boolean isTrustedHost(UsernamePasswordToken upToken) {
    
        /*
         * NOTE: Reuse of the upToken instance is only
         * synchronized when checking the inner state of
         * the instance
         */
        
        assert upToken != null : MessageFormat.format(
                SecurityMessageBundle.SECURITY_NULL_VALUE,
                "upToken");
        
        DEBUG_LOGGER.trace("TrustedHostsManager checking if {} is trusted",upToken);
        
        
        //
        // Step 1: Checking if the token needs to be host addressed
        //
        
        synchronized (this) {
            
            /*
             * Get string instance, if missing, then not trusted.
             */
            final String upTokenHost = upToken.getHost();
            // A token without a host is never trusted. With hostMustBeTrusted false, it can still
            // reach CHECK_PASSWORD.
            if (upTokenHost == null || upTokenHost.isEmpty()) { 
                return false;
            }

            /*
             * Resolve IP address from the host name in 
             * upTokenHost.
             */
            InetAddress upTokenAddress;
            try {
                // This resolves a name or address text while holding the lock, so a slow DNS
                // answer delays every other check and configuration change. Matching uses the
                // textual address, so any name resolving to a trusted address is trusted.
                upTokenAddress = InetAddress.getByName(upTokenHost);
            } catch (UnknownHostException e) {
                DEBUG_LOGGER.debug("TrustedHostsManager cannot resolve host from '{}', {}", upToken, e);
                return false;
            }
            String upTokenAddressString = upTokenAddress.getHostAddress();

            //
            // Step 2: Checking from cache, if needed
            //
            if (this.cacheInUse && this.untrustedCache.contains(upTokenAddress)) {
                /*
                 * We already know that this 
                 * address is untrusted.
                 */
                DEBUG_LOGGER.debug("TrustedHostsManager matches host of {} with cached untrusted IP-address", upToken);
                return false;
            }
            
            // The caches are consulted only while PQDN or CIDR entries exist. Otherwise the chain
            // decides every time. The untrusted check comes first, so a cached rejection ends the
            // lookup without the chain.
            if (this.cacheInUse && this.trustedCache.isTrusted(upTokenAddressString) ) {
                DEBUG_LOGGER.debug("TrustedHostsManager matches host of {} with cached trusted IP-address", upToken);
                return true;
            }
            

            //
            // Step 3: Checking call chain
            //
            
            Iterator<TrustCachingSubManager> checkTrustChain = this.subManagerOrderList.iterator();
            
            boolean trusted = false;
            
            while (checkTrustChain.hasNext() && !trusted) {
                // Stops at the first sub-manager that trusts the address.
                trusted = checkTrustChain.next().isTrusted(upTokenAddressString);
            }
        
        
        // if final state is untrusted, only then
        // cache untrusted
        if (!trusted) {
            DEBUG_LOGGER.debug("TrustedHostsManager does not trust '{}'", upToken);
            // Rejected addresses are remembered only while the cache is in use. They are forgotten
            // at the next recalculation.
            if (this.cacheInUse) {
                this.untrustedCache.add(upTokenAddress);
            }
            return false;
        }
        
        DEBUG_LOGGER.debug("TrustedHostsManager trusts '{}'", upToken);
        
        } // end of sync
        
        return true;
    } 
    /**
     * Returns unmodifiable set of all hosts 
     * manually configure, and in this other components point of view
     * hosts are configurations or "user-defined" 
     * @return A Set containing all the trusted hosts managed by this TrustHostsManager.
     */
    private Set<String> getConfiguredHosts() 
    {
        synchronized(this) {
           Set<String> allConfiguredHosts = new HashSet<>();
            
            this.subManagerOrderList.forEach(
                    subManager -> allConfiguredHosts.addAll(subManager.getHosts())  
            );
              
            
            // This includes the default hosts, which recalculateTrustedhosts relies on when it
            // subtracts their count.
            return Collections.unmodifiableSet(allConfiguredHosts);
        }   
    }
    
    /**
     * Simpler method that returns hosts 
     * manually configured, default hosts and
     * also hosts in cached form, which are
     * added to the cache in runtime.
     * @return All managed hosts
     */
    public Set<TrustedHostInformation> getHosts() {
        synchronized(this) {
            
            Set<TrustedHostInformation> allTrustedHosts = new HashSet<>();
            
            this.defaultTrustedHostsManager
                .getHosts()
                .forEach(addr -> allTrustedHosts.add(new TrustedHostInformationImpl(addr, LOCALHOST, DEFAULT)));
            
            this.configuredTrustedHostsManager
                .getHosts()
                .forEach(addr-> {
                    try {
                        // The reverse lookup may block on DNS under the lock. The result stays
                        // cached until the next recalculation. An unresolvable address falls
                        // through to the entry with UNKNOWN_HOST.
                        String host = reverseLookup(InetAddress.getByName(addr),this.reverseLookupCache);
                        allTrustedHosts.add(new TrustedHostInformationImpl(addr,host, TrustedHostsManager.CONFIGURED));
                        return;
                    } catch (UnknownHostException e) {
                        /*
                         * Empty host name string will be
                         * produced, if address cannot be resolved
                         */
                    }
                    allTrustedHosts.add(new TrustedHostInformationImpl(addr,TrustedHostsManager.UNKNOWN_HOST, TrustedHostsManager.CONFIGURED));
                });
            
            if (this.cacheInUse) {
                // Addresses resolved at connect time are listed with the source recorded in the
                // cache.
                this.trustedCache.toMap().forEach((addr,source) -> {
                    try {
                        String host = reverseLookup(InetAddress.getByName(addr),this.reverseLookupCache);
                        allTrustedHosts.add(new TrustedHostInformationImpl(addr, host, source));
                        return;
                    } catch (UnknownHostException e) {
                        /*
                         * Empty host name string will be
                         * produced, if address cannot be resolved
                         */
                    }
                    allTrustedHosts.add(new TrustedHostInformationImpl(addr,TrustedHostsManager.UNKNOWN_HOST, TrustedHostsManager.CONFIGURED));
                });
            }
            
            return Collections.unmodifiableSet(allTrustedHosts);
        }
    }
    
   
    
    /**
     * Returns name of the given address from the cache,
     * if present, otherwise the canonical host name of the
     * address, which is then stored in the cache.
     * @param addr
     * @param cache
     * @return
     */
    static String reverseLookup (InetAddress addr, Map<InetAddress,String> cache ) {
       
        
        // A null cache is allowed. The name is then looked up on every call and nothing is stored.
        if (null != cache && cache.containsKey(addr) ) {
            return cache.get(addr);
        }
        
        
        // The JDK call returns the address text when no name can be found.
        final String hostName = addr.getCanonicalHostName();
       
        
        if ( null != cache ) cache.put(addr, hostName);
        
        return hostName;
       
    }
    
    /**
     * For UT purposes
     * 
     * @return all trusted host resolution result cache instance which is already unmodifiable map or unmodifiable empty map, if cache is not in use
     * @see #setTrustedCache(Optional)
     */
    Map<String,String> getTrustedCache() {
        synchronized(this) {
            // Returns an empty map while the cache is not in use, whatever the cache object holds.
            return Collections.unmodifiableMap(
                    this.cacheInUse ? this.trustedCache.toMap() 
                                    : new HashMap<>());
        }
    }
    
    /**
     * For UT purposes
     * @return all trusted host resolution result cache instances which is already unmodifiable set or unmodifiable empty set, if cache is not in use
     */
    Set<InetAddress> getUntrustedCache() {
        synchronized(this) {
            return Collections.unmodifiableSet(
                this.cacheInUse ? this.untrustedCache 
                                : new HashSet<>()); // do not show inner use
        }
    }
    
    /**
     * For UT purposes
     * @return unmodifiable view of reverse IP address lookup cache which is already unmodifiable map.
     */
    Map<InetAddress, String> getReverseLookupCache() {
        synchronized(this) {
           return Collections.unmodifiableMap(this.reverseLookupCache);
        }
    }
    
    /**
     * For UT purposes
     * @return
     */
    Set<String> getPartiallyQualifiedDomainNames() {
        synchronized(this) {
            return Collections.unmodifiableSet(this.pqdnTrustedHostsManager.getHosts());
        }
    }
    
    /**
     * For UT purposes
     * @return
     */
    Set<String> getCIDRBlocks() {
        synchronized(this) {
            return Collections.unmodifiableSet(this.cidrTrustedHostsManager.getHosts());
        }
    }
    
    /**
     * For UT purposes
     * @return
     */
    public TrustedCache getCurrentTrustedCacheInstance() {
        return this.trustedCache;
    }
    
    
    /**
     * For UT purposes
     * @return
     */
    boolean getCacheInUse() {
        return this.cacheInUse;
    }
    
    /**
     * Returns the string representation of this trusted hosts manager.
     *
     * @return A String representation of this trusted hosts manager.
     */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("Trusted host manager, hosts=");
        synchronized (this) {
            // The TreeSet sorts the hosts so the output is stable between calls.
            sb.append(new TreeSet<>(this.configuredTrustedHostsManager.getHosts()));
            sb.append("; partiallyQualifiedDomainNames=");
            sb.append(new TreeSet<>(this.pqdnTrustedHostsManager.getHosts()));
            sb.append("; CIDRBlockNotations=");
            sb.append(new TreeSet<>(this.cidrTrustedHostsManager.getHosts()));
        }
        return sb.toString();
    }
}
