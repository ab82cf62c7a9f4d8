// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.discovery;

import com.lanbeto.platform.OutParameter;

/**
 * A service directory the node's discovery uses instead of its own protocol (e.g. Kubernetes):
 * services with a type, an address and properties, published and found by property filters.
 */
public abstract class DiscoveryBridge {

    protected DiscoveryBridge() {
    }

    public abstract void start() throws DiscoveryService.DiscoveryException;

    public abstract void stop() throws DiscoveryService.DiscoveryException;

    public abstract void addService(String serviceName, String serviceType, String serviceAddress,
            String[] propertyNames, String[] propertyValues) throws DiscoveryService.DiscoveryException;

    public abstract void removeService(String serviceName) throws DiscoveryService.DiscoveryException;

    public abstract void setServiceProperty(String name, String propertyName, String propertyValue)
        throws DiscoveryService.DiscoveryException;

    public abstract void clearServiceProperty(String name, String propertyName)
        throws DiscoveryService.DiscoveryException;

    public abstract boolean getService(String serviceName, OutParameter<String> serviceType,
            OutParameter<String> serviceAddress) throws DiscoveryService.DiscoveryException;

    public abstract boolean getServiceProperties(String serviceName, OutParameter<String[]> propertyNames,
            OutParameter<String[]> propertyValues) throws DiscoveryService.DiscoveryException;

    public abstract boolean discoverService(long timeoutMilliseconds, String[] filterNames, String[] filterValues,
            OutParameter<String> serviceName, OutParameter<String> serviceType, OutParameter<String> serviceAddress)
        throws DiscoveryService.DiscoveryException;

    public abstract boolean discoverServices(long timeoutMilliseconds, String[] filterNames, String[] filterValues,
            OutParameter<String[]> serviceNames, OutParameter<String[]> serviceTypes,
            OutParameter<String[]> serviceAddresses) throws DiscoveryService.DiscoveryException;

    public abstract boolean discoverProperty(long timeoutMilliseconds, String[] filterNames, String[] filterValues,
            String propertyName, OutParameter<String> propertyValue) throws DiscoveryService.DiscoveryException;
}
