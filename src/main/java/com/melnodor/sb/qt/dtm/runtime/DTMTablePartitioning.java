/*
 * Holds how a transactional-memory table's rows are spread over a cluster: a data distribution
 * policy name, a mapper type and a custom mapper class. Both constructors register a non-empty
 * partitioning in a static map keyed by table name. isPartitioned reads that map, and
 * generateDataDistributionPolicy looks a table up in it to record the policy for the managed type
 * that stores the table's rows. getPolicyForType then returns that policy. Both maps are static,
 * so entries last for the life of the class and are shared by every caller.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.TablePartitioningIr;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.util.Util;
import com.tibco.ep.dtm.ha.HighAvailabilityException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How the rows of a transactional-memory table are spread over the nodes of a cluster: the data
 * distribution policy, and the data mapper (round robin, distributed hash, or a custom class)
 * that assigns each row to a partition. Tables declared with partitioning are registered by
 * name, so the runtime can tell which tables are partitioned.
 */
public class DTMTablePartitioning {
    /**
     * Keyed by the table name passed to the constructor. A later registration under the same name
     * replaces the earlier one.
     */
    private static final Map<String, DTMTablePartitioning> TABLES = new ConcurrentHashMap<String, DTMTablePartitioning>();
    /**
     * Maps a managed type name to the policy name that generateDataDistributionPolicy recorded for
     * it.
     */
    private static final Map<String, String> TYPE_POLICIES = new ConcurrentHashMap<String, String>();

    private final String tableName;
    private final String dataDistributionPolicyName;
    private final TablePartitioningIr.DataMapperType dataMapperType;
    private final String dataMapperClass;

    /** Partitioning given by the table's table schema. */
    public DTMTablePartitioning(String tableName, TableSchemaIr tableSchemaIr, SchemaIr schemaIr, QueryDataParamsIr params) {
        TablePartitioningIr tp = tableSchemaIr == null ? null : tableSchemaIr.tablePartitioning();
        this.tableName = tableName;
        // A missing or empty partitioning leaves all three values null, so isEmpty is true and
        // register stores nothing.
        if (tp == null || tp.isEmpty()) {
            this.dataDistributionPolicyName = null;
            this.dataMapperType = null;
            this.dataMapperClass = null;
        } else {
            // An empty policy name or mapper class becomes null, so isEmpty and the policy check
            // treat it the same as an absent value.
            this.dataDistributionPolicyName = Util.isEmpty(tp.dataDistributionPolicy().get()) ? null : tp.dataDistributionPolicy().get();
            this.dataMapperType = tp.dataMapperType().get();
            this.dataMapperClass = Util.isEmpty(tp.dataMapperClass().get()) ? null : tp.dataMapperClass().get();
        }
        register();
    }

    /** Partitioning by the application's data distribution policy, rows spread by hash. */
    public DTMTablePartitioning(String tableName, String dataDistributionPolicyName) {
        this.tableName = tableName;
        this.dataDistributionPolicyName = Util.isEmpty(dataDistributionPolicyName) ? null : dataDistributionPolicyName;
        // A mapper type, DISTRIBUTED_HASH, is set only when a policy name is given. With no policy
        // the object is empty and is not registered.
        this.dataMapperType = this.dataDistributionPolicyName == null ? null : TablePartitioningIr.DataMapperType.DISTRIBUTED_HASH;
        this.dataMapperClass = null;
        register();
    }

    private void register() {
        // Only partitionings with at least one value are registered, so isPartitioned is false for
        // tables declared without partitioning.
        if (!isEmpty()) {
            TABLES.put(tableName, this);
        }
    }

    public boolean isEmpty() {
        return dataDistributionPolicyName == null && dataMapperType == null && dataMapperClass == null;
    }

    public String getTableName() {
        return tableName;
    }

    /** @return the policy name, or null */
    public String getDataDistributionPolicyName() {
        return dataDistributionPolicyName;
    }

    /** @return the mapper type, or null */
    public TablePartitioningIr.DataMapperType getDataMapperType() {
        return dataMapperType;
    }

    public String getDataMapperClass() {
        return dataMapperClass;
    }

    /** @return whether the table (by its name within its module) was declared partitioned */
    public static boolean isPartitioned(String unscopedTableName) {
        return TABLES.containsKey(unscopedTableName);
    }

    /**
     * Puts the managed type that stores the rows of table tableName under the table's data
     * distribution policy. A table declared without partitioning keeps its rows on this node.
     * @throws HighAvailabilityException when the table names a mapper but no policy
     */
    public static void generateDataDistributionPolicy(String tableName, String typeName) throws HighAvailabilityException {
        DTMTablePartitioning p = null;
        for (Map.Entry<String, DTMTablePartitioning> e : TABLES.entrySet()) {
            // A registered name matches the full name or a final dot-separated suffix. For
            // example, "m.sub.T" matches the keys "T" and "sub.T" but not "b.T". When several keys
            // match, the first one found wins, and the iteration order of a ConcurrentHashMap is
            // not fixed.
            if (tableName.equals(e.getKey()) || tableName.endsWith("." + e.getKey())) {
                p = e.getValue();
                break;
            }
        }
        if (p == null) {
            // A table with no registered partitioning records nothing, so getPolicyForType returns
            // null for its type.
            return;
        }
        if (p.dataDistributionPolicyName == null) {
            // This case is reached by a table registered with only a mapper type or mapper class
            // and no policy name.
            throw new HighAvailabilityException("Table " + tableName + " has no data distribution policy");
        }
        TYPE_POLICIES.put(typeName, p.dataDistributionPolicyName);
    }

    /** @return the data distribution policy the managed type was put under, or null */
    public static String getPolicyForType(String typeName) {
        return TYPE_POLICIES.get(typeName);
    }

    @Override
    public String toString() {
        return "DTMTablePartitioning[" + tableName + ", policy=" + dataDistributionPolicyName + ", mapper="
            + dataMapperType + (dataMapperClass == null ? "" : " " + dataMapperClass) + "]";
    }
}
