/*
 * Defines the Pearson correlation as two expression strings over the pairwise sums that SlopeBase
 * accumulates. specialCase gives the condition under which the result is null. getResExpr gives
 * the formula, written with the count, sum1, sum2, sumOfSquares1, sumOfSquares2 and sumOfProducts
 * fields of {0}.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * correlation_coefficient(x, y): the (Pearson) correlation coefficient of x and y, over the rows where neither x nor y is null; null when
 * there are too few rows (or the result is undefined).
 */
public class CorrelationCoefficient extends SlopeBase {

    public static final String NAME = "correlation_coefficient";

    public CorrelationCoefficient(Location loc, AggregateExpr x, AggregateExpr y) {
        super(NAME, loc, x, y);
    }

    @Override
    protected String specialCase() {
        // The product is zero or less when either variable is constant, and then the square root
        // in the formula would be zero or undefined; fewer than two rows also give null.
        return "if {0}.count < 2 or ({0}.count * {0}.sumOfSquares1 - sqr({0}.sum1)) * ({0}.count * {0}.sumOfSquares2 - sqr({0}.sum2)) <= 0 then null";
    }

    @Override
    protected String getResExpr() {
        // Example: points (1,2), (2,4), (3,6) give 3*28 - 6*12 = 12 over sqrt((42 - 36) * (168 -
        // 144)) = 12, so the result is 1.
        return "({0}.count * {0}.sumOfProducts - {0}.sum1 * {0}.sum2) / sqrt(({0}.count * {0}.sumOfSquares1 - sqr({0}.sum1)) * ({0}.count * {0}.sumOfSquares2 - sqr({0}.sum2)))";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new CorrelationCoefficient(getLocation(), children.get(0), children.get(1));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }
}
