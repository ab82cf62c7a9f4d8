/*
 * Wraps a value in a string-typed node. The constructor keeps a child that is already STRING and
 * otherwise inserts COpTable.coerceToString, so code generation just returns the child's value.
 * Direct evaluation instead applies String.valueOf to the child's current value.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * The implicit (deprecated) conversion of a value to a string where a string is expected, as
 * String.valueOf of its Java form; null stays null.
 */
public class StringTypeConversion extends CExpr {

    public StringTypeConversion(Location loc, AggregateExpr value) {
        // A value that is already a string is not wrapped in a second conversion.
        super(loc, CType.STRING, CType.STRING.equals(value.getType()) ? value : COpTable.coerceToString(value));
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        // The constructor made the child string-typed, so the generated code needs no further
        // conversion.
        return getOnlyChild().calculate(genCtxt);
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        Object v = getOnlyChild().getCurrentValue(env);
        // The null check keeps String.valueOf from turning null into the text "null".
        return v == null ? null : String.valueOf(v);
    }

    @Override
    protected String getStringRepImpl() {
        return "string(" + getOnlyChild().getStringRep() + ")";
    }

    @Override
    public boolean isPurelyFunctional() {
        return getOnlyChild().isPurelyFunctional();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new StringTypeConversion(getLocation(), children.get(0));
    }
}
