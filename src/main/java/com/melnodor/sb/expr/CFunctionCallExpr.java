/*
 * Generates code for calling a function value with argument expressions and yields the call's
 * result value. When the function expression unwraps to an Inlineable, the call is replaced by the
 * inlined expression. Otherwise the function value is computed and guarded by a runtime null check
 * that throws EvalException, and the arguments are packed into a shared data class instance. Then
 * "apply" is invoked with the argument object, a result object and argc, and the result is read
 * back from component 0. The children are the function followed by the arguments, which
 * copyWithDifferentChildren relies on.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Null;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

public class CFunctionCallExpr extends CExpr {

    /** The expression (an aggregate in aggregate context) giving the function being called. */
    protected final AggregateExpr function;

    /** The aggregate expr for each argument of the function being called. */
    protected final AggregateExpr[] args;
    
    /** number of arguments actually set by the caller, the argc parameter */
    protected final int argc;

    public CFunctionCallExpr(Location loc, CExpr function, AggregateExpr... arguments) {
        // A null argument array gives argc 0; otherwise argc is the number of arguments passed.
        this(loc, function, arguments == null ? 0 : arguments.length, arguments);
    }
    public CFunctionCallExpr(Location loc, AggregateExpr function, int argc, AggregateExpr... arguments) {
        // The function's type must be a CFunctionType or the cast throws; the children list puts
        // the function first, so f(a, b) gives [f, a, b].
        super(loc, ((CFunctionType) function.getType()).getReturnType(), Util.concat(function, arguments));
        this.function = function;
        this.args = arguments;
        this.argc = argc;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CFunctionType typ = (CFunctionType) function.getType();
        
       // The inlined expression is calculated in the same context, skipping the null guard and the
       // data classes entirely.
       if(function.getUnwrappedVersion() instanceof Inlineable) {
            Inlineable inline = (Inlineable)function.getUnwrappedVersion();
            return inline.inline(argc, args).calculate(genCtxt);
       }
        CValue funValue = function.calculate(genCtxt);

        nullGuard(genCtxt, funValue);

        // A Null expression here means the function is null at generation time, so the call yields
        // a null of the return type and emits no call.
        Expr evaluator = funValue.componentRef(0);
        
        if(evaluator instanceof Null) {
            return getType().createNullValue();
        }
        // The result data class has a single field of the return type, which is why the result is
        // read at index 0 below.
        DataClassGen arg = DataClassCache.createSharedDataClass(typ.getArgumentSchema());
        DataClassGen result = DataClassCache.createSharedDataClass(new CType[] { typ.getReturnType() });
        VarDecl argDecl = arg.newVarDecl(CG.unique("arg"));
        genCtxt.add(argDecl);
        VarDecl resultDecl = result.newVarDecl(CG.unique("result"));
        genCtxt.add(resultDecl);
        loadArgDataClass(genCtxt, arg, argDecl.ref());
        // The value returned by apply is cast to the result data class type, and that declaration
        // replaces resultDecl before component 0 is read.
        resultDecl = result.cast(
                genCtxt,
                evaluator.call( "apply", argDecl.ref(), resultDecl.ref(), CG.literal(argc))
                );
        return result.getValue(resultDecl.ref(), 0);
    }

    protected void nullGuard(GenerationContext genCtxt, CValue funValue) {
        // The throw sits inside an if on the function value's null expression, and endIf closes
        // that block.
        genCtxt = genCtxt.startIf(funValue.nullExpr());
        genCtxt.add(new Throw(EvalException.class, "Attempted to call a null function"));
        genCtxt = genCtxt.endIf();
    }

    protected void loadArgDataClass(GenerationContext genCtxt, DataClassGen arg, Expr argValue) {
        // Arguments are calculated in list order and handed together to callSetFields on the
        // argument object.
        CValue[]  argsCalc = new CValue[args.length];
        int i = 0;
        for(AggregateExpr a:args) {
            argsCalc[i++] = a.calculate(genCtxt);
        }
           
        // load argument fields
        arg.callSetFields(genCtxt, argValue, new CExprList(argsCalc));
    }

    @Override
    protected String getStringRepImpl() {
        List<String> argStrings = new ArrayList<String>();
        for (AggregateExpr arg : args) {
            argStrings.add(arg.getStringRep());
        }
        return function.getStringRep() + "(" + Util.join(", ", argStrings) + ")";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children) throws ExprException {
        // argc is carried over from this call rather than recomputed from the new child count.
        CFunctionCallExpr ret = new CFunctionCallExpr(getLocation(), children.get(0), argc,
                children.subList(1, children.size()).toArray(new AggregateExpr[0]));
        return ret;
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public boolean isCacheable() {
        // Cacheability depends only on the function expression, not on the arguments.
        return function.isCacheable();
    }
}
