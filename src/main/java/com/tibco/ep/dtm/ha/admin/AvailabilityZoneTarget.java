/*
 * Administration command target that dispatches on the command string. It lists zones, returns a
 * zone's partition-balancer report, or starts a rebalance. The only parameter read is "name":
 * display treats it as an optional filter, while report and rebalance require it. Report and
 * rebalance throw IllegalArgumentException when the name is missing or names no zone, and report
 * also throws when the zone has no balancer. Results come back as Report tables or a plain status
 * string.
 */
package com.tibco.ep.dtm.ha.admin;

import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.management.Target;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.mappers.PartitionBalancer;
import com.tibco.ep.dtm.management.ColumnType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Administration target "availabilityzone": displays the availability zones, reports on the
 * balance of a zone's partitions, and rebalances them.
 */
public class AvailabilityZoneTarget extends Target
{
    public AvailabilityZoneTarget()
    {
        super("availabilityzone");
    }

    @Override
    public Map<String, String> getCommands()
    {
        // LinkedHashMap keeps insertion order, so the commands are listed as display, report,
        // rebalance.
        Map<String, String> ret = new LinkedHashMap<>();
        ret.put("display", "Display the availability zones (parameter name: one zone)");
        ret.put("report", "Report the partition balance of a zone (parameter name)");
        ret.put("rebalance", "Rebalance the partitions of a zone (parameter name)");
        return ret;
    }

    @Override
    public Object execute(String command, Map<String, String> parameters) throws Exception
    {
        // A null parameter map is treated like a missing name instead of failing.
        String name = parameters == null ? null : parameters.get("name");
        switch (command)
        {
            case "display":
                return display(name);
            case "report":
                // required throws first when name is null, so the existence lookup never runs with
                // a null name.
                if (AvailabilityZone.get(required(name)) == null)
                {
                    throw new IllegalArgumentException("availability zone " + name + " does not exist");
                }
                // Zone existence is checked before this lookup so the two failures give different
                // messages: a missing zone versus a zone without a balancer.
                Report report = PartitionBalancer.report(name);
                if (report == null)
                {
                    throw new IllegalArgumentException("availability zone " + name + " has no partition balancer");
                }
                return report;
            case "rebalance":
                AvailabilityZone zone = AvailabilityZone.get(required(name));
                if (zone == null)
                {
                    throw new IllegalArgumentException("availability zone " + name + " does not exist");
                }
                // The rebalance is started with a default-constructed Partition.Properties. The
                // returned string only confirms that the call was made.
                zone.reBalance(new com.lanbeto.platform.highavailability.Partition.Properties());
                return "Rebalancing availability zone " + name;
            default:
                throw new IllegalArgumentException("availabilityzone target has no command " + command);
        }
    }

    private static String required(String name)
    {
        if (name == null)
        {
            throw new IllegalArgumentException("parameter name is required");
        }
        return name;
    }

    private static Report display(String name)
    {
        Report report = new Report(
            new String[] {"Name", "Nodes", "Data Distribution Policy", "Quorum Status"},
            new ColumnType[] {ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING});
        // Zones are read under a read lock. When a name is given only the matching zone gets a
        // row, and an unknown name yields an empty report rather than an error.
        for (AvailabilityZone zone : ManagedObject.extent(AvailabilityZone.class, LockMode.READLOCK))
        {
            if (name != null && !name.equals(zone.getName()))
            {
                continue;
            }
            String policyName;
            // Any failure while fetching the policy leaves the policy column empty instead of
            // aborting the whole listing.
            try
            {
                DataDistributionPolicy policy = zone.getDataDistributionPolicy();
                policyName = policy.getName();
            }
            catch (Exception e)
            {
                policyName = "";
            }
            PartitionBalancer balancer = PartitionBalancer.find(zone);
            // With a balancer, the nodes it knows and the zone's own nodes merge into a sorted
            // TreeSet without duplicates: known {B,A} plus zone {A,C} prints "A,B,C". Without one,
            // the zone's nodes keep their own order.
            Set<String> nodes = balancer != null ? new TreeSet<>(Arrays.asList(balancer.getKnownNodes())) : new LinkedHashSet<>();
            nodes.addAll(Arrays.asList(zone.getNodes()));
            report.addRow(new String[] {zone.getName(), String.join(",", nodes), policyName,
                zone.getQuorumStatus()});
        }
        return report;
    }
}
