package com.tibco.ep.dtm.discovery;

import com.lanbeto.platform.OutParameter;
import com.lanbeto.platform.annotation.ByReference;
import com.lanbeto.platform.discovery.DiscoveryBridge;
import com.lanbeto.platform.discovery.DiscoveryService;
import com.lanbeto.platform.disteng.DEPartitionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge between the platform discovery service and the Kubernetes
 * registry. Runs inside each engine and processes discovery requests.
 *
 */
public class KubernetesBridge extends DiscoveryBridge
{
    private static final Logger LOGGER = LoggerFactory.getLogger(KubernetesBridge.class);

    /**
     * Read once when the class loads. This is null if the property is not set.
     */
    private static final String NODE_NAME =
            System.getProperty("com.lanbeto.platform.node.name");

    /**
     * Class for publishing services this node is advertising to Kubernetes
     */
    @ByReference
    private final KubernetesPublish m_publish;

    /**
     * List of the EventFlow services that are executing in this node. The
     * list index is the instance number for the engine representing the
     * service
     */
    private String[] m_eventFlowServices = new String[0];

    /**
     * List of the LiveView services that are executing in this node. The
     * list index is the instance number for the engine representing the
     * service
     */
    private String[] m_liveViewServices = new String[0];


    public KubernetesBridge()
    {
        m_publish = new KubernetesPublish();
    }


    /**
     * There is one cache per process.  It is initialized only the
     * first time this is called in the process.
     */
    public static void initializeK8sCache(String ignoreService) {
        K8sServiceCache.initializeProcessLocalCache(ignoreService);
    }

    public static void stopK8sCache() {
        K8sServiceCache.stopProcessLocalCache();
    }


    /**
     * Remove any node service left from an earlier run. If this fails, throw.
     */
    @Override
    public void start() throws DiscoveryService.DiscoveryException
    {
        try
        {
            // The node service is published under the node name as both service and node, with
            // instance 0. Engine services get instance numbers starting at 1.
            m_publish.removeService(NODE_NAME, NODE_NAME, 0);
        }
        catch (DiscoveryException ex)
        {
            // Only the message is carried into the platform exception.
            throw new DiscoveryService.DiscoveryException(ex.getMessage());
        }
    }


    /**
     * Remove the node service on stop.
     */
    public void stop()
    {
        try
        {
            m_publish.removeService(NODE_NAME, NODE_NAME, 0);
        }
        catch (DiscoveryException ex)
        {
            // A failure here is logged and not thrown, so stop() always returns normally.
            LOGGER.warn("Could not remove node service: {}", ex);
        }
    }


    private Map<String, String> createPropertiesMap(String[] names, String[] values)
    {
        Map<String, String> properties = new HashMap<String, String>();
        // Names and values are paired by index. With assertions disabled, a shorter values array
        // throws ArrayIndexOutOfBoundsException and extra values are ignored. For a duplicate
        // name, the last value wins.
        assert names.length == values.length : (names.length + " != " + values.length);
        for (int i=0; i < names.length; i++)
        {
            properties.put(names[i], values[i]);
        }
        return properties;
    }

