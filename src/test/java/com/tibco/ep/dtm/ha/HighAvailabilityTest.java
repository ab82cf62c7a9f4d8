/*
 * Exercises the high-availability layer on one node named A. It covers the hash, round-robin,
 * class and consistent-hash mappers, static and dynamic data distribution policies on availability
 * zones, partition and zone notifiers, and the availabilityzone admin target's report and display
 * commands. Every change to managed state goes through inTransaction, and assertions on mappers,
 * partitions and reports run after that transaction commits. Zone, policy and partition names
 * differ between tests, but the mapper for Order is installed by two tests, and ZoneRecorder
 * events are static.
 */
package com.tibco.ep.dtm.ha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.annotation.Managed;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.highavailability.PartitionMapper;
import com.lanbeto.platform.highavailability.PartitionNotifier;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.tibco.ep.dtm.ha.admin.AvailabilityZoneTarget;
import com.tibco.ep.dtm.ha.admin.Report;
import com.tibco.ep.dtm.ha.mappers.ClassMapper;
import com.tibco.ep.dtm.ha.mappers.DynamicPartitionMapper;
import com.tibco.ep.dtm.ha.mappers.HashMapper;
import com.tibco.ep.dtm.ha.mappers.PartitionBalancer;
import com.tibco.ep.dtm.ha.mappers.RoundRobinMapper;
import com.tibco.ep.dtm.ha.notifiers.AvailabilityZoneNotifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Partition mappers and a data distribution policy of an availability zone, on the single-node
 * stand-in of the node runtime.
 */
public class HighAvailabilityTest
{
    /** A managed type the mappers place. */
    @Managed
    public static class Order
    {
        /**
         * Read by the hash mapper through the field name "customer" given at install time.
         */
        final String customer;

        Order(String customer)
        {
            this.customer = customer;
        }
    }

    /** Another managed type, placed by the dynamic policy. */
    @Managed
    public static class Item
    {
        /**
         * Named in createHashMapperByField, so the dynamic policy hashes Items by this value.
         */
        final String sku;

        Item(String sku)
        {
            this.sku = sku;
        }
    }

    /** A keyed managed type, placed on the consistent-hash ring by its key. */
    @Managed
    @Key(name = "ByNumber", fields = { "number" }, unique = true)
    public static class Account
    {
        final String number;

        // The KeyField binds this parameter to the key field of the unique ByNumber key, which
        // createHashMapperByKey and the report test's key query both use.
        Account(@KeyField(fieldName = "number") String number)
        {
            this.number = number;
        }
    }

    /** Records the state changes of the partitions it is attached to. */
    static class Recorder extends PartitionNotifier
    {
        final List<String> changes = new ArrayList<>();

        @Override
        protected void stateChange(Partition oldPartition, Partition newPartition)
        {
            // Entries take the form name:old->new, built from the old and new partition states,
            // for example P1:INITIAL->ACTIVE.
            changes.add(newPartition.getName() + ":" + oldPartition.getCurrentState() + "->" + newPartition.getCurrentState());
        }
    }

    /** Records the joins and leaves of this node in a zone. */
    public static class ZoneRecorder extends AvailabilityZoneNotifier
    {
        /**
         * Static because instances are created by the key query in
         * zoneNotifierJoinsOnlyZonesOfThisNode, not by the test, so the test reads their events
         * here. The list grows across tests in the same run, and that test expects it to hold
         * exactly its own event.
         */
        static final List<String> EVENTS = new ArrayList<>();

        /**
         * The zone name comes from the availabilityZoneName value that the test's ByZone key query
         * supplies.
         */
        ZoneRecorder(@KeyField(fieldName = "availabilityZoneName") String zone)
        {
            super(zone);
        }

        @Override
        protected void join()
        {
            EVENTS.add("join " + getAvailabilityZoneName());
        }

        @Override
        protected void leave()
        {
            EVENTS.add("leave " + getAvailabilityZoneName());
        }
    }

    /**
     * Lets a lambda throw checked exceptions, which Transaction.run cannot declare.
     */
    private interface Body
    {
        void run() throws Exception;
    }

    /**
     * Runs body in one transaction and turns any exception into a Rollback, which aborts it.
     * nodeWithoutVotesIsRejected shows the caller then gets a Transaction.InvocationRunException
     * whose cause is the body's exception.
     */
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

    /**
     * Names this node A and its engine engine1 before any test runs. The addNode("A", 1) and
     * setActiveNode("A") calls below rely on this name.
     */
    @BeforeAll
    static void node()
    {
        System.setProperty("com.lanbeto.platform.node.name", "A");
        System.setProperty("com.lanbeto.platform.engine.name", "engine1");
    }

