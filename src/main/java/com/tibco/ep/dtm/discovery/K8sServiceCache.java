package com.tibco.ep.dtm.discovery;

import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.client.Watcher;
import io.fabric8.kubernetes.client.WatcherException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of Kubernetes service information. This contains all Kubernetes
 * services, and knows how to maintain itself via a Kubernetes watch.
 *
 */
class K8sServiceCache implements Watcher<Service>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(K8sServiceCache.class);

    /*
     * The search methods may fire off many read lock acquisitions.  The writes
     * lock only when a K8S service event occurs, which is relatively rare.
     * Hence the choice of a ReentrantReadWriteLock.
     */
    private final ReentrantReadWriteLock m_lock = new ReentrantReadWriteLock();

    /*
     * Individual Kubernetes services, keyed by the service's metadata name.
     * A service can have multiple names; each of them is also entered into
     * m_allServiceNames on insert.
     */
    private final Map<String, K8sService> m_k8sServices = new HashMap<>();

    /*
     * Every name of every cached service, mapped to its service.  This is the
     * view used for lookups by service name.
     */
    private final Map<String, K8sService> m_allServiceNames = new HashMap<>();

    /*
     * Access to the Kubernetes API.
     */
    private K8sApi m_api;

    /*
     * Service name the watcher was installed to exclude.
     */
    private String m_ignoreService;

    /*
     * Whether the Kubernetes API has been created for this cache.
     */
    private boolean m_cacheInitialized = false;

    /*
     * Keeps a single global cache per process, which is shared
     * by all instances in that process.
     */
    private final static K8sServiceCache m_processLocalCache = new K8sServiceCache();


    /**
     * Creates an uninitialized cache.  The Kubernetes API is created later,
     * by doInitialization() or fill().
     */
    K8sServiceCache() {}


    /**
     * Creates the cache, fills it with the current services and installs
     * the service watcher.
     *
     * @param ignoreService -- The service the watcher excludes
     */
    K8sServiceCache(String ignoreService) {

        // doInitialization asserts that the current thread holds the write lock, so the lock must
        // be taken before the call.
        writeLock();
        doInitialization(ignoreService);
        writeUnlock();
    }


    K8sApi getApi() {
        return m_api;
    }


    /**
     * Returns the process-local instance of the K8s cache, after briefly
     * acquiring its write lock.
     *
     * @return m_processLocalCache
     */
    static K8sServiceCache getProcessLocalCache() {
        // Taking the write lock blocks until any initialization or event handling running on
        // another thread has finished. The instance is returned only after that point.
        try {
            m_processLocalCache.writeLock();
            return m_processLocalCache;
        }
        finally {
            m_processLocalCache.writeUnlock();
        }
    }


    /**
     * Initialize the process-local cache.  The cache is filled with the
     * current services and begins watching for service events, which can
     * remove and insert things into it.
     *
     * @param ignoreService -- The service the watcher excludes
     */
    public static void initializeProcessLocalCache(String ignoreService) {
        try {
            m_processLocalCache.writeLock();
            m_processLocalCache.doInitialization(ignoreService);
        }
        finally {
            m_processLocalCache.writeUnlock();
        }
    }


    /**
     * Stop the cache's update mechanism, which watches for service
     * events.
     */
    public static void stopProcessLocalCache() {
        m_processLocalCache.stopCache();
    }


    void stopCache()
    {
        m_api.close();
    }


    /**
     * Pre-fill the cache by listing the services, creating the Kubernetes
     * API first if that has not been done yet.
     * @throws DiscoveryException
     */
    void fill()
            throws DiscoveryException
    {
        // Once fill() has set this flag, doInitialization() skips its whole body, so a cache
        // filled this way never gets a service watcher.
        if (!m_cacheInitialized) {
            m_api = new K8sApi();
            m_cacheInitialized = true;
        }

        List<K8sService> services = m_api.listServices();
        for (K8sService service : services) {
            insert(service);
        }
    }


    /**
     * Creates the Kubernetes API, fills the cache and installs the service
     * watcher, unless this was already done.  The caller must hold the
     * write lock.
     */
    private void doInitialization(String ignoreService) {

        // The calls to insert() below take the lock again. This works only because the lock is
        // reentrant and this thread already owns it.
        assert m_lock.isWriteLockedByCurrentThread();

        if (!m_cacheInitialized) {

            LOGGER.debug("Initializing K8s cache ({})", ignoreService);

            m_ignoreService = ignoreService;

            m_api = new K8sApi();

            try {
                List<K8sService> services = m_api.listServices();
                for (K8sService service : services) {
                    insert(service);
                }

                /*
                 * Now begin the watch.
                 */
                m_api.installServiceWatcher(this, ignoreService);

                m_cacheInitialized = true;
            }
            catch (DiscoveryException ex) {
                LOGGER.warn(MessageFormat.format(DiscoveryMessageBundle.K8S_ERROR,
                        "Service cache initialization", ex));
                // Drop partial results so a later call can retry from an empty cache.
                clear();
            }

            // The flag is set only when listing and installing the watcher succeeded, so later
            // calls retry after a failure.
        }
        else {
            LOGGER.debug("K8s cache ({}) already initialized", ignoreService);
            assert m_api != null;
        }
    }


    void writeLock()
    {
        // The lock is reentrant, so insert() and remove() can nest inside the write lock held by
        // update() or handleEvent(). Every lock() needs exactly one matching unlock().
        m_lock.writeLock().lock();
    }

    void writeUnlock()
    {
        assert m_lock.isWriteLockedByCurrentThread();
        m_lock.writeLock().unlock();
    }


    void readLock()
    {
        m_lock.readLock().lock();
    }

    void readUnlock()
    {
        m_lock.readLock().unlock();
    }


    void clear()
    {
        writeLock();
        m_k8sServices.clear();
        m_allServiceNames.clear();
        writeUnlock();
    }


    void insert (K8sService service) {

        writeLock();

        LOGGER.trace("insert service {}", service);

        // insert() requires that the metadata name is not cached yet. Use update(), or remove()
        // first, to replace a service.
        assert !m_k8sServices.containsKey(service.name) : m_k8sServices.get(service.name);
        m_k8sServices.put(service.name, service);

        for (String serviceName : service.getServiceNames()) {
            // If two services claim the same name, the one inserted last owns it in this map.
            m_allServiceNames.put(serviceName, service);
        }

        writeUnlock();
    }

    void update (K8sService service) {

        writeLock();

        LOGGER.trace("update service {}", service);

        assert m_k8sServices.containsKey(service.name) : (service.name + " not in the cache");

        // The removal and the re-insert both run under the outer write lock. Readers therefore
        // never see the service missing between the two steps.
        remove(service.name);
        insert(service);

        writeUnlock();
    }

    K8sService remove(String serviceName) {

        writeLock();

        K8sService k8sService = m_k8sServices.remove(serviceName);
        // values().remove() drops one matching entry per call and returns false once none is left.
        // The loop below runs until that happens.
        if (k8sService != null) {

            LOGGER.trace("remove service {}", serviceName);

            /*
             * The service may be mapped under several names; remove
             * every entry that refers to it.
             */
            while (m_allServiceNames.values().remove(k8sService))
                ;
        }
        else {
            LOGGER.trace("remove service {}, not found in cache", serviceName);
        }

        writeUnlock();

        return k8sService;
    }


    K8sService getByServiceName(String serviceName) {
        K8sService theService;
        readLock();
        try {
            theService = m_allServiceNames.get(serviceName);
        }
        finally {
            readUnlock();
        }

        return theService;
    }


    List<K8sService> getAll() {

        // The copy is made under the read lock, so the caller can iterate it freely while watch
        // events change the maps.
        List<K8sService> results = new ArrayList<K8sService>();
        readLock();
        try {

            /*
             * Trying to avoid race condition.  Return a copied list in
             * something like "one operation".
             */
            results.addAll(m_k8sServices.values());

        } finally {
            readUnlock();
        }

        return results;
    }


    /* ************************************************************************
     *
     * Handles service events from the Kubernetes watch.
     *
     */
    @Override
    public void eventReceived(Watcher.Action action, Service service) {

        try {

            // This runs on the watch thread. If the service cannot be built, the event is logged
            // and dropped, and any cached version stays as it was.
            K8sService k8sService = m_api.constructK8sService(service);

            LOGGER.trace("Watcher-!{}: received {} for {}",
                            m_ignoreService,
                            action,
                            k8sService);

            /*
             * The watcher is installed excluding the ignored service.
             */
            assert !k8sService.name.equals(m_ignoreService) : k8sService;

            handleEvent(action, k8sService);
        }
        catch (DiscoveryException ex) {
            LOGGER.warn(MessageFormat.format(DiscoveryMessageBundle.K8S_SERVICE_ERROR,
                            service.getMetadata().getName(), ex));
        }
    }

    private void handleEvent (Action action, K8sService k8sService) {

        try {
            // Holding the write lock across the remove and the insert makes each event atomic for
            // readers.
            writeLock();

            /*
             * Every event first removes any cached version of the service.
             */
            K8sService oldK8sService = remove(k8sService.name);

            LOGGER.trace("Watcher-!{}: removed {}", m_ignoreService, oldK8sService);

            /*
             * Now, if it is not deleted, add the new version or add for the first time.
             */
            if ((action == Watcher.Action.ADDED) || (action == Watcher.Action.MODIFIED)) {
                LOGGER.trace("Watcher-!{}: inserted {}", m_ignoreService, k8sService);
                insert(k8sService);
            }
        }
        finally {
            writeUnlock();
        }
    }


    @Override
    public void onClose(WatcherException ex) {
        // A null exception means the watch closed normally, so nothing is logged. The watch is not
        // reinstalled here.
        if (ex != null) {
            LOGGER.info("K8sServiceWatch closed: {}", ex.getMessage());
        }
    }
}