    /**
     * Adds a service to Kubernetes. If the service type is not one of those
     * being published, then this does nothing.
     *
     * @param serviceName
     *            - Logical name for the service.
     *
     * @param serviceType
     *            - Discovery service type for the service.
     *
     * @param serviceAddress
     *            - Endpoint where the service is located.
     *
     * @param propertyNames
     *            - Property names.  Paired by index with propertyValues.
     * @param propertyValues
     *            - Property values.
     *
     * @throws DiscoveryException
     *             if any discovery operation fails
     */
    @Override
    public void addService(String serviceName,
                           String serviceType,
                           String serviceAddress,
                           String[] propertyNames,
                           String[] propertyValues) throws DiscoveryService.DiscoveryException
    {
        // The combined property string is built before the logger checks the debug level, so it is
        // built on every call.
        LOGGER.debug("KubernetesBridge.addService({}, {}, {}, ({}))",
                serviceName,
                serviceType,
                serviceAddress,
                combineNamesAndValues(propertyNames, propertyValues));

        Map<String, String> properties = createPropertiesMap(propertyNames, propertyValues);

        // A switch on a null serviceType throws NullPointerException, which this catch does not
        // handle.
        try
        {
            // Depending on the discovery type, we may or may not publish the service
            switch (serviceType)
            {
            case "node":
            case "http":
                // Publish the service directly
                m_publish.addService(serviceName, serviceType, serviceAddress, properties);
                break;

            case "distribution":
                {
                    // Get the number of search ports
                    int numPorts = getNumDistributionPorts();

                    // numPorts is read from the partition manager on every distribution add.
                    m_publish.addDistributionService(serviceName, serviceAddress, numPorts, properties);
                }
                break;

            case "eventflow":
                {
                    // Create an instance number based on the service name
                    int engineInstance = getEventFlowEngineInstance(serviceName);

                    // Publish the service
                    m_publish.addEngineService(serviceName, NODE_NAME, engineInstance, serviceType, serviceAddress, properties);
                }
                break;

            case "liveview":
                {
                    // Create an instance number based on the service name
                    int engineInstance = getLiveViewEngineInstance(serviceName);

                    // Publish the service
                    m_publish.addEngineService(serviceName, NODE_NAME, engineInstance, serviceType, serviceAddress, properties);
                }
                break;

            default:
                // Not an interesting service to publish into Kubernetes
                LOGGER.info("Service {} type {} not mapped into Kubernetes", serviceName, serviceType);
                break;
            }
        }
        catch (DiscoveryException ex)
        {
            throw new DiscoveryService.DiscoveryException(ex.getMessage());
        }
    }


    /**
     * Removes a service from Kubernetes
     *
     * @param serviceName
     *            - Logical name for the service to be removed from the
     *            network.
     *
     * @throws DiscoveryException
     *             if any discovery operation fails
     */
    @Override
    public void removeService(String serviceName) throws DiscoveryService.DiscoveryException
    {
        LOGGER.debug("KubernetesBridge.removeService({})", serviceName);

        // Determine the engine instance number
        int engineInstance = getEngineInstance(serviceName);

        // getEngineInstance registers an unseen engine name. Removing a name that was never added
        // therefore still reserves a number for it. Removal never frees a number, so re-adding the
        // name reuses it.
        try
        {
            m_publish.removeService(serviceName, NODE_NAME, engineInstance);
        }
        catch (DiscoveryException ex)
        {
            throw new DiscoveryService.DiscoveryException(ex.getMessage());
        }
    }


    /**
     * Add/replace a property of a service published to Kubernetes.
     *
     * @param name
     *            - Logical name of the service property is to be set for.
     *
     * @param propertyName
     *            - Property name
     *
     * @param propertyValue
     *            - Property value
     *
     * @throws DiscoveryException
     *             if any discovery operation fails
     */
    @Override
    public void setServiceProperty(String name,
                                   String propertyName,
                                   String propertyValue) throws DiscoveryService.DiscoveryException
    {
        LOGGER.debug("KubernetesBridge.setServiceProperty({}, {}, {})", name, propertyName, propertyValue);

        try
        {
            m_publish.setServiceProperty(name, propertyName, propertyValue);
        }
        catch (DiscoveryException ex)
        {
            throw new DiscoveryService.DiscoveryException(ex.getMessage());
        }
    }


    /**
     * Remove a property of a service published to Kubernetes.
     *
     * @param name
     *            - Logical name of the service property is to be cleared for.
     *
     * @param propertyName
     *            - Property name
     *
     * @throws DiscoveryException
     *             if any discovery operation fails
     */
    @Override
    public void clearServiceProperty(String name,
                                     String propertyName) throws DiscoveryService.DiscoveryException
    {
        LOGGER.debug("KubernetesBridge.clearServiceProperty({}, {})", name, propertyName);

        try
        {
            m_publish.clearServiceProperty(name, propertyName);
        }
        catch (DiscoveryException ex)
        {
            throw new DiscoveryService.DiscoveryException(ex.getMessage());
        }
    }


