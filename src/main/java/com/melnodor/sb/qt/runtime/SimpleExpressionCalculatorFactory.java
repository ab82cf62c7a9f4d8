/*
 * Builds a SimpleExprsCalculator by typechecking an expression against a schema made of the first
 * fieldCount input fields, using the module's typecheck environment, and then compiling it into
 * the given class loader. Failures are checked twice: once after preparation, where the holder
 * carries any typecheck error, and again after compilation, because compileHolders may leave its
 * error on the holder instead of throwing. In every case the caller gets an EvalException that
 * names the expression.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.qt.gen.SimpleExprsCalculatorGen;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.ArrayList;
import java.util.List;

/**
 * Compiles expressions over tuple fields into {@link SimpleExprsCalculator}s.
 */
public final class SimpleExpressionCalculatorFactory {
    private SimpleExpressionCalculatorFactory() {
    }

    /**
     * @param expr the expression; it may use the first fieldCount fields of inputSchema by name
     * @param populator the module the expression is evaluated for (gives the typecheck environment)
     * @param cache whether the caller keeps the calculator for later calls (it is compiled either way)
     * @param loader the class loader to compile into, or null for the environment's
     */
    public static SimpleExprsCalculator createCacheCalculator(String expr, Schema inputSchema, int fieldCount,
                                                              SimpleExprsCalculatorGen.ContextPopulator populator,
                                                              boolean cache, ClassLoader loader) throws EvalException {
        // Field order is kept, so argument i of the compiled expression matches tuple field i.
        // SimpleExprsCalculator.calculateWithTuple relies on this when it copies fields by
        // position.
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (int i = 0; i < fieldCount; i++) {
            fields.add(inputSchema.getField(i));
        }
        Schema args = new Schema(null, fields);
        ExprContext ctxt = new ExprContext(populator.getTypecheckEnv());
        Evaluator.Holder holder = Evaluator.prepare(expr, ctxt, args);
        if (holder.getThrowable() != null) {
            throw new EvalException("Cannot compile expression " + expr + ": " + holder.getThrowable().getMessage(),
                holder.getThrowable());
        }
        try {
            Evaluator.compileHolders(new Evaluator.Holder[] { holder }, loader);
        } catch (Exception e) {
            throw new EvalException("Cannot compile expression " + expr + ": " + e.getMessage(), e);
        }
        // compileHolders can record an error on the holder without throwing, so the holder is
        // checked again before it is handed out.
        if (holder.getThrowable() != null) {
            throw new EvalException("Cannot compile expression " + expr + ": " + holder.getThrowable().getMessage(),
                holder.getThrowable());
        }
        return new SimpleExprsCalculator(expr, holder, fieldCount);
    }
}
