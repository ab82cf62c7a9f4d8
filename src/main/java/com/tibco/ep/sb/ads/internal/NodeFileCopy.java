/*
 * Gives each node a managed endpoint, keyed uniquely by node name, that other nodes look up to
 * write artifact bytes into a temporary file on that node. createSingleton makes this node's
 * endpoint from its node-name property, get finds any node's endpoint, and writeTempFile returns
 * the new file's path for a later load.
 */
package com.tibco.ep.sb.ads.internal;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The per-node endpoint that receives artifact data from other nodes into temporary files.
 */
@Managed
@Key(name = "ByName", fields = {"nodeName"}, unique = true)
class NodeFileCopy
{
    final String nodeName;

    NodeFileCopy(@KeyField(fieldName = "nodeName") String nodeName)
    {
        this.nodeName = nodeName;
    }

    private static KeyQuery<NodeFileCopy> query(String nodeName)
    {
        KeyQuery<NodeFileCopy> kq = new KeyManager<NodeFileCopy>().createKeyQuery(NodeFileCopy.class, "ByName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("nodeName", nodeName);
        kq.defineQuery(fvl);
        return kq;
    }

    /**
     * Creates this node's endpoint.
     */
    static NodeFileCopy createSingleton()
    {
        // Repeated calls return the existing endpoint.
        return query(System.getProperty("com.lanbeto.platform.node.name")).getOrCreateSingleResult(LockMode.READLOCK, null);
    }

    /**
     * @return the endpoint of a node, or null
     */
    static NodeFileCopy get(String nodeName)
    {
        // Takes a read lock; null when no endpoint with that node name exists.
        return query(nodeName).getSingleResult(LockMode.READLOCK);
    }

    /**
     * Writes data to a new temporary file on this endpoint's node.
     *
     * @return the file's path
     * @throws IOException if it cannot be written
     */
    String writeTempFile(byte[] data) throws IOException
    {
        // The whole payload is already in memory as a byte array; it is streamed into the new
        // file, whose path is returned.
        return ArtifactFile.createTempFile(new ByteArrayInputStream(data)).getArtifactFile();
    }
}