    /**
     * Get the location of a named service from Kubernetes
     *
     * @param serviceName
     *            - Logical name for the service
     *
     * @return True if found, false if not found
     *
     * @throws DiscoveryException
     *             if any discovery operation fails
     */
    @Override
    public boolean getService(String serviceName,
                              OutParameter<String> serviceType,
                              OutParameter<String> serviceAddress) throws DiscoveryService.DiscoveryException
    {
        LOGGER.debug("KubernetesBridge.getService({})", serviceName);

        // Create a filter for the service name
        Map<String, String> filters = Collections.singletonMap("name", serviceName);

        try
        {
            // Do the discovery
            Optional<IService> result = (new KubernetesLookup(Optional.empty())).discoverService(Optional.of(filters));
            if (result.isPresent())
            {
                // Found a service. Get its information
                IService service = result.get();
                // The out parameters are set only when a service is found. Otherwise they keep the
                // caller's values.
                serviceType.setValue(service.getType());

                // Set the address
                Optional<String> address = service.getAddress();
                // A service without an address is reported with an empty string.
                serviceAddress.setValue(address.orElse(""));
            }

            return result.isPresent();
        }
        catch (DiscoveryException ex)
        {
            throw new DiscoveryService.DiscoveryException(ex.getMessage());
        }
    }


    /**
     * Get all the properties for a service
     *
     * @param serviceName
     *            - Logical name for the service
     *
     * @return True if found, false if not found
     *
     * @throws DiscoveryException
     *             if any discovery operation fails
     */
    @Override
    public boolean getServiceProperties(String serviceName,
                                        OutParameter<String[]> propertyNames,
                                        OutParameter<String[]> propertyValues) throws DiscoveryService.DiscoveryException
    {
        LOGGER.debug("KubernetesBridge.getServiceProperties({})", serviceName);

        // Create a filter for the service name
        Map<String, String> filters = Collections.singletonMap("name", serviceName);

        try
        {
            // Do the discovery
            Optional<IService> result = (new KubernetesLookup(Optional.empty())).discoverService(Optional.of(filters));
            if (result.isPresent() == false) return false;

            // Get the properties from the service
            Optional<Map<String, String>> propertiesResult = result.get().getProperties();
            // A service that exists but has no properties returns false, the same as a service
            // that is not found.
            if (propertiesResult.isPresent() == false) return false;

            // Convert the properties to the return format for the bridge
            String[] names;
            String[] values;
            Map<String, String> properties = propertiesResult.get();
            // Both arrays are filled in the map's iteration order and stay paired by index. An
            // empty property map yields two zero-length arrays and true.
            names = new String[properties.size()];
            values = new String[properties.size()];

            int index = 0;
            for (Map.Entry<String, String> property : properties.entrySet())
            {
                assert (index < names.length);
                names[index] = property.getKey();
                assert (index < values.length);
                values[index] = property.getValue();
                ++index;
            }

            propertyNames.setValue(names);
            propertyValues.setValue(values);

            return true;
        }
        catch (DiscoveryException ex)
        {
            throw new DiscoveryService.DiscoveryException(ex.getMessage());
        }
    }


    /**
     * Discover a service in Kubernetes
     *
     * @param timeoutMilliseconds
     *            - Timeout; only logged by this bridge.
     *
     * @param filterNames
     *            - Filter names.  Paired by index with filterValues.
     * @param filterValues
     *            - Filter values.
     *
     * @return True if found, false if not found
     *
     * @throws DiscoveryException
     *             if any discovery operation fails
     */
    @Override
    public boolean discoverService(long timeoutMilliseconds,
                                   String[] filterNames,
                                   String[] filterValues,
                                   OutParameter<String> serviceName,
                                   OutParameter<String> serviceType,
                                   OutParameter<String> serviceAddress) throws DiscoveryService.DiscoveryException
    {
        LOGGER.debug("KubernetesBridge.discoverService({}, ({}))",
                timeoutMilliseconds,
                combineNamesAndValues(filterNames, filterValues));

        // Create the filters
        Map<String, String> filters = createPropertiesMap(filterNames, filterValues);

        try
        {
            // Do the discovery
            Optional<IService> result = (new KubernetesLookup(Optional.empty())).discoverService(Optional.of(filters));
            if (result.isPresent())
            {
                // Found a service. Get its information
                IService service = result.get();
                serviceName.setValue(service.getName());
                serviceType.setValue(service.getType());

                // Set the address
                Optional<String> address = service.getAddress();
                serviceAddress.setValue(address.orElse(""));
            }

            return result.isPresent();
        }
        catch (DiscoveryException ex)
        {
            throw new DiscoveryService.DiscoveryException(ex.getMessage());
        }
    }


