/*
 * Models one stream connection from a source endpoint to a destination endpoint, built either from
 * a mapping string written destination, operator, source, or from an XML element with source and
 * dest attributes. The factory methods trim input, build both endpoints with Endpoint.newEndpoint
 * and force SYNCHRONOUS whenever either side is remote. The constructor rejects pairs with no
 * local side, while validate holds further checks that callers must invoke themselves. start and
 * stop drive both endpoints through the ContainerManager, and a started flag keeps a repeated
 * start from running twice. hashCode and compareTo derive from the toString form, while equals
 * compares the fields.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Manages stream connections for the ContainerManager.
 * 
 * NOTE: There must be at least one local stream in every connection. Connections
 * between two remote streams isn't supported.
 */
public class ContainerConnection implements Comparable, Serializable, LocatedItem {
    public enum Synchronicity {
        SYNCHRONOUS(":="), ASYNCHRONOUS("=");

        public final String OP;

        Synchronicity(String op) {
            OP = op;
        }
    }

    /**
     * Each endpoint is either a whole parenthesized group, as written for remote endpoints, or a
     * lazy run of characters, so the first operator found splits the mapping: "a:=b" gives "a",
     * ":=" and "b", because ":=" is tried before "=".
     */
    private static String ENDPOINT_PATTERN = "(\\(.*?\\)|.*?)";

    // Captured groups:
    // 1 - destEndpoint
    // 2 - synchronicity
    // 3 - srcEndpoint
    private static String PATTERN = Msg.format("^" + ENDPOINT_PATTERN + "({0}|{1})" + ENDPOINT_PATTERN + "$",
            Synchronicity.SYNCHRONOUS.OP, Synchronicity.ASYNCHRONOUS.OP);

    // Value for Matcher.group() when pulling out capture groups
    private static final class PatternGroups {
        public static final int DESTINATION_ENDPOINT = 1;
        public static final int SYNCHRONICITY = 2;
        public static final int SOURCE_ENDPOINT = 3;
    }

    protected Endpoint srcEndpoint;
    protected Endpoint destEndpoint;
    /**
     * Cache for hashCode, filled on its first call from the string form.
     */
    private boolean hasHash = false;
    private int hash = 0;
    private final Synchronicity synchronicity;

    // If one end of the connection is remote, the connection should be synchronous.
    // If both endpoints are local to this same container, it should be asynchronous.
    // At least one end of the connection must be local.
    private StreamTarget connection;

    /**
     * Set only after start has finished all of its steps, and cleared at the very beginning of
     * stop.
     */
    private boolean started = false;
    /**
     * Stored for callers to read back; nothing in this class uses it.
     */
    private Class<? extends StreamTarget> clazz;
    private final String whereExpression;
    private final Location loc;
    /**
     * Only the six-argument constructor sets this, and the shown factory methods always go through
     * the five-argument one, which passes false.
     */
    private final boolean isIntermediate;

    protected ContainerConnection(Endpoint srcPoint, Endpoint destPoint, Synchronicity synchronicity, String whereExpression,
            Location loc) throws ContainerConnectionException {
        this(srcPoint, destPoint, synchronicity, whereExpression, loc, false);
    }

    protected ContainerConnection(Endpoint srcPoint, Endpoint destPoint, Synchronicity synchronicity, String whereExpression,
            Location loc, boolean isIntermediate) throws ContainerConnectionException {
        // The message lists destination before source, matching the mapping string order.
        if (!srcPoint.isLocal() && !destPoint.isLocal()) {
            throw new ContainerConnectionException(Msg.format(
                "Problem with container connection {0}={1}: at least one endpoint must be local", destPoint, srcPoint));
        }
        this.srcEndpoint = srcPoint;
        this.destEndpoint = destPoint;
        this.synchronicity = synchronicity;
        // A null where expression becomes "", so equals and toString treat null and empty the
        // same.
        this.whereExpression = whereExpression == null ? "" : whereExpression;
        this.loc = loc;
        this.isIntermediate = isIntermediate;
    }

    public StreamTarget getConnection() {
        return connection;
    }

    public void setConnection(StreamTarget conn) {
        this.connection = conn;
    }

    public void init(ContainerManager cm) throws ContainerConnectionException, ContainerException {}

    public void resume(ContainerManager cm) {
    }

    /**
     * Both endpoints start before any wiring; started is set last, so if a step throws it stays
     * false and a later call retries the whole sequence.
     */
    public void start(ContainerManager cm) throws ContainerException {
        if (started)
            return;
        srcEndpoint.start(cm);
        destEndpoint.start(cm);

        // Container-side setup is only needed when both ends live in this server.
        if (isLocal()) {
            cm.setupLocalContainerConnection(this);
        }

        srcEndpoint.connectToDestStream(cm, this);
        started = true;
    }

