package com.tibco.ep.dtm.discovery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Finds discovery services kept in the Kubernetes API: from the process's service cache when it
 * is running (see {@link KubernetesBridge#initializeK8sCache(String)}), otherwise by listing them.
 */
public class KubernetesLookup extends Lookup
{
    public KubernetesLookup(Optional<Long> timeoutMilliseconds)
    {
        super(timeoutMilliseconds);
    }

    @Override
    public Optional<List<IService>> discoverServices(Optional<Map<String, String>> filters) throws DiscoveryException
    {
        K8sServiceCache cache = K8sServiceCache.getProcessLocalCache();
        List<K8sService> services;
        if (cache.getApi() != null)
        {
            services = cache.getAll();
        }
        else
        {
            K8sServiceCache once = new K8sServiceCache();
            once.fill();
            services = once.getAll();
            once.stopCache();
        }
        Map<String, String> f = filters.orElse(Map.of());
        List<IService> ret = new ArrayList<>();
        for (K8sService s : services)
        {
            if (matches(s, f))
            {
                ret.add(s);
            }
        }
        return ret.isEmpty() ? Optional.empty() : Optional.of(ret);
    }
}
