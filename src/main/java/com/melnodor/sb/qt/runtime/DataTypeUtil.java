package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * A utility class to help with Datatypes
 */
public class DataTypeUtil {
    /**
     * The constructor is private because this is a utility class
     */
    private DataTypeUtil() {

    }

    /**
     * Creates a field with the given name, and the CompleteDataType
     * of o.
     * @param name the name of the field
     * @param o the Object whose field we wish to create
     * @return a field for the given object
     */
    public static Schema.Field createField(String name, Object o) {
        return new Schema.Field(name, getCompleteDataType(o));
    }

    /**
     * Gets the CompleteDataType of an Object
     * @param o the Object whose complete data type we want to find
     * @return the CompleteDataType of an Object
     */
    public static CompleteDataType getCompleteDataType(Object o) {
        if (o instanceof Boolean) {
            return CompleteDataType.forBool();
        }
        if (o instanceof Integer) {
            return CompleteDataType.forInt();
        }
        if (o instanceof Long) {
            return CompleteDataType.forLong();
        }
        if (o instanceof Double) {
            return CompleteDataType.forDouble();
        }
        if (o instanceof Timestamp) {
            return CompleteDataType.forTimestamp();
        }
        if (o instanceof String) {
            return CompleteDataType.forString();
        }
        if (o instanceof ByteArrayView) {
            return CompleteDataType.forBlob();
        }
        // A tuple's type carries that tuple's own schema.
        if (o instanceof Tuple) {
            Tuple t = (Tuple)o;
            return CompleteDataType.forTuple(t.getSchema());
        }
        // The element type comes from the first element only; [1, 2L] gives a list of int. Nested
        // lists recurse, so [[1]] gives a list of list of int.
        if (o instanceof List) {
            List<?> l = (List<?>)o;
            // An empty list has no element to infer from and always throws.
            if (l.isEmpty()) {
                throw new RuntimeException("Cannot infer the type of an empty list");
            }
            CompleteDataType elemType = getCompleteDataType(l.get(0));
            return CompleteDataType.forList(elemType);
        }
        // A null argument matches no case, so o.getClass() throws NullPointerException here.
        throw new RuntimeException(Msg.format("Object of type {0} not implemented in DataTypeUtil", o.getClass()));
    }
}