    /**
     * started is cleared first, so it is false even if removing the target or stopping an endpoint
     * throws.
     */
    public void stop(ContainerManager cm) throws ContainerConnectionException, NonExistentContainerException {
        started = false;
        // Only a local source belongs to a container here, so only then is the connection removed
        // as that container's target.
        if (srcEndpoint.isLocal()) {
            Container srcContainer = cm.getContainer(((Endpoint.LocalEndpoint) srcEndpoint).getContainerName());
            srcContainer.callRemoveTarget(this);
        }

        srcEndpoint.stop(cm);
        destEndpoint.stop(cm);
    }

    public void suspend(ContainerManager cm) {}

    public Path getSourcePath() {
        return getSrcEndpoint().getPath();
    }

    public Path getDestPath() {
        return getDestEndpoint().getPath();
    }

    public String getWhereExpression() {
        return whereExpression;
    }

    public void setConnectionClass(Class<? extends StreamTarget> clazz) {
        this.clazz = clazz;
    }

    public Class<? extends StreamTarget> getConnectionClass() {
        return clazz;
    }

    /**
     * True only when both sides are local, which is stricter than having a local side.
     */
    public boolean isLocal() {
        return inThisServer(srcEndpoint) && inThisServer(destEndpoint);
    }

    /**
     * Prefers the source when both sides are local; the final branch cannot be reached for objects
     * built by the constructor, which rejects two remote endpoints.
     */
    public Endpoint.LocalEndpoint getLocalSide() {
        if (inThisServer(srcEndpoint)) {
            return (Endpoint.LocalEndpoint) srcEndpoint;
        } else if (inThisServer(destEndpoint)) {
            return (Endpoint.LocalEndpoint) destEndpoint;
        } else {
            throw new RuntimeException("no connection should have no local side.");
        }
    }

    private static boolean inThisServer(Endpoint connectionPoint) {
        return connectionPoint.isLocal();
    }


    /**
     * Not run by the constructor or factories; rejects identical endpoints, and connections inside
     * one container unless they are ASYNCHRONOUS.
     */
    public void validate() throws ContainerConnectionException {
        if (srcEndpoint.equals(destEndpoint)) {
            throw new ContainerConnectionException("Container Connection: source and destination must differ", this);
        }
        if (sameContainerContainerConnection() && synchronicity != Synchronicity.ASYNCHRONOUS)
            throw new ContainerConnectionException(
                    "Container Connection: connections within the same container must be ASYNCHRONOUS", this);
    }

    public boolean sameContainerContainerConnection() {
        return srcEndpoint.inSameContainer(destEndpoint);
    }

    public boolean equals(Object o) {
        if (o instanceof ContainerConnection) {
            ContainerConnection other = (ContainerConnection) o;
            return srcEndpoint.equals(other.srcEndpoint) && destEndpoint.equals(other.destEndpoint)
                    && synchronicity.equals(other.synchronicity) && Util.equals(whereExpression, other.whereExpression);
        }
        return false;
    }

    /**
     * Derived from toString, which covers both endpoints, the operator and the where expression,
     * the same parts equals compares.
     */
    public int hashCode() {
        if (!hasHash) {
            hash = toString().hashCode();
            hasHash = true;
        }
        return hash;
    }

    /**
     * Any object is accepted and compared by its own toString.
     */
    public int compareTo(Object other) {
        return toString().compareTo(other.toString());
    }

    /**
     * Remote endpoints are wrapped in parentheses, the form ENDPOINT_PATTERN parses back.
     */
    private static void appendStream(StringBuffer s, Endpoint endpoint) {
        boolean isRemote = !endpoint.isLocal();
        if (isRemote)
            s.append('(');
        s.append(endpoint);
        if (isRemote)
            s.append(')');
    }

    @Override
    public String toString() {
        // For a destination D, a remote source S and where expression x>1 this yields
        // D:=(S);where="x>1".
        StringBuffer s = new StringBuffer();
        appendStream(s, destEndpoint);
        s.append(getSynchronicity().OP);
        appendStream(s, srcEndpoint);
        if (!Util.isEmpty(whereExpression)) {
            s.append(";where=\"");
            s.append(whereExpression);
            s.append("\"");
        }
        return s.toString();
    }

    public Endpoint getDestEndpoint() {
        return destEndpoint;
    }

    public Endpoint getSrcEndpoint() {
        return srcEndpoint;
    }


