/*
 * Dispatches each tuple to the instance whose name matches the key's value. The constructor
 * declares a private final List field on the enclosing module, initialized with Arrays.asList of
 * the instance names. Both that list and the target array follow ModuleDeclGen's instance order,
 * so the index returned by indexOf is also the index of the target. Code is emitted that looks the
 * key up per tuple and enqueues only when the lookup finds a name.
 */
package com.melnodor.sb.appgen.modulerefgen.dispatchgen;

import com.melnodor.sb.appgen.modulerefgen.ModuleDispatchBlock;
import com.melnodor.sb.appgen.modulerefgen.ModuleReferenceGen;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;

import java.lang.reflect.Modifier;

/**
 * Sends each tuple to the instance whose name equals the key expression (a string); a key naming no instance sends it nowhere.
 */
public class NameDispatcher extends StreamDispatchGen {
    private final CExpr key;
    /**
     * Generated list of instance names; its positions match the positions in the dispatch target
     * array.
     */
    private final FieldDecl names;

    public NameDispatcher(ModuleReferenceGen refGen, ModuleDispatchDescriptor.NameStreamDispatch disp, CExpr key) {
        super(refGen, disp);
        this.key = key;
        // Made unique from the reference name, for example instanceNames_r; private and final,
        // because only this module's generated dispatch code reads it.
        names = new FieldDecl(java.util.List.class, com.melnodor.sb.appgen.AppGenUtil.mangleUnique("instanceNames_"
                + refGen.getModuleReference().getName()), Modifier.PRIVATE | Modifier.FINAL,
                new StaticMethodCall(java.util.Arrays.class, "asList", namesArray(refGen)));
        refGen.getContainingModuleClazz().add(names);
    }

    private static Expr namesArray(ModuleReferenceGen refGen) {
        java.util.List<Expr> l = new java.util.ArrayList<>();
        // Same order as the module fields and targets, which keeps the indexes aligned.
        for (String n : refGen.getModuleDeclGen().getInstanceNames()) {
            l.add(CG.literal(n));
        }
        return new com.melnodor.sb.codegen.cg.expr.NewArray(String[].class, l);
    }

    @Override
    public ModuleDispatchBlock generateStreamDispatch(GenerationContext genCtxt, Expr module) {
        // The key is evaluated once per tuple, in the caller's context.
        CValue value = key.calculate(genCtxt);
        // indexOf yields -1 when no name equals the key. For names [a, b] and key "b" the index is
        // 1, so the tuple goes to target[1].
        VarDecl index = genCtxt.add(new VarDecl(int.class, null, names.ref(module).call("indexOf",
                value.toExternalExpression(genCtxt))));
        // The guard drops tuples whose key names no instance; the enqueue call goes inside this
        // if.
        GenerationContext found = genCtxt.startIf(Op.GTE(index.ref(), CG.literal(0)));
        return new ModuleDispatchBlock(found, target(module, index.ref()), getInstanceCount() > 0);
    }
}
