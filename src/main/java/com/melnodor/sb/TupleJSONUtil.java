/*
 * Converts tuples and typed values to JSON text and back using fastjson. Writing builds the text
 * directly in a StringBuilder through appendTuple and appendValue, and calls fastjson only to
 * quote strings and to build function objects; Options choose object or array layout and whether
 * nulls appear. Reading parses with fastjson and then walks the schema with toTuple and toValue,
 * converting only what JSON cannot express directly (blobs, integer widths, functions) and
 * returning other values as parsed for setField to handle. A loose flag is carried through the
 * reading calls; it decides whether unknown names are skipped and whether non-string values are
 * accepted for strings.
 */
package com.melnodor.sb;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

/**
 * Tuples and values to and from JSON. A tuple is a JSON object keyed by field name (see
 * {@link Options}) or an array of its values; a list is an array; a timestamp is its text (see {@link Timestamp}); a blob is Base64 text; a
 * function is an object of "name", "environment" and "body". Reading accepts a tuple as an
 * object (fields by name) or an array (fields by position), and values of other JSON types where
 * they convert (see {@link Tuple#setField(Schema.Field, Object)}).
 */
public final class TupleJSONUtil {
    private TupleJSONUtil() {
    }

    public enum Options {
        /** Write null fields (as JSON null) instead of leaving them out. */
        INCLUDE_NULL_FIELDS,
        /** Write tuples as objects keyed by field name; without it, as arrays of values in field order. */
        PREFER_MAP
    }

    // ------------------------------------------------------------------ writing

    /** The tuple as JSON. */
    public static String toJSONString(Tuple t, Set<Options> options) {
        // A TupleException from reading a field is wrapped as unchecked, so the public writers
        // declare nothing.
        StringBuilder sb = new StringBuilder();
        try {
            appendTuple(sb, t, options);
        } catch (TupleException e) {
            throw new StreamBaseRuntimeException("Unable to read tuple", e);
        }
        return sb.toString();
    }

    /** The tuple as a JSON object of its non-null fields. */
    public static String toJSONMapString(Tuple t) {
        // INCLUDE_NULL_FIELDS is absent, so null fields are left out.
        return toJSONString(t, EnumSet.of(Options.PREFER_MAP));
    }

    /** A value of the given type as JSON. */
    public static String typeObjectToJsonString(CompleteDataType type, Object value, Set<Options> options) {
        StringBuilder sb = new StringBuilder();
        try {
            appendValue(sb, type, value, options);
        } catch (TupleException e) {
            throw new StreamBaseRuntimeException("Unable to read tuple", e);
        }
        return sb.toString();
    }

    private static void appendTuple(StringBuilder sb, Tuple t, Set<Options> options) throws TupleException {
        boolean map = options.contains(Options.PREFER_MAP);
        // In array form nulls are always written, which keeps positions aligned with field
        // indices; nulls only matters in map form.
        boolean nulls = options.contains(Options.INCLUDE_NULL_FIELDS);
        sb.append(map ? '{' : '[');
        boolean first = true;
        for (Schema.Field f : t.getSchema().fields()) {
            Object v = t.getField(f);
            if (v == null && map && !nulls)
                continue;
            if (!first)
                sb.append(',');
            first = false;
            if (map)
                sb.append(JSON.toJSONString(f.getName())).append(':');
            appendValue(sb, f.getCompleteDataType(), v, options);
        }
        sb.append(map ? '}' : ']');
    }

