package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

/**
 * Blanket holder for the expression value nested classes from
 * {@link CValue}.
 */
public class AbstractCValues {

    private AbstractCValues() {
        // Nothing
    }

    /**
     * Null literal that still carries a type. It prints as the type name followed by "()" and
     * always yields null at run time.
     */
    public abstract static class CTypedNullValue extends CValue {

        protected CTypedNullValue(Location location, CType type) {
            super(location, type);
        }

        @Override
        protected String getStringRepImpl() {
            return getType().toString() + "()";
        }

        @Override
        public boolean isLiteral() {
            return true;
        }

        @Override
        public Object calculateCurrentValue(RuntimeEnv env) {
            // The environment is ignored; the value's type comes only from getType(), never from
            // the result.
            return null;
        }
    }

    /**
     * A coerced value is a value which has been coerced after or
     * during computation.
     * <p>
     * The value is recorded as well as the coersion operation so that we know
     * if given the AST we can coerce the value during (rather than after or
     * before) its calculation step.  
     * 
     */
    public static abstract class CCoercedValue extends CValue {

        private final CValue from;

        protected CCoercedValue (Location location, CType type, CValue from) {
            super(location, type);
            this.from = from;
        }

        @Override
        protected String getStringRepImpl() {
            // The source is nested inside the target type, giving
            // targetType(sourceType(sourceRep)), so both types stay visible in the printed form.
            return getType().toString() + "(" + from.getType().toString() + "(" + from.getStringRep() + "))";
        }

        @Override
        public boolean isPurelyFunctional() {
            // Coercion does not change purity; this value is pure exactly when the wrapped source
            // is.
            return from.isPurelyFunctional();
        }
    }

    /**
     * This is a lazily evaluated expression which can be swapped into
     * any "value expression" where a CValue is required, inspect the
     * value, and then make the appropriate choice for using the
     * value.
     */
    public static abstract class CExpressionValue extends CValue {
        private final Expr expr;

        protected CExpressionValue(final Location location,
                                   final CType type,
                                   final Expr expr) {
            super(location, type);
            this.expr = expr;
        }
        protected Expr getExpr() {
            return expr;
        }
        @Override
        protected String getStringRepImpl() {
            return getType().toString() + "(" + expr.toString() + ")";
        }
    }

    /**
     * Internal values are those values which support non-network boundary
     * goop which originates from internal components may require.
     */
    public static abstract class CInternalValue extends CValue {

        protected CInternalValue (Location location, CType type) {
            super(location, type);
        }

        @Override
        protected String getStringRepImpl() {
            // Any request for this value's text form fails. The message names the concrete class,
            // so internal values must not reach code that prints expressions.
            throw new RuntimeException(
                    Msg.format(
                            "This is an internal value which has no public expression language string representation of type: {0}",
                        this.getClass().getName()));
        }
    }

    public static abstract class CFunctionValue extends CValue {
        private final CFunction function;

        protected CFunctionValue(final CFunction fcn, final Location loc, final CType type) {
            super(loc, type);
            this.function = fcn;
        }

        @Override
        protected String getStringRepImpl() {
            // The printed form is the function's own representation, not the value's type name.
            return function.getStringRep();
        }
    }
}
