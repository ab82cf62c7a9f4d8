/*
 * Turns a function value's name, bound variables and source text into a JSON object using fastjson
 * and TupleJSONUtil.
 */
package com.melnodor.sb.util.internal;

import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;

/** Serialized (JSON) forms of values that have no text form of their own. */
public final class SerializationUtil {

    private SerializationUtil() {
    }

    /**
     * The JSON object of a function value: "name" (when it has one), "environment" (its bound
     * variables as a JSON map, when there are any) and "body" (its source text), the form that
     * {@link TupleJSONUtil} reads back.
     */
    public static JSONObject makeFunctionJSONObject(String name, Tuple environment, String body, Set<TupleJSONUtil.Options> options) {
        // The ordered object keeps the keys in insertion order: name, environment, body.
        JSONObject o = new JSONObject(true);
        if (name != null)
            o.put("name", name);
        if (environment != null) {
            // PREFER_MAP is always set, and the caller's options are added to it. The string is
            // parsed back so the environment nests as JSON structure, not as a quoted string.
            java.util.EnumSet<TupleJSONUtil.Options> opts = java.util.EnumSet.of(TupleJSONUtil.Options.PREFER_MAP);
            if (options != null)
                opts.addAll(options);
            o.put("environment", JSON.parse(TupleJSONUtil.toJSONString(environment, opts)));
        }
        o.put("body", body);
        return o;
    }
}
