/*
 * Describes one stream to clients as an immutable value: its path, schema, direction flags and
 * capture strategy, with a null strategy turned into FLATTEN. getHash digests the path, the schema
 * hash and the strategy once and caches the result; getHashObject and the XML form show it as hex.
 * as_xml writes the XML form, and the Element constructor reads it back through read. read
 * rebuilds the schema with SchemaUtil and ignores the stored hash, so the hash always comes from
 * the fields.
 */
package com.melnodor.sb;

import java.io.Serializable;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.melnodor.sb.util.Path;

/**
 * What a client needs to know of a stream: its path in the server, its schema, whether it is an
 * input and/or output stream, and how capture fields are shown. The hash (of path, schema and
 * capture strategy) names the stream in the binary protocol.
 * <p>
 * XML form: &lt;stream name="path" input="true" output="false" capture-transform="FLATTEN"
 * hash="hex"&gt;&lt;schema&gt;...&lt;/schema&gt;&lt;/stream&gt;
 */
public class StreamProperties implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Path path;
    private final Schema schema;
    private final boolean inputStream;
    private final boolean outputStream;
    private final CaptureTransformStrategy captureTransformStrategy;
    /**
     * Transient, so it is null again after deserialization and getHash recomputes it on first use.
     */
    private transient byte[] hash;

    public StreamProperties(Path path, Schema schema, boolean inputStream, boolean outputStream,
        CaptureTransformStrategy captureTransformStrategy) {
        this.path = path;
        this.schema = schema;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        this.captureTransformStrategy = captureTransformStrategy == null ? CaptureTransformStrategy.FLATTEN
            : captureTransformStrategy;
    }

    public StreamProperties(String path, Schema schema, boolean inputStream, boolean outputStream,
        CaptureTransformStrategy captureTransformStrategy) {
        this(new Path(path), schema, inputStream, outputStream, captureTransformStrategy);
    }

    public Path getPath() {
        return path;
    }

    /** The path as text, e.g. "default.in". */
    public String getQualifiedName() {
        return path.toString();
    }

    /** The last part of the path: the stream's own name. */
    public String getName() {
        return path.getLastComponent();
    }

    public Schema getSchema() {
        return schema;
    }

    public boolean isInputStream() {
        return inputStream;
    }

    public boolean isOutputStream() {
        return outputStream;
    }

    public CaptureTransformStrategy getCaptureTransformStrategy() {
        return captureTransformStrategy;
    }

    /** A 16-byte digest of the path, the schema's hash and the capture strategy. */
    public byte[] getHash() {
        // Computed on the first call only; the fields it reads are final, so later calls return
        // the cached digest.
        if (hash == null) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(getQualifiedName().getBytes(StandardCharsets.UTF_8));
                // A zero byte marks the end of the path text before the schema hash bytes follow.
                md.update((byte) 0);
                md.update(schema.getHash());
                md.update(captureTransformStrategy.name().getBytes(StandardCharsets.UTF_8));
                hash = md.digest();
            } catch (NoSuchAlgorithmException e) {
                // Rethrown unchecked so that getHash and its callers need no throws clause.
                throw new StreamBaseRuntimeException("MD5 is not available", e);
            }
        }
        return hash;
    }

    /** The hash in hexadecimal, for use as a key. */
    public String getHashObject() {
        StringBuilder sb = new StringBuilder();
        for (byte b : getHash())
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** This stream as the root of a new XML document, with its schema. */
    public Document as_xml() {
        return as_xml(true);
    }

    /** This stream as the root of a new XML document; the schema included when asked. */
    public Document as_xml(boolean includeSchema) {
        Document doc = Schema.newDocument();
        Element e = doc.createElement("stream");
        e.setAttribute("name", getQualifiedName());
        e.setAttribute("input", Boolean.toString(inputStream));
        e.setAttribute("output", Boolean.toString(outputStream));
        e.setAttribute("capture-transform", captureTransformStrategy.name());
        e.setAttribute("hash", getHashObject());
        if (includeSchema)
            e.appendChild(schema.toElement(doc));
        doc.appendChild(e);
        return doc;
    }

    /** Reads the XML form (the schema must be included). */
    public StreamProperties(Element e) throws StreamBaseException {
        // A constructor must call this(...) first, so parsing happens in the static read and the
        // private copy constructor takes over its fields.
        this(read(e));
    }

    private StreamProperties(StreamProperties p) {
        this(p.path, p.schema, p.inputStream, p.outputStream, p.captureTransformStrategy);
    }

    private static StreamProperties read(Element e) throws StreamBaseException {
        Element se = Schema.child(e, "schema");
        if (se == null)
            throw new XmlInterpretationException("Stream properties without a schema");
        CaptureTransformStrategy cts = CaptureTransformStrategy.FLATTEN;
        if (e.hasAttribute("capture-transform"))
            cts = CaptureTransformStrategy.valueOf(e.getAttribute("capture-transform"));
        // The hash attribute is not read. Input and output default to false, since DOM returns an
        // empty string for a missing attribute and parseBoolean reads that as false.
        return new StreamProperties(new Path(e.getAttribute("name")), SchemaUtil.createSchema(se, ByteOrder.nativeOrder(), null),
            Boolean.parseBoolean(e.getAttribute("input")), Boolean.parseBoolean(e.getAttribute("output")), cts);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StreamProperties))
            return false;
        StreamProperties p = (StreamProperties) o;
        // Schemas count as equal when sameFieldsAs holds, not by their identity.
        return path.equals(p.path) && schema.sameFieldsAs(p.schema) && inputStream == p.inputStream
            && outputStream == p.outputStream && captureTransformStrategy == p.captureTransformStrategy;
    }

    @Override
    public int hashCode() {
        // Only the path and the field count feed the hash, so streams that differ only in flags or
        // strategy share a hash code yet stay unequal.
        return path.hashCode() * 31 + schema.getFieldCount();
    }

    @Override
    public String toString() {
        return getQualifiedName() + " " + schema.toHumanString();
    }
}
