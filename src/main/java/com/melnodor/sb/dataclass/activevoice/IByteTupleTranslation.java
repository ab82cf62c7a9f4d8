/*
 * Converts one data class to and from Tuple objects and byte form. The two abstract transform
 * methods do the tuple conversion. The byte defaults go through a whole Tuple each way, first
 * building the tuple and then copying its bytes or fields.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;

/**
 * Moves the fields of one generated data class to and from tuples and the binary tuple format.
 * One generated class (Translation_&lt;class key&gt;, beside the data class) implements it per data
 * class; UtilClasses finds it by name.
 */
public interface IByteTupleTranslation {

    /** The schema of the tuples this translation reads and writes. */
    Schema getSchema();

    /** A new tuple holding the data class's fields. */
    Tuple transform(IDataClassBase dcb, CaptureManager captureManager) throws StreamBaseException;

    /**
     * Writes the fields in binary tuple form (the layout of com.melnodor.sb.Schema); returns the
     * number of bytes written.
     */
    default int transform(IDataClassBase dcb, ByteOrderedDataOutput buffer, int tupleId) throws StreamBaseException {
        // Builds a tuple with no capture manager, converts it in the buffer's byte order, and
        // writes all its bytes; tupleId is not used by this default.
        byte[] bytes = transform(dcb, (CaptureManager) null).toBytes(buffer.getByteOrder());
        buffer.write(bytes, 0, bytes.length);
        return bytes.length;
    }

    /**
     * Reads the fields from binary tuple form at position; returns the number of bytes read (the
     * Enqueuer reads tuples back to back by adding it to the position).
     */
    default int transform(IDataClassBase dcb, byte[] array, ByteArrayUtils bau, int position, RuntimeEnv env)
            throws StreamBaseException {
        // The tuple is read at position in bau's byte order and copied into dcb with no capture
        // manager.
        Tuple t = getSchema().createTuple(array, position, bau.getOrder());
        transform(dcb, null, t, env);
        // The byte count is found by serializing the tuple again in the same order, not from the
        // read itself.
        return t.toBytes(bau.getOrder()).length;
    }

    /** Sets the data class's fields from the tuple. */
    void transform(IDataClassBase dcb, CaptureManager captureManager, Tuple tuple, RuntimeEnv env) throws StreamBaseException;
}
