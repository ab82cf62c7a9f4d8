package com.melnodor.sb.util;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

/** Conversions of values to the Java form of a tuple field type. */
public final class TypeRegistries {

    private TypeRegistries() {
    }

    /**
     * The value (typically text, e.g. from a command line) as the Java value of the type, with the
     * conversions of a tuple field of that type (numbers parsed or widened, "true"/"false",
     * timestamps, lists). name is used in the error message.
     *
     * @throws TupleException when the value does not convert
     */
    public static Object swizzleToType(String name, CompleteDataType type, Object value) throws TupleException {
        if (value == null)
            return null;
        Tuple t = new Schema(null, new Schema.Field(Util.forceValidIdentifier(name), type)).createTuple();
        t.setField(0, value);
        return t.getField(0);
    }
}
