/*
 * Supplies ModuleDeclGen with exactly one instance: the reference's sub-app under the reference's
 * own name. As a result the enclosing module gets a single field whose index is 0.
 */
package com.melnodor.sb.appgen.modulerefgen;

import com.melnodor.sb.appgen.AppGenResults;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ModuleReference;

import java.util.LinkedHashMap;

/**
 * Module declaration of a reference with SINGLE multiplicity: one instance of the referenced
 * module, named as the reference.
 */
public class SingleModuleDecl extends ModuleDeclGen {
    public SingleModuleDecl(ModuleReferenceGen refGen, TypecheckEnv typecheckEnv, AppGenResults genResults,
            int passThroughFlags) throws TypecheckException, AppGenerationException {
        super(refGen, typecheckEnv, genResults, passThroughFlags);
    }

    @Override
    protected LinkedHashMap<String, App> getInstances(ModuleReference ref) {
        // A single entry keyed by the reference name, so the field is module_<name>_0 and the
        // instance is constructed with the reference name as its runtime name.
        LinkedHashMap<String, App> ret = new LinkedHashMap<>();
        ret.put(ref.getName(), ref.getSubApp());
        return ret;
    }
}
