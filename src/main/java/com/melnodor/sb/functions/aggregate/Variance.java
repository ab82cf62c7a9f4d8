/*
 * Computes variance(e) as the sample variance from the m2 and count fields of the state kept by
 * VarianceBase. Values that are too few give null.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

/**
 * variance(e): the sample variance of the non-null values of e (a double; an interval for timestamps);
 * null when there are too few values.
 */
public class Variance extends VarianceBase {

    public static final String NAME = "variance";

    public Variance(Location loc, AggregateExpr arg) {
        super(NAME, loc, arg, NAME);
    }

    @Override
    protected void setSpecialValue(IStmtContainer container, CVarDecl ret) {
        // The special case yields null.
        ret.setNull(container);
    }

    @Override
    protected String getResultExprImpl() {
        // The divisor is count − 1, the sample form, so a count below 2 returns null.
        // MessageFormat puts _state in place of {0}.
        return MessageFormat.format("if {0}.count < 2 then null else {0}.m2 / ({0}.count - 1)", "_state");
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new Variance(getLocation(), children.get(0));
    }
}