    private static void appendValue(StringBuilder sb, CompleteDataType type, Object v, Set<Options> options)
        throws TupleException {
        if (v == null) {
            sb.append("null");
            return;
        }
        switch (type.getDataType()) {
        case BOOL:
        case INT:
        case LONG:
            sb.append(v);
            break;
        case DOUBLE: {
            double d = ((Number) v).doubleValue();
            // NaN and infinities are not valid JSON numbers, so they are written as quoted text;
            // for example, 1.0 / 0 becomes "Infinity" in quotes.
            sb.append(Double.isNaN(d) || Double.isInfinite(d) ? JSON.toJSONString(String.valueOf(d)) : String.valueOf(d));
            break;
        }
        case STRING:
            sb.append(JSON.toJSONString(v.toString()));
            break;
        case TIMESTAMP:
            sb.append(JSON.toJSONString(v.toString()));
            break;
        case BLOB:
            // Blobs are written as the Base64 of a copy of their bytes.
            sb.append(JSON.toJSONString(Base64.getEncoder().encodeToString(((ByteArrayView) v).copyBytes())));
            break;
        case TUPLE:
        // A capture value is written exactly like a nested tuple.
        case CAPTURE:
            appendTuple(sb, (Tuple) v, options);
            break;
        case LIST: {
            sb.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first)
                    sb.append(',');
                first = false;
                appendValue(sb, type.getElementType(), o, options);
            }
            sb.append(']');
            break;
        }
        case FUNCTION: {
            Function fn = (Function) v;
            // The ordered JSONObject keeps the keys in the order name, environment, body.
            JSONObject o = new JSONObject(true);
            if (fn.getName() != null)
                o.put("name", fn.getName());
            if (fn.getEnvironmentBindings() != null)
                o.put("environment", JSON.parse(toJSONString(fn.getEnvironmentBindings(), EnumSet.of(Options.PREFER_MAP))));
            o.put("body", fn.getStringRep());
            sb.append(o.toJSONString());
            break;
        }
        default:
            // Other types are written as their quoted toString.
            sb.append(JSON.toJSONString(v.toString()));
        }
    }

    // ------------------------------------------------------------------ reading

    /** The tuples of a JSON array of tuples (or one tuple). */
    public static List<Tuple> getTuplesFromJSON(Schema schema, String json) throws StreamBaseException {
        // A top-level array is taken as a list of tuples unless looksLikeOneTuple decides it holds
        // one tuple's values: [1,"a"] gives one tuple, [[1,"a"],[2,"b"]] gives two, and [] gives
        // none for a schema with fields. Any other JSON gives exactly one tuple, and null gives a
        // fresh, unset tuple.
        Object parsed = parse(json);
        List<Tuple> ret = new ArrayList<Tuple>();
        if (parsed instanceof JSONArray && !looksLikeOneTuple(schema, (JSONArray) parsed)) {
            for (Object o : (JSONArray) parsed)
                ret.add(toTuple(schema, o, false));
        } else {
            ret.add(toTuple(schema, parsed, false));
        }
        return ret;
    }

    /** Whether an array holds one tuple's values by position rather than several tuples. */
    private static boolean looksLikeOneTuple(Schema schema, JSONArray a) {
        // Any object or array element means the array holds several tuples, so [{"x":1}] is a list
        // of one tuple.
        for (Object o : a)
            if (o instanceof JSONObject || o instanceof JSONArray)
                return false;
        // An empty array counts as one tuple only for a schema with no fields.
        return !a.isEmpty() || schema.getFieldCount() == 0;
    }

    /** A tuple of the schema from JSON text; unknown field names are errors. */
    public static Tuple getTupleFromJSON(Schema schema, String json) throws StreamBaseException {
        return toTuple(schema, parse(json), false);
    }

    /**
     * Sets the fields of a tuple from a JSON object; names the schema lacks are ignored, fields
     * not named are left as they are.
     */
    public static void setTupleFromJSONLoose(Tuple t, String json) throws StreamBaseException {
        // Unlike getTupleFromJSON, the values are converted with loose set, so unknown names
        // inside nested tuples are skipped too.
        Object parsed = parse(json);
        if (!(parsed instanceof JSONObject))
            throw new TupleException("Expected a JSON object for a tuple, found: " + json);
        for (Map.Entry<String, Object> e : ((JSONObject) parsed).entrySet()) {
            Schema.Field f = t.getSchema().findField(e.getKey());
            if (f != null)
                t.setField(f, toValue(f.getCompleteDataType(), e.getValue(), true));
        }
    }

    /** A function value read from its JSON form; a bad form gives an unchecked exception. */
    public static Function readFunctionFromJSONCatchException(CompleteDataType type, Object json) {
        try {
            // Accepts raw JSON text or an already parsed value; text that parses to a plain JSON
            // string yields a function made of a body only.
            return (Function) toValue(type, json instanceof String ? parse((String) json) : json, false);
        } catch (StreamBaseException e) {
            throw new StreamBaseRuntimeException(e.getMessage(), e);
        }
    }

    private static Object parse(String json) throws StreamBaseException {
        try {
            return JSON.parse(json);
        } catch (JSONException e) {
            // fastjson's unchecked JSONException becomes a checked TupleException.
            throw new TupleException("Bad JSON: " + e.getMessage(), e);
        }
    }

    private static Tuple toTuple(Schema schema, Object o, boolean loose) throws StreamBaseException {
        // For an object, fields are set by name, and unknown names are errors unless loose. For an
        // array, fields are set by position: with 3 fields, [1,2] sets fields 0 and 1 and leaves
        // field 2 untouched, while 4 values are an error. Null leaves the fresh tuple as created.
        Tuple t = schema.createTuple();
        if (o instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) o).entrySet()) {
                Schema.Field f = schema.findField(e.getKey());
                if (f == null) {
                    if (loose)
                        continue;
                    throw new TupleException("Field \"" + e.getKey() + "\" is not in schema " + schema.toHumanString());
                }
                t.setField(f, toValue(f.getCompleteDataType(), e.getValue(), loose));
            }
        } else if (o instanceof JSONArray) {
            JSONArray a = (JSONArray) o;
            if (a.size() > schema.getFieldCount())
                throw new TupleException("JSON array of " + a.size() + " values for schema " + schema.toHumanString());
            for (int i = 0; i < a.size(); i++) {
                Schema.Field f = schema.getField(i);
                t.setField(f, toValue(f.getCompleteDataType(), a.get(i), loose));
            }
        } else if (o != null) {
            throw new TupleException("Expected a JSON object or array for a tuple of schema " + schema.toHumanString()
                + ", found: " + o);
        }
        return t;
    }

    private static Object toValue(CompleteDataType type, Object o, boolean loose) throws StreamBaseException {
        // JSON null maps to a null field for every type.
        if (o == null)
            return null;
        switch (type.getDataType()) {
        case TUPLE:
            return toTuple(type.getSchema(), o, loose);
        case LIST: {
            // JSONArray is a Collection, so any JSON array passes; each element is converted with
            // the element type.
            if (!(o instanceof Collection))
                throw new TupleException("Expected a JSON array for a value of type " + type.toHumanString());
            List<Object> l = new ArrayList<Object>();
            for (Object e : (Collection<?>) o)
                l.add(toValue(type.getElementType(), e, loose));
            return l;
        }
        case BLOB:
            if (o instanceof String) {
                try {
                    // Text is decoded as Base64 first, and only text that is not valid Base64 is
                    // kept as its own characters; for example, "abcd" decodes to 3 bytes.
                    return ByteArrayView.makeView(Base64.getDecoder().decode((String) o));
                } catch (IllegalArgumentException e) {
                    return ByteArrayView.makeView((String) o);
                }
            }
            break;
        case DOUBLE:
            if (o instanceof Number)
                return ((Number) o).doubleValue();
            break;
        case INT:
            // A number is narrowed only if its long and int values agree and it is not a
            // BigDecimal with a fractional scale; 7 becomes 7, while 3000000000 or a BigDecimal
            // 2.0 are returned unconverted.
            if (o instanceof Number && ((Number) o).longValue() == ((Number) o).intValue()
                && !(o instanceof java.math.BigDecimal && ((java.math.BigDecimal) o).scale() > 0))
                return ((Number) o).intValue();
            break;
        case LONG:
            if (o instanceof Number && !(o instanceof java.math.BigDecimal && ((java.math.BigDecimal) o).scale() > 0))
                return ((Number) o).longValue();
            break;
        case STRING:
            // In loose mode a non-string becomes its text, so 42 becomes "42"; in strict mode it
            // is returned unchanged.
            if (loose && !(o instanceof String))
                return o.toString();
            break;
        case FUNCTION:
            if (o instanceof JSONObject) {
                JSONObject fo = (JSONObject) o;
                Tuple env = null;
                Object envJson = fo.get("environment");
                // The environment's schema is guessed from its JSON values, and the values are
                // read loosely into an unnamed schema.
                if (envJson instanceof JSONObject) {
                    List<Schema.Field> fields = new ArrayList<Schema.Field>();
                    for (String k : ((JSONObject) envJson).keySet())
                        fields.add(new Schema.Field(k, guessType(((JSONObject) envJson).get(k))));
                    env = toTuple(new Schema(null, fields), envJson, true);
                }
                String body = fo.getString("body");
                // The body text is passed as both of BasicFunction's string arguments; the name
                // may be null.
                return new BasicFunction((CompleteDataType.FunctionType) type, env, body, body, fo.getString("name"));
            }
            if (o instanceof String)
                return new BasicFunction((CompleteDataType.FunctionType) type, null, (String) o, (String) o, null);
            break;
        default:
            break;
        }
        // Values that are unmatched or already of the right shape are returned as parsed, for the
        // caller to convert or reject.
        return o;
    }

    /** The type of a field read from JSON without a schema. */
    private static CompleteDataType guessType(Object o) {
        // Order matters: Integer is checked before Long, and any other Number, such as a Double or
        // BigDecimal, becomes double. For example, {"n":1,"r":1.5,"s":"a"} gives int, double and
        // string fields.
        if (o instanceof Boolean)
            return CompleteDataType.forBool();
        if (o instanceof Integer)
            return CompleteDataType.forInt();
        if (o instanceof Long || o instanceof java.math.BigInteger)
            return CompleteDataType.forLong();
        if (o instanceof Number)
            return CompleteDataType.forDouble();
        // A nested object becomes a nested tuple whose schema is guessed field by field.
        if (o instanceof JSONObject) {
            List<Schema.Field> fields = new ArrayList<Schema.Field>();
            for (String k : ((JSONObject) o).keySet())
                fields.add(new Schema.Field(k, guessType(((JSONObject) o).get(k))));
            return CompleteDataType.forTuple(new Schema(null, fields));
        }
        // A non-empty array is typed by its first element only; an empty array, a string or
        // anything else becomes string.
        if (o instanceof JSONArray && !((JSONArray) o).isEmpty())
            return CompleteDataType.forList(guessType(((JSONArray) o).get(0)));
        return CompleteDataType.forString();
    }
}
