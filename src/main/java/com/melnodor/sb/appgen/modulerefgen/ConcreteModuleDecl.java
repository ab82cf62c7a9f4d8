/*
 * Supplies the instance map for a concrete module reference: every instance maps to the same
 * sub-app, and the keys are the names the instances get. The constructor adds nothing to the base
 * ModuleDeclGen.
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
 * Module declaration of a reference with CONCRETE multiplicity: a given number of instances of the
 * referenced module (named reference_0, reference_1, ...), dispatched by number, round robin,
 * name or broadcast.
 */
public class ConcreteModuleDecl extends ModuleDeclGen {
    public ConcreteModuleDecl(ModuleReferenceGen refGen, TypecheckEnv typecheckEnv, AppGenResults genResults,
            int passThroughFlags) throws TypecheckException, AppGenerationException {
        super(refGen, typecheckEnv, genResults, passThroughFlags);
    }

    @Override
    protected LinkedHashMap<String, App> getInstances(ModuleReference ref) {
        LinkedHashMap<String, App> ret = new LinkedHashMap<>();
        // A parallel count of zero or less still yields one instance.
        int n = Math.max(ref.getParallelCount(), 1);
        for (int k = 0; k < n; k++) {
            // For example, a count of 3 on reference "m" gives m_0, m_1 and m_2 in that order,
            // while a count of 1 gives just "m"; the LinkedHashMap keeps the insertion order.
            ret.put(n == 1 ? ref.getName() : ref.getName() + "_" + k, ref.getSubApp());
        }
        return ret;
    }
}
