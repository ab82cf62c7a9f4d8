/*
 * Converts a Schema to and from fastjson objects in the format shown below. toJSON writes the name
 * and the fields, and writeType recurses through tuple, list and function types. schemaFromJSON
 * and readType walk the same shape in reverse. Type names are written with getName and read back
 * with DataType.forName, so the two must agree for a round trip.
 */
package com.melnodor.sb.internal;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseIllegalArgumentException;
import com.melnodor.sb.XmlInterpretationException;

/**
 * Schemas to and from JSON:
 * {"name": "s", "fields": [{"name": "a", "type": "int"}, {"name": "t", "type": "tuple", "schema": {...}},
 * {"name": "l", "type": "list", "elementType": {"type": "int"}}, {"name": "f", "type": "function",
 * "schema": {...}, "returnType": {"type": "int"}}, {"name": "c", "type": "capture", "captureName": "x"}]};
 * "name" is left out for an unnamed schema.
 */
public final class SchemaJSONUtil {
    private SchemaJSONUtil() {
    }

    public static JSONObject toJSON(Schema s) {
        // The constructor argument true makes fastjson keep keys in insertion order, so the output
        // lists name before fields.
        JSONObject o = new JSONObject(true);
        if (s.getName() != null)
            o.put("name", s.getName());
        JSONArray fields = new JSONArray();
        for (Schema.Field f : s.fields()) {
            JSONObject fo = new JSONObject(true);
            fo.put("name", f.getName());
            writeType(fo, f.getCompleteDataType());
            fields.add(fo);
        }
        o.put("fields", fields);
        return o;
    }

    public static String toJSONString(Schema s) {
        return toJSON(s).toJSONString();
    }

    private static void writeType(JSONObject o, CompleteDataType t) {
        // The type name is always written. Only the container and capture types add further keys,
        // and other types stop here.
        o.put("type", t.getName());
        switch (t.getDataType()) {
        case TUPLE:
            o.put("schema", toJSON(t.getSchema()));
            break;
        case LIST: {
            JSONObject e = new JSONObject(true);
            // The element type is written into its own object through the same method, so a list
            // of lists nests to any depth.
            writeType(e, t.getElementType());
            o.put("elementType", e);
            break;
        }
        case FUNCTION: {
            // A function keeps its argument schema under "schema", the same key a tuple uses, and
            // its return type under "returnType".
            o.put("schema", toJSON(t.getArgumentSchema()));
            JSONObject r = new JSONObject(true);
            writeType(r, t.getReturnType());
            o.put("returnType", r);
            break;
        }
        case CAPTURE:
            o.put("captureName", t.getCaptureName());
            break;
        default:
            break;
        }
    }

    public static Schema schemaFromJSONString(String json) throws StreamBaseException {
        try {
            // Only JSONException is turned into XmlInterpretationException, which keeps the
            // parser's message and cause. The unchecked exceptions thrown by schemaFromJSON pass
            // through unchanged.
            return schemaFromJSON(JSON.parseObject(json));
        } catch (JSONException e) {
            throw new XmlInterpretationException("Bad schema JSON: " + e.getMessage(), e);
        }
    }

    /** The schema of its JSON form; a bad form gives an unchecked exception. */
    public static Schema schemaFromJSON(JSONObject o) {
        // A missing "fields" array gives a schema with no fields.
        JSONArray fa = o.getJSONArray("fields");
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        if (fa != null) {
            for (int i = 0; i < fa.size(); i++) {
                JSONObject fo = fa.getJSONObject(i);
                fields.add(new Schema.Field(fo.getString("name"), readType(fo)));
            }
        }
        // A missing "name" gives a null name, which is how an unnamed schema is read back.
        return new Schema(o.getString("name"), fields);
    }

    private static CompleteDataType readType(JSONObject o) {
        DataType t = DataType.forName(o.getString("type"));
        // An unrecognised type name fails with a message that quotes the name.
        if (t == null)
            throw new StreamBaseIllegalArgumentException("Unknown type \"" + o.getString("type") + "\" in schema JSON");
        switch (t) {
        case TUPLE:
            // A tuple's schema is read recursively. Nested lists and function return types recurse
            // through readType in the same way.
            return CompleteDataType.forTuple(schemaFromJSON(o.getJSONObject("schema")));
        case LIST:
            return CompleteDataType.forList(readType(o.getJSONObject("elementType")));
        case FUNCTION:
            return CompleteDataType.forFunction(schemaFromJSON(o.getJSONObject("schema")),
                readType(o.getJSONObject("returnType")));
        case CAPTURE:
            return CompleteDataType.forCapture(o.getString("captureName"));
        default:
            // Every other data type has no extra keys and is built from the DataType alone.
            return CompleteDataType.forSimpleType(t);
        }
    }
}
