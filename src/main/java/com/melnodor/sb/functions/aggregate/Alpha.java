/*
 * Computes Jensen's alpha from running sums kept in a window. The two-argument accumulate forwards
 * with rf = 0. Both overloads subtract rf first, so every sum is over excess returns. calculate
 * rejects degenerate windows and then combines the two means with the slope from beta().
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.op.CallJavaAggregateCallExpr;
import com.melnodor.sb.operator.AggregateWindow;
import com.melnodor.sb.util.Location;

/**
 * alpha(r, m [, rf]): Jensen's alpha of the returns r against the market returns m: mean(r - rf) - beta * mean(m - rf)
 * (rf, the risk-free return, 0 by default), over the rows where none of them is null; null
 * with fewer than two rows or no variance in m.
 */
public class Alpha extends CallJavaAggregateCallExpr {

    public static final String NAME = "alpha";

    public Alpha(Location loc, AggregateExpr r, AggregateExpr m) throws ExprException {
        super(NAME, loc, new AggregateExpr[] { r, m }, WindowAggregate.spec(loc, Window.class, r, m));
    }

    public Alpha(Location loc, AggregateExpr r, AggregateExpr m, AggregateExpr rf) throws ExprException {
        super(NAME, loc, new AggregateExpr[] { r, m, rf }, WindowAggregate.spec(loc, Window.class, r, m, rf));
    }

    public static class Window extends AggregateWindow {
        private static final long serialVersionUID = 1L;
        /**
         * Number of rows accumulated; with x = r - rf and y = m - rf, the four sums are the sums
         * of x, y, x*y and y*y.
         */
        private int n;
        private double sumR, sumM, sumRM, sumMM;

        @Override
        public void init() {
            n = 0;
            sumR = sumM = sumRM = sumMM = 0;
        }

        public void accumulate(double r, double m) {
            accumulate(r, m, 0.0);
        }

        public void accumulate(double r, double m, double rf) {
            double x = r - rf, y = m - rf;
            n++;
            sumR += x;
            sumM += y;
            sumRM += x * y;
            sumMM += y * y;
        }

        private double beta() {
            // Both values are the centred sums (n times the population covariance and variance),
            // so the factor n cancels in the ratio.
            double cov = sumRM - sumR * sumM / n;
            double var = sumMM - sumM * sumM / n;
            return cov / var;
        }

        public Double calculate() {
            // Fewer than two rows, or every y equal, would make var zero and beta() divide by
            // zero, so those cases return null instead.
            if (n < 2 || sumMM - sumM * sumM / n == 0)
                return null;
            double meanR = sumR / n, meanM = sumM / n;
            // Example with rf = 0 and rows (r, m) = (1,1), (3,2), (5,3): meanR = 3, meanM = 2,
            // beta = 4 / 2 = 2, and the result is 3 - 2 * 2 = -1.
            return meanR - beta() * meanM;
        }
    }
}
