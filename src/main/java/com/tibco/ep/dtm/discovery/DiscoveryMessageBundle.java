/*
 * Holds MessageFormat patterns for Kubernetes discovery errors; each takes two arguments in the
 * documented order, and the private constructor keeps the class uninstantiated.
 */
package com.tibco.ep.dtm.discovery;

/**
 * Message formats of the discovery classes ({@link java.text.MessageFormat} patterns).
 */
final class DiscoveryMessageBundle
{
    /** {0}: what failed, {1}: the exception */
    static final String K8S_ERROR = "Kubernetes error in {0}: {1}";
    /** {0}: Kubernetes service name, {1}: the exception */
    static final String K8S_SERVICE_ERROR = "Kubernetes service {0} cannot be read as a discovery service: {1}";

    private DiscoveryMessageBundle()
    {
    }
}
