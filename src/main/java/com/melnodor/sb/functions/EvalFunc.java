/*
 * Implements a function that compiles an expression string at run time and returns its value as
 * the type of its second argument. At code generation, calculateImpl adds a compiled RuntimeExpr
 * class for the result type to the outermost generated class. It then emits a call to the static
 * eval, passing the container's cache (or a null cache), the evaluator's factory, the runtime
 * environment, the class loader and the text. At run time, eval compiles the text on a cache miss
 * and applies the evaluator.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.MethodCall;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.InnerClassDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.RuntimeExpr;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * _eval(expression, typeOf): compiles the expression string at run time (no fields in scope) and
 * gives its value, of the type of the second argument. Compiled expressions are kept by their text
 * in the container's eval cache for the result type (CType.getCacheGetterMethod), the caches the
 * get/clear eval cache admin commands show and empty.
 */
public class EvalFunc extends CFunction {

    public static final String NAME = "_eval";

    public static final COp OP = new COp() {
        @Override
        protected String getFunctionName() {
            return NAME;
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Applies only to exactly two arguments with a string first; anything else is ruled
            // out with the largest score.
            return args.length == 2 && args[0].getType().getDataType() == DataType.STRING ? 0 : Long.MAX_VALUE;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) {
            return new EvalFunc(loc, args[0], args[1]);
        }
    };

    public EvalFunc(Location loc, AggregateExpr expr, AggregateExpr typeOf) {
        // The result type is the second argument's type. That argument is kept as a child, but
        // calculateImpl never evaluates it.
        super(loc, typeOf.getType(), Coercer.coerce(expr, CType.STRING), typeOf);
    }

    @Override
    public String getFunctionName() {
        return NAME;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CType type = getType();
        CValue text = getChildren().get(0).calculate(genCtxt);
        ClassDecl top = genCtxt.getEnclosingClass();
        // The evaluator class must be added to the top-level class, so inner class declarations
        // are walked outward.
        while (top instanceof InnerClassDecl) {
            top = ((InnerClassDecl) top).getOuter();
        }
        Class<?> resultClass;
        try {
            resultClass = type.getExternalExpressionType().toClass();
        } catch (ClassNotFoundException e) {
            // A result type whose class cannot be loaded fails code generation rather than
            // evaluation.
            throw new RuntimeException(e);
        }
        // The input schema is empty, so the compiled text can use no fields; a tuple result type
        // also passes its schema.
        RuntimeExpr evaluator = new RuntimeExpr(top, type.getEvalBaseClass(), resultClass,
                type instanceof CTupleType ? ((CTupleType) type).getSchema() : null, Schema.EMPTY_SCHEMA);
        top.add(evaluator.getClassDecl());
        // An Evaluable (sbd -e) runs outside a container: no cache, and the expression is compiled each time.
        boolean inModule = !Type.forClass(Evaluator.Evaluable.class).equals(top.getSuperclass());
        Expr cache = inModule ? new MethodCall(new MethodCall(new MethodCall(genCtxt.getModule(), "getMainModule"),
                "getContainer"), type.getCacheGetterMethod()) : new Cast(RuntimeExpr.Cache.class, CG.Null);
        Expr value = CG.staticCall(EvalFunc.class, "eval", cache, evaluator.getFactory(),
                genCtxt.getRuntimeEnv(),
                new MethodCall(evaluator.getClassDecl().getType().toClassExpr(), "getClassLoader"),
                text.toExternalExpression(genCtxt));
        // The Object returned by eval is converted to the result type, with EvalException given as
        // the exception class.
        return type.fromJavaObject(genCtxt, new Cast(Object.class, value), EvalException.class);
    }

    /** Looks the expression up in the cache; on a miss compiles it and stores it. Null text gives null. */
    public static Object eval(RuntimeExpr.Cache cache, RuntimeExpr.EvaluatorFactory factory, RuntimeEnv env,
            ClassLoader loader, String text) throws EvalException {
        if (text == null) {
            return null;
        }
        // Compiled expressions are keyed by their exact text, so texts that differ only in spacing
        // are compiled and cached separately.
        RuntimeExpr.RuntimeExprBase reb = cache == null ? null : cache.getExpr(text);
        if (reb == null) {
            try {
                // A compile error comes back as an EvalException, and nothing is cached for that
                // text.
                reb = (RuntimeExpr.RuntimeExprBase) factory.createEvaluator(env, text, NAME, loader, new Object[0]);
            } catch (StreamBaseException e) {
                throw new EvalException(e);
            }
            reb.setEnv(env);
            if (cache != null) {
                cache.cacheExpr(text, reb);
            }
        }
        // The expression is evaluated against the evaluator's own input buffer, since no input
        // tuple is in scope.
        return reb.apply(reb.getInputDCB());
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new EvalFunc(getLocation(), children.get(0), children.get(1));
    }
}
