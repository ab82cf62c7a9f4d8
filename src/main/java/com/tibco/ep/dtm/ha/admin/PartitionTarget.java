/*
 * Single-command target that builds a four-column Report from every partition PartitionManager
 * returns, one row per partition, filtered by the optional "name" parameter. Any command other
 * than display is rejected with IllegalArgumentException before anything is read.
 */
package com.tibco.ep.dtm.ha.admin;

import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.management.Target;
import com.tibco.ep.dtm.management.ColumnType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Administration target "partition": displays the partitions this node knows.
 */
public class PartitionTarget extends Target
{
    public PartitionTarget()
    {
        super("partition");
    }

    @Override
    public Map<String, String> getCommands()
    {
        Map<String, String> ret = new LinkedHashMap<>();
        ret.put("display", "Display the partitions (parameter name: one partition)");
        return ret;
    }

    @Override
    public Object execute(String command, Map<String, String> parameters) throws Exception
    {
        if (!"display".equals(command))
        {
            throw new IllegalArgumentException("partition target has no command " + command);
        }
        // A null map or absent name means no filter; an unknown name gives an empty report, not an
        // error.
        String name = parameters == null ? null : parameters.get("name");
        Report report = new Report(
            new String[] {"Name", "State", "Active Node", "Replica Nodes"},
            new ColumnType[] {ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.STRING});
        for (Partition p : PartitionManager.getPartitions())
        {
            if (name == null || name.equals(p.getName()))
            {
                // State is converted with String.valueOf, and the replica nodes are joined with
                // commas, so replicas {n2,n3} show as "n2,n3" and no replicas as an empty string.
                report.addRow(new String[] {p.getName(), String.valueOf(p.getCurrentState()), p.getActiveNode(),
                    String.join(",", Arrays.asList(p.getReplicaNodes()))});
            }
        }
        return report;
    }
}
