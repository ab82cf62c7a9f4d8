/*
 * Represents a reference to a builtin function, keyed by name, as an expression whose type is
 * built from the function table and that key. Calculating it yields a value that captures the
 * generation context's runtime environment expression, and it reports itself as statically
 * evaluatable and purely functional.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * This function carries the key of a builtin function table.
 */
public class CBuiltinFunction extends CExpr {
    private LocatedString key;

    /**
     * As an inner class, each value takes its location and type from the enclosing function
     * expression.
     */
    public class CBuiltinValue extends CValue {
        private final Expr runtimeEnv;

        protected CBuiltinValue(Expr runtimeEnv) {
            super(CBuiltinFunction.this.getLocation(), CBuiltinFunction.this.getType());
            this.runtimeEnv = runtimeEnv;
        }

        @Override
        public Expr componentRef(int i) {
            // Throws for every index, since the value holds only the runtime environment
            // expression.
            throw new IllegalArgumentException("builtin value has no refs");
        }

        @Override
        protected String getStringRepImpl() {
            return CBuiltinFunction.this.getStringRep();
        }

        public Expr getRuntimeEnv() {
            return runtimeEnv;
        }
    }


    protected CBuiltinFunction(LocatedString key, COpTable<String> functions) {
        super(key.getLocation(), new CBuiltinType(functions, Loc.unwrap(key)));
        this.key = key;
    }

    public LocatedString getKey() {
        return key;
    }

    @Override
    protected String getStringRepImpl() {
        return key.toString();
    }

    @Override
    public boolean isStaticallyEvaluatable() {
        return true;
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public CBuiltinFunction copyWithDifferentChildren(List<AggregateExpr> children) {
        // There are no children to replace, so the list is ignored and this same instance is
        // returned.
        return this;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        // Each calculation creates a fresh value tied to the current context's runtime
        // environment.
        return new CBuiltinValue(genCtxt.getRuntimeEnv());
    }
}
