/*
 * Adds administration calls to the base client, each sent through the inherited protected invoke
 * with one XmlRpcCommands entry. Results go through toStrings, which gives an empty array for
 * null, one string per element for an array and a one-element array otherwise. Arguments are
 * shaped before the call: enum constants become their names, connection ids become bytes, and CSV
 * lines are appended after the stream name.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;

import java.util.List;

/**
 * A StreamBaseClient with the server's administration commands.
 */
public class StreamBaseAdminClient extends StreamBaseClient {

    /** Arguments of LIST_CONNECTIONS: live connections, retained closed ones, both, or drop the retained ones. */
    public enum ListConnectionArgument {
        /**
         * The constant names are sent as they are spelled, since listConnections uses toString.
         */
        current, old, all, clearOld
    }

    public StreamBaseAdminClient() throws StreamBaseException {
        super();
    }

    public StreamBaseAdminClient(String uri) throws StreamBaseException {
        super(uri);
    }

    public StreamBaseAdminClient(StreamBaseURI uri) throws StreamBaseException {
        super(uri);
    }

    public StreamBaseAdminClient(List<StreamBaseURI> uris) throws StreamBaseException {
        super(uris);
    }

    /** @return the server's status lines */
    public String[] status() throws StreamBaseException {
        return toStrings(invoke(XmlRpcCommands.STATUS));
    }

    /** @return the XML description of a container, operator, stream or connection */
    public String describe(String entityName) throws StreamBaseException {
        return (String) invoke(XmlRpcCommands.DESCRIBE, entityName);
    }

    /** @return one line per connection, as XmlRpcAdmin.processListConnections makes them */
    public String[] listConnections(ListConnectionArgument... args) throws StreamBaseException {
        // Each argument becomes its name, e.g. (all, clearOld) sends "all" and "clearOld"; with no
        // arguments the call has no parameters.
        Object[] params = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = args[i].toString();
        }
        // The server's answer is cast to one String before being split into lines.
        return XmlRpcAdmin.processListConnections((String) invoke(XmlRpcCommands.LIST_CONNECTIONS, params));
    }

    /** @return the lines describing the closed connections; all connections when no id is given */
    public String[] killConnections(String... connectionIds) throws StreamBaseException {
        // the server reads an id as its raw bytes; getConnectionId gives them in hex
        Object[] ids = new Object[connectionIds.length];
        for (int i = 0; i < ids.length; i++) {
            // An empty argument list leaves ids empty, which is the case the comment above calls
            // all connections.
            ids[i] = com.melnodor.sb.util.Util.fromHexString(connectionIds[i]);
        }
        return toStrings(invoke(XmlRpcCommands.KILL_CONNECTIONS, ids));
    }

    public String getContainerType(String containerName) throws StreamBaseException {
        return (String) invoke(XmlRpcCommands.GET_CONTAINER_TYPE, containerName);
    }

    /** Stops the server. */
    public void shutdown() throws StreamBaseException {
        invoke(XmlRpcCommands.SHUTDOWN);
    }

    /** Suspends a container or operator; the whole server when name is empty. */
    public void suspend(String name) throws StreamBaseException {
        invoke(XmlRpcCommands.SUSPEND, name);
    }

    public void resume(String name) throws StreamBaseException {
        invoke(XmlRpcCommands.RESUME, name);
    }

    /** Runs one of sbd's internal commands (e.g. "getNumClients") with its arguments. */
    public String[] internalCommand(String... args) throws StreamBaseException {
        // The cast spreads the strings as separate XML-RPC parameters; without it the array would
        // go as a single parameter.
        return toStrings(invoke(XmlRpcCommands.INTERNAL_COMMAND, (Object[]) args));
    }

    public String[] getOperatorStatus(String containerName) throws StreamBaseException {
        return toStrings(invoke(XmlRpcCommands.OPERATOR_STATUS, containerName));
    }

    /**
     * Enqueues tuples written as CSV lines through XML-RPC (ENQUEUE) rather than the binary
     * connection; the server parses them with the stream's schema.
     */
    public void enqueueCSV(String streamName, String... csvLines) throws StreamBaseException {
        // Example: enqueueCSV("in", "1,a", "2,b") sends ["in", "1,a", "2,b"].
        Object[] params = new Object[csvLines.length + 1];
        params[0] = streamName;
        System.arraycopy(csvLines, 0, params, 1, csvLines.length);
        invoke(XmlRpcCommands.ENQUEUE, params);
    }

    public void removeContainer(String containerName) throws StreamBaseException {
        invoke(XmlRpcCommands.REMOVE_CONTAINER, containerName);
    }
}
