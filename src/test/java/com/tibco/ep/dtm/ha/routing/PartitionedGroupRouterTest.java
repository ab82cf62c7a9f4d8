/*
 * Checks that a PartitionedGroupRouter subclass created by an availability zone is found by name
 * and reports that zone. It must map a key to the same partition each time and deliver a
 * synchronous request to processRequest with the node's name. Configuration and routing each run
 * through inTransaction after node() has set node A and engine1. Deliveries are observed through a
 * static list that the subclass fills.
 */
package com.tibco.ep.dtm.ha.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbeto.platform.Transaction;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.StaticDataDistributionPolicy;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A partitioned router registered with an availability zone routes a request to the engine that
 * holds the partition of its key.
 */
public class PartitionedGroupRouterTest
{
    /**
     * Static because the router instance is created by the zone from the class name, not by the
     * test; shared state is the only way to see deliveries. Only one test appends to it, so it
     * starts empty.
     */
    static final List<String> RECEIVED = new ArrayList<>();

    /** Records the requests routed to it. */
    static class OrderRouter extends PartitionedGroupRouter
    {
        OrderRouter(String routerName, String[] partitions)
        {
            super(routerName, partitions);
        }

        @Override
        public void processRequest(String nodeName, byte[] payload)
        {
            // Each entry is "node:payload", decoded as UTF-8 to match how the test encodes the
            // payload.
            RECEIVED.add(nodeName + ":" + new String(payload, StandardCharsets.UTF_8));
        }
    }

    private interface Body
    {
        void run() throws Exception;
    }

    private static void inTransaction(Body body)
    {
        new Transaction("test")
        {
            @Override
            protected void run()
            {
                try
                {
                    body.run();
                }
                catch (Exception e)
                {
                    throw new Rollback(e.getMessage(), e);
                }
            }
        }.execute();
    }

    @BeforeAll
    static void node()
    {
        System.setProperty("com.lanbeto.platform.node.name", "A");
        System.setProperty("com.lanbeto.platform.engine.name", "engine1");
    }

    @Test
    void requestReachesThePartitionOfItsKey()
    {
        inTransaction(() -> {
            AvailabilityZone zone = AvailabilityZone.getOrCreate("routing-zone");
            zone.addNode("A", 1);
            StaticDataDistributionPolicy policy = StaticDataDistributionPolicy.getOrCreate("routing-policy");
            policy.getOrCreatePartition("R1").setActiveNode("A");
            policy.getOrCreatePartition("R2").setActiveNode("A");
            // The zone is given only the router name and class name; Router.getRouter("orders")
            // below must return an instance of that class.
            zone.createPartitionedRouter("orders", OrderRouter.class.getName());
            zone.registerDataDistributionPolicy(policy);
        });

        Router router = Router.getRouter("orders");
        assertTrue(router instanceof OrderRouter, String.valueOf(router));
        OrderRouter orders = (OrderRouter) router;
        assertEquals("routing-zone", orders.getRouterAvailabilityZone());
        byte[] key = "customer-7".getBytes(StandardCharsets.UTF_8);
        assertEquals(orders.getPartition(key), orders.getPartition(key));

        // Both partitions are active on A, so whichever of R1 or R2 the key maps to, the single
        // delivery must arrive with node name A.
        inTransaction(() -> orders.routeRequest(RequestType.SYNCHRONOUS, key, "order-1".getBytes(StandardCharsets.UTF_8)));
        assertEquals(List.of("A:order-1"), RECEIVED);
    }
}