    /**
     * Discover a list of services in Kubernetes
     *
     * @param timeoutMilliseconds
     *            - Timeout; only logged by this bridge.
     *
     * @param filterNames
     *            - Filter names.  Paired by index with filterValues.
     * @param filterValues
     *            - Filter values.
     *
     * @return True if found, false if not found
     *
     * @throws DiscoveryException
     *             if any discovery operation fails
     */
    @Override
    public boolean discoverServices(long timeoutMilliseconds,
                                    String[] filterNames,
                                    String[] filterValues,
                                    OutParameter<String[]> serviceNames,
                                    OutParameter<String[]> serviceTypes,
                                    OutParameter<String[]> serviceAddresses) throws DiscoveryService.DiscoveryException
    {
        LOGGER.debug("KubernetesBridge.discoverServices({}, ({}))",
                timeoutMilliseconds,
                combineNamesAndValues(filterNames, filterValues));

        // Create the filters
        Map<String, String> filters = createPropertiesMap(filterNames, filterValues);

        try
        {
            // Do the discovery
            Optional<List<IService>> result = (new KubernetesLookup(Optional.empty())).discoverServices(Optional.of(filters));
            // An empty result returns false. A present but empty list returns true with
            // zero-length arrays.
            if (result.isPresent() == false) return false;

            // Copy the results into the return params. Start with sizing them to the count of results
            List<IService> services = result.get();
            String[] names = new String[services.size()];
            String[] types = new String[services.size()];
            String[] addresses = new String[services.size()];

            int index = 0;
            for (IService service : services)
            {
                assert (index < names.length);
                names[index] = service.getName();

                assert (index < types.length);
                types[index] = service.getType();

                // Set the service address in the return array
                assert (index < addresses.length);
                Optional<String> address = service.getAddress();
                addresses[index] = address.orElse("");

                ++index;
            }

            // Populate the return params
            serviceNames.setValue(names);
            serviceTypes.setValue(types);
            serviceAddresses.setValue(addresses);

            return true;
        }
        catch (DiscoveryException ex)
        {
            throw new DiscoveryService.DiscoveryException(ex.getMessage());
        }
    }


    /**
     * Discover a service's property in Kubernetes
     *
     * @param timeoutMilliseconds
     *            - Timeout; only logged by this bridge.
     *
     * @param filterNames
     *            - Filter names.  Paired by index with filterValues.
     * @param filterValues
     *            - Filter values.
     *
     * @param propertyName
     *            - Name of the property whose value is being fetched.
     * @param propertyValue
     *            - Value as set for the service.
     *
     * @return True if found, false if not found
     *
     * @throws DiscoveryException
     *             if any discovery operation fails
     */
    @Override
    public boolean discoverProperty(long timeoutMilliseconds,
                                    String[] filterNames,
                                    String[] filterValues,
                                    String propertyName,
                                    OutParameter<String> propertyValue) throws DiscoveryService.DiscoveryException
    {
        LOGGER.debug("KubernetesBridge.discoveryProperty({}, ({}), {})",
                timeoutMilliseconds,
                combineNamesAndValues(filterNames, filterValues),
                propertyName);

        // Create the filters
        Map<String, String> filters = createPropertiesMap(filterNames, filterValues);

        try
        {
            // Do the discovery
            Optional<IService> result = (new KubernetesLookup(Optional.empty())).discoverService(Optional.of(filters));
            // A missing service and a missing property both return false, and propertyValue is
            // left unset in both cases.
            if (result.isPresent() == false) return false;

            // Found a service. Get the property from the service
            IService service = result.get();
            Optional<String> propertyResult = service.getProperty(propertyName);
            if (propertyResult.isPresent() == false) return false;
            propertyValue.setValue(propertyResult.get());

            return true;
        }
        catch (DiscoveryException ex)
        {
            throw new DiscoveryService.DiscoveryException(ex.getMessage());
        }
    }