    @Test
    void hashMapperPlacesEqualKeysTogetherAndSpreadsKeys()
    {
        String[] partitions = {"H1", "H2", "H3"};
        inTransaction(() -> HashMapper.installSingleMapper(false, Order.class.getName(), "customer", partitions));
        PartitionMapper mapper = PartitionManager.getMapper(Order.class.getName());

        // Two Orders with the same customer must map to the same partition, because placement
        // depends on the field value and not on the object.
        assertEquals(mapper.getPartition(new Order("alice")), mapper.getPartition(new Order("alice")));
        Set<String> used = new HashSet<>();
        for (int i = 0; i < 200; i++)
        {
            String p = mapper.getPartition(new Order("customer-" + i));
            assertTrue(List.of(partitions).contains(p), p);
            used.add(p);
        }
        // The assertion expects 200 distinct customers to reach all three partitions.
        assertEquals(3, used.size());
    }

    @Test
    void staticPolicyOnZoneEnablesPartitionsAndRoundRobinMapperCycles()
    {
        Recorder recorder = new Recorder();
        inTransaction(() -> {
            AvailabilityZone zone = AvailabilityZone.getOrCreate("zone1");
            zone.addNode("A", 1);
            StaticDataDistributionPolicy policy = StaticDataDistributionPolicy.getOrCreate("policy1");
            policy.getOrCreatePartition("P1").setActiveNode("A");
            policy.getOrCreatePartition("P2").setActiveNode("A");
            // The mapped type here is Recorder itself, so the recorder object can be handed to
            // getPartition below.
            policy.createRoundRobinMapper(Recorder.class.getName());
            // The notifier is attached to P1 only, so changes to P2 never show up in
            // recorder.changes.
            policy.setPartitionNotifier(recorder, "P1");
            zone.registerDataDistributionPolicy(policy);
        });

        for (String name : new String[] {"P1", "P2"})
        {
            Partition p = PartitionManager.getPartition(name);
            assertEquals(Partition.State.ACTIVE, p.getCurrentState());
            assertEquals("A", p.getActiveNode());
        }
        // the notifier is attached once P1 exists, in the transaction that enables it: it hears of that
        assertEquals(List.of("P1:INITIAL->ACTIVE"), recorder.changes);

        PartitionMapper mapper = PartitionManager.getMapper(Recorder.class.getName());
        assertTrue(mapper instanceof RoundRobinMapper);
        // Round robin over the two partitions P1 and P2: the first two calls differ, and the third
        // comes back to the first.
        String first = mapper.getPartition(recorder);
        String second = mapper.getPartition(recorder);
        assertNotEquals(first, second);
        assertEquals(first, mapper.getPartition(recorder));

        // Deactivating the zone moves its partitions to UNAVAILABLE, and P1's notifier records
        // that second change.
        inTransaction(() -> AvailabilityZone.get("zone1").deactivatePartitions());
        assertEquals(Partition.State.UNAVAILABLE, PartitionManager.getPartition("P2").getCurrentState());
        assertEquals(List.of("P1:INITIAL->ACTIVE", "P1:ACTIVE->UNAVAILABLE"), recorder.changes);
    }

    @Test
    void dynamicPolicyPlacesKeysOnConsistentHashPartitions()
    {
        inTransaction(() -> {
            AvailabilityZone zone = AvailabilityZone.getOrCreate("zone3");
            zone.addNode("A", 1);
            DynamicDataDistributionPolicy policy = DynamicDataDistributionPolicy.getOrCreate("policy3");
            // Node A is a primary node, the pattern ".*" matches any node name, there are no
            // replicas, and the ring has eight virtual partitions.
            policy.setNodeType("A", RegionType.PRIMARY);
            policy.setNodePattern(RegionType.PRIMARY, ".*");
            policy.setNumberOfReplicas(RegionType.PRIMARY, 0);
            policy.setNumberOfPartitions(8);
            policy.createHashMapperByField(Item.class.getName(), "sku");
            zone.registerDataDistributionPolicy(policy);
        });

        PartitionMapper mapper = PartitionManager.getMapper(Item.class.getName());
        Set<String> used = new HashSet<>();
        for (int i = 0; i < 100; i++)
        {
            String p = mapper.getPartition(new Item("sku-" + i));
            // The same sku must always land on the same partition; every partition used must carry
            // the zone's virtual-partition prefix and be active.
            assertEquals(p, mapper.getPartition(new Item("sku-" + i)));
            assertTrue(p.startsWith("zone3_VP_"), p);
            assertEquals(Partition.State.ACTIVE, PartitionManager.getPartition(p).getCurrentState());
            used.add(p);
        }
        assertTrue(used.size() > 1, used.toString());
    }

