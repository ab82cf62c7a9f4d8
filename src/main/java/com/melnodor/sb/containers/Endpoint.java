/*
 * Turns connection endpoint strings into endpoint objects and wires each kind into a running
 * container connection. newEndpoint strips surrounding parentheses and picks the kind by prefix: a
 * StreamBase server URI, a jms: URI, a csvfile: URI, any other string containing "://" (a
 * connection class name plus a query), or else a local stream path, optionally prefixed with a
 * default container name. A local endpoint connects by asking its container to add the connection
 * as a target. The remote kinds instead generate SSQL text that joins a generated stream to an
 * adapter class, add it through the ContainerManager as a system-generated container, register a
 * synchronous local connection between the user's stream and the generated stream, and remember
 * that container's name so stop can stop and remove it. A static counter shared by all calls keeps
 * the generated container names distinct.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.URIException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.operator.internal.SharedPropertyNames;
import com.melnodor.sb.runtime.EmptyModuleResolver;
import com.melnodor.sb.runtime.RuntimeUtil;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** 
 *  The baseclass for all types of endpoints.
 */
public abstract class Endpoint implements Serializable {
    // makes the names of generated containers unique
    private static int remoteConnectionsCounter = 0;

    // name prefix of the containers generated for remote sources and sinks.
    private static final String REMOTE_CONNECTIONS_CONTAINER_NAME_PREFIX = "RC";

    /**
     * Package prefix for the adapter class names that the generated SSQL names in its APPLY JAVA
     * clause.
     */
    private static final String ADAPTERS_PACKAGE = "com.melnodor.sb.adapter.";
    /**
     * Converter class written as element text into the generated JMS configuration when a local
     * stream feeds a JMS destination (tuple to message direction).
     */
    private static final String COMMON_JMS_DEQUEUE_TO_JMS_BYTES_MESSAGE_CONVERTER =
        ADAPTERS_PACKAGE+"common.jms.dequeue.ToJMSBytesMessageConverter";
    /**
     * Converter class written into the generated JMS configuration when a JMS destination feeds a
     * local stream (message to tuple direction).
     */
    private static final String COMMON_JMS_ENQUEUE_FROM_JMS_BYTES_MESSAGE_CONVERTER =
        ADAPTERS_PACKAGE+"common.jms.enqueue.FromJMSBytesMessageConverter";

    /**
     * Element name, under the JMS configuration root, that holds the message-to-tuple converter
     * class for the incoming direction.
     */
    private static final String DEFAULT_MESSAGE_TO_TUPLE_CONVERTER_XML_ELEM =
        "default-message-to-tuple-converter";

    /**
     * Root element name of the XML document written to the temporary JMS configuration file.
     */
    private static final String SB_JMS_ADAPTER_CONFIG_XML_ELEM =
        "sb-jms-adapter-config";


    /**
     * Thrown for endpoint strings that cannot be parsed or resolved; it extends
     * ContainerConnectionException, so callers that catch that type also catch this one.
     */
    public static class EndpointException extends ContainerConnectionException {
        public EndpointException(String msg) {
            super(msg);
        }

        public EndpointException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }


    /** The underlying full stream path. */
    protected final Path path;


    /**
     *  Construct an endpoint; endpoints are created via {@link #newEndpoint(String, String, ConfFile)}.
     *
     *  @param streamArg  the path identifying the endpoint
     */
    private Endpoint(Path streamArg) throws EndpointException {
        // The path may be null: the CSV, JMS and generic remote endpoints pass null because they
        // are not identified by a stream path.
        path = streamArg;
    }


