/*
 * Implements round(number, digits), whose result has the same type as the number. The generated
 * code yields null if either argument is null; otherwise it calls the static roundTo overload that
 * matches the number's primitive component. Every overload rounds through double by scaling by ten
 * to the power of the digit count.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.op.CFunction;
import com.melnodor.sb.expr.type.CIntType;
import com.melnodor.sb.expr.type.CPrimitiveType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * Rounds accordingly to a specified number of decimal places:  round(INT|LONG|FLOAT|DOUBLE, INT)
 */
public class RoundTo extends CFunction {

    public static final String NAME = "round";

    public RoundTo(Location loc, AggregateExpr number, AggregateExpr numDigits) {
        // The result type is taken from the number, so rounding an int gives an int and rounding a
        // double gives a double.
        super(loc, number.getType(), number, numDigits);
    }

    public String getFunctionName() {
        return NAME;
    }

    public boolean isPurelyFunctional() {
        return true;
    }

    protected CValue calculateImpl(GenerationContext genCtxt) {
        CVarDecl ret = new CVarDecl(getLocation(), getType()).addTo(genCtxt);
        assert getChildCount() == 2;
        CValue numberValue = getChild(0).calculate(genCtxt);
        CValue numDigitsValue  = getChild(1).calculate(genCtxt);

        assert ((numberValue.getType() instanceof CPrimitiveType) &&
                (numDigitsValue.getType() instanceof CIntType));
        
        // Both null conditions go on one If, so either null sets ret to null, and only the else
        // block computes the rounded value.
        If ifNull = new If().addTo(genCtxt);
        // Null checks
        ret.setNull(ifNull.addCondition( numberValue.nullExpr())); 
        ret.setNull(ifNull.addCondition( numDigitsValue.nullExpr()));

        // The overload is chosen by the component types in the generated call: int, long, or
        // double for any other numeric value.
        Expr methodExpr = new StaticMethodCall(getClass(), "roundTo", 
                        numberValue.componentRef(0), numDigitsValue.componentRef(0));
        ret.assignFrom(ifNull.getElseBlock(), ((CPrimitiveType) getType()).createValue(ifNull.getElseBlock(), methodExpr));

        return ret;
    }

    /**
     * Scales the value, rounds it with Math.round, then scales back. For example, roundTo(3.14159,
     * 2) uses rounder 100, 314.159 rounds to 314, and the result is 3.14. With numDigits -1, 1234
     * becomes 123.4, then 123, then 1230. Math.round rounds halves toward positive infinity, so
     * -2.5 becomes -2.
     */
    public static double roundTo(double dd, int numDigits) {
        double rounder = Math.pow(10, numDigits);
        return Math.round(dd * rounder) / rounder;
    }
    
    public static int roundTo(int dd, int numDigits) {
        // The value goes through double, and the cast truncates the result back to int.
        return (int) roundTo((double) dd, numDigits);
    }
    
    public static long roundTo(long dd, int numDigits) {
        return (long) roundTo((double) dd, numDigits);
    }


    /**
     * Always rebuilds from the first two new children.
     */
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> newChildren) throws ExprException {
        return new RoundTo(getLocation(), newChildren.get(0), newChildren.get(1));
    }
}
