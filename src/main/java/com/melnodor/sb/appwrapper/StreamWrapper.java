/*
 * Adapts a Stream to the item view and adds whether the stream is declared as an input or an
 * output. Streams are never imported, so their import details are fixed.
 */
package com.melnodor.sb.appwrapper;

import com.melnodor.sb.Schema;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.Stream;

/** A stream of an application. */
public class StreamWrapper extends AppItemWrapper {
    private final Stream stream;

    public StreamWrapper(Stream stream) {
        this.stream = stream;
    }

    @Override
    public String getName() {
        return stream.getName();
    }

    /** Streams are not imported, so the original name is the name. */
    @Override
    public String getOriginalName() {
        return stream.getName();
    }

    @Override
    public String getImportedFrom() {
        return null;
    }

    @Override
    public Schema getSchema() {
        return stream.getSchema();
    }

    /**
     * True only for a stream declared as input; a stream may be neither input nor output.
     */
    public boolean isInput() {
        return stream.isExplicitInputStream();
    }

    public boolean isOutput() {
        return stream.isExplicitOutputStream();
    }

    @Override
    public String getKind() {
        return "stream";
    }

    @Override
    public Item getItem() {
        return stream;
    }

    @Override
    public String toString() {
        return "stream " + getName();
    }
}
