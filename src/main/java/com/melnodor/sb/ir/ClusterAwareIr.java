/*
 * Holds the cluster-aware setting of an operator as four attributes: the mode, plus the active
 * node count, partitions and availability zone. Presumably only the attribute matching the chosen
 * ACTIVE_* mode is meaningful, but this class does not tie them together; it just stores and
 * exposes all four as children.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrInt;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.EnumDesc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.parameters.ListStringParamIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * When a cluster-aware operator runs: always (TRUE), never started automatically, with its module,
 * not cluster aware (FALSE), or only while this node is active: as the single active node, as one
 * of several active nodes, for some partitions or for an availability zone.
 */
public class ClusterAwareIr extends BaseIr
{
    /**
     * Read as the "cluster-aware" attribute; START_WITH_MODULE is the default.
     */
    public enum ClusterAwareType
    {
        FALSE,
        TRUE,
        START_WITH_MODULE,
        DONT_AUTOSTART,
        ACTIVE_SINGLE_NODE,
        ACTIVE_MULTIPLE_NODES,
        ACTIVE_PARTITIONS,
        ACTIVE_ZONE
    }

    /**
     * Defaults to START_WITH_MODULE.
     */
    private static final EnumDesc<ClusterAwareType> CLUSTER_AWARE =
        EnumDesc.create("cluster-aware", ClusterAwareType.START_WITH_MODULE).noSerializeDefault();
    /**
     * The number of active nodes defaults to 1.
     */
    private static final Desc<Integer> ACTIVE_NODES = new Desc<Integer>("cluster-aware-active-nodes", 1).noSerializeDefault();
    /**
     * Partition names form a list parameter, not a single attribute.
     */
    private static final ListDesc<LocatedString> ACTIVE_PARTITIONS =
        ListDesc.createParam("cluster-aware-active-partitions", LocatedString.class);
    /**
     * No default is given, so the zone stays unset until it is assigned.
     */
    private static final Desc<String> ACTIVE_ZONE = new Desc<String>("cluster-aware-active-availability-zone");

    private final AttrEnum<ClusterAwareType> clusterAwareType;
    private final AttrInt activeNodes;
    private final ListStringParamIr activePartitions;
    private final AttrString activeZone;

    public ClusterAwareIr(LocatedItem parent)
    {
        // Every attribute shares the parent's location.
        super(parent);
        clusterAwareType = new AttrEnum<ClusterAwareType>(CLUSTER_AWARE, parent);
        activeNodes = new AttrInt(ACTIVE_NODES, parent);
        activePartitions = new ListStringParamIr(ACTIVE_PARTITIONS, parent);
        activeZone = new AttrString(ACTIVE_ZONE, parent);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // Children in order: mode, node count, partitions, zone.
        return children(clusterAwareType, activeNodes, activePartitions, activeZone);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptClusterAware(this);
    }

    public AttrEnum<ClusterAwareType> clusterAwareType()
    {
        return clusterAwareType;
    }

    public AttrInt clusterAwareActiveNodes()
    {
        return activeNodes;
    }

    public ListStringParamIr clusterAwareActivePartitions()
    {
        return activePartitions;
    }

    public AttrString clusterAwareActiveAvailabilityZone()
    {
        return activeZone;
    }
}