    /**
     * Get the instance number for a service
     *
     * @param serviceName
     *            - Name of the service
     *
     * @return The instance number for the service
     */
    private int getEngineInstance(String serviceName)
    {
        // Determine the engine instance number
        int engineInstance = 0;
        // Here only the name prefix chooses the list, while addService chooses by serviceType. A
        // name must carry the matching prefix for removal to find the instance it was added with.
        // Any other name maps to 0.
        if (serviceName.startsWith("eventflow."))
            engineInstance = getEventFlowEngineInstance(serviceName);
        else if (serviceName.startsWith("liveview."))
            engineInstance = getLiveViewEngineInstance(serviceName);


        return engineInstance;
    }


    /**
     * Get the list index number for an EventFlow service and create
     * one if the service name was not found in the list
     *
     * @param serviceName
     *            - Name of the EventFlow service
     *
     * @return List index number for the service
     */
    private int getEventFlowEngineInstance(String serviceName)
    {
        // Check if we already created the service
        for (int i=0; i < m_eventFlowServices.length; i++)
        {
            // Instances are the list index plus one. For example, the first name gets 1, the
            // second gets 2, and asking for the first name again returns 1.
            if (m_eventFlowServices[i].equals(serviceName)) return (i+1);
        }

        // Add the EventFlow service to the list
        ArrayList<String> serviceNames = new ArrayList<String>(Arrays.asList(m_eventFlowServices));
        serviceNames.add(serviceName);
        // The array grows by one full copy per new name and never shrinks.
        m_eventFlowServices = serviceNames.toArray(new String[] {});

        return serviceNames.size();
    }


    /**
     * Get the list index number for a LiveView service and create
     * one if the service name was not found in the list
     *
     * @param serviceName
     *            - Name of the LiveView service
     *
     * @return List index number for the service
     */
    private int getLiveViewEngineInstance(String serviceName)
    {
        // Check if we already created the service
        for (int i=0; i < m_liveViewServices.length; i++)
        {
            if (m_liveViewServices[i].equals(serviceName)) return (i+1);
        }

        // Add the LiveView service to the list
        ArrayList<String> serviceNames = new ArrayList<String>(Arrays.asList(m_liveViewServices));
        serviceNames.add(serviceName);
        m_liveViewServices = serviceNames.toArray(new String[] {});

        return serviceNames.size();
    }


    /**
     * Combine filter name/value pair arrays into a single string for logging.
     */
    private String combineNamesAndValues(String[] names, String[] values)
    {
        // For example, names {a, b} and values {1, 2} produce "a=1, b=2", and empty arrays produce
        // "".
        assert names.length == values.length;
        int limit = names.length;
        StringBuilder output = new StringBuilder();
        for (int i=0; i < limit; i++)
        {
            if (output.length() > 0) output.append(", ");
            output.append(names[i]).append("=").append(values[i]);
        }

        return output.toString();
    }


    /**
     * Get the number of distribution services that need to be published.
     * This is based on the number of search ports for the node
     *
     * @return Number of search ports for the node
     */
    private int getNumDistributionPorts()
    {
        // Get the number of search ports
        DEPartitionManager partitionManager = new DEPartitionManager();
        // A new partition manager is created on each call, so the current search port count is
        // read every time.
        int numDistributionPorts = partitionManager.getNumSearchPorts();
        LOGGER.debug("numDistributionPorts = {}", numDistributionPorts);

        return numDistributionPorts;
    }
}
