package com.melnodor.sb.util;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.sbd.StreamBaseNode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * Utility to truncate one or more tables on this server.
 */
public class TruncateTable {

    /**
     * Truncates the tables listes in tableCommaSeparatedByPath. It looks up the table in the runtime
     * and asks it to delete all records.
     * @param node - the node running the containers with the tables.
     * @param tableCommaSeparatedByPath - the tables to truncate, comma  separated. To truncate all tables, use --all
     * @return a list of messages for tables that could not be truncated
     * @throws Exception if something goes wrong.
     */
    public static List<String> truncateTable(StreamBaseNode node, String tableCommaSeparatedByPath) throws Exception {
        List<String> result = new ArrayList<String>();
        String[] tables = null;

        // "--all" is matched case-insensitively and expands to every concrete table listed under
        // "default".
        if ("--all".equalsIgnoreCase(tableCommaSeparatedByPath)) {
            tables = node.listEntities("default", 
                    EntityType.TABLE_CONCRETE.toString(), 
                    7,
                    CaptureTransformStrategy.FLATTEN);
        } else {
            tables = Util.split(",", tableCommaSeparatedByPath).toArray(new String[0]);
        }
        
        // Each table is attempted independently. Any failure is recorded as a "not found" message
        // and the loop continues, so an empty list means every table was truncated.
        for (int i = 0; i < tables.length; i++) {
            try {
                truncateOneTable(node, tables[i]);
            } catch (Exception e) {
                result.add(Msg.format("Table {0} not found", tables[i]));
            }
        }
        return result;
    }

    private static void truncateOneTable(StreamBaseNode node, String tablePath) throws StreamBaseException {
        //Lookup table, call delete
        Path path = new Path(tablePath);
        
        String tableName = path.getLastComponent();
        Path modulePath = path.getAllButLastComponent();
        com.melnodor.sb.runtime.Module mod;
        // A bare table name with no module components is looked up in the "default" module.
        if(modulePath.getNumComponents() < 1) {
          mod = node.getContainerManager().getModule(new Path("default"));
        } else {
          mod = node.getContainerManager().getModule(modulePath);
        }
        
        // The parallel root's lock is held across the lookup and the delete. The finally block
        // releases it even when the table is missing.
        Lock l = mod.getParallelRoot().getLock();
        
        l.lock();
        try {
          RuntimeTable table = mod.getTable(tableName, CaptureTransformStrategy.RAW);
          if (table == null) {
              throw new StreamBaseException(Msg.format("No such table {0}", Util.quote(tableName)));
          }
          table.deleteAll(QueryTypecheckInfo.QueryScope.CLUSTER_WIDE);
        } finally {
          l.unlock();
        }
        
    }
}
