/*
 * Turns schemas into runtime helpers: field transformers that move values between two schemas,
 * empty data class instances and tuple factories. Each generator comes from a static ArtifactCache
 * keyed by the arguments passed to getOrCompute, so repeated requests with equal inputs reuse one
 * generated class. Its runtime class is then loaded and a new instance is made per call, and
 * checked class-loading failures are rethrown as RuntimeException. fieldTransformerFromJSON
 * rebuilds a transformer by parsing schemas and options and passing them to the options-based
 * getFieldTransformer.
 */
package com.melnodor.sb.dataclass.activevoice;

import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.codegen.ArtifactCache;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.DataClassTupleFactoryGen;
import com.melnodor.sb.dataclass.FieldTransformerGen;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.internal.SchemaJSONUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataClassFactories {

    /**
     * Outcome of each transformable check, keyed by the from and to schema hash strings joined
     * with an underscore.
     */
    private static final ConcurrentHashMap<String, Boolean> transformables = new ConcurrentHashMap<>();

    private static final Logger LOGGER = LoggerFactory.getLogger(DataClassFactories.class);

    /**
     * Shared across all callers in the process; the key is the from schema, the to schema and the
     * field set or options passed to getOrCompute.
     */
    private static final ArtifactCache<FieldTransformerGen> TRANSFORMER_GEN_CACHE = ArtifactCache
            .makeStatic("FieldTransformerGen", LOGGER);

    private static final ArtifactCache<DataClassTupleFactoryGen> DATA_CLASS_TUPLE_FACTORY_CACHE = ArtifactCache
            .makeStatic("DataClassTupleFactoryGen", LOGGER);

    public static FieldTransformer getFieldTransformer(Schema from, Schema to, Set<String> requiredFields) {
        // no captured schemas
        if (requiredFields == null) {
            // A null field set takes the options-based path with the default option set and no
            // captured schemas, so the parameters are also checked for a mapping there.
            return getFieldTransformer(from, to, Container.SUPER_OPTION, null);
        }

        // Unless no-op transformers are requested, schemas that match ignoring captures need no
        // transformer and null is returned, so callers must treat null as "copy as is".
        if (!CompilerProperties.getInstance().CODEGEN.GEN_NOOP_TRANSFORMER && to.equalsNoCapture(from)) {
            return null;
        }

        // The lambda runs only on a cache miss; it generates shared data classes for both schemas
        // and asks the target one for a transformer limited to the required fields.
        FieldTransformerGen ftg = TRANSFORMER_GEN_CACHE.getOrCompute(() -> {
            DataClassGen toDC = DataClassCache.createSharedDataClass(to);
            DataClassGen fromDC = DataClassCache.createSharedDataClass(from);

            return toDC.createFieldTransformer(fromDC, requiredFields);
        }, from, to, requiredFields);

        try {
            @SuppressWarnings("unchecked")
            Class<FieldTransformer> ft = (Class<FieldTransformer>) ftg.getRuntimeClass();
            // The generated class is shared, but each call returns a fresh instance.
            return Util.newInstanceForClass(ft);
        } catch (StreamBaseException e) {

            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static FieldTransformer getFieldTransformer(Schema from, Schema to, Set<SchemaUtil.CoercionOptions> options,
            CapturedSchemas capturedSchemas) {
        // workableParameters either returns true or throws a RuntimeException, when FieldMapUtil
        // finds no mapping or reports a TypecheckException.
        if (!workableParameters(from, to, options, capturedSchemas)) {
            throw new IllegalStateException("Cannot produce transformer from " + from + " to " + to + " with options "
                    + options + " and captured schemas " + capturedSchemas);
        }

        if (!CompilerProperties.getInstance().CODEGEN.GEN_NOOP_TRANSFORMER && to.equalsNoCapture(from)) {
            return null;
        }

        // Same caching as the field-set variant, but the key also carries the options and captured
        // schemas, so transformers differing only in coercion options are generated separately.
        FieldTransformerGen ftg = TRANSFORMER_GEN_CACHE.getOrCompute(() -> {
            DataClassGen toDC = DataClassCache.createSharedDataClass(to);
            DataClassGen fromDC = DataClassCache.createSharedDataClass(from);

            return toDC.createFieldTransformer(fromDC, options, capturedSchemas);
        }, from, to, options, capturedSchemas);

        try {
            @SuppressWarnings("unchecked")
            Class<FieldTransformer> ft = (Class<FieldTransformer>) ftg.getRuntimeClass();
            return Util.newInstanceForClass(ft);
        } catch (StreamBaseException e) {

            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Non-null FieldMapUtil output means the schemas map under the default option set; any
     * exception during mapping counts as not transformable.
     */
    public static boolean transformable(Schema from, Schema to) {
        String key = from.getHashString() + "_" + to.getHashString();

        try {
            Boolean ret = FieldMapUtil.map(Location.NOWHERE, from, "input schema", to, "output schema",
                    Container.SUPER_OPTION, null) != null;
            // putIfAbsent keeps the first recorded result for a key, while the failure path below
            // always overwrites it with false.
            transformables.putIfAbsent(key, ret);
            return ret;
        } catch (Exception ex) {
            transformables.put(key, false);
            return false;
        }
    }

    private static boolean workableParameters(Schema from, Schema to, Set<SchemaUtil.CoercionOptions> options,
            CapturedSchemas capturedSchemas) {
        try {
            if (FieldMapUtil.map(Location.NOWHERE, from, "input schema", to, "output schema", options,
                    capturedSchemas) == null)
                throw new RuntimeException("can't coerce " + from + " to " + to);
            return true;
        } catch (TypecheckException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Null gives null, a list is converted element by element and combined, and a JSON object
     * describes one transformer.
     */
    public static FieldTransformer fieldTransformerFromJSON(Object obj) throws StreamBaseException {
        if (obj == null) {
            return null;
        }

        if (obj instanceof List) {
            @SuppressWarnings("unchecked")
            List<Object> list = (List<Object>) obj;
            List<FieldTransformer> subTransformers = new ArrayList<>();
            for (Object o : list) {
                // Recursion lets lists nest; a null element yields a null sub-transformer in the
                // combined list.
                subTransformers.add(fieldTransformerFromJSON(o));
            }
            return IDataClassBase.combineTransformers(subTransformers);
        } else if (obj instanceof JSONObject) {
            JSONObject jsonObj = (JSONObject) obj;
            // The object must carry capturedSchemas, input, output and options keys; each captured
            // schema is parsed and stored under its own key.
            JSONObject capturedSchemasObj = (JSONObject) jsonObj.get("capturedSchemas");
            CapturedSchemas capturedSchemas = new CapturedSchemas();
            for (String key : capturedSchemasObj.keySet()) {
                capturedSchemas.put(key, SchemaJSONUtil.schemaFromJSON((JSONObject) capturedSchemasObj.get(key)));
            }
            Schema input = SchemaJSONUtil.schemaFromJSON((JSONObject) jsonObj.get("input"));
            Schema output = SchemaJSONUtil.schemaFromJSON((JSONObject) jsonObj.get("output"));
            Set<SchemaUtil.CoercionOptions> options = new HashSet<>();
            @SuppressWarnings("unchecked")
            List<String> optionsStrings = (List<String>) jsonObj.get("options");
            for (String s : optionsStrings) {
                // Each option string becomes a CoercionOptions constant; collecting them in a set
                // drops duplicates.
                SchemaUtil.CoercionOptions opt = Util.extractEnum(SchemaUtil.CoercionOptions.class, s);
                options.add(opt);
            }

            return getFieldTransformer(input, output, options, capturedSchemas);
        }
        // Any value other than null, a list or a JSON object is rejected.
        throw new RuntimeException("invalid JSON rep for FieldMapStrategy");
    }

    /**
     * Returns a new, empty instance of the shared data class generated for the schema; the class
     * itself is created once per schema by DataClassCache.
     */
    public static DataClassBase getDataClass(Schema schema) {
        DataClassGen dc = DataClassCache.createSharedDataClass(schema);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends DataClassBase> dcClass = (Class<? extends DataClassBase>) dc.getType()
                    .getRuntimeClass(null);
            return Util.newInstanceForClassUnchecked(dcClass);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Get or generate DataClassTupleFactory for in-memory tuple format.
     * @param schema encoded schema
     * @param env shared runtime env
     * @param captureManager binding manager
     * @return in-memory tuple format tuple factory for shared data class scheme
     */
    public static DataClassTupleFactory getTupleFactory(Schema schema, RuntimeEnv env,
            CaptureManager captureManager) {
        // The same schema serves as both the public and the private schema.
        return getTupleFactory(schema, schema, env, captureManager);
    }

    /**
     * Get or generate DataClassTupleFactory for in-memory tuple format.
     * @param schema encoded schema
     * @param env shared runtime env
     * @return in-memory tuple format tuple factory for shared data class scheme
     */
    public static DataClassTupleFactory getTupleFactory(Schema schema, RuntimeEnv env) {
        // Supplies a new CaptureManager with no captured schemas.
        return getTupleFactory(schema, schema, env, new CaptureManager(new CapturedSchemas(), null));
    }

    public static DataClassTupleFactory getTupleFactory(Schema scm, Schema privateScm, RuntimeEnv runtimeEnv,
            CaptureManager captureManager) {
        DataClassTupleFactoryGen gen = getTupleFactoryGen(scm, privateScm);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends DataClassTupleFactory> clazz = (Class<? extends DataClassTupleFactory>) gen
                    .getRuntimeClass();
            // The generated factory class is built with the runtime environment and capture
            // manager as constructor arguments.
            return Util.newInstanceForClassUnchecked(clazz, runtimeEnv, captureManager);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static DataClassTupleFactoryGen getTupleFactoryGen(Schema scm, Schema privateScm) {
        // On a cache miss a builder for the schema pair is handed to the BinDirManager for
        // compilation, and the returned generator is cached under scm and privateScm.
        return DATA_CLASS_TUPLE_FACTORY_CACHE.getOrCompute(() -> {
            DataClassTupleFactoryGen.Builder builder = new DataClassTupleFactoryGen.Builder(scm, privateScm);
            return BinDirManager.getManager().submitArtifactCompilation(builder);
        }, scm, privateScm);

    }

}
