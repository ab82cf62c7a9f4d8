/*
 * Moves a ClusterAwareIr's four attributes to and from the XML visitors. read visits all four,
 * while write visits the type and then at most one other attribute, chosen by that type.
 */
package com.melnodor.sb.ir.xml;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;

/**
 * Reads and writes a ClusterAwareIr as params of its operator: "cluster-aware" and, for the
 * active-only types, the node count, the partitions or the availability zone that goes with it.
 */
public class ClusterAwareXml
{
    public static void read(XmlVisitorIr.In in, ClusterAwareIr clusterAware) throws StreamBaseException
    {
        // Unlike write, read visits every attribute whatever the type, so a param written for a
        // type other than the stated one is still read.
        clusterAware.clusterAwareType().visit(in);
        clusterAware.clusterAwareActiveNodes().visit(in);
        clusterAware.clusterAwareActivePartitions().visit(in);
        clusterAware.clusterAwareActiveAvailabilityZone().visit(in);
    }

    /**
     * The extra params are written only for the type that uses them.
     */
    public static void write(XmlVisitorIr.Out out, ClusterAwareIr clusterAware)
    {
        clusterAware.clusterAwareType().visit(out);
        ClusterAwareIr.ClusterAwareType type = clusterAware.clusterAwareType().get();
        // With no type set, only the type attribute is visited and no extra param is written.
        if (type == null)
            return;
        switch (type)
        {
        case ACTIVE_MULTIPLE_NODES:
            clusterAware.clusterAwareActiveNodes().visit(out);
            break;
        case ACTIVE_PARTITIONS:
            clusterAware.clusterAwareActivePartitions().visit(out);
            break;
        case ACTIVE_ZONE:
            clusterAware.clusterAwareActiveAvailabilityZone().visit(out);
            break;
        // Any other type writes no extra param.
        default:
            break;
        }
    }
}
