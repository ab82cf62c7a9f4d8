/*
 * Generates the source of a FieldTransformer subclass between two generated data classes, and has
 * it compiled through the BinDirManager. The constructor names the class, create builds the
 * generator and submits an ArtifactBuilder whose buildArtifact calls populate. populate emits the
 * transform method, two factory methods, and a toJSON that calls the static describe at run time
 * with both data classes' SCHEMA fields and the option names.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.appgen.ArtifactBuilder;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.StaticVarRef;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.MainClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.codegen.cg.structure.TopClassDecl;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.internal.SchemaJSONUtil;

import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Generates a FieldTransformer between two shared data classes: each field of the output data
 * class takes the value of the input field of the same name when both have the same type, and
 * stays null otherwise. With required fields, only those are carried over.
 */
public class FieldTransformerGen {
    /**
     * Makes each generated transformer's class name distinct, even for repeated pairs of the same
     * data classes.
     */
    private static final AtomicLong UNIQUE = new AtomicLong();

    private final DataClassGen from;
    private final DataClassGen to;
    private final Set<SchemaUtil.CoercionOptions> options;
    private final Set<String> requiredFields;
    private final MainClassDecl clazz;

    private FieldTransformerGen(DataClassGen from, DataClassGen to, Set<SchemaUtil.CoercionOptions> options,
            Set<String> requiredFields) {
        this.from = from;
        this.to = to;
        this.options = options;
        this.requiredFields = requiredFields;
        // The class goes in the input data class's package and is named from both data class keys
        // plus the counter, for example FieldTransformer_<fromKey>_<toKey>_7.
        this.clazz = new MainClassDecl(Type.forNameNonCached(from.getType().getPackage() + ".FieldTransformer_"
                + from.getKey() + "_" + to.getKey() + "_" + UNIQUE.incrementAndGet()),
                Modifier.PUBLIC | Modifier.FINAL, Type.forClass(FieldTransformer.class));
    }

    /** Generates and compiles the transformer class (through the BinDirManager). */
    static FieldTransformerGen create(DataClassGen from, DataClassGen to, Set<SchemaUtil.CoercionOptions> options,
            CapturedSchemas capturedSchemas, Set<String> requiredFields) {
        // The generator is created before submission, so the class name is fixed even if
        // compilation happens later. The capturedSchemas argument is not read here.
        final FieldTransformerGen gen = new FieldTransformerGen(from, to, options, requiredFields);
        // Whatever FieldTransformerGen submitArtifactCompilation returns is passed straight back;
        // the class body is generated only when the manager calls buildArtifact.
        return BinDirManager.getManager().submitArtifactCompilation(new ArtifactBuilder<FieldTransformerGen>() {
            @Override
            public TopClassDecl buildArtifact() {
                gen.populate();
                return gen.clazz;
            }

            @Override
            public String getHash() {
                return gen.clazz.getType().getLastComponent();
            }

            @Override
            public FieldTransformerGen getGenerator() {
                return gen;
            }

            @Override
            public void setBuildPromise(Future<?> buildPromise) {
                gen.clazz.getType().setTypePromise(buildPromise);
            }
        });
    }

