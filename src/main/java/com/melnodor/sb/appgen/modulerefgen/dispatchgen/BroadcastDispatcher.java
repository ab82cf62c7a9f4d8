/*
 * Dispatches each tuple to every instance by looping over the enclosing module's array of targets,
 * so the caller's enqueue call runs once per instance, in instance order.
 */
package com.melnodor.sb.appgen.modulerefgen.dispatchgen;

import com.melnodor.sb.appgen.modulerefgen.ModuleDispatchBlock;
import com.melnodor.sb.appgen.modulerefgen.ModuleReferenceGen;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;


/**
 * Sends every tuple to each instance of the reference, in instance order.
 */
public class BroadcastDispatcher extends StreamDispatchGen {
    public BroadcastDispatcher(ModuleReferenceGen refGen, ModuleDispatchDescriptor.BroadcastStreamDispatch disp) {
        super(refGen, disp);
    }

    @Override
    public ModuleDispatchBlock generateStreamDispatch(GenerationContext genCtxt, Expr module) {
        // Opens a for loop over the target array; the element variable is the target in each
        // iteration, and the caller's enqueue call goes inside the loop.
        GenerationContext loop = genCtxt.startFor(targets(module));
        // With zero instances, dispatch is switched off rather than emitting the call inside an
        // empty loop.
        return new ModuleDispatchBlock(loop, loop.getForElement(), getInstanceCount() > 0);
    }
}
