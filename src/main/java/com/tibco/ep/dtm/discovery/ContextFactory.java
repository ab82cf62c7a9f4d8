/*
 * Picks the Lookup implementation on each call from the environment: Kubernetes when either
 * inKubernetes or k8sDiscovery holds, IPv4 otherwise.
 */
package com.tibco.ep.dtm.discovery;

import java.util.Optional;

/**
 * Chooses how services are looked up where this process runs: through the Kubernetes API inside
 * a Kubernetes pod (environment variable KUBERNETES_SERVICE_HOST set) or with the discovery type
 * K8s, otherwise with the IPv4 discovery protocol.
 */
public final class ContextFactory
{
    private ContextFactory()
    {
    }

    static boolean inKubernetes()
    {
        String host = System.getenv("KUBERNETES_SERVICE_HOST");
        // An empty value counts as unset.
        return host != null && !host.isEmpty();
    }

    public static Lookup createLookup()
    {
        return createLookup(Lookup.DEFAULT_TIMEOUT_MILLISECONDS);
    }

    /** @return true when the node's discovery goes through Kubernetes (discovery type K8s) */
    static boolean k8sDiscovery()
    {
        // The comparison ignores case, so "k8s" and "K8S" match; an unset property never does.
        return "K8s".equalsIgnoreCase(System.getProperty("com.tibco.ep.dtm.discovery.type"));
    }

    /**
     * @param timeoutMilliseconds how long a lookup waits for answers
     */
    public static Lookup createLookup(long timeoutMilliseconds)
    {
        if (inKubernetes() || k8sDiscovery())
        {
            // Inside a pod this branch wins, whatever the discovery type property says.
            return new KubernetesLookup(Optional.of(timeoutMilliseconds));
        }
        return new IPv4Lookup(Optional.of(timeoutMilliseconds));
    }
}
