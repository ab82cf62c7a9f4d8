/*
 * Provides the aggregates withmaxn and withminn as two fixed ops, each backed by a Java aggregate
 * window class. score accepts a call when CallJavaAggregateCallExpr finds an accumulate on the
 * window class for the argument types. instantiate builds the aggregate call from the arguments
 * passed through AggListNOp.simple. At run time Base keeps a sorted list of (key, value) rows,
 * trimmed to the latest count after every accumulate, and calculate returns the values in that
 * order. The subclasses differ only in sign, which flips the sort order.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.AggregateWindow;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The aggregates withmaxn(n, k, e) and withminn(n, k, e): the values of e in the (at most) n
 * rows with the largest (smallest) non-null k, in that order; rows with equal k keep their row
 * order.
 */
public final class WithMinMaxNOp extends COp {

    public static final WithMinMaxNOp WITHMAX_N_LIST = new WithMinMaxNOp("withmaxn", WithMaxN.class);
    /**
     * Two shared instances, one per direction; the private constructor prevents others.
     */
    public static final WithMinMaxNOp WITHMIN_N_LIST = new WithMinMaxNOp("withminn", WithMinN.class);

    private final String name;
    private final Class<?> window;

    private WithMinMaxNOp(String name, Class<?> window) {
        this.name = name;
        this.window = window;
    }

    @Override
    protected String getFunctionName() {
        return name;
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // Matching is delegated entirely to the window class's accumulate lookup, so every
        // accepted call scores 0.
        try {
            CallJavaAggregateCallExpr.findForTypes(Location.NOWHERE, window, CUtil.toCTypes(args));
            return 0;
        } catch (ExprException | RuntimeException e) {
            return Long.MAX_VALUE;
        }
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        return CallJavaAggregateCallExpr.makeAggregateCallOp(name, loc, window, AggListNOp.simple(loc, name, args));
    }

    /** The rows kept: (key, value) pairs, best first. */
    public abstract static class Base extends AggregateWindow {
        private static final long serialVersionUID = 1L;
        /**
         * Rows are [key, value] pairs, kept sorted best first and never longer than n.
         */
        private final List<Object[]> rows = new ArrayList<Object[]>();
        /**
         * Holds the count from the most recent accumulate; init does not reset it.
         */
        private int n;

        public static CompleteDataType resolve(CompleteDataType count, CompleteDataType key, CompleteDataType value) {
            // The result is a list of the value argument's type, whatever the count and key types
            // are.
            return CompleteDataType.forList(value);
        }

        protected abstract int sign();

        @Override
        public void init() {
            rows.clear();
        }

        @CustomFunctionResolver("resolve")
        public void accumulate(int count, Object key, Object value) {
            // Each row may carry a different count, and the latest one decides how many rows are
            // kept.
            n = count;
            // Rows with a null key are skipped, so they never appear in the result.
            if (key == null)
                return;
            rows.add(new Object[] { key, value });
            // sign is -1 for the max variant, which reverses AggListNOp.ORDER so the largest key
            // comes first.
            Comparator<Object[]> byKey = (a, b) -> sign() * AggListNOp.ORDER.compare(a[0], b[0]);
            // List.sort is stable, so rows with equal keys keep their arrival order.
            rows.sort(byKey);
            // Trims from the worst end; a negative count keeps nothing. For example, withmaxn(2,
            // k, e) with keys 3, 5, 1 holds [3], then [5, 3], then [5, 3, 1] trimmed to [5, 3].
            while (rows.size() > Math.max(n, 0))
                rows.remove(rows.size() - 1);
        }

        public List<Object> calculate() {
            // Only the values are returned, in the kept order.
            List<Object> ret = new ArrayList<Object>(rows.size());
            for (Object[] r : rows)
                ret.add(r[1]);
            return ret;
        }
    }

    public static class WithMaxN extends Base {
        private static final long serialVersionUID = 1L;

        /**
         * Each concrete class declares its own static resolve that delegates to Base.resolve.
         */
        public static CompleteDataType resolve(CompleteDataType count, CompleteDataType key, CompleteDataType value) {
            return Base.resolve(count, key, value);
        }

        @Override
        protected int sign() {
            return -1;
        }
    }

    public static class WithMinN extends Base {
        private static final long serialVersionUID = 1L;

        public static CompleteDataType resolve(CompleteDataType count, CompleteDataType key, CompleteDataType value) {
            return Base.resolve(count, key, value);
        }

        @Override
        protected int sign() {
            // A positive sign keeps ORDER's ascending order, so the smallest key comes first.
            return 1;
        }
    }
}