    /**
     *  Return the path for this endpoint.
     *
     *  @return the fully qualified path for the endpoint.
     */
    public Path getPath() {
        // Returns null for the CSV and generic remote endpoints, whose constructors pass a null
        // path; the JMS endpoint overrides this to throw.
        return path;
    }


    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        // Two endpoints are equal only when their runtime classes match exactly, so a
        // LocalEndpoint and a RemoteSBDEndpoint holding the same path compare unequal; a null path
        // matches only another null path.
        if (obj instanceof Endpoint) {
            Endpoint other = (Endpoint) obj;
            if (!this.getClass().equals(other.getClass())) {
                return false;
            }
            return (path == null && other.path == null) ||
                (path != null && path.equals(other.path));
        }
        return false;
    }


    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Consistent with equals: every endpoint with a null path hashes to 17, and others use the
        // path's hash.
        return path == null ? 17 : path.hashCode();
    }


    static Endpoint newEndpoint(String endpoint, String defaultContainerName, ConfFile confFile)
        throws EndpointException {
        // Parentheses are removed only when both the opening and the closing one are present.
        if (endpoint.startsWith("(") && endpoint.endsWith(")")) {
            // remove parenthesis
            endpoint = endpoint.substring(1, endpoint.length() - 1);
        }
        if (StreamBaseURI.hasPrefix(endpoint)) {
            // Collects the alternate property names of both SBD-to-SBD adapter directions and
            // hands them to the URI parser along with the endpoint text.
            Set<String> remoteURIParams = new HashSet<String>();
            remoteURIParams.addAll(new SharedPropertyNames.SBD2SBDInput().getAlternateNames());
            remoteURIParams.addAll(new SharedPropertyNames.SBD2SBDOutput().getAlternateNames());
            try {
                StreamBaseURI baseURI = new StreamBaseURI(endpoint, remoteURIParams);
                // The sb_stream parameter names the stream on the remote server; a missing or
                // empty value rejects the URI.
                String streamParam = baseURI.getParam("sb_stream");
                if (Util.isEmpty(streamParam)) {
                    throw new EndpointException(Msg.format("Unable to determine stream in uri: {0}",
                        endpoint));
                }
                // The endpoint's path is the remote stream named by sb_stream, not a local
                // container path.
                return new RemoteSBDEndpoint(baseURI, new Path(streamParam));
            }
            catch (URIException e) {
                throw new EndpointException(Msg.format("Invalid URI in stream path: {0}", endpoint),
                    e);
            }
        }
        else if (endpoint.startsWith("jms:")) {
            try {
                // The configuration file is passed along so JMS parameters missing from the URI
                // can come from its defaults section.
                return new RemoteJMSEndpoint(new URI(endpoint), confFile);
            } catch (URISyntaxException e) {
                // URI syntax errors become EndpointException here, but the JMS constructor's own
                // format checks throw IllegalArgumentException, which passes through unchanged.
                throw new EndpointException("Invalid JMS URI:" + endpoint, e);
            }
        }
        else if (endpoint.startsWith(RemoteCSVFileEndpoint.SCHEME)) {
           return new RemoteCSVFileEndpoint(endpoint);
        }
        else if (endpoint.contains("://")) {
            // Anything containing "://" that matched none of the earlier prefixes is read as a
            // connection class name followed by a query string.
            return new RemoteGenericEndpoint(endpoint);
        }
        // If the path doesn't look like it has a container name, prepend it.
        if (Path.isSingleComponent(endpoint) && defaultContainerName != null) {
            endpoint = new Path(defaultContainerName, endpoint).toString();
        }
        // Whatever remains is read as a local stream path whose first component is the container
        // name.
        return new LocalEndpoint(new Path(endpoint));
    }


    /**
     *  Get the default synchronicity for connections to or from this endpoint.
     *
     *  @return the default synchronicity
     */
    public abstract ContainerConnection.Synchronicity getDefaultSynchronicity();

    /**
     * Lifecycle hooks for the connection; both the local and the remote base implementations of
     * start do nothing, and remote stop tears down the generated container.
     */
    public abstract void start(ContainerManager cm);

    public abstract void stop(ContainerManager cm)
        throws ContainerConnectionException, NonExistentContainerException;

    public abstract void stopSyncThread(ContainerManager cm)
        throws NonExistentContainerException, StreamBaseException;

    // Whether this endpoint and the given one are in the same container.
    abstract boolean inSameContainer(Endpoint otherEndpoint);

    /**
     * True only for a local endpoint whose container name equals the argument; every remote kind
     * returns false.
     */
    abstract boolean inLocalContainerWithName(String containerName);


    /**
     *  Return whether this endpoint is a local one.
     *
     *  @return Whether this endpoint is a local one
     */
    boolean isLocal() {
        // Local means exactly the LocalEndpoint class; every other subclass counts as remote.
        return (this instanceof LocalEndpoint);
    }


    /**
     * Connect this (dest) end to the source endpoint of the given connection.
     */
    abstract void connectToDestStream(ContainerManager cm, ContainerConnection c)
        throws ContainerConnectionException, EndpointException;


    /**
     * Connect this (src) end to the dest endpoint of the given connection.
     */
    abstract void connectToSrcStream(ContainerManager cm, ContainerConnection c)
        throws ContainerConnectionException, EndpointException;


    // Adds and starts a system-generated container running the given SSQL text and links
    // it to the local side of the connection.
    private static Container connectToServer(ContainerManager cm, ContainerConnection c,
        String ssqlAppText, final String genStreamName, final String whereExpression,
        final ContainerConnection.Synchronicity sync) throws ContainerConnectionException {
        // The connection's local side, whichever direction the connection runs; the generated
        // container is linked to this stream.
        final LocalEndpoint localEndpoint = c.getLocalSide();
        // unique name derived from the local stream path
        final String containerName =
            Msg.format("{0}_{1}_{2}", REMOTE_CONNECTIONS_CONTAINER_NAME_PREFIX,
            remoteConnectionsCounter++, localEndpoint.getPath().toString().replace(".", "_"));

        // Construct a local connection between the user's stream and the stream of the
        // generated container, in the same direction as the requested connection.
        // The renaming flag is set because the generated stream has a fixed name.

        final ContainerConnection localStreamConnection;

        try {
            // When the source is local, the user's stream feeds the generated stream (named "in"
            // by the downstream builder); otherwise the generated stream ("out") feeds the user's
            // stream. This local hop is always SYNCHRONOUS and carries the where expression it is
            // given.
            localStreamConnection = c.getSrcEndpoint().isLocal() ?
                new ContainerConnection(localEndpoint, new LocalEndpoint(new Path(containerName,
                genStreamName)), ContainerConnection.Synchronicity.SYNCHRONOUS, whereExpression,
                Location.NOWHERE, true) : new ContainerConnection(new LocalEndpoint(new Path(
                    containerName, genStreamName)), localEndpoint,
                    ContainerConnection.Synchronicity.SYNCHRONOUS, whereExpression, Location.NOWHERE,
                    true);
        }
        catch (EndpointException e) {
            // The only EndpointException source here is the LocalEndpoint constructor, so this
            // wraps a failure while building the internal hop.
            throw new ContainerConnectionException(
                "Unexpected exception while building the internal local stream connection", c, e);
        }

        final ContainerDescriptor app;
        try {
            // Build the generated container from the SSQL text
            app = new ByteArrayContainerDescriptor(containerName, ssqlAppText, null);
        }
        catch (ContainerException e) {
            throw new ContainerConnectionException(Msg.format("Error building container"), c, e);
        }

        // The system-generated flag marks the container as created for this connection rather than
        // by the user.
        app.setContainerType(EnumSet.of(Container.ContainerType.SYSTEM_GENERATED));
        try {
            // The generated container copies the enqueue and dequeue status of the user's
            // container; this needs the user's container to exist in the manager, or the lookup
            // fails and is rethrown as a connection error.
            app.setEnqueueStatus(localEndpoint.getContainer(cm).getEnqueueStatus());
            app.setDequeueStatus(localEndpoint.getContainer(cm).getDequeueStatus());
        } catch (NonExistentContainerException e1) {
            throw new ContainerConnectionException(e1.getMessage(), c, e1);
        }

        // Startup suspension is turned off for the generated container.
        app.setSuspendOnStartup(false);
        try {
            // When addContainer returns null, the local hop is not registered, nothing is started
            // and null is returned, so the callers leave the child container name unset.
            Container ret = cm.addContainer(app, new EmptyModuleResolver(), null,
                ProgressMonitorWithWarnings.nullMonitor());
            if (ret != null) {
                // Add the local stream connection, which is derived from the one we
                // were asked to make.
                cm.registerAndStartContainerConnection(localStreamConnection);
                ret.start();
            }
            return ret;
        }  catch (StreamBaseException e) {
            throw new ContainerConnectionException("Error building container", c, e);
        }
    }


    /**
     * Looks the stream up under the FLATTEN strategy first and falls back to NEST, using the same
     * order as getStrategy. The container must be started, and a stream missing under both
     * strategies is reported as an invalid stream name.
     */
    private static Schema getStreamSchema(ContainerManager cm, LocalEndpoint localEndpoint)
        throws ContainerConnectionException {
        StreamInfo streamInfo;
        try {
            // The metadata lookup goes through the stream's container module, so the container
            // must already exist in the manager.
            streamInfo = localEndpoint.getContainer(cm).getModule().getMetaData()
                .getStream(localEndpoint.getPath(), CaptureTransformStrategy.FLATTEN);
            if (streamInfo == null) {
                streamInfo = localEndpoint.getContainer(cm).getModule().getMetaData()
                    .getStream(localEndpoint.getPath(), CaptureTransformStrategy.NEST);
            }
            if (streamInfo == null) {
                throw new ContainerConnectionException("Invalid stream name", localEndpoint);
            }
        }
        catch (ContainerNotStartedException e) {
            throw new ContainerConnectionException("Error getting schema", localEndpoint, e);
        }
        catch (NonExistentContainerException e) {
            throw new ContainerConnectionException(e.getMessage(), localEndpoint, e);
        }
        return streamInfo.getProps().getSchema();
    }


    /**
     * Returns FLATTEN when the stream is found under the FLATTEN lookup and NEST otherwise,
     * without checking that the NEST lookup succeeds; getStreamSchema performs that check.
     */
    private static CaptureTransformStrategy getStrategy(ContainerManager cm, 
        LocalEndpoint localEndpoint) throws ContainerConnectionException {
        StreamInfo streamInfo;
        try {
            streamInfo = localEndpoint.getContainer(cm).getModule().getMetaData()
                .getStream(localEndpoint.getPath(), CaptureTransformStrategy.FLATTEN);
            if (streamInfo == null) {
                return CaptureTransformStrategy.NEST;
            }
            else {
                return CaptureTransformStrategy.FLATTEN;
            }
        }
        catch (ContainerNotStartedException e) {
            throw new ContainerConnectionException("Error getting schema", localEndpoint, e);
        }
        catch (NonExistentContainerException e) {
            throw new ContainerConnectionException(e.getMessage(), localEndpoint, e);
        }
    }


    /** The endpoint for normal container stream. */
    public static class LocalEndpoint extends Endpoint implements Serializable {
        /**
         *  Construct a local endpoint which is a stream in a container from the local engine.
         *
         *  @param streamArg  the stream's fully qualified path
         */
        LocalEndpoint(Path streamArg) throws EndpointException {
            super(streamArg);
        }


        /** {@inheritDoc} */
        @Override
        public String toString() {
            // A local endpoint is always built with a non-null path, so this never dereferences
            // null.
            return path.toString();
        }


        /** {@inheritDoc} */
        @Override
        boolean inSameContainer(Endpoint otherEndpoint) {
            // Two local endpoints share a container when their first path components are equal.
            if (!(otherEndpoint instanceof LocalEndpoint)) {
                return false; // a local endpoint can't be in same container with a remote endpoint
            }
            final LocalEndpoint otherEndpointLocal = (LocalEndpoint) otherEndpoint;
            return this.getContainerName().equals(otherEndpointLocal.getContainerName());
        }


        /** {@inheritDoc} */
        @Override
        boolean inLocalContainerWithName(String containerName) {
            // The argument is the receiver of equals, so it must not be null.
            return containerName.equals(getContainerName());
        }


        /**
         *  Return the container name of the endpoint.
         *
         *  @return the container name
         */
        public String getContainerName() {
            // The first path component is the container name, and the remaining components name
            // the stream inside it.
            return path.getFirstComponent();
        }


        /**
         *  Return the container for the endpoint
         *
         *  @param cm the container manager
         *
         *  @return the container of the endpoint
         */
        public Container getContainer(ContainerManager cm) throws NonExistentContainerException {
            // Resolves the container by name each time, so it fails with
            // NonExistentContainerException if the container has been removed from the manager.
            return cm.getContainer(getContainerName());
        }


        /**
         *  Get the name of the endpoint as a SQL identifier relative to its container.
         *
         *  @return the stream name
         */
        public String getStream() {
            // Drops the container component and returns the remaining components as the
            // in-container stream name.
            return path.getAllButFirstComponent().toString();
        }

        /** {@inheritDoc} */
        @Override
        void connectToDestStream(ContainerManager cm, ContainerConnection c)
            throws ContainerConnectionException, EndpointException {
            // Forwards to the destination endpoint's connectToSrcStream: a local destination ends
            // up in callAddTarget on the local side's container, while a remote destination builds
            // its generated downstream container.
            c.getDestEndpoint().connectToSrcStream(cm, c);
        }


        /** {@inheritDoc} */
        @Override
        void connectToSrcStream(ContainerManager cm, ContainerConnection c)
            throws ContainerConnectionException {
            try {
                // The container that owns the connection's local side registers the connection as
                // a target.
                c.getLocalSide().getContainer(cm).callAddTarget(c);
            }
            catch (NonExistentContainerException e) {
                throw new ContainerConnectionException(e.getMessage(), c, e);
            }
        }


        /** {@inheritDoc} */
        @Override
        public void start(ContainerManager cm) {
            // no-op
        }


        /** {@inheritDoc} */
        @Override
        public void stop(ContainerManager cm) {
            // no-op
        }


        /** {@inheritDoc} */
        @Override
        public void stopSyncThread(ContainerManager cm) {
            // no-op
        }


        /** {@inheritDoc} */
        @Override
        public ContainerConnection.Synchronicity getDefaultSynchronicity() {
            // Local-to-local connections default to synchronous delivery.
            return ContainerConnection.Synchronicity.SYNCHRONOUS;
        }
    }


    /** The base for all types of remote endpoints. */
    public abstract static class RemoteEndpoint extends Endpoint {
        /**
         * Name of the generated container behind this connection; it stays null until a connect
         * method builds one and stays null if addContainer returned null.
         */
        private String childContainerName;

        RemoteEndpoint(Path path) throws EndpointException {
            super(path);
        }

        /**
         *  Return the name of the container associated with the remote connection.
         *
         *  @return the name of the container associated with the remote connection
         */
        public String getChildContainerName() {
            return childContainerName;
        }


        /**
         *  Return the container associated with the remote connection.
         *
         *  @param cm the container manager
         *  @return the container associated with the remote connection
         */
        public Container getChildContainer(ContainerManager cm) throws NonExistentContainerException {
            // Resolves the generated container by name through the manager, failing if it is no
            // longer registered.
            return cm.getContainer(getChildContainerName());
        }


        /**
         * Set only by the two connect builders after a generated container has been added.
         */
        protected void setChildContainerName(String name) {
            childContainerName = name;
        }


        /** {@inheritDoc} */
        @Override
        public void start(ContainerManager cm) {
            // no-op
        }


        /** {@inheritDoc} */
        @Override
        public void stop(ContainerManager cm)
            throws ContainerConnectionException, NonExistentContainerException {
            // Stops the generated container and then always tries to remove it in the finally
            // block; if the removal also fails, its exception replaces the one from stop, as Java
            // does for a throw inside finally.
            final Container c = cm.getContainer(childContainerName);
            try {
                c.stop();
            }
            catch (StreamBaseException e) {
                throw new ContainerConnectionException(
                    Msg.format("Can not remove container {0} that underlies remote connection", 
                    c.getName()), this, e);
            } finally {
                try {
                    cm.removeContainer(c.getName(), null);
                }
                catch (StreamBaseException e) {
                    throw new ContainerConnectionException("Exception while removing container " +
                        "supporting remote connection", this, e);
                }
            }
        }


        /** {@inheritDoc} */
        @Override
        public void stopSyncThread(ContainerManager cm) 
            throws NonExistentContainerException, StreamBaseException {
            // Delegates to the generated container, which must still exist in the manager.
            this.getChildContainer(cm).stopSyncThread();
        }

        // Construct a generated SSQL app that feeds the local source stream into the
        // given adapter.

        protected final void connectToDownstreamServer(ContainerManager cm, final ContainerConnection sc,
            final String classname, Map<String, String> adapterParams)
            throws ContainerConnectionException {
            // Name of the generated input stream; connectToServer links the user's source stream
            // into it.
            final String INPUT_STREAM   = "in";
            
            // The cast requires the source end of the connection to be local; a remote source
            // would throw ClassCastException.
            final LocalEndpoint localEndpoint = (LocalEndpoint) sc.getSrcEndpoint();
            
            // Builds text of the shape CREATE INPUT STREAM in <source schema>; APPLY JAVA
            // "<class>" AS <last component of class> <params> FROM in;, so each tuple arriving on
            // the generated input goes to the adapter.
            SQLRep rep = new SQLRep();
            rep.print("CREATE INPUT STREAM ");
            rep.printIdentifier(INPUT_STREAM).print(" ");
            // The generated input stream copies the schema of the user's source stream, so the
            // local hop joins two streams of matching schema.
            rep.printAnonymousSchema(getStreamSchema(cm, localEndpoint));
            rep.println(";");
            rep.print("APPLY JAVA ").printStringLiteral(classname);
            // Copy the base parameters provided by the subclass in order to append the capturing 
            // strategy further to this 
            final Map<String, String> adParamsDup = new TreeMap<String, String>(adapterParams);
            
            // CaptureStrategy is added last and replaces any value of the same name taken from the
            // endpoint's parameters.
            adParamsDup.put("CaptureStrategy", getStrategy(cm, localEndpoint).toString());            
                        
            rep.print(" AS ").print(new Path(classname).getLastComponent());
            rep.printParams(adParamsDup);
            rep.print("FROM ").printIdentifier(INPUT_STREAM);
            rep.println(";");
            Msg.debug("CC app: {0}", rep);
 
            // The where expression is applied on the local hop into "in", so the SSQL text itself
            // needs no filter here.
            final Container autogeneratedContainer = connectToServer(cm, sc, rep.toString(), 
                INPUT_STREAM, sc.getWhereExpression(), this.getDefaultSynchronicity());

            // The child name is recorded only when a container was really added, so stop can find
            // it later.
            if (autogeneratedContainer != null) {
                setChildContainerName(autogeneratedContainer.getName());
            }
        }
        
        // Construct a generated SSQL app whose adapter output feeds the local
        // destination stream.
        protected void connectToUpstreamServer(ContainerManager cm, final ContainerConnection sc,
            final String classname, Map<String, String> adapterParams)
            throws ContainerConnectionException {
            
            
            // Copies the caller's parameters and adds Schema, the local side's stream schema
            // serialized as XML, for the adapter.
            final Map<String, String> adParamsDup = new HashMap<String, String>(adapterParams);
            //Add the schema 
            adParamsDup.put("Schema", Xml.serialize(getStreamSchema(cm, 
                sc.getLocalSide()).as_xml()));
            
            // "out" is the generated output that connectToServer connects to the user's
            // destination; "middle" is declared only when a where expression needs a filtering
            // step.
            final String OUTPUT_STREAM  = "out";
            final String MIDDLE_STREAM  = "middle";
            
            // The cast requires the destination end of the connection to be local.
            final LocalEndpoint localEndpoint = (LocalEndpoint) sc.getDestEndpoint();
            
            final SQLRep rep = new SQLRep();
            rep.print("CREATE OUTPUT STREAM ");
            rep.printIdentifier(OUTPUT_STREAM).print(" ");
            rep.printAnonymousSchema(getStreamSchema(cm, localEndpoint));
            rep.println(";");

            // with a where expression the adapter writes to an intermediate stream
            String outStream;
            // With no where expression the adapter writes straight into "out"; otherwise it writes
            // into "middle" and a SELECT copies the matching tuples into "out".
            if (Util.isEmpty(sc.getWhereExpression())) {
                outStream = OUTPUT_STREAM;
            }
            else {
                outStream = MIDDLE_STREAM;
                rep.println(Msg.format("CREATE STREAM {0};", MIDDLE_STREAM));
            }
            rep.print("APPLY JAVA ").printStringLiteral(classname);

            rep.print(" AS ").print(new Path(classname).getLastComponent());
            // Copy the base parameters provided by the subclass in order to append the capturing 
            // strategy further to this 
            final Map<String, String> adParamsDup2 = new TreeMap<String, String>(adParamsDup);
            
            adParamsDup2.put("CaptureStrategy", getStrategy(cm, localEndpoint).toString());            
            rep.printParams(adParamsDup2);
            rep.print("INTO ").printIdentifier(outStream);
            rep.println(";");
            Msg.debug("CC app: {0}", rep);

            if (!Util.isEmpty(sc.getWhereExpression())){
                // Example: where expression x > 5 yields SELECT * FROM middle WHERE x > 5 INTO
                // out;, placed after the adapter's APPLY statement.
                rep.println(Msg.format("SELECT * FROM {0} WHERE {1} INTO {2};", MIDDLE_STREAM,
                    sc.getWhereExpression(), OUTPUT_STREAM));
            }

            // The where expression is passed as null because the filter already lives in the
            // generated SSQL; applying it again on the local hop is not needed.
            final Container autogeneratedContainer = connectToServer(cm, sc, rep.toString(), 
                OUTPUT_STREAM, null, getDefaultSynchronicity());
            
            if (autogeneratedContainer != null) {
                setChildContainerName(autogeneratedContainer.getName());
            }
        }

    }


    /** The endpoint pointing to a CSV file. */
    public static class RemoteCSVFileEndpoint extends RemoteEndpoint {
        /**
         * The reader serves the direction file to local stream and the writer serves local stream
         * to file.
         */
        final static String CSV_INPUT_ADAPTER  = ADAPTERS_PACKAGE + "csvreader.CSVReader";
        final static String CSV_OUTPUT_ADAPTER = ADAPTERS_PACKAGE + "csvwriter.CSVWriter";

        /**
         * Prefix that newEndpoint tests before its generic "://" test.
         */
        public final static String SCHEME = "csvfile:";
        private final File csvFile;
        private final Map<String,String> params;

        private final URI uri;


        /**
         * Passes a null path, so identity checks inherited from Endpoint see only the class and a
         * null path.
         */
        public RemoteCSVFileEndpoint(String endpoint) throws EndpointException {
            super(null);
            try {
                uri = new URI(endpoint);
            }
            catch (URISyntaxException e) {
                throw new EndpointException(Msg.format("Invalid URI: {0}", endpoint), e);
            }

            String path = uri.getPath();
            String auth = uri.getAuthority();
            // An opaque URI such as csvfile:x.csv has neither path nor authority, so it is
            // rejected with a hint to use the double-slash form.
            if (Util.isEmpty(path) && Util.isEmpty(auth)) {
                throw new EndpointException(Msg.format(
                    "Invalid URI: {0}, could not find file path.  Try {1}//path", endpoint,
                    SCHEME));
            }
            path = (path == null) ? "" : path;
            auth = (auth == null) ? "" : auth;
            this.csvFile = new File(auth + path);
            // Query parameters become adapter parameters; a key given more than once is rejected,
            // and the map is made unmodifiable.
            this.params = Collections.unmodifiableMap(squashQueryStringParams(
                Util.parseQueryString(uri.getQuery())));
            Msg.debug("File: {0}", csvFile);
            Msg.debug("params: {0}", params);
        }


        public File getCSVFile() {
            return csvFile;
        }


        public Map<String, String> getParams() {
            return params;
        }


        /** {@inheritDoc} */
        @Override
        public ContainerConnection.Synchronicity getDefaultSynchronicity() {
            return ContainerConnection.Synchronicity.SYNCHRONOUS;
        }


        /** {@inheritDoc} */
        @Override
        public String toString() {
            return uri.toString();
        }


        /** {@inheritDoc} */
        @Override
        void connectToSrcStream(ContainerManager cm, ContainerConnection c)
            throws ContainerConnectionException, EndpointException {
            // Source-side connect means the local stream feeds the CSV writer through a generated
            // downstream container.
            assert c.getSrcEndpoint().isLocal();
            final Map<String, String> adapterParams = getCSVParams();
            connectToDownstreamServer(cm, c, CSV_OUTPUT_ADAPTER, adapterParams);
        }


        /** {@inheritDoc} */
        @Override
        void connectToDestStream(ContainerManager cm, ContainerConnection c)
            throws ContainerConnectionException, EndpointException {
            // Destination-side connect means the CSV reader feeds the local stream through a
            // generated upstream container.
            assert c.getDestEndpoint().isLocal();
            final Map<String, String> adapterParams = getCSVParams();
            connectToUpstreamServer(cm, c, CSV_INPUT_ADAPTER, adapterParams);
        }


        private Map<String, String> getCSVParams() throws ContainerConnectionException {
            final Map<String, String> adapterParams = new HashMap<String, String>(getParams());
            if (null != adapterParams.put("FileName", this.getCSVFile()
                .getAbsolutePath())) {
                throw new ContainerConnectionException(Msg.format("Param: {0} should not be set",
                    "FileName"), this);
            }
            return adapterParams;
        }


        @Override
        boolean inLocalContainerWithName(String containerName) {
            // A CSV endpoint is never inside a local container.
            return false;
        }


        @Override
        boolean inSameContainer(Endpoint otherEndpoint) {
            // A CSV endpoint never shares a container with another endpoint.
            return false;
        }
       
    }

    /**
    *  The endpoint pointing to a JMS Queue or Topic
    */
   public static class RemoteJMSEndpoint extends RemoteEndpoint {
       /**
        * The reader (enqueue side) feeds a local stream from JMS; the writer (dequeue side) sends
        * a local stream to JMS.
        */
       final static String JMS_INPUT_ADAPTER  = ADAPTERS_PACKAGE + "jms.enqueue.JMSReader";
       final static String JMS_OUTPUT_ADAPTER = ADAPTERS_PACKAGE + "jms.dequeue.JMSWriter";
       /**
        * Element name for the tuple-to-message converter used in the outgoing direction.
        */
       private static final String DEFAULT_TUPLE_TO_MESSAGE_CONVERTER_XML_ELEM =
           "default-tuple-to-message-converter";
       /**
        * Configuration section searched for JMS defaults, in the given file and then in its
        * parents.
        */
       private static final String JMS_CONNECTIONS_DEFAULTS_ELEMENT_NAME = "jms-connections-defaults";

       /**
        * JMS connection parameters: name in the URI, name in the configuration file
        * and default value.
        */
       public enum ParamType {
           // Connection Parameters
           PROVIDER_CONTEXT_FACTORY("jndiInitialContextFactoryName",
               "provider-context-factory", "org.apache.activemq.jndi.ActiveMQInitialContextFactory"),
           /**
            * Defaults apply only when neither the URI nor any configuration file in the parent
            * chain supplies a value.
            */
           PROVIDER_URL("jndiURL", "provider-url", "tcp://localhost:61616"),
           CONNECTION_FACTORY_NAME("jndiConnectionFactoryName", "connection-factory-name",
               "ConnectionFactory"),
           /**
            * No default: unless the URI or configuration sets it, the value stays null and no XML
            * attribute is written.
            */
           CLIENT_ID("clientId", "client-id", null),
           SUBSCRIBER_NAME("subscriberName", "subscriber-name", null),
           DELIVERY_MODE("deliveryMode", "delivery-mode", null),

           // Optional properties
           JNDI_SECURITY_PRINCIPAL(null, "jndi-security-principal", null),
           JNDI_SECURITY_CREDENTIALS(null, "jndi-security-credentials", null),
           JNDI_SECURITY_AUTHENTICATION(null, "jndi-security-authentication", null),
           JNDI_SECURITY_PROTOCOL(null, "jndi-security-protocol", null),
           JNDI_AUTHORITATIVE(null, "jndi-authoritative", null),
           JNDI_DNS_URL(null, "jndi-dns-url", null),
           JNDI_REFERRAL(null, "jndi-referral", null),

           // Additional config XML file params
           USERNAME(null, "username", null),
           PASSWORD(null, "password", null),
           ACKNOWLEDGE_MODE(null, "acknowledge-mode", null),
           CREATE_DESTINATIONS(null, "create-destinations", null),
           USE_TOPICS(null, "use-topics", null),
           /**
            * Fallback strings for the reconnect interval and retry count, written as attributes
            * like any other value.
            */
           SERVER_RECONNECT_INTERVAL(null, "server-reconnect-interval", "5"),
           SERVER_NUM_RETRIES(null, "server-num-retries", "10");

           private final String uriName;
           private final String confPropName;
           private final String defaultVal;

           private ParamType(String uriName, String confPropName, String defaultVal) {
               this.uriName = uriName;
               this.confPropName = confPropName;
               this.defaultVal = defaultVal;
           }

           /**
            * Null for configuration-only parameters, which setJMSParam then never reads from the
            * URI.
            */
           String getURIName() {
               return this.uriName;
           }

           /**
            * Returns the property name in the JMS connection config file
            * @return the property name in the config file
            */
           String getConfPropName() {
               return this.confPropName;
           }

           String getDefaultVal() {
               return this.defaultVal;
           }
       }

       /**
        * A mapping between the ParamType of the connection parameter and its value.
        * A null value means no value came from the URI, the configuration or the defaults.
        */
       private final Map<ParamType, String> jmsParams = new HashMap<ParamType, String>();

       /**
        * May return null when no source supplied a value; the map holds an entry for every
        * constant once construction finishes.
        */
       public String getJMSParam(ParamType pt) {
           return this.jmsParams.get(pt);
       }

       /** The JMS JNDI destination */
       private final String dest;


       /**
        * Example: jms:jndi:MyQueue?clientId=c1 has scheme-specific part jndi:MyQueue?clientId=c1,
        * colon at 4 and '?' at 12, giving destination "MyQueue" and query "clientId=c1". These
        * format checks throw IllegalArgumentException rather than EndpointException.
        */
       private RemoteJMSEndpoint(URI uri, ConfFile confFile) throws EndpointException {
           super(null);

           if (!uri.getScheme().equals("jms")) {
               throw new IllegalArgumentException("Invalid scheme in JMS URI: " + uri.toString());
           }

           String ssp = uri.getSchemeSpecificPart();
           if (ssp == null) {
               throw new IllegalArgumentException("JMS URI has no schema-specific section: " +
                   uri.toString());
           }

           int colonIndex = ssp.indexOf(':');
           // The scheme-specific part must start with "jndi:" and contain at least one character
           // after that colon.
           if (colonIndex < 0 || !ssp.substring(0, colonIndex).equals("jndi") ||
              colonIndex + 1 >= ssp.length()) {
               throw new IllegalArgumentException(
                   "JMS URI schema-specific section not of the form jndi:<dest>: " + uri.toString());
           }

           int qmIndex = ssp.indexOf('?', colonIndex + 1);
           if (qmIndex < 0) {
               dest = ssp.substring(colonIndex + 1);
               if (dest.length() <=0 ) {
                   throw new IllegalArgumentException("JMS URI has no destination: " + uri.toString());
               }
           } else {
               // A '?' as the last character is rejected as a URI without a destination.
               if (qmIndex + 1 >= ssp.length()) {
                   throw new IllegalArgumentException("JMS URI has no destination: " + uri.toString());
               }
               dest = ssp.substring(colonIndex + 1, qmIndex);
           }

           String query = ssp.substring(qmIndex + 1);
           // Query values are reduced to one per key; a repeated key rejects the URI.
           final Map<String, String> uriParamMap =
               squashQueryStringParams(Util.parseQueryString(query));

           // Resolves every parameter, so equals compares fully populated maps.
           for (ParamType pt : ParamType.values())
               setJMSParam(pt, uriParamMap, confFile);
       }

       /**
        * Priority is URI value, then configuration file chain, then the constant's default, which
        * is stored first and overwritten by a later source. Example: server-num-retries has no URI
        * name; with no configuration entry it stays "10".
        */
       private void setJMSParam(ParamType pt, Map<String, String> uriParamMap, ConfFile confFile) {
           final String defaultVal = pt.getDefaultVal();
           jmsParams.put(pt, defaultVal);
           // If there's a specified value from the URI, set it
           String val = (pt.getURIName() == null) ? null : uriParamMap.get(pt.getURIName());
           if (val != null) {
               jmsParams.put(pt, val);
               return;
           }

           // A URI value has already returned above, so the configuration is consulted only when
           // the URI lacks one.
           if (confFile != null) {
               setDefaultJMSParam(pt, defaultVal, confFile);
           }
       }

       // Looks the parameter up in the configuration, falling back to the parent configurations.
       private void setDefaultJMSParam(ParamType pt, String defaultVal, ConfFile confFile) {
           if (confFile == null)
               return;
           try {
               final String val = confFile.getParameter(Xml.REQUIRED,
                   new String[]{JMS_CONNECTIONS_DEFAULTS_ELEMENT_NAME, pt.getConfPropName()});
               jmsParams.put(pt, val);
           } catch (StreamBaseException e) {
               ConfFile parentConf = confFile.getParentConf();
               setDefaultJMSParam(pt, defaultVal, parentConf);
           }
       }

       public String getDestinationName() {
           return this.dest;
       }


       /**
        * A JMS endpoint is never inside a local container.
        */
       @Override
       boolean inLocalContainerWithName(String containerName) {
           return false;
       }


       @Override
       boolean inSameContainer(Endpoint otherEndpoint) {
           // A JMS endpoint never shares a container with another endpoint.
           return false;
       }


       /** {@inheritDoc} */
       @Override
       public ContainerConnection.Synchronicity getDefaultSynchronicity() {
           // JMS connections default to synchronous delivery on the local hop.
           return ContainerConnection.Synchronicity.SYNCHRONOUS;
       }


       /** {@inheritDoc} */
       @Override
       void connectToSrcStream(ContainerManager cm, ContainerConnection c)
           throws ContainerConnectionException {
           // Builds the adapter configuration document for the outgoing direction: root element,
           // tuple-to-message converter, then the server and destination built by addJMSCommonXML,
           // written to a temporary file whose name goes to the JMS writer.
           Document d = Xml.newDocument();
           Element topElem = Xml.addElement(d, SB_JMS_ADAPTER_CONFIG_XML_ELEM);

           Xml.addElement(topElem, DEFAULT_TUPLE_TO_MESSAGE_CONVERTER_XML_ELEM).
               setTextContent(COMMON_JMS_DEQUEUE_TO_JMS_BYTES_MESSAGE_CONVERTER);
           addJMSCommonXML(this, topElem);

           connectToDownstreamServer(cm, c, JMS_OUTPUT_ADAPTER, getJMSAdapterParams(d));
       }


       /** {@inheritDoc} */
       @Override
       void connectToDestStream(ContainerManager cm, ContainerConnection c)
           throws ContainerConnectionException {
           // Same document as the outgoing side except for the converter element, which here holds
           // the message-to-tuple converter for the JMS reader.
           Document d = Xml.newDocument();
           Element topElem = Xml.addElement(d, SB_JMS_ADAPTER_CONFIG_XML_ELEM);

           Xml.addElement(topElem, DEFAULT_MESSAGE_TO_TUPLE_CONVERTER_XML_ELEM).
               setTextContent(COMMON_JMS_ENQUEUE_FROM_JMS_BYTES_MESSAGE_CONVERTER);
           addJMSCommonXML(this, topElem);

           connectToUpstreamServer(cm, c, JMS_INPUT_ADAPTER, getJMSAdapterParams(d));
       }

       /**
        * Serializes the document into a new temporary .sbconf file and passes only the file's
        * name, not its full path, as the ConfigFile adapter parameter.
        */
       private static Map<String, String> getJMSAdapterParams(Document doc)
           throws ContainerConnectionException {
           final Map<String, String> adapterParams = new HashMap<String, String>();
           try {
               File configFile = RuntimeUtil.createTempFile(".sbjms", ".sbconf");
    
               Writer w = new FileWriter(configFile);
               w.write(Xml.serialize(doc));
               w.close();
               adapterParams.put("ConfigFile", configFile.getName());
           } catch (IOException e) {
               // An I/O failure creating or writing the file becomes a connection error.
               throw new ContainerConnectionException("Can not create temporary JMS configuration"
                   + " file", e);
           }
           return adapterParams;
       }

       /**
        * Writes one jms-server element named stream-connection-server carrying each non-null
        * parameter as an attribute under its configuration name, then a destination element named
        * after the JNDI destination.
        */
       private static void addJMSCommonXML(RemoteJMSEndpoint remoteEndpoint, Element elem) {
           Element jmsServersElem = Xml.addElement(elem, "jms-servers");
           Element jmsServerElem = Xml.addElement(jmsServersElem, "jms-server");
           jmsServerElem.setAttribute("name", "stream-connection-server");

           for (ParamType pt : ParamType.values()) {
               // Delivery mode is at the destination level
               if (pt == ParamType.DELIVERY_MODE)
                   continue;
               String jmsParam = remoteEndpoint.getJMSParam(pt);
               if (jmsParam != null)
                   jmsServerElem.setAttribute(pt.getConfPropName(), jmsParam);
           }

           Element destinationsElem = Xml.addElement(jmsServerElem, "destinations");
           Element destinationElem = Xml.addElement(destinationsElem, "destination");
           destinationElem.setAttribute("name", remoteEndpoint.getDestinationName());

           String deliveryMode = remoteEndpoint.getJMSParam(ParamType.DELIVERY_MODE);
           // The delivery-mode attribute is omitted when no source supplied a value.
           if (deliveryMode != null)
               destinationElem.setAttribute("delivery-mode", deliveryMode);
       }

       /** {@inheritDoc} */
       @Override
       public boolean equals(Object obj) {
           if (obj instanceof RemoteJMSEndpoint) {
               RemoteJMSEndpoint other = (RemoteJMSEndpoint) obj;
               // super.equals checks the exact class and the path field, which is null for every
               // JMS endpoint, so equality rests on the destination and on the full resolved
               // parameter map.
               return super.equals(obj) && this.dest.equals(other.dest) &&
                   this.jmsParams.equals(other.jmsParams);
           }
           return false;
       }


       /** {@inheritDoc} */
       @Override
       public int hashCode() {
           // Uses only the destination beyond the base hash, which stays consistent with equals
           // because equal endpoints have equal destinations.
           return super.hashCode() + (dest.hashCode() * 17);
       }


       /**
        * This endpoint has no JVM-wide notion of path.
        * @throws UnsupportedOperationException Always
        * @see #getDestinationName()
        */
       @Override
       public Path getPath() {
           // The base equals and hashCode read the path field directly rather than calling this
           // method, so they still work for JMS endpoints.
           throw new UnsupportedOperationException(
               "Attempted to get the path for JMS endpoint: " + this);
       }

       @Override
       public String toString() {
          // Shows only the destination; the URI query parameters are not reproduced.
          return "jms:jndi:"+dest;
       }
   }

    /** The endpoint pointing to a remote stream. */
    public static class RemoteSBDEndpoint extends RemoteEndpoint {
        /**
         * The output adapter sends a local stream to the remote server; the input adapter brings a
         * remote stream into a local one.
         */
        final static String SBD2SBD_OUTPUT_ADAPTER = ADAPTERS_PACKAGE + "sbd2sbdoutput.SBD2SBDOutput";
        final static String SBD2SBD_INPUT_ADAPTER  = ADAPTERS_PACKAGE + "sbd2sbdinput.SBD2SBDInput";

        /** URI of the remote SB server. */
        private StreamBaseURI uri;


        private RemoteSBDEndpoint(StreamBaseURI baseURI, Path stream)
            throws EndpointException {
            super(stream);

            // Copies the parameters into a sorted map, drops sb_stream because it is stored as the
            // path, and URL-decodes each remaining value in place before rebuilding the URI.
            final Map<String, String> params = new TreeMap<String, String>(baseURI.getParams());
            params.remove("sb_stream");
            
            for (Map.Entry<String, String> entry : params.entrySet()) {
                entry.setValue(Util.decodeURL(entry.getValue()));
            }

            this.uri = new StreamBaseURI(baseURI.getHost(), baseURI.getContainer(),
                baseURI.getPort(), baseURI.isSSL(), params);
        }


        /** {@inheritDoc} */
        @Override
        public ContainerConnection.Synchronicity getDefaultSynchronicity() {
            // The only endpoint kind here whose connections default to asynchronous delivery.
            return ContainerConnection.Synchronicity.ASYNCHRONOUS;
        }


        /** {@inheritDoc} */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof RemoteSBDEndpoint) {
                RemoteSBDEndpoint other = (RemoteSBDEndpoint) obj;
                // Equal only when both the remote stream path and the rebuilt server URI,
                // parameters included, match.
                return super.equals(obj) && uri.equals(other.uri);
            }
            return false;
        }


        /** {@inheritDoc} */
        @Override
        public int hashCode() {
            // Combines the path hash with the URI hash, matching the two fields equals compares.
            return super.hashCode() + (uri.hashCode() * 13);
        }
        

        @Override
        public String toString() {
            // Formats the server URI together with the remote stream path.
            return getUri().toString(path.toString());
        }


        /** {@inheritDoc} */
        @Override
        boolean inSameContainer(Endpoint otherEndpoint) {
            // Two remote endpoints share a container when their server URIs, host, container,
            // port, SSL flag and parameters, are equal.
            if (!(otherEndpoint instanceof RemoteSBDEndpoint)) {
                return false; // a remote endpoint can't be in same container with a local endpoint
            }
            final RemoteSBDEndpoint otherEndpointRemote = (RemoteSBDEndpoint) otherEndpoint;
            return this.getUri().equals(otherEndpointRemote.getUri());
        }


        /** {@inheritDoc} */
        @Override
        boolean inLocalContainerWithName(String containerName) {
            // The stream lives on another server, so it is never inside a local container.
            return false; // This is a remote endpoint; it can't be in a local container.
        }


        /**
         *  Return the stream path on the remote server.
         *
         *  @return this endpoints path
         */
        public Path getRemotePath() {
            // This path names a stream on the remote server, not a local container stream.
            return path;
        }


        public StreamBaseURI getUri() {
            return uri;
        }


        /** {@inheritDoc} */
        @Override
        void connectToSrcStream(ContainerManager cm, ContainerConnection c)
            throws ContainerConnectionException, EndpointException {

            // Source-side connect sends the local stream to the remote stream named by
            // DownStreamStream. URI parameters the output adapter knows become adapter parameters;
            // the rest stay in ExplicitURI.
            final Map<String, String> adapterParams = new HashMap<String, String>();

            adapterParams.put("DownStreamStream", getRemotePath().toString());
            // Fills adapterParams in place and returns the URI parameters the output adapter does
            // not take.
            Map<String, String> newUriParams = genExtraSBDParams(adapterParams, this,
                new SharedPropertyNames.SBD2SBDOutput().getAlternateNameMap());

            adapterParams.put("ExplicitURI",
                replaceSBDURIParams(getUri(), newUriParams).toString());

            connectToDownstreamServer(cm, c, SBD2SBD_OUTPUT_ADAPTER, adapterParams);
        }


        /** {@inheritDoc} */
        @Override
        void connectToDestStream(ContainerManager cm, ContainerConnection c)
            throws ContainerConnectionException, EndpointException {

            // Destination-side connect pulls the remote stream named by UpStreamStream into the
            // local one, splitting the URI parameters between the input adapter and ExplicitURI in
            // the same way.
            final Map<String, String> adapterParams = new HashMap<String, String>();

            adapterParams.put("UpStreamStream", getRemotePath().toString());
            Map<String, String> newUriParams = genExtraSBDParams(adapterParams, this,
                new SharedPropertyNames.SBD2SBDInput().getAlternateNameMap());

            adapterParams.put("ExplicitURI",
                replaceSBDURIParams(getUri(), newUriParams).toString());

            connectToUpstreamServer(cm, c, SBD2SBD_INPUT_ADAPTER, adapterParams);
        }

    }


    /** The endpoint from an arbitrary Container Connection */
    public static class RemoteGenericEndpoint extends RemoteEndpoint {

        /**
         * Not a prefix: the separator that divides the connection class name from its query
         * string.
         */
        final static String SCHEME = "://";

        /** Container Connection classname */
        private final String className;

        private final Map<String, String> params;

        private final String endpoint;

        public RemoteGenericEndpoint(String endpoint) throws EndpointException {
            super(null);

            this.endpoint = endpoint;
            // The class name precedes the scheme separator
            final int schemeIndex = endpoint.indexOf(SCHEME);
            className = endpoint.substring(0, schemeIndex);
            try {
                // Uses the class loader that loaded this endpoint class to find the named class.
                Class.forName(className, true, this.getClass().getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new EndpointException(Msg.format(
                    "Unable to find container connection class: {0}", className), e);
            }

            String queryString = endpoint.substring(schemeIndex + SCHEME.length() + 1);
            // A repeated query key rejects the endpoint; the parameters are stored unmodifiable.
            this.params = Collections.unmodifiableMap(squashQueryStringParams(
                Util.parseQueryString(queryString)));
        }


        public Map<String, String> getParams() {
            return params;
        }


        /** {@inheritDoc} */
        @Override
        public ContainerConnection.Synchronicity getDefaultSynchronicity() {
            return ContainerConnection.Synchronicity.SYNCHRONOUS;
        }


        /** {@inheritDoc} */
        @Override
        public String toString() {
            // Returns the endpoint text exactly as given.
            return endpoint;
        }


        /** {@inheritDoc} */
        @Override
        void connectToSrcStream(ContainerManager cm, ContainerConnection c)
            throws ContainerConnectionException, EndpointException {
            assert c.getSrcEndpoint().isLocal();
            // The named class itself is the adapter; its unmodifiable parameters are copied inside
            // connectToDownstreamServer before extra entries are added.
            connectToDownstreamServer(cm, c, className, params);
        }


        /** {@inheritDoc} */
        @Override
        void connectToDestStream(ContainerManager cm, ContainerConnection c)
            throws ContainerConnectionException, EndpointException {
            assert c.getDestEndpoint().isLocal();
            // Destination-side connect applies the same class as the source of a generated
            // upstream container feeding the local stream.
            connectToUpstreamServer(cm, c, className, params);
        }


        @Override
        boolean inLocalContainerWithName(String containerName) {
            // A generic remote endpoint is never inside a local container.
            return false;
        }


        @Override
        boolean inSameContainer(Endpoint otherEndpoint) {
            // A generic remote endpoint never shares a container with another endpoint.
            return false;
        }
    }


    /**
     * Squash a bunch of query string parameters into one. The incoming map with a string key maps
     * into a string[], so if there's more than one value in that string[], the string key mapped
     * into more than one value.  Since that isn't supported, throw an exception.
     *
     * @param params the map of with string keys and string array values
     * @return the map with a single value per key
     * @throws EndpointException if a key has more than one value
     */
    private static Map<String, String> squashQueryStringParams(
        final Map<String, String[]> params) throws EndpointException {
        // Example: {a: [1], b: [x, y]} is rejected because of b, while {a: [1]} becomes {a: 1};
        // exactly the first and only value of each array is kept.
        final Map<String, String> ret = new HashMap<String, String>();
        for (Map.Entry<String, String[]> entry : params.entrySet()) {
            if (entry.getValue().length > 1) {
                throw new EndpointException(Msg.format("Parameter: {0} has {1} values, 1 expected",
                    entry.getKey(), entry.getValue().length));
            }
            ret.put(entry.getKey(), entry.getValue()[0]);
        }
        return ret;
    }


    //Prepare the adapter's parameters settings; returns the URI parameters the adapter doesn't take
    private static Map<String, String> genExtraSBDParams(final Map<String, String> adaptersParams,
        final RemoteSBDEndpoint remoteEndpoint, final Map<String, String> paramMap) {                
        // Each URI parameter with a name in paramMap is copied into the adapter parameters under
        // its SSQL name; unknown names go into the returned map, and sb_stream is always skipped.
        final Map<String, String> uriParams = remoteEndpoint.getUri().getParams();
        final Map<String, String> unusedUriParams = new HashMap<String, String>();
        for (Map.Entry<String, String> uriParam: uriParams.entrySet()) {
            final String nameInUri = uriParam.getKey();
            if (nameInUri.equals("sb_stream")) {
                continue;
            }
            String value = uriParam.getValue();
            final String nameInSsql = paramMap.get(nameInUri);
            if (nameInSsql == null) {
                unusedUriParams.put(nameInUri, value);
            }
            else {
                // Converts milliseconds to whole seconds with a minimum of 1: "2500" becomes "2"
                // and "500" becomes "1"; an unparsable value is passed unchanged.
                if (nameInUri.equals("reconnect-interval")) {
                    try {
                        final int interval = Util.parseInt(value) / 1000;
                        value = Integer.toString( (interval <= 0) ? 1 : interval);
                    }
                    catch (StreamBaseException e) {
                        // keep the value as given
                    }
                }
                // Mutates the caller's adapter map, so the caller sees the added entries after the
                // call.
                adaptersParams.put(nameInSsql, value);
            }
        }
        return unusedUriParams;
    }


    /**
     * Keeps host, container, port and SSL flag but replaces every parameter, so ExplicitURI
     * carries only the parameters the adapter did not take.
     */
    private static StreamBaseURI replaceSBDURIParams(final StreamBaseURI uri,
        final Map<String, String> uriParams) {
        return new StreamBaseURI(uri.getHost(), uri.getContainer(), uri.getPort(), uri.isSSL(),
            uriParams);
    }
}
