/*
 * Defines the sample covariance as two expression strings over the pairwise sums that SlopeBase
 * accumulates. specialCase gives the null condition, and getResExpr divides the centred sum of
 * products by count - 1.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * covariance(x, y): the sample covariance of x and y, over the rows where neither x nor y is null; null when
 * there are too few rows (or the result is undefined).
 */
public class Covariance extends SlopeBase {

    public static final String NAME = "covariance";

    public Covariance(Location loc, AggregateExpr x, AggregateExpr y) {
        super(NAME, loc, x, y);
    }

    @Override
    protected String specialCase() {
        // The divisor count - 1 is zero for one row, so fewer than two rows give null.
        return "if {0}.count < 2 then null";
    }

    @Override
    protected String getResExpr() {
        // Example: points (1,2), (2,4), (3,6) give (28 - 6 * 12 / 3) / 2 = 2.
        return "({0}.sumOfProducts - {0}.sum1 * {0}.sum2 / {0}.count) / ({0}.count - 1)";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new Covariance(getLocation(), children.get(0), children.get(1));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }
}
