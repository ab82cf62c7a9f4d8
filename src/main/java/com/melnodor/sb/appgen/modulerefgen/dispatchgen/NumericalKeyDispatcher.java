/*
 * Dispatches each tuple to the target whose index is the key's value, taken modulo the number of
 * targets. The key is evaluated in the caller's context; a null key skips dispatch entirely.
 * Otherwise the value is cast to int and reduced with Math.floorMod into the array range.
 */
package com.melnodor.sb.appgen.modulerefgen.dispatchgen;

import com.melnodor.sb.appgen.modulerefgen.ModuleDispatchBlock;
import com.melnodor.sb.appgen.modulerefgen.ModuleReferenceGen;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Length;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;


/**
 * Sends each tuple to the instance numbered by the key expression (modulo the instance count; a null key sends it nowhere).
 */
public class NumericalKeyDispatcher extends StreamDispatchGen {
    private final CExpr key;

    public NumericalKeyDispatcher(ModuleReferenceGen refGen, ModuleDispatchDescriptor.NumericalStreamDispatch disp,
            CExpr key) {
        super(refGen, disp);
        this.key = key;
    }

    @Override
    public ModuleDispatchBlock generateStreamDispatch(GenerationContext genCtxt, Expr module) {
        CValue value = key.calculate(genCtxt);
        // The index is computed and dispatch happens only inside this not-null branch.
        GenerationContext notNull = genCtxt.startIf(Op.NOT(value.nullExpr()));
        // floorMod keeps the index non-negative: with 3 targets, key 7 gives 1 and key -1 gives 2.
        // The value is cast to int before the modulo.
        VarDecl index = notNull.add(new VarDecl(int.class, null, new StaticMethodCall(Math.class, "floorMod",
                new Cast(int.class, value.toExternalExpression(notNull)),
                new Length(targets(module)))));
        return new ModuleDispatchBlock(notNull, target(module, index.ref()), getInstanceCount() > 0);
    }
}
