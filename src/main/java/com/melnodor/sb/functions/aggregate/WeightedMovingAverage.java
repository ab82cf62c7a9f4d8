/*
 * Computes exp_moving_avg(x, n [, smoothing]) through a Java window object. The two constructors
 * pick the matching accumulate overload of Window, the first of which fills in a smoothing of 2.
 * Window keeps a running average and a flag that records whether any value has arrived.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.op.CallJavaAggregateCallExpr;
import com.melnodor.sb.operator.AggregateWindow;
import com.melnodor.sb.util.Location;

/**
 * exp_moving_avg(x, n [, smoothing]): the exponential moving average of x over n periods,
 * each new value weighted alpha = smoothing / (1 + n) (smoothing 2 by default); the first value
 * starts the average. Null when no value was seen.
 */
public class WeightedMovingAverage extends CallJavaAggregateCallExpr {

    public static final String NAME = "exp_moving_avg";

    public WeightedMovingAverage(Location loc, AggregateExpr x, AggregateExpr n) throws ExprException {
        super(NAME, loc, new AggregateExpr[] { x, n }, WindowAggregate.spec(loc, Window.class, x, n));
    }

    public WeightedMovingAverage(Location loc, AggregateExpr x, AggregateExpr n, AggregateExpr smoothing)
            throws ExprException {
        super(NAME, loc, new AggregateExpr[] { x, n, smoothing }, WindowAggregate.spec(loc, Window.class, x, n, smoothing));
    }

    public static class Window extends AggregateWindow {
        private static final long serialVersionUID = 1L;
        /**
         * The any flag tells "no value yet" apart from an average that happens to be 0.
         */
        private boolean any;
        private double average;

        @Override
        public void init() {
            any = false;
            average = 0;
        }

        public void accumulate(double x, int n) {
            // Without a smoothing argument, 2.0 is used.
            accumulate(x, n, 2.0);
        }

        public void accumulate(double x, int n, double smoothing) {
            // A negative n is clamped to 0, so alpha becomes smoothing itself. For example, n = 9
            // with smoothing 2 gives alpha = 2 / 10 = 0.2.
            double alpha = smoothing / (1.0 + Math.max(n, 0));
            // The first value becomes the average as it is. After that, for example, an average of
            // 10 with x = 20 and alpha = 0.2 gives 0.2·20 + 0.8·10 = 12.
            average = any ? alpha * x + (1 - alpha) * average : x;
            any = true;
        }

        public Double calculate() {
            // The result is null until a value has been accumulated.
            return any ? average : null;
        }
    }
}