    /**
     * Creates a <tt>ContainerConnection</tt> from the string representation of that
     * connection.
     * 
     * @param containerName The name of the container used as default for the endpoints.
     * @param containerConnectionMapping The mapping, start with dest stream, followed by one of two
     *            synchronicities, followed by the source.
     * @param whereExpression The where expression of the connection, may be null
     * @param confFile The Conf file for this application
     * @return a new ContainerConnection
     * @throws ContainerConnectionException If there's a problem with the connection.
     */
    public static ContainerConnection parseConnectionMapping(String containerName, String containerConnectionMapping,
            String whereExpression, ConfFile confFile) throws ContainerConnectionException, ContainerException {
        Matcher m;
        // The pattern is anchored at both ends, so the mapping is trimmed first; each endpoint is
        // trimmed again in newContainerConnection.
        containerConnectionMapping = containerConnectionMapping.trim();
        if (!(m = Pattern.compile(PATTERN).matcher(containerConnectionMapping)).matches()) {
            // Not completely valid expression!
            throw new ContainerConnectionException(Msg.format("Unable to parse stream mapping: {0}", containerConnectionMapping));
        }
        if (Msg.debug2()) {
            // Logs group 0, the whole match, followed by the three captured groups.
            for (int i = 0; i < m.groupCount() + 1; i++)
                Msg.debug2("group: {0}: {1}", i, m.group(i));
        }

        String destinationEndpoint = parseEndpoint(containerName, m.group(PatternGroups.DESTINATION_ENDPOINT));
        // Any operator other than ":=" means ASYNCHRONOUS; a remote endpoint still forces
        // SYNCHRONOUS later.
        Synchronicity synchronicity = Synchronicity.SYNCHRONOUS.OP.equals(m.group(PatternGroups.SYNCHRONICITY)) ? Synchronicity.SYNCHRONOUS
                : Synchronicity.ASYNCHRONOUS;
        String sourceEndpoint = parseEndpoint(containerName, m.group(PatternGroups.SOURCE_ENDPOINT));
        // A mapping string has no position in a file, hence Location.NOWHERE.
        return newContainerConnection(sourceEndpoint, destinationEndpoint, synchronicity, whereExpression, containerName,
                confFile, Location.NOWHERE);
    }

    /**
     * Strips the first and last character when the endpoint starts with '(', e.g. "(x)" becomes
     * "x"; an empty string is returned unchanged, and the container name is applied later by
     * Endpoint.newEndpoint as its default.
     */
    private static String parseEndpoint(String containerName, String e) {
        if (e.length() > 0) {
            if (e.charAt(0) == '(') {
                // Remote endpoint
                e = e.substring(1, e.length() - 1);
            }
        }
        return e;
    }

    public Synchronicity getSynchronicity() {
        return synchronicity;
    }

    public static ContainerConnection
            newContainerConnection(Element element, ConfFile confFile) throws StreamBaseException {
        // source and dest must be non-empty; the other attributes may be absent.
        Map<String, String> attrs = Xml.attributes(element, new String[] { "source", "dest", "synchronicity", "where",
                "container-name" }, new Xml.Flag[] { Xml.NON_EMPTY, Xml.NON_EMPTY, Xml.NOT_REQUIRED, Xml.NOT_REQUIRED,
                Xml.NOT_REQUIRED });
        String source = attrs.get("source");
        String dest = attrs.get("dest");
        String whereExpression = attrs.get("where");

        // Used when the attribute is absent or empty.
        Synchronicity synchronicity = Synchronicity.ASYNCHRONOUS;
        String stringSync = attrs.get("synchronicity");
        if (!Util.isEmpty(stringSync)) {
            try {
                // Matching ignores case, so "synchronous" gives SYNCHRONOUS; any other word
                // throws.
                synchronicity = Synchronicity.valueOf(stringSync.toUpperCase());
            } catch (IllegalArgumentException e) {
                throw new ContainerConnectionException(Msg.format("Invalid synchronicity: {0}", stringSync,
                        Arrays.asList(Synchronicity.values())));
            }
        }

        // The location comes from the XML node, so errors can point back into the configuration
        // file.
        return newContainerConnection(source, dest, synchronicity, whereExpression, attrs.get("container-name"), confFile,
                XmlLocation.forNode(element));

    }

    public static ContainerConnection newContainerConnection(String srcPoint, String destPoint, Synchronicity synchronicity,
            String whereExpression, String defaultContainerName, ConfFile confFile, Location loc)
            throws Endpoint.EndpointException, ContainerConnectionException {
        srcPoint = srcPoint.trim();
        destPoint = destPoint.trim();

        Endpoint srcEndpoint = Endpoint.newEndpoint(srcPoint, defaultContainerName, confFile);
        Endpoint destEndpoint = Endpoint.newEndpoint(destPoint, defaultContainerName, confFile);

        ContainerConnection conn;
        // The requested synchronicity is kept only when both ends are local; otherwise it becomes
        // SYNCHRONOUS, so synchronicity="asynchronous" with a remote source still renders ":=".
        // Two remote endpoints make the constructor throw.
        if (srcEndpoint.isLocal() && destEndpoint.isLocal())
            conn = new ContainerConnection(srcEndpoint, destEndpoint, synchronicity, whereExpression, loc);
        else
            conn = new ContainerConnection(srcEndpoint, destEndpoint, Synchronicity.SYNCHRONOUS, whereExpression, loc);
        return conn;
    }

    /**
     * Stops the source endpoint's thread first, then the destination's.
     */
    public void stopSyncThread(ContainerManager cm) throws NonExistentContainerException, StreamBaseException {
        srcEndpoint.stopSyncThread(cm);
        destEndpoint.stopSyncThread(cm);
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isIntermediate() {
        return isIntermediate;
    }

    @Override
    public Location getLocation() {
        return loc;
    }
}