    @Test
    void classMapperAndConsistentHashBalancerPlaceKeysAndRebalance() throws Exception
    {
        // a class mapper per class name: a hash mapper for Order, then the zone's balancer
        // takes Account by key; a class without a mapper is placed nowhere
        inTransaction(() -> {
            // Defines two partitions outside any zone, both active on A, as targets for the plain
            // hash mapper.
            PartitionManager.definePartition("C1", null, "A", null);
            PartitionManager.definePartition("C2", null, "A", null);
            HashMapper.installSingleMapper(false, Order.class.getName(), "customer", new String[] {"C1", "C2"});
        });
        inTransaction(() -> {
            AvailabilityZone zone = AvailabilityZone.getOrCreate("zone4");
            zone.addNode("A", 1);
            DynamicDataDistributionPolicy policy = DynamicDataDistributionPolicy.getOrCreate("policy4");
            policy.setNodeType("A", RegionType.PRIMARY);
            policy.setNodePattern(RegionType.PRIMARY, ".*");
            policy.setNumberOfReplicas(RegionType.PRIMARY, 0);
            policy.setNumberOfPartitions(6);
            policy.createHashMapperByKey(Account.class.getName(), "ByNumber");
            zone.registerDataDistributionPolicy(policy);
        });
        // findMapper gives the hash mapper for Order and the zone's dynamic mapper for Account. A
        // class with no mapper gives null, and findPartition then gives null as well.
        assertTrue(ClassMapper.findMapper(Order.class.getName()) instanceof HashMapper);
        assertTrue(ClassMapper.findMapper(Account.class.getName()) instanceof DynamicPartitionMapper);
        assertNull(ClassMapper.findMapper(String.class.getName()));
        assertNull(DataDistributionPolicy.findPartition(String.class, "x"));
        Partition byClass = DataDistributionPolicy.findPartition(Order.class, "alice");
        assertTrue(List.of("C1", "C2").contains(byClass.getName()), byClass.getName());

        // the ring: six virtual partitions of the zone, each key always on the same one
        List<String> ring = List.of(PartitionBalancer.getPartitions("zone4"));
        // The ring size matches setNumberOfPartitions(6).
        assertEquals(6, ring.size());
        PartitionMapper mapper = PartitionManager.getMapper(Account.class.getName());
        List<String> placed = new ArrayList<>();
        for (int i = 0; i < 60; i++)
        {
            String p = mapper.getPartition(new Account("acct-" + i));
            assertEquals(p, mapper.getPartition(new Account("acct-" + i)));
            assertTrue(ring.contains(p), p);
            assertEquals("A", PartitionManager.getPartition(p).getActiveNode());
            placed.add(p);
        }
        // Sixty keys must reach more than two of the six virtual partitions.
        assertTrue(new HashSet<>(placed).size() > 2, placed.toString());
        Partition byKey = DataDistributionPolicy.findPartition(Account.class, "acct-1");
        assertTrue(ring.contains(byKey.getName()), byKey.getName());

        // an admin rebalance with new partition properties redefines every virtual partition
        // on the nodes the zone knows (the stand-in has only this one); keys stay where they were
        // (outside a transaction: the stand-in runs the asynchronous rebalance at once, and its
        // per-partition transactions would wait for the caller's lock)
        AvailabilityZone.get("zone4").reBalance(7L, 50L, "", PartitionManager.EnableAction.JOIN_CLUSTER);
        for (String p : ring)
        {
            Partition partition = PartitionManager.getPartition(p);
            assertEquals(7, partition.getProperties().getNumberOfThreads());
            assertEquals("A", partition.getActiveNode());
            assertEquals(Partition.State.ACTIVE, partition.getCurrentState());
        }
        assertFalse(AvailabilityZone.get("zone4").isRebalancing());
        // Rebalancing must not move keys: each of the 60 accounts maps to the partition it had
        // before.
        for (int i = 0; i < 60; i++)
        {
            assertEquals(placed.get(i), mapper.getPartition(new Account("acct-" + i)));
        }

        // the zone's report counts the objects created in its partitions: 3 on a ring of 6
        inTransaction(() -> {
            for (String number : new String[] {"n1", "n2", "n3"})
            {
                // getOrCreateSingleResult creates one Account for each of the three key values,
                // inside the zone's partitions.
                KeyQuery<Account> kq = new KeyManager<Account>().createKeyQuery(Account.class, "ByNumber");
                KeyFieldValueList fvl = new KeyFieldValueList();
                fvl.add("number", number);
                kq.defineQuery(fvl);
                kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
            }
        });
        // The report's first row describes zone4.
        String[] row = ((Report) new AvailabilityZoneTarget().execute("report", Map.of("name", "zone4"))).getRows().get(0);
        // Three objects over a ring of six partitions gives 3 / 6 = 0.5.
        assertEquals("0.5", row[2]);
        // All three objects are on node A.
        assertEquals("A:3", row[6]);
    }

