/*
 * Supplies the instance map for an interface module reference: each bound module keyed by its
 * bound name, falling back to the reference's own name and sub-app. The constructor adds nothing
 * to ModuleDeclGen.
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
 * Module declaration of a reference with INTERFACE multiplicity (an extension point): one instance
 * of each module bound to the interface, named as bound.
 */
public class InterfaceModuleDecl extends ModuleDeclGen {
    public InterfaceModuleDecl(ModuleReferenceGen refGen, TypecheckEnv typecheckEnv, AppGenResults genResults,
            int passThroughFlags) throws TypecheckException, AppGenerationException {
        super(refGen, typecheckEnv, genResults, passThroughFlags);
    }

    @Override
    protected LinkedHashMap<String, App> getInstances(ModuleReference ref) {
        // A reference that is not an extension point takes the fallback below.
        LinkedHashMap<String, App> ret = ref.isExtensionPoint() ? ref.getExtensionPointSubApps() : null;
        // A null or empty binding map is replaced by one entry that maps the reference name to its
        // sub-app, so the result is never empty.
        if (ret == null || ret.isEmpty()) {
            ret = new LinkedHashMap<>();
            ret.put(ref.getName(), ref.getSubApp());
        }
        // A non-empty binding map is returned exactly as the reference gave it, with no copy made
        // here.
        return ret;
    }
}
