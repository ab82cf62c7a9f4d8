/*
 * Identity transformer for one schema. The input and output data classes are both made from the
 * same schema, so transform either returns its argument or copies it field for field into an
 * instance the caller supplies. isNoop returns true so that callers can tell this transformer
 * apart from others.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.melnodor.sb.Schema;
import com.melnodor.sb.internal.SchemaJSONUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The transformer between a schema and itself: the data class passes through unchanged.
 */
public class NoopFieldTransformer extends FieldTransformer {
    private final Schema schema;

    public NoopFieldTransformer(Schema schema) {
        this.schema = schema;
    }

    public Schema getSchema() {
        return schema;
    }

    /** The input itself: nothing needs to change. */
    @Override
    public DataClassBase transform(DataClassBase in) {
        // Returns the same object rather than a copy, so any change to the result also changes in.
        return in;
    }

    /** out becomes a copy of in. */
    @Override
    public DataClassBase transform(DataClassBase in, DataClassBase out) {
        out.assignThis(in);
        return out;
    }

    @Override
    public DataClassBase newInputDataClass() {
        return DataClassFactories.getDataClass(schema);
    }

    @Override
    public DataClassBase newOutputDataClass() {
        return DataClassFactories.getDataClass(schema);
    }

    @Override
    public boolean isNoop() {
        return true;
    }

    @Override
    public Object toJSON() {
        JSONObject obj = new JSONObject();
        // There are no captured schemas and no options, and input and output describe the same
        // schema.
        obj.put("capturedSchemas", new JSONObject());
        obj.put("input", SchemaJSONUtil.toJSON(schema));
        obj.put("output", SchemaJSONUtil.toJSON(schema));
        obj.put("options", new JSONArray());
        return obj;
    }

    @Override
    public String toString() {
        return "NoopFieldTransformer " + schema;
    }
}