    @Test
    void nodeWithoutVotesIsRejected()
    {
        // A node with zero votes is refused with a HighAvailabilityException, which reaches the
        // caller as the cause of the InvocationRunException.
        Transaction.InvocationRunException e = assertThrows(Transaction.InvocationRunException.class,
            () -> inTransaction(() -> AvailabilityZone.getOrCreate("zone2").addNode("B", 0)));
        assertTrue(e.getCause() instanceof HighAvailabilityException, String.valueOf(e.getCause()));
    }

    /** The availabilityzone admin target: a zone with a static policy has no partition balancer to report on. */
    @Test
    void staticZoneHasNoPartitionBalancerReport()
    {
        inTransaction(() -> {
            AvailabilityZone zone = AvailabilityZone.getOrCreate("zone5");
            zone.addNode("A", 1);
            StaticDataDistributionPolicy policy = StaticDataDistributionPolicy.getOrCreate("policy5");
            policy.getOrCreatePartition("P5").setActiveNode("A");
            zone.registerDataDistributionPolicy(policy);
        });
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> new AvailabilityZoneTarget().execute("report", Map.of("name", "zone5")));
        // A static policy has no ring, so the report command fails and says the zone has no
        // partition balancer.
        assertTrue(e.getMessage().contains("has no partition balancer"), e.getMessage());
    }

    /**
     * The availabilityzone admin target lists the nodes that belong to a zone by its node pattern
     * and those added to it by name; a zone this node is not part of reports no partitions.
     */
    @Test
    void zoneDisplayListsNodesOfItsPattern() throws Exception
    {
        inTransaction(() -> {
            AvailabilityZone zone = AvailabilityZone.getOrCreate("zone6");
            // Z is added by name, and A joins through the policy's primary pattern "A", so display
            // lists "A,Z".
            zone.addNode("Z", 1);
            DynamicDataDistributionPolicy policy = DynamicDataDistributionPolicy.getOrCreate("policy6");
            policy.setNodeType("A", RegionType.PRIMARY);
            policy.setNodePattern(RegionType.PRIMARY, "A");
            policy.setNumberOfReplicas(RegionType.PRIMARY, 0);
            policy.setNumberOfPartitions(2);
            zone.registerDataDistributionPolicy(policy);
            AvailabilityZone outside = AvailabilityZone.getOrCreate("zone7");
            // zone7 lists A only because A was added by name. Its policy's primary pattern "B"
            // does not match A, and the report for zone7 has no rows.
            outside.addNode("A", 1);
            DynamicDataDistributionPolicy policy7 = DynamicDataDistributionPolicy.getOrCreate("policy7");
            policy7.setNodePattern(RegionType.PRIMARY, "B");
            policy7.setNumberOfPartitions(2);
            outside.registerDataDistributionPolicy(policy7);
        });
        AvailabilityZoneTarget target = new AvailabilityZoneTarget();
        assertEquals("A,Z", ((Report) target.execute("display", Map.of("name", "zone6"))).getRows().get(0)[1]);
        assertEquals("A", ((Report) target.execute("display", Map.of("name", "zone7"))).getRows().get(0)[1]);
        assertTrue(((Report) target.execute("report", Map.of("name", "zone7"))).getRows().isEmpty());
    }

    /** Another node joining a zone tells this node's notifier only of a zone this node is in. */
    @Test
    void zoneNotifierJoinsOnlyZonesOfThisNode()
    {
        for (String[] zone : new String[][] {{"zone8", "B"}, {"zone9", "A"}})
        {
            // Each iteration adds a first node, creates the zone's notifier, and then adds node C.
            // Only zone9 has this node A as a member.
            inTransaction(() -> {
                AvailabilityZone.getOrCreate(zone[0]).addNode(zone[1], 1);
                KeyQuery<ZoneRecorder> kq = new KeyManager<ZoneRecorder>().createKeyQuery(ZoneRecorder.class, "ByZone");
                KeyFieldValueList fvl = new KeyFieldValueList();
                fvl.add("availabilityZoneName", zone[0]);
                kq.defineQuery(fvl);
                kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
                AvailabilityZone.get(zone[0]).addNode("C", 1);
            });
        }
        // The list must hold exactly one event: C joining zone8 gives nothing, and no leave events
        // occur.
        assertEquals(List.of("join zone9"), ZoneRecorder.EVENTS);
    }
}
