/*
 * Sends artifact bytes to another node: the whole stream is read into memory and handed to that
 * node's NodeFileCopy, which returns the temporary path there. The type, name and version appear
 * only in an error message.
 */
package com.tibco.ep.sb.ads.internal;

import java.io.IOException;
import java.io.InputStream;

/**
 * Copies artifact data to a temporary file on another node, through that node's
 * {@link NodeFileCopy}.
 */
class RemoteArtifactFile
{
    private final String m_type;
    private final String m_name;
    private final String m_version;

    RemoteArtifactFile(String type, String name, String version)
    {
        m_type = type;
        m_name = name;
        m_version = version;
    }

    /**
     * @param node the node to copy to
     * @param data the data
     * @return the path of the temporary file on that node
     * @throws IOException if the data cannot be read or the node cannot store it
     */
    String pushNewArtifactToTempFile(Node node, InputStream data) throws IOException
    {
        // Both a null stream and a node without a NodeFileCopy fail early with IOException, before
        // any bytes are read.
        if (data == null)
        {
            throw new IOException("no data for artifact [type=" + m_type + ",name=" + m_name + ",version=" + m_version + "]");
        }
        NodeFileCopy copy = NodeFileCopy.get(node.nodeName);
        if (copy == null)
        {
            throw new IOException("node " + node.nodeName + " cannot receive files");
        }
        return copy.writeTempFile(data.readAllBytes());
    }
}
