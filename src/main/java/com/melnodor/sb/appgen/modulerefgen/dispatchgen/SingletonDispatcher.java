/*
 * Dispatches every tuple to the target at index 0 of the reference's target array, with no
 * condition or loop.
 */
package com.melnodor.sb.appgen.modulerefgen.dispatchgen;

import com.melnodor.sb.appgen.modulerefgen.ModuleDispatchBlock;
import com.melnodor.sb.appgen.modulerefgen.ModuleReferenceGen;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;


/**
 * Sends every tuple to the one instance of the reference (the first when there are more).
 */
public class SingletonDispatcher extends StreamDispatchGen {
    public SingletonDispatcher(ModuleReferenceGen refGen, ModuleDispatchDescriptor.PortDispatchDescriptor disp) {
        super(refGen, disp);
    }

    @Override
    public ModuleDispatchBlock generateStreamDispatch(GenerationContext genCtxt, Expr module) {
        // Always index 0; with zero instances the block's flag is false, so the caller does not
        // read the empty array.
        return new ModuleDispatchBlock(genCtxt, target(module, CG.literal(0)), getInstanceCount() > 0);
    }
}
