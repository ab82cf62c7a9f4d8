/*
 * Single-command target that lists every Router visible under a read lock, filtered by the
 * optional "name" parameter. Each row shows the router's name, type, availability zone and two
 * counters from getStats. Non-display commands are rejected with IllegalArgumentException.
 */
package com.tibco.ep.dtm.ha.admin;

import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.management.Target;
import com.tibco.ep.dtm.ha.routing.Router;
import com.tibco.ep.dtm.management.ColumnType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Administration target "router": displays the routers of this node and their statistics.
 */
public class RouterTarget extends Target
{
    public RouterTarget()
    {
        super("router");
    }

    @Override
    public Map<String, String> getCommands()
    {
        Map<String, String> ret = new LinkedHashMap<>();
        ret.put("display", "Display the routers (parameter name: one router)");
        return ret;
    }

    @Override
    public Object execute(String command, Map<String, String> parameters) throws Exception
    {
        if (!"display".equals(command))
        {
            throw new IllegalArgumentException("router target has no command " + command);
        }
        String name = parameters == null ? null : parameters.get("name");
        Report report = new Report(
            new String[] {"Name", "Type", "Availability Zone", "Tuples Routed", "Queued Tuples"},
            new ColumnType[] {ColumnType.STRING, ColumnType.STRING, ColumnType.STRING, ColumnType.INT, ColumnType.INT});
        // An unknown name yields an empty report. Each matching router's stats are fetched once,
        // so both counters come from the same Stats object.
        for (Router r : ManagedObject.extent(Router.class, LockMode.READLOCK))
        {
            if (name == null || name.equals(r.getRouterName()))
            {
                Router.Stats stats = r.getStats();
                // The counters are turned into text with String.valueOf even though their columns
                // are typed INT, because Report stores every value as a string.
                report.addRow(new String[] {r.getRouterName(), r.getRouterType(), r.getRouterAvailabilityZone(),
                    String.valueOf(stats.totalTuplesRouted), String.valueOf(stats.currentQueuedTuples)});
            }
        }
        return report;
    }
}
