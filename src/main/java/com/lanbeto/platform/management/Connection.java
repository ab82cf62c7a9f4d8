/*
 * Holds one TCP socket to a node's administration service, dialling the host and port of its
 * NodeService. The socket is null until open() succeeds and again after close(), so isOpen() is
 * false in both cases and getSocket() returns null. The connect limit comes from the shared
 * context's options. close() ignores I/O errors, so it can be called on a broken link.
 */
package com.lanbeto.platform.management;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP connection from an administration tool to a node's administration service.
 */
class Connection implements AutoCloseable
{
    private final GlobalContext m_context;
    private final NodeService m_service;
    private Socket m_socket;

    Connection(GlobalContext context, NodeService service)
    {
        m_context = context;
        m_service = service;
    }

    NodeService getNodeService()
    {
        return m_service;
    }

    /**
     * Connects, waiting at most the discovery timeout.
     *
     * @throws IOException if the node cannot be reached
     */
    void open() throws IOException
    {
        m_context.getOutputHandler().verbosePrint("Connecting to " + m_service);
        Socket s = new Socket();
        // The limit is at least 1 ms because Socket.connect treats 0 as "wait forever". With
        // timeout=0 the options give 0 ms, which becomes 1.
        s.connect(new InetSocketAddress(m_service.getHost(), m_service.getPort()),
            (int) Math.max(1, m_context.getOptions().getDiscoveryTimeoutMilliseconds()));
        // The field is set only after connect returns, so a failed open() leaves the connection
        // closed.
        m_socket = s;
    }

    boolean isOpen()
    {
        return m_socket != null && m_socket.isConnected() && !m_socket.isClosed();
    }

    Socket getSocket()
    {
        return m_socket;
    }

    @Override
    public void close()
    {
        if (m_socket != null)
        {
            try
            {
                m_socket.close();
            }
            catch (IOException e)
            {
                // closing a broken connection
            }
            m_socket = null;
        }
    }
}
