/*
 * Dispatches tuples in rotation. A private int counter on the enclosing module names the next
 * instance; each dispatch reads the counter, advances it with wrap-around, then targets the value
 * it read.
 */
package com.melnodor.sb.appgen.modulerefgen.dispatchgen;

import com.melnodor.sb.appgen.modulerefgen.ModuleDispatchBlock;
import com.melnodor.sb.appgen.modulerefgen.ModuleReferenceGen;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Length;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;

import java.lang.reflect.Modifier;

/**
 * Sends the tuples to the instances in turn: the first to instance 0, the next to instance 1, and so on, starting over after the last.
 */
public class RoundRobinDispatcher extends StreamDispatchGen {
    /**
     * The counter starts at the Java default of 0, so the first tuple goes to instance 0; it is
     * kept within 0..n-1.
     */
    private final FieldDecl next;

    public RoundRobinDispatcher(ModuleReferenceGen refGen, ModuleDispatchDescriptor.RoundRobinStreamDispatch disp) {
        super(refGen, disp);
        next = new FieldDecl(int.class, com.melnodor.sb.appgen.AppGenUtil.mangleUnique("roundRobin_"
                + refGen.getModuleReference().getName()), Modifier.PRIVATE);
        refGen.getContainingModuleClazz().add(next);
    }

    @Override
    public ModuleDispatchBlock generateStreamDispatch(GenerationContext genCtxt, Expr module) {
        // The old value is saved before advancing, so this tuple goes to the instance the counter
        // named.
        VarDecl index = genCtxt.add(new VarDecl(int.class, null, next.ref(module)));
        // Wraps at the array length. With 3 targets the counter runs 0, 1, 2, 0, and since it
        // stays below the length, the +1 cannot overflow.
        genCtxt.add(next.assign(module, Op.MOD(Op.ADD(index.ref(), CG.literal(1)), new Length(targets(module)))));
        return new ModuleDispatchBlock(genCtxt, target(module, index.ref()), getInstanceCount() > 0);
    }
}
