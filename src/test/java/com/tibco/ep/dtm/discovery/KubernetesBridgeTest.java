/*
 * Runs the Kubernetes discovery bridge against a fabric8 mock API server in CRUD mode, so Services
 * the bridge creates can be listed and read back. Setup starts the server once and points the
 * client at it through system properties: namespace test, with kube config and service-account
 * lookups turned off, and node name A. The first test drives KubernetesBridge directly. The other
 * two set the discovery type to K8s so that Publish and ContextFactory go through Kubernetes, and
 * clear it in finally.
 */
package com.tibco.ep.dtm.discovery;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbeto.platform.OutParameter;

import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.client.server.mock.KubernetesServer;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Kubernetes discovery bridge publishes node services as Kubernetes Services and finds them
 * again, against a Kubernetes API mock (CRUD mode).
 */
public class KubernetesBridgeTest
{
    /**
     * Shared by all tests, so Services left by one test are still there for the next.
     */
    private static KubernetesServer s_server;

    @BeforeAll
    static void kubernetes()
    {
        System.setProperty("com.lanbeto.platform.node.name", "A");
        // false turns off HTTPS, and true turns on CRUD mode, in which created objects are stored
        // and returned.
        s_server = new KubernetesServer(false, true);
        // before() starts the mock, and after() in stop shuts it down.
        s_server.before();
        // These properties must be set before any bridge builds its client, so the client reaches
        // the mock instead of a real cluster.
        System.setProperty("kubernetes.master", s_server.getClient().getMasterUrl().toString());
        System.setProperty("kubernetes.namespace", "test");
        System.setProperty("kubernetes.auth.tryKubeConfig", "false");
        System.setProperty("kubernetes.auth.tryServiceAccount", "false");
    }

    @AfterAll
    static void stop()
    {
        s_server.after();
    }

    @Test
    void publishedServiceIsFoundByNameAndProperty() throws Exception
    {
        KubernetesBridge bridge = new KubernetesBridge();
        // Property names and values are passed as parallel arrays, index by index.
        bridge.addService("A.cluster", "node", "dtm-adm://a.example:2000",
            new String[] {"applicationName", "zone"}, new String[] {"trading", "east"});
        bridge.addService("B.cluster", "node", "dtm-adm://b.example:2000",
            new String[] {"applicationName", "zone"}, new String[] {"trading", "west"});

        // Both services appear as Services carrying the bridge's label.
        List<Service> inKubernetes = s_server.getClient().services().inNamespace("test")
            .withLabel(K8sApi.LABEL, "true").list().getItems();
        assertEquals(2, inKubernetes.size());

        OutParameter<String> type = new OutParameter<>();
        OutParameter<String> address = new OutParameter<>();
        assertTrue(bridge.getService("A.cluster", type, address));
        assertEquals("node", type.getValue());
        assertEquals("dtm-adm://a.example:2000", address.getValue());

        OutParameter<String> name = new OutParameter<>();
        // Matching on one property: only B has zone west.
        assertTrue(bridge.discoverService(1000, new String[] {"zone"}, new String[] {"west"}, name, type, address));
        assertEquals("B.cluster", name.getValue());

        OutParameter<String[]> names = new OutParameter<>();
        OutParameter<String[]> types = new OutParameter<>();
        OutParameter<String[]> addresses = new OutParameter<>();
        // A search on the name with .cluster finds both. Their order is not fixed, so a copy is
        // sorted before comparing.
        assertTrue(bridge.discoverServices(1000, new String[] {"name"}, new String[] {".cluster"}, names, types, addresses));
        String[] found = names.getValue().clone();
        java.util.Arrays.sort(found);
        assertArrayEquals(new String[] {"A.cluster", "B.cluster"}, found);

        bridge.setServiceProperty("A.cluster", "zone", "north");
        OutParameter<String> zone = new OutParameter<>();
        // The zone changed through setServiceProperty is what discovery returns.
        assertTrue(bridge.discoverProperty(1000, new String[] {"name"}, new String[] {"A.cluster"}, "zone", zone));
        assertEquals("north", zone.getValue());

        bridge.removeService("B.cluster");
        // After removal, getService returns false.
        assertFalse(bridge.getService("B.cluster", type, address));
    }

    /** With the discovery type K8s, the node's published services are kept in Kubernetes and looked up there. */
    @Test
    void nodeDiscoveryGoesThroughKubernetes() throws Exception
    {
        // Set before Publish and the lookup are created, so both use Kubernetes.
        System.setProperty("com.tibco.ep.dtm.discovery.type", "K8s");
        try
        {
            Publish publish = new Publish();
            // C is published with its address and zone; the Public Key property is added
            // afterwards and must still come back through the lookup.
            publish.add("C.cluster", "node", Optional.of("dtm-adm://c.example:2000"), Optional.of(Map.of("zone", "south")));
            publish.setProperty("C.cluster", "Public Key", "1:abc");
            List<IService> found = ContextFactory.createLookup(1000)
                .discoverServices(Optional.of(Map.of("zone", "south"))).orElseThrow();
            assertEquals(1, found.size());
            assertEquals("dtm-adm://c.example:2000", found.get(0).getAddress().orElse(null));
            assertEquals("1:abc", found.get(0).getProperty("Public Key").orElse(null));

            publish.remove("C.cluster");
            // The Service for C.cluster has a name containing c-cluster, and after remove no
            // labeled Service with such a name is left.
            assertTrue(s_server.getClient().services().inNamespace("test").withLabel(K8sApi.LABEL, "true").list()
                .getItems().stream().noneMatch(svc -> svc.getMetadata().getName().contains("c-cluster")));
        }
        finally
        {
            System.clearProperty("com.tibco.ep.dtm.discovery.type");
        }
    }

    /** Stopping the node's Kubernetes directory takes the node's record out of Kubernetes. */
    @Test
    void stoppedNodeLeavesKubernetes() throws Exception
    {
        System.setProperty("com.tibco.ep.dtm.discovery.type", "K8s");
        try
        {
            new Publish().add("A", "node", Optional.of("dtm-adm://a.example:2000"), Optional.empty());
            // k8sName turns the service name into the Service name looked up here.
            assertTrue(s_server.getClient().services().inNamespace("test").withName(K8sApi.k8sName("A")).get() != null);
            // Stopping the bridge deletes the node's Service, so the same lookup then returns
            // null.
            Publish.stopBridge();
            assertTrue(s_server.getClient().services().inNamespace("test").withName(K8sApi.k8sName("A")).get() == null);
        }
        finally
        {
            System.clearProperty("com.tibco.ep.dtm.discovery.type");
        }
    }
}
