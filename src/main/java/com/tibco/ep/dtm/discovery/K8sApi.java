/*
 * Stores discovery services as labelled Kubernetes Services in the client's namespace and reads
 * them back. publish turns a name, type, address and properties into annotations and a port list,
 * under an object name made by k8sName. get and remove reach the same object through k8sName,
 * while listServices and installServiceWatcher select by the label. constructK8sService is the
 * single place where a Service becomes a K8sService again.
 */
package com.tibco.ep.dtm.discovery;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServiceBuilder;
import io.fabric8.kubernetes.api.model.ServicePort;
import io.fabric8.kubernetes.api.model.ServicePortBuilder;
import io.fabric8.kubernetes.client.DefaultKubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.Watch;
import io.fabric8.kubernetes.client.Watcher;
import io.fabric8.kubernetes.client.WatcherException;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Discovery services kept in the Kubernetes API as Services of the current namespace, labelled
 * {@value #LABEL}=true. A service's discovery name, type, address and properties are annotations;
 * the ports of its address are the Service's ports.
 */
class K8sApi
{
    /**
     * Label key that marks a Service as a discovery service; only the value "true" is selected.
     */
    static final String LABEL = "ep-discovery/service";
    /**
     * Annotation keys: NAME and TYPE must be present for a Service to be read back, while ADDRESS
     * and PROPERTIES may be missing; PROPERTIES holds a JSON object of strings.
     */
    static final String NAME = "ep-discovery/name";
    static final String TYPE = "ep-discovery/type";
    static final String ADDRESS = "ep-discovery/address";
    static final String PROPERTIES = "ep-discovery/properties";

    /**
     * One shared ObjectMapper, used only for reading and writing values, which Jackson allows from
     * several threads.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final KubernetesClient m_client;
    private Watch m_watch;

    /**
     * Connects with the configuration of the environment (in-cluster account, kube config or the
     * kubernetes.* system properties).
     */
    K8sApi()
    {
        this(new DefaultKubernetesClient());
    }

    K8sApi(KubernetesClient client)
    {
        m_client = client;
    }

    private String namespace()
    {
        String ns = m_client.getNamespace();
        // Called on every request, so the client's current namespace is always used; null becomes
        // "default".
        return ns == null ? "default" : ns;
    }

    /**
     * @return a Kubernetes object name for a discovery service name: lower case letters, digits and
     * '-', at most 63 characters, unique per discovery name
     */
    static String k8sName(String serviceName)
    {
        // Lower-cases the name and turns every other character, dots included, into '-'; for
        // example, "A.cluster" becomes "a-cluster".
        String base = serviceName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "-");
        // The name must start with a letter here, so "_x" (which became "-x") or "9node" get an
        // "s-" prefix.
        if (base.isEmpty() || !Character.isLetter(base.charAt(0)))
        {
            base = "s-" + base;
        }
        String hash;
        try
        {
            // Hashes the original, unmapped name, so "A.cluster" and "a-cluster", which map to the
            // same base, get different suffixes unless their hash prefixes collide.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(serviceName.getBytes(StandardCharsets.UTF_8));
            // Takes the first four digest bytes as eight hex digits; Formatter prints a negative
            // byte in its unsigned two-digit form.
            hash = String.format("%02x%02x%02x%02x", d[0], d[1], d[2], d[3]);
        }
        catch (NoSuchAlgorithmException e)
        {
            // Fallback suffix when SHA-256 is unavailable: String.hashCode in hex, up to eight
            // digits.
            hash = Integer.toHexString(serviceName.hashCode());
        }
        // 54 characters of base, one '-' and at most eight hex digits keep the whole name within
        // 63 characters.
        if (base.length() > 54)
        {
            base = base.substring(0, 54);
        }
        // Drops trailing dashes, so a base cut to end in "node-" becomes "node" and a single '-'
        // precedes the hash; the leading letter keeps the base non-empty.
        base = base.replaceAll("-+$", "");
        return base + "-" + hash;
    }

    /**
     * @return the services labelled as discovery services
     * @throws DiscoveryException if the API cannot be read
     */
    List<K8sService> listServices() throws DiscoveryException
    {
        try
        {
            List<K8sService> ret = new ArrayList<>();
            for (Service s : m_client.services().inNamespace(namespace()).withLabel(LABEL, "true").list().getItems())
            {
                // A labelled Service that lacks the discovery annotations throws here, and the
                // whole listing fails with it.
                ret.add(constructK8sService(s));
            }
            return ret;
        }
        catch (KubernetesClientException e)
        {
            throw new DiscoveryException("cannot list Kubernetes services: " + e.getMessage(), e);
        }
    }

    /**
     * @throws DiscoveryException if the Service is not a discovery service
     */
    K8sService constructK8sService(Service service) throws DiscoveryException
    {
        Map<String, String> annotations = service.getMetadata().getAnnotations();
        // NAME and TYPE are required; ADDRESS may be null and is passed on as such.
        if (annotations == null || annotations.get(NAME) == null || annotations.get(TYPE) == null)
        {
            throw new DiscoveryException("service " + service.getMetadata().getName() + " has no discovery annotations");
        }
        Map<String, String> properties = new LinkedHashMap<>();
        String json = annotations.get(PROPERTIES);
        // A missing or empty PROPERTIES annotation gives an empty map rather than an error.
        if (json != null && !json.isEmpty())
        {
            try
            {
                properties.putAll(JSON.readValue(json, new TypeReference<Map<String, String>>() { }));
            }
            catch (JsonProcessingException e)
            {
                throw new DiscoveryException("service " + service.getMetadata().getName() + " has bad properties: "
                    + e.getOriginalMessage(), e);
            }
        }
        return new K8sService(service.getMetadata().getName(), annotations.get(NAME), annotations.get(TYPE),
            annotations.get(ADDRESS), properties);
    }

    /**
     * Creates or replaces the Kubernetes Service of a discovery service.
     *
     * @param numPorts number of consecutive ports from the address's port to expose
     * @throws DiscoveryException if the API refuses it
     */
    void publish(String serviceName, String type, String address, int numPorts, Map<String, String> properties)
        throws DiscoveryException
    {
        Map<String, String> annotations = new HashMap<>();
        annotations.put(NAME, serviceName);
        annotations.put(TYPE, type);
        // Without an address no ADDRESS annotation is written, and portOf then yields no ports.
        if (address != null)
        {
            annotations.put(ADDRESS, address);
        }
        try
        {
            // Null properties are stored as an empty JSON object, which constructK8sService reads
            // back as an empty map.
            annotations.put(PROPERTIES, JSON.writeValueAsString(properties == null ? Map.of() : properties));
        }
        catch (JsonProcessingException e)
        {
            throw new DiscoveryException("cannot encode the properties of " + serviceName, e);
        }
        List<ServicePort> ports = new ArrayList<>();
        int port = portOf(address);
        for (int i = 0; port > 0 && i < Math.max(1, numPorts); i++)
        {
            ports.add(new ServicePortBuilder().withName("port-" + i).withPort(port + i).build());
        }
        // The k8sName object name and the label are what get, remove and listServices later use to
        // find this Service.
        Service service = new ServiceBuilder()
            .withNewMetadata().withName(k8sName(serviceName)).addToLabels(LABEL, "true")
            .withAnnotations(annotations).endMetadata()
            .withNewSpec().withPorts(ports).endSpec()
            .build();
        try
        {
            // createOrReplace lets a repeated publish of the same name overwrite the earlier
            // Service.
            m_client.services().inNamespace(namespace()).createOrReplace(service);
        }
        catch (KubernetesClientException e)
        {
            throw new DiscoveryException("cannot publish " + serviceName + " to Kubernetes: " + e.getMessage(), e);
        }
    }

    /**
     * @return the discovery service of a name, or null
     * @throws DiscoveryException if the API cannot be read
     */
    K8sService get(String serviceName) throws DiscoveryException
    {
        try
        {
            // Looks up by the mapped object name; a missing Service comes back as null, while one
            // without discovery annotations raises DiscoveryException.
            Service s = m_client.services().inNamespace(namespace()).withName(k8sName(serviceName)).get();
            return s == null ? null : constructK8sService(s);
        }
        catch (KubernetesClientException e)
        {
            throw new DiscoveryException("cannot read " + serviceName + " from Kubernetes: " + e.getMessage(), e);
        }
    }

    /**
     * @return true if the service was there
     * @throws DiscoveryException if the API refuses it
     */
    boolean remove(String serviceName) throws DiscoveryException
    {
        try
        {
            Boolean deleted = m_client.services().inNamespace(namespace()).withName(k8sName(serviceName)).delete();
            // delete returns a Boolean here, and null is treated as nothing deleted.
            return deleted != null && deleted;
        }
        catch (KubernetesClientException e)
        {
            throw new DiscoveryException("cannot remove " + serviceName + " from Kubernetes: " + e.getMessage(), e);
        }
    }

    /**
     * Watches the discovery services, all but the Kubernetes service named ignoreService.
     *
     * @throws DiscoveryException if the watch cannot be installed
     */
    void installServiceWatcher(Watcher<Service> watcher, String ignoreService) throws DiscoveryException
    {
        try
        {
            // The filter compares Kubernetes object names, so ignoreService must be in k8sName
            // form, not the discovery name.
            m_watch = m_client.services().inNamespace(namespace()).withLabel(LABEL, "true").watch(new Watcher<Service>()
            {
                @Override
                public void eventReceived(Action action, Service service)
                {
                    // Events for the ignored Service are dropped; all others, and the close
                    // notice, go to the given watcher.
                    if (!service.getMetadata().getName().equals(ignoreService))
                    {
                        watcher.eventReceived(action, service);
                    }
                }

                @Override
                public void onClose(WatcherException cause)
                {
                    watcher.onClose(cause);
                }
            });
        }
        catch (KubernetesClientException e)
        {
            throw new DiscoveryException("cannot watch Kubernetes services: " + e.getMessage(), e);
        }
    }

    /**
     * Stops the watch and releases the client.
     */
    void close()
    {
        // Closes the watch before the client it runs on.
        if (m_watch != null)
        {
            m_watch.close();
            m_watch = null;
        }
        m_client.close();
    }

    private static int portOf(String address)
    {
        if (address == null)
        {
            return -1;
        }
        try
        {
            return URI.create(address.contains("://") ? address : "x://" + address).getPort();
        }
        catch (IllegalArgumentException e)
        {
            // An unparseable address also gives -1, so publish adds no ports.
            return -1;
        }
    }
}
