/*
 * Maps capture names to the schemas they stand for, kept in a TreeMap so that iteration follows
 * name order and equality compares bindings. EMPTY refuses additions. makeForTopLevel binds each
 * named schema to its own name. getCaptureMapping resolves a capture-typed field through the map.
 */
package com.melnodor.sb.internal;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;

/**
 * The schemas that the capture names of a module stand for ("@name" to the fields it captured).
 * Equal when the bindings are equal.
 */
public class CapturedSchemas extends TreeMap<String, Schema> {
    private static final long serialVersionUID = 1L;

    /** No bindings; read-only. */
    public static final CapturedSchemas EMPTY = new CapturedSchemas() {
        private static final long serialVersionUID = 1L;

        @Override
        public Schema put(String key, Schema value) {
            throw new UnsupportedOperationException("CapturedSchemas.EMPTY is read-only");
        }

        @Override
        public void putAll(Map<? extends String, ? extends Schema> m) {
            if (!m.isEmpty())
                throw new UnsupportedOperationException("CapturedSchemas.EMPTY is read-only");
        }
    };

    public CapturedSchemas() {
    }

    /** A copy of other. */
    public CapturedSchemas(Map<String, Schema> other) {
        super(other);
    }

    /**
     * The bindings at the top level of an application, where nothing is captured: each named
     * schema given stands for itself under its own name.
     */
    public static CapturedSchemas makeForTopLevel(Collection<Schema> schemas) {
        // The method works as follows: a null collection gives an empty map, and null or unnamed
        // schemas are skipped. When two schemas share a name, the later one replaces the earlier.
        CapturedSchemas ret = new CapturedSchemas();
        if (schemas != null)
            for (Schema s : schemas)
                if (s != null && s.getName() != null)
                    ret.put(s.getName(), s);
        return ret;
    }

    /** Binds a capture name; source names what the binding came from, for the caller's messages. */
    public void putWithSource(String captureName, Schema schema, String source) {
        // As with put, a second binding for the same name replaces the first.
        put(captureName, schema);
    }

    /** The schema a capture field stands for, or null when it is unbound or not a capture field. */
    public Schema getCaptureMapping(Schema.Field f) {
        if (f == null || f.getDataType() != DataType.CAPTURE)
            return null;
        // The cast is only reached after the data-type check, and the capture name is then looked
        // up in this map.
        return get(((CompleteDataType.CaptureType) f.getCompleteDataType()).getCaptureName());
    }
}