    /**
     * Fills in the class body; it must run once, before compilation, which is why only
     * buildArtifact calls it.
     */
    private void populate() {
        Type inType = from.getType();
        Type outType = to.getType();
        VarDecl in = new VarDecl(DataClassBase.class, "in");
        VarDecl outArg = new VarDecl(DataClassBase.class, "outArg");
        MethodDecl transform = clazz.add(new MethodDecl("transform", Modifier.PUBLIC, DataClassBase.class, in, outArg));
        GenerationContext ctxt = new GenerationContext(transform, clazz);
        // Both arguments are cast to the exact generated classes, so passing data classes of
        // another schema fails at run time with ClassCastException.
        VarDecl src = ctxt.add(new VarDecl(inType, "src", new Cast(inType, in)));
        VarDecl out = ctxt.add(new VarDecl(outType, "out", new Cast(outType, outArg)));
        // out is cleared first, so every output field the loop below skips ends up cleared rather
        // than keeping a value from an earlier use of outArg.
        ctxt.add(out.call("clear"));
        Schema inSchema = from.getSchema();
        Schema outSchema = to.getSchema();
        CType[] inTypes = from.getTypes();
        CType[] outTypes = to.getTypes();
        // Output fields are matched to input fields by name, not by position.
        for (int j = 0; j < outTypes.length; j++) {
            String name = outSchema.getField(j).getName();
            // A null requiredFields means every output field is considered; an empty set means
            // none are, so out is returned just cleared.
            if (requiredFields != null && !requiredFields.contains(name)) {
                continue;
            }
            // A negative index means the input has no field of that name, so the output field
            // stays cleared.
            int i = inSchema.getFieldIndex(name);
            if (i < 0) {
                continue;
            }
            // Only exactly equal CTypes are copied; no coercion code is generated here. For
            // example, output field j=2 "price" found at i=0 with the same type emits out.<price>
            // = src.<price>, while a type mismatch emits nothing for it.
            if (inTypes[i].equals(outTypes[j])) {
                to.assignValue(ctxt, j, out, from.getValue(src, i));
            }
        }
        ctxt.add(new Return(out));

        clazz.add(returning("newInputDataClass", from.New()));
        clazz.add(returning("newOutputDataClass", to.New()));

        // The options are sorted by their natural ordering before joining, so the same set always
        // yields the same string. For example, two options A and B give "A,B"; none gives "".
        StringBuilder opts = new StringBuilder();
        if (options != null) {
            for (SchemaUtil.CoercionOptions o : new TreeSet<>(options)) {
                opts.append(opts.length() == 0 ? "" : ",").append(o.name());
            }
        }
        MethodDecl json = clazz.add(new MethodDecl("toJSON", Modifier.PUBLIC, Object.class));
        // Generated body: return FieldTransformerGen.describe(<in class>.SCHEMA, <out
        // class>.SCHEMA, "<opts>"), which requires both data classes to declare a static SCHEMA
        // field.
        json.add(new Return(new StaticMethodCall(Type.forClass(FieldTransformerGen.class), "describe",
                new StaticVarRef(inType, "SCHEMA"), new StaticVarRef(outType, "SCHEMA"), CG.literal(opts.toString()))));
    }

    /**
     * A public no-argument method with return type DataClassBase whose body just returns value.
     */
    private static MethodDecl returning(String name, Expr value) {
        MethodDecl m = new MethodDecl(name, Modifier.PUBLIC, DataClassBase.class);
        m.add(new Return(value));
        return m;
    }

    /**
     * The JSON description of a transformer (see DataClassFactories.fieldTransformerFromJSON);
     * called by the generated transformers.
     */
    public static JSONObject describe(Schema input, Schema output, String options) {
        JSONObject obj = new JSONObject();
        // capturedSchemas is always written as an empty object.
        obj.put("capturedSchemas", new JSONObject());
        obj.put("input", SchemaJSONUtil.toJSON(input));
        obj.put("output", SchemaJSONUtil.toJSON(output));
        JSONArray opts = new JSONArray();
        // The empty-string check matters: "".split(",") returns [""], which would give a list with
        // one empty option. For example, "A,B" gives ["A","B"] and "" gives [].
        if (!options.isEmpty()) {
            for (String o : options.split(",")) {
                opts.add(o);
            }
        }
        obj.put("options", opts);
        return obj;
    }

    public Type getType() {
        return clazz.getType();
    }

    public Class<?> getRuntimeClass() throws ClassNotFoundException {
        return clazz.getType().getRuntimeClass(null);
    }

    /** new FieldTransformer_...() */
    public Expr New() {
        // Valid only as an expression in generated code; it constructs the class through its
        // implicit no-argument constructor.
        return clazz.getType().New();
    }
}
