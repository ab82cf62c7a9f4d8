/*
 * Holds only the ContextPopulator interface, through which a module supplies the names its simple
 * expressions may use and the generated code that defines their values.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypecheckEnv;

/**
 * The pieces of the calculators of simple expressions (see
 * {@link com.melnodor.sb.qt.runtime.SimpleExpressionCalculatorFactory}) that depend on where the
 * expressions are evaluated.
 */
public final class SimpleExprsCalculatorGen {
    /**
     * Not instantiable; the class only serves as a namespace for the nested interface.
     */
    private SimpleExprsCalculatorGen() {
    }

    /**
     * What a module adds to the expressions it evaluates: its dynamic variables and constants
     * (as names the expressions may use, and as values in generated code).
     */
    public interface ContextPopulator {
        /** Makes the module's names (dynamic variables, constants, schema constructors) known to ctxt. */
        void populate(ExprContext ctxt) throws StreamBaseException;

        /** Defines, in generated code, the values of the names {@link #populate} adds. */
        void defineValues(GenerationContext genCtxt, Expr dynvarIns, Expr consIns);

        TypecheckEnv getTypecheckEnv();

        /** @return a key telling apart populators that add different names */
        String getMD5Hash();
    }
}
