/*
 * Computes variancep(e) as the population variance from the m2 and count fields of the state kept
 * by VarianceBase. An empty set gives null.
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
 * variancep(e): the population variance of the non-null values of e (a double; an interval for timestamps);
 * null when there are too few values.
 */
public class VarianceP extends VarianceBase {

    public static final String NAME = "variancep";

    public VarianceP(Location loc, AggregateExpr arg) {
        super(NAME, loc, arg, NAME);
    }

    @Override
    protected void setSpecialValue(IStmtContainer container, CVarDecl ret) {
        // The special case yields null.
        ret.setNull(container);
    }

    @Override
    protected String getResultExprImpl() {
        // The divisor is count, the population form, so one value is enough and only a count of 0
        // returns null.
        return MessageFormat.format("if {0}.count < 1 then null else {0}.m2 / {0}.count", "_state");
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new VarianceP(getLocation(), children.get(0));
    }
}
