/*
 * Records the runtime facts about one stream, which are fixed when it is built. Path, schema and
 * direction are read through to props. It also holds two pieces of mutable state: a counter for
 * tuple ids that is safe across threads, and an XML form of the properties that is built on first
 * use. getConnectionFilter and getConnectionWhere return the same field.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Xml;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the runtime knows about one stream of a module (for one capture strategy): its
 * properties (path, schema, direction), whether clients may dequeue from it, its scope, the
 * enqueuer clients use to write to it, and the counter of the ids of the tuples it emits.
 */
public class StreamInfo {
    private final Module module;
    private final StreamProperties props;
    private final boolean dequeueable;
    private final boolean internallyGenerated;
    private final boolean multipleTargets;
    private final Module.Scope scope;
    private final Enqueuer enqueuer;
    private final String connection;
    private final String connectionWhere;
    /**
     * An AtomicInteger, so threads emitting at the same time get different ids. getAndIncrement
     * wraps from Integer.MAX_VALUE to Integer.MIN_VALUE.
     */
    private final AtomicInteger nextTupleId = new AtomicInteger(1);
    /**
     * This field is volatile so that a string built by one thread is seen by others. It stays null
     * until getStreamPropertiesXmlText first runs.
     */
    private volatile String propsXml;

    public StreamInfo(Module module, StreamProperties props, boolean isDequeueable, boolean isInternallyGenerated,
                      boolean hasMultipleTargets, Module.Scope scope, Enqueuer enqueuer, String connection,
                      String connectionWhere) {
        this.module = module;
        this.props = props;
        this.dequeueable = isDequeueable;
        this.internallyGenerated = isInternallyGenerated;
        this.multipleTargets = hasMultipleTargets;
        this.scope = scope;
        this.enqueuer = enqueuer;
        this.connection = connection;
        this.connectionWhere = connectionWhere;
    }

    public Module getModule() {
        return module;
    }

    public StreamProperties getProps() {
        return props;
    }

    public Path getPath() {
        return props.getPath();
    }

    public Schema getSchema() {
        return props.getSchema();
    }

    public boolean isInputStream() {
        return props.isInputStream();
    }

    public boolean isOutputStream() {
        return props.isOutputStream();
    }

    public boolean isDequeueable() {
        return dequeueable;
    }

    public boolean isInternallyGenerated() {
        return internallyGenerated;
    }

    public boolean hasMultipleTargets() {
        return multipleTargets;
    }

    public Module.Scope getScope() {
        return scope;
    }

    /** @return the enqueuer clients write to the stream through, or null when it takes no input */
    public Enqueuer getEnqueuer() {
        return enqueuer;
    }

    /** @return the container connection expression feeding the stream, or null */
    public String getConnection() {
        return connection;
    }

    /** @return the filter predicate of the container connection feeding the stream, or null */
    public String getConnectionFilter() {
        return connectionWhere;
    }

    public String getConnectionWhere() {
        return connectionWhere;
    }

    /** @return the id for the next tuple the stream emits (ids start at 1 and increase by 1) */
    public int getNextTupleId() {
        // The first call returns 1 and the second returns 2.
        return nextTupleId.getAndIncrement();
    }

    /** @return the stream properties as XML text, as clients receive them */
    public String getStreamPropertiesXmlText() {
        // The field is read once into a local, so the null check and the return use the same
        // value. Two threads racing here may both serialise, and the field ends up holding one of
        // their results.
        String xml = propsXml;
        if (xml == null) {
            xml = Xml.serialize(props.as_xml());
            propsXml = xml;
        }
        return xml;
    }

    @Override
    public String toString() {
        // The text includes only props and scope.
        return "StreamInfo[" + props + ", scope=" + scope + "]";
    }
}
