/*
 * Adds sbd's JMX management operations to the HTTP server it extends. Each operation fetches the
 * JMX form of one XML-RPC command handler from the inherited RPC manager. It packs the arguments
 * into that handler's input type, a String or a String array, and converts the result to the type
 * the MBean interface declares.
 */
package com.melnodor.sb.sbd.net;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The server that StreamBaseServer binds on its port: the StreamBaseHTTPServer (X-SB and
 * XML-RPC) under the name the server and JMX know it by, with the management operations of
 * StreamBaseRPCServerMBean. Those run the registered XML-RPC handlers through their JMX form.
 */
public class StreamBaseRPCServer extends StreamBaseHTTPServer implements StreamBaseRPCServerMBean {

    public StreamBaseRPCServer(StreamBaseServer server, InetSocketAddress serverAddress, ExecutorService executor,
                               NetServer.StateChangeListener listener, int maxPersistentConnections, boolean quiet)
        throws StreamBaseException {
        super(server, serverAddress, executor, listener, maxPersistentConnections, quiet);
    }

    @Override
    public int getListenPort() {
        // The port is read from the owning StreamBaseServer obtained through getServer().
        return getServer().getListenPort();
    }

    @Override
    public String listConnections() throws StreamBaseException {
        // Delegates to the inherited overload that takes a list, passing an empty one.
        return listConnections(Collections.<String>emptyList());
    }

    @Override
    public String[] killConnections(String connectionId) throws StreamBaseException {
        // The handler returns a List, which is copied into an array of exactly its size to fit the
        // JMX signature.
        List<String> result = getRpcManager().<List<String>, String>getJMXHandler(XmlRpcCommands.KILL_CONNECTIONS).processJMX(connectionId);
        return result.toArray(new String[result.size()]);
    }

    @Override
    public String[] listEntities(String containerName, String entityType, int flags) throws StreamBaseException {
        // The three arguments travel as one String array, with flags as decimal text; for example,
        // flags 3 becomes "3".
        return getRpcManager().<String[], String[]>getJMXHandler(XmlRpcCommands.LIST_ENTITIES)
            .processJMX(new String[] { containerName, entityType, String.valueOf(flags) });
    }

    @Override
    public String getContainerType(String containerName) throws StreamBaseException {
        // String.valueOf turns any result object into text, and turns a null result into the
        // string "null".
        return String.valueOf(getRpcManager().<Object, String>getJMXHandler(XmlRpcCommands.GET_CONTAINER_TYPE).processJMX(containerName));
    }

    @Override
    public void removeContainer(String containerName) throws StreamBaseException {
        getRpcManager().<Object, String>getJMXHandler(XmlRpcCommands.REMOVE_CONTAINER).processJMX(containerName);
    }

    @Override
    public String[] modifyContainer(String[] args) throws StreamBaseException {
        // The argument array goes to the handler as given, and the handler's array result is
        // returned directly.
        return getRpcManager().<String[], String[]>getJMXHandler(XmlRpcCommands.MODIFY_CONTAINER).processJMX(args);
    }

    @Override
    public void suspendOperators(String[] operatorNames) throws StreamBaseException {
        // Suspend, resume, shutdown and restart each pass the operator-name array straight to
        // their handler and ignore its result.
        getRpcManager().<Object, String[]>getJMXHandler(XmlRpcCommands.SUSPEND_OPERATORS).processJMX(operatorNames);
    }

    @Override
    public void resumeOperators(String[] operatorNames) throws StreamBaseException {
        getRpcManager().<Object, String[]>getJMXHandler(XmlRpcCommands.RESUME_OPERATORS).processJMX(operatorNames);
    }

    @Override
    public void shutdownOperators(String[] operatorNames) throws StreamBaseException {
        getRpcManager().<Object, String[]>getJMXHandler(XmlRpcCommands.SHUTDOWN_OPERATORS).processJMX(operatorNames);
    }

    @Override
    public void restartOperators(String[] operatorNames) throws StreamBaseException {
        getRpcManager().<Object, String[]>getJMXHandler(XmlRpcCommands.RESTART_OPERATORS).processJMX(operatorNames);
    }

    @Override
    public void setDynamicVariable(String path, String value) throws StreamBaseException {
        // Path and value are packed into a two-element array in that order.
        getRpcManager().<Object, String[]>getJMXHandler(XmlRpcCommands.SET_DYNAMIC_VARIABLE).processJMX(new String[] { path, value });
    }
}
