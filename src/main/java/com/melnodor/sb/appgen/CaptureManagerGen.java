/*
 * Emits generated code that constructs a CaptureManager at run time from schema bindings. The
 * CapturedSchemas object is rebuilt in the generated method through a local variable and one put
 * call per binding. makeCaptureManager chooses the bindings and always asks for the local form,
 * while generateRuntimeCapturedSchemas can instead reuse a shared empty constant.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.CaptureManager;

import java.util.Map;

/**
 * Generates the code that builds, at run time, the capture manager of a module and the captured
 * schema bindings it works from.
 */
public final class CaptureManagerGen {

    /**
     * Holds only static methods, so no instances are made.
     */
    private CaptureManagerGen() {
    }

    /**
     * new CaptureManager(schemas, parent), with schemas the given bindings or, when null, those a
     * top level module captures (the schemas of app's streams and query tables).
     */
    public static Expr makeCaptureManager(GenerationContext genCtxt, CapturedSchemas schemas, App app, Expr parent) {
        // Null schemas fall back to top-level bindings computed from app's streams and query
        // tables.
        CapturedSchemas bindings = schemas != null ? schemas
                : CapturedSchemas.makeForTopLevel(AppGenUtil.getStreamAndTableSchemas(app));
        return new New(CaptureManager.class, generateRuntimeCapturedSchemas(genCtxt, bindings, true), parent);
    }

    /**
     * An expression for a CapturedSchemas equal to schemas. With declareLocal the map is built in a
     * local variable added to genCtxt (one put per binding) and the local is returned; otherwise
     * an empty map gives CapturedSchemas.EMPTY.
     */
    public static Expr generateRuntimeCapturedSchemas(GenerationContext genCtxt, CapturedSchemas schemas, boolean declareLocal) {
        Type type = Type.forClass(CapturedSchemas.class);
        // Only the case with no local and no bindings reuses EMPTY; a non-empty map gets a local
        // even when declareLocal is false.
        if (!declareLocal && schemas.isEmpty()) {
            return new com.melnodor.sb.codegen.cg.expr.StaticVarRef(type, "EMPTY");
        }
        VarDecl local = genCtxt.add(new VarDecl(type, null, new New(type)));
        for (Map.Entry<String, Schema> e : schemas.entrySet()) {
            // Each binding becomes local.put(name, schema literal), added in entry order. For
            // example, a single binding T gives one declaration followed by one put.
            genCtxt.add(local.call("put", CG.literal(e.getKey()), CG.literal(e.getValue())));
        }
        return local;
    }
}
