/*
 * Coerces a Java value into the class that a field of a given CompleteDataType stores. convert
 * switches on the data type and tries the accepted source classes in turn; a matching case
 * returns, and any other case breaks out to one shared TupleException naming the field and the
 * value's class. Numeric text goes through parse, which trims it and turns NumberFormatException
 * into TupleException. Tuple and list values are converted recursively, and list elements are
 * reported under the field name with "[]" appended.
 */
package com.melnodor.sb;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Converts Java values to the class that a field of a given type holds, as
 * {@link Tuple#setField(Schema.Field, Object)} does.
 */
final class TupleConverter {
    private TupleConverter() {
    }

    /**
     * The value converted to the Java class of type (Boolean, Integer, Long, Double, String,
     * Timestamp, ByteArrayView, Tuple, List, Function); null stays null.
     *
     * @throws TupleException when the value cannot be converted without loss
     */
    static Object convert(CompleteDataType type, Object v, String fieldName) throws TupleException {
        // Null is accepted for every type, so whether a field may be null is left to the caller.
        if (v == null)
            return null;
        switch (type.getDataType()) {
        case BOOL:
            if (v instanceof Boolean)
                return v;
            // Only "true" or "false" pass, in any case and with surrounding whitespace; "1" or
            // "yes" reach the error below.
            if (v instanceof CharSequence) {
                String s = v.toString().trim();
                if (s.equalsIgnoreCase("true"))
                    return Boolean.TRUE;
                if (s.equalsIgnoreCase("false"))
                    return Boolean.FALSE;
            }
            break;
        case INT:
            if (v instanceof Integer)
                return v;
            if (v instanceof Short || v instanceof Byte)
                return ((Number) v).intValue();
            // A Long passes only when it survives the narrowing; 3000000000L narrows to
            // -1294967296, so it is rejected. Doubles are never accepted for INT.
            if (v instanceof Long && (Long) v == ((Long) v).intValue())
                return ((Long) v).intValue();
            if (v instanceof CharSequence)
                return parse(v, fieldName, type, s -> Integer.valueOf(s));
            break;
        case LONG:
            if (v instanceof Long)
                return v;
            if (v instanceof Integer || v instanceof Short || v instanceof Byte)
                return ((Number) v).longValue();
            if (v instanceof CharSequence)
                return parse(v, fieldName, type, s -> Long.valueOf(s));
            break;
        case DOUBLE:
            if (v instanceof Double)
                return v;
            // Any Number is taken through doubleValue, including Long and BigDecimal.
            if (v instanceof Number)
                return ((Number) v).doubleValue();
            if (v instanceof CharSequence)
                return parse(v, fieldName, type, s -> Double.valueOf(s));
            break;
        case STRING:
            if (v instanceof String)
                return v;
            if (v instanceof CharSequence)
                return v.toString();
            // Numbers, booleans and timestamps use their toString; other classes are rejected.
            if (v instanceof Number || v instanceof Boolean || v instanceof Timestamp)
                return v.toString();
            break;
        case TIMESTAMP:
            if (v instanceof Timestamp)
                return v;
            if (v instanceof Date)
                return Timestamp.msecs(Timestamp.ABSOLUTE, ((Date) v).getTime());
            if (v instanceof CharSequence)
                return Timestamp.fromString(v.toString());
            break;
        case BLOB:
            if (v instanceof ByteArrayView)
                return v;
            if (v instanceof byte[])
                return ByteArrayView.makeView((byte[]) v);
            // Text is stored as its UTF-8 bytes.
            if (v instanceof CharSequence)
                return ByteArrayView.makeView(v.toString().getBytes(StandardCharsets.UTF_8));
            break;
        case TUPLE:
        case CAPTURE:
            if (v instanceof Tuple) {
                Tuple t = (Tuple) v;
                // For CAPTURE any tuple is returned unchanged, with no schema check.
                if (type.getDataType() == DataType.CAPTURE)
                    return t;
                Schema s = type.getSchema();
                // A tuple already in the schema, or in one with the same fields, is returned as
                // is, not copied.
                if (t.getSchema() == s || t.getSchema().sameFieldsAs(s))
                    return t;
                // Otherwise the fields are copied by name into a new tuple; every source field
                // must exist in the target, and target fields missing from the source keep what
                // createTuple gave them.
                Tuple ret = s.createTuple();
                for (Schema.Field f : t.getSchema().fields()) {
                    Schema.Field g = s.findField(f.getName());
                    if (g == null)
                        throw new TupleException("Field \"" + fieldName + "\": field \"" + f.getName()
                            + "\" of the tuple is not in schema " + s.toHumanString());
                    ret.setField(g, t.getField(f));
                }
                return ret;
            }
            break;
        case LIST:
            if (v instanceof List || v instanceof Object[]) {
                // Arrays are wrapped as a list, so they always go through the rebuild below.
                List<?> src = v instanceof List ? (List<?>) v : java.util.Arrays.asList((Object[]) v);
                CompleteDataType et = type.getElementType();
                boolean same = true;
                // same stays true only if every non-null element is already an instance of the
                // element type's Java class.
                for (Object o : src)
                    if (o != null && !et.getDataType().getJavaClass().isInstance(o)) {
                        same = false;
                        break;
                    }
                // The original list is returned only when its elements need no work; nested tuples
                // may need remapping to their schema, and nested lists need their own elements
                // checked. For example, a List of Integer for a list of LONG is rebuilt as Longs.
                if (same && v instanceof List && et.getDataType() != DataType.TUPLE
                    && et.getDataType() != DataType.LIST)
                    return v;
                List<Object> ret = new ArrayList<Object>(src.size());
                for (Object o : src)
                    ret.add(convert(et, o, fieldName + "[]"));
                return ret;
            }
            break;
        case FUNCTION:
            if (v instanceof Function)
                return v;
            break;
        default:
            break;
        }
        // The message includes the value's toString, not just its class.
        throw new TupleException("Field \"" + fieldName + "\" of type " + type.toHumanString()
            + " cannot take a value of class " + v.getClass().getName() + " (" + v + ")");
    }

    private interface Parser {
        Object parse(String s);
    }

    private static Object parse(Object v, String fieldName, CompleteDataType type, Parser p) throws TupleException {
        // Trimming lets " 42 " parse, while "4.0" still fails Integer.valueOf and becomes a
        // TupleException.
        String s = v.toString().trim();
        try {
            return p.parse(s);
        } catch (NumberFormatException e) {
            throw new TupleException("Field \"" + fieldName + "\" of type " + type.toHumanString()
                + " cannot take the value \"" + s + "\"");
        }
    }
}
