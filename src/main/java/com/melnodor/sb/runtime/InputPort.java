/*
 * An input port that also acts as a tuple item, exposing the tuple handle under which its operator
 * sees incoming tuples.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;

/**
 * An input port of a {@link Box}. It carries the tuple handle under which the operator sees the
 * tuples arriving on it (by default that of the stream); as a tuple item it has the stream's
 * schema and that handle.
 */
public class InputPort extends Port implements TupleItem {
    private final TupleHandle tupleHandle;

    public InputPort(Box box, int portNumber, Stream stream, TupleHandle tupleHandle) {
        super(box, portNumber, stream, null);
        this.tupleHandle = tupleHandle;
    }

    public InputPort(Box box, int portNumber, Stream stream) {
        // With no handle given, the stream's own handle is used, or null when the port has no
        // stream.
        this(box, portNumber, stream, stream == null ? null : stream.getTupleHandle());
    }

    /** A port of a module reference, bound to the input stream innerName of the module. */
    public InputPort(Box box, int portNumber, Stream stream, String innerName) {
        // The inner stream name goes to Port, while the handle still comes from the outer stream,
        // as in the constructor above.
        super(box, portNumber, stream, innerName);
        this.tupleHandle = stream == null ? null : stream.getTupleHandle();
    }

    public TupleHandle getTupleHandle() {
        return tupleHandle;
    }

    @Override
    public boolean isInput() {
        return true;
    }
}
