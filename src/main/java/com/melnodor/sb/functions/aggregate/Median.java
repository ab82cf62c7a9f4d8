/*
 * Computes median(x) through a Java window object rather than an expression state. The constructor
 * looks up Window's accumulate and calculate methods for x's type. Window keeps every non-null
 * value it is given in arrival order. calculate sorts a copy of those values and picks the middle.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.op.CallJavaAggregateCallExpr;
import com.melnodor.sb.operator.AggregateWindow;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * median(x): the median of the non-null values of x (the mean of the two middle ones for an
 * even count); null when there are none.
 */
public class Median extends CallJavaAggregateCallExpr {

    public static final String NAME = "median";

    public Median(Location loc, AggregateExpr x) throws ExprException {
        // spec resolves the Window method that matches x's type; a type with no matching
        // accumulate method fails here with an ExprException.
        super(NAME, loc, new AggregateExpr[] { x }, WindowAggregate.spec(loc, Window.class, x));
    }

    /** The values seen in the window. */
    public static class Window extends AggregateWindow {
        private static final long serialVersionUID = 1L;
        /**
         * Every accumulated value stays here until init or release, so memory grows with the
         * number of rows in the window.
         */
        private final List<Double> values = new ArrayList<Double>();

        @Override
        public void init() {
            values.clear();
        }

        public void accumulate(double v) {
            values.add(v);
        }

        public Double calculate() {
            if (values.isEmpty())
                return null;
            // The sort runs on a copy so that the stored list keeps its arrival order.
            List<Double> sorted = new ArrayList<Double>(values);
            Collections.sort(sorted);
            int n = sorted.size();
            // For an odd count the middle element is taken. For example, [1, 3, 4] gives index 1,
            // which is 3. For an even count the two middle elements are averaged. For example, [1,
            // 2, 3, 4] gives (2 + 3) / 2 = 2.5.
            return n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2;
        }

        @Override
        public void release() {
            // Clearing the list on release drops the references to the stored values.
            values.clear();
        }
    }
}
