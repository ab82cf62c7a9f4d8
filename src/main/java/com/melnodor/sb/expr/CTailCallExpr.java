/*
 * Generates a self call in tail position either as a loop step or as a plain call, depending on
 * what the generation context holds.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.functions.FunctionGen;

import java.util.List;

/**
 * A call of a function literal to itself in tail position. Inside the loop FunctionGen wraps
 * around such a function's body, the call does not recurse: it stores the new arguments in
 * the next-call buffer and sets the loop flag, so the body runs again with them (the value of
 * this pass is not used). Outside such a loop it is an ordinary call.
 */
public class CTailCallExpr extends CFunctionCallExpr {

    public CTailCallExpr(CFunctionCallExpr call) {
        super(call.getLocation(), call.function, call.argc, call.args);
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        Object flag = genCtxt.getProperty(FunctionGen.DO_TAILCALL_KEY);
        Object nextArgs = genCtxt.getProperty(FunctionGen.INPUT_DC_KEY);
        // Both properties must be VarDecls. A missing or differently typed one means there is no
        // enclosing loop, and the plain call is generated.
        if (!(flag instanceof VarDecl) || !(nextArgs instanceof VarDecl))
            return super.calculateImpl(genCtxt);
        CFunctionType typ = (CFunctionType) function.getType();
        DataClassGen arg = DataClassCache.createSharedDataClass(typ.getArgumentSchema());
        // The data class comes from the function type's argument schema, so the stored fields
        // match the parameters of the next pass.
        loadArgDataClass(genCtxt, arg, ((VarDecl) nextArgs).ref());
        genCtxt.add(((VarDecl) flag).assign(CG.literal(true)));
        return getType().createNullValue();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The superclass builds a plain call with the new children, which is wrapped again so the
        // tail-call behaviour survives rewrites.
        CFunctionCallExpr plain = (CFunctionCallExpr) super.copyWithDifferentChildren(children);
        return new CTailCallExpr(plain);
    }
}
