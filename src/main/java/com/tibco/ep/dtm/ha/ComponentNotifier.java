/*
 * Sets up and tears down high-availability support on each engine through the platform component
 * lifecycle hooks. Before configuration it registers the admin targets, initializes notifiers and
 * the per-engine dispatcher object, and then splits by role. The engine named
 * "System::administration" creates the admin object and the starting-engine helper singleton,
 * while every other engine asks that singleton to create its own starting-engine sprite. After
 * configuration, the administration engine creates the default policy and zone and binds them to
 * each other. Termination undoes this setup along the same role split, and every role decision
 * reads the engine-name system property.
 */
package com.tibco.ep.dtm.ha;

import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.component.ComponentException;
import com.lanbeto.platform.component.Notifier;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.highavailability.PartitionNotFound;
import com.lanbeto.platform.management.Target;
import com.tibco.ep.dtm.ha.admin.AvailabilityZoneTarget;
import com.tibco.ep.dtm.ha.admin.PartitionTarget;
import com.tibco.ep.dtm.ha.admin.RouterTarget;
import com.tibco.ep.dtm.ha.mappers.ConsistentHashBalancer;
import com.tibco.ep.dtm.ha.notifiers.AvailabilityZoneNodeNotifier;
import com.tibco.ep.dtm.ha.notifiers.ClusterNodeNotifier;
import com.tibco.ep.dtm.ha.routing.PartitionDispatcher;
import com.tibco.ep.dtm.ha.routing.StartingEngineHelper;
import com.tibco.ep.dtm.tunable.DistributionAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentNotifier
    extends Notifier
{
    //@formatter:off
    private static final Logger m_logger = LoggerFactory.getLogger(ComponentNotifier.class);
    //@formatter:on
    
    @Override
    protected void preConfigurationInitialize()
        throws ComponentException
    {
        m_logger.debug("preConfigurationInitialize");

        m_logger.debug("registering admin targets");
        // postConfigurationTerminate unregisters these targets by the string names "partition",
        // "availabilityzone" and "router".
        Target.register(PartitionTarget.class);
        Target.register(AvailabilityZoneTarget.class);
        Target.register(RouterTarget.class);
        ConsistentHashBalancer.initializeNotifier();

        // Make sure objects are created in this engine
        PartitionDispatcher.OnEngine.getOrCreate(System.getProperty("com.lanbeto.platform.engine.name"));
        AvailabilityZoneNodeNotifier.initialize();

        // If we are the well known system engine then create the starting sprites, and start the admin
        if (isAdministrationEngine()) {
            // Only the administration engine creates the helper singleton; the else branch reaches
            // that singleton through getSingleton.
            new IdlOSAdmin();
            StartingEngineHelper.createSingleton();
        }
        else {
            StartingEngineHelper.getSingleton().asyncCreateStartingEngineSprite(
                    System.getProperty("com.lanbeto.platform.engine.name"));
        }
    }

    @Override
    protected void postConfigurationInitialize()
    {
        // createDefaultPolicy and createDefaultZone each check for an existing object first, so
        // running this hook again does not replace what is already there.
        if (isAdministrationEngine()) {
            createDefaultPolicy();
            createDefaultZone();
            // parseBoolean returns false for an unset property or any value other than "true"
            // (ignoring case), so registration is then left to
            // postApplicationConfigurationInitialize.
            if (Boolean.parseBoolean(System.getProperty("com.tibco.ep.dtm.deploy.tool.used"))) {
                registerDefaultZone();
            }
        }
    }

    @Override
    protected void postApplicationConfigurationInitialize()
    {
        // When distribution is not running, this hook does nothing on any engine.
        if (!DistributionAPI.isDistributionRunning()) {
            return;
        }

        if (isAdministrationEngine()) {
            registerDefaultZone();
        }
    }

    @Override
    protected void postConfigurationTerminate()
    {
        m_logger.debug("postConfigurationTerminate");

        m_logger.debug("unregistering admin targets");
        Target.unregister("partition");
        Target.unregister("availabilityzone");
        Target.unregister("router");

        // getOrCreate is used here to fetch the per-engine dispatcher for deletion; if none exists
        // yet, one is created and then deleted straight away.
        ManagedObject.delete(PartitionDispatcher.OnEngine.getOrCreate(System.getProperty("com.lanbeto.platform.engine.name")));

        if (isAdministrationEngine()) {
            // Each notifier extent is walked under a write lock because every instance is deleted
            // during the walk; the admin and helper extents below use the default lock mode.
            for (ClusterNodeNotifier clusterNodeNotifier : ManagedObject.extent(ClusterNodeNotifier.class, LockMode.WRITELOCK)) {
                ManagedObject.delete(clusterNodeNotifier);
            }
            for (AvailabilityZoneNodeNotifier availabilityZoneNodeNotifier : ManagedObject.extent(
                    AvailabilityZoneNodeNotifier.class, LockMode.WRITELOCK)) {
                ManagedObject.delete(availabilityZoneNodeNotifier);
            }

            for (IdlOSAdmin n : ManagedObject.extent(IdlOSAdmin.class)) {
                ManagedObject.delete(n);
            }
            for (StartingEngineHelper h : ManagedObject.extent(StartingEngineHelper.class)) {
                ManagedObject.delete(h);
            }
        }
        else
            StartingEngineHelper.getSingleton().deleteStartingEngineSprite(
                    System.getProperty("com.lanbeto.platform.engine.name"));
    }

    /**
     * Throws NullPointerException if the engine-name property is unset, because equals is called
     * on the property value.
     */
    private boolean isAdministrationEngine()
    {
        String engineName = System.getProperty("com.lanbeto.platform.engine.name");
        return engineName.equals("System::administration");
    }

    private void createDefaultPolicy()
    {
        if (!DataDistributionPolicy.exists("default-dynamic-data-distribution-policy")) {
            DynamicDataDistributionPolicy defaultPolicy = DynamicDataDistributionPolicy.getOrCreate("default-dynamic-data-distribution-policy");

            String nodeName = System.getProperty("com.lanbeto.platform.node.name");
            // The local node is made primary, and the ".*" pattern matches every node name, so all
            // nodes join the primary region.
            defaultPolicy.setNodeType(nodeName, RegionType.PRIMARY);
            defaultPolicy.setNodePattern(RegionType.PRIMARY, ".*");

            // Only the remote-enable action and the foreign audit differ from a fresh properties
            // object; setPartitionProperties copies every field, so the rest take those defaults.
            PartitionProperties properties = new PartitionProperties();
            properties.setRemoteEnableAction(Partition.Properties.RemoteEnableAction.ENABLE_PARTITION);
            properties.setForeignAudit(Partition.Properties.ForeignAudit.VERIFY_NODE_LIST);
            defaultPolicy.setPartitionProperties(properties);

            try {
                // If setting two replicas fails, the exception is swallowed and the policy keeps
                // its previous replica count.
                defaultPolicy.setNumberOfReplicas(RegionType.PRIMARY, 2L);
            }
            catch (HighAvailabilityException e) {
            }
        }
    }

    private void createDefaultZone()
    {
        if (!AvailabilityZone.exists("default-cluster-wide-availability-zone")) {
            AvailabilityZone.getOrCreate("default-cluster-wide-availability-zone");
        }
    }

    private void registerDefaultZone()
    {
        // getOrCreate makes the zone and policy if the earlier creation steps never ran.
        AvailabilityZone defaultZone = AvailabilityZone.getOrCreate(
                "default-cluster-wide-availability-zone");
        DynamicDataDistributionPolicy defaultPolicy = DynamicDataDistributionPolicy.getOrCreate(
                "default-dynamic-data-distribution-policy");
        try {
            boolean activate = false;
            // A partition in UNAVAILABLE state triggers activation, and partitions unknown to the
            // partition manager are skipped. For example, partitions in ACTIVE and UNAVAILABLE
            // states give activate = true.
            for (String partitionName : defaultPolicy.getPartitions()) {
                try {
                    Partition p = PartitionManager.getPartition(partitionName);
                    if (p.getCurrentState() == Partition.State.UNAVAILABLE) {
                        activate = true;
                    }
                }
                catch (PartitionNotFound found) {
                }
            }

            // When the zone has no policy yet, the exception jumps to registration, so activation
            // is skipped on that pass.
            defaultZone.getDataDistributionPolicy();    // Causes exception if policy not set

            if (activate) {
                defaultPolicy.activateAsync(defaultZone);
            }
        }
        catch (HighAvailabilityException e1) {
            try {
                // A failure during registration is ignored, which leaves the zone without a
                // policy.
                defaultZone.registerDataDistributionPolicy(defaultPolicy);
            }
            catch (HighAvailabilityException e) {
            }
        }
    }
}
