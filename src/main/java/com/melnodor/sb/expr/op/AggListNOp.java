/*
 * Defines four operator constants, each pairing a function name with a window class. Scoring and
 * instantiation both go through CallJavaAggregateCallExpr with that class, so the window's
 * accumulate and resolve methods decide which argument types fit. The windows share a Base that
 * holds the kept values and the last count seen, and each subclass's add decides which values
 * stay. Each accumulate refreshes the count and offers a non-null value, and calculate returns a
 * copy of the kept list.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.AggregateWindow;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The aggregates maxn(n, e), minn(n, e), firstn(n, e) and lastn(n, e): lists of (at most) n
 * non-null values of e: the largest (largest first), the smallest (smallest first), the first
 * n in row order, the last n in row order.
 */
public final class AggListNOp extends COp {

    public static final AggListNOp MAX_N_LIST = new AggListNOp("maxn", MaxN.class);
    public static final AggListNOp MIN_N_LIST = new AggListNOp("minn", MinN.class);
    public static final AggListNOp FIRST_N_LIST = new AggListNOp("firstn", FirstN.class);
    public static final AggListNOp LAST_N_LIST = new AggListNOp("lastn", LastN.class);

    private final String name;
    private final Class<?> window;

    private AggListNOp(String name, Class<?> window) {
        this.name = name;
        this.window = window;
    }

    @Override
    protected String getFunctionName() {
        return name;
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        try {
            // The window class is looked up for the argument types. A fit scores 0, and any
            // failure, checked or runtime, scores Long.MAX_VALUE.
            CallJavaAggregateCallExpr.findForTypes(Location.NOWHERE, window, CUtil.toCTypes(args));
            return 0;
        } catch (ExprException | RuntimeException e) {
            return Long.MAX_VALUE;
        }
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        // The arguments are first checked to be plain expressions; the call is then built on the
        // window class under this name.
        return CallJavaAggregateCallExpr.makeAggregateCallOp(name, loc, window, simple(loc, name, args));
    }

    static CExpr[] simple(Location loc, String name, AggregateExpr[] args) throws ExprException {
        CExpr[] cargs = new CExpr[args.length];
        for (int i = 0; i < args.length; i++) {
            // An argument that is not a CExpr is rejected. AggregateFunction is not a CExpr, so
            // maxn(2, sum(x)) fails, with the function name in the message.
            if (!(args[i] instanceof CExpr))
                throw new ExprException(loc, name + "(): the arguments cannot themselves be aggregates");
            cargs[i] = (CExpr) args[i];
        }
        return cargs;
    }

    /** Orders values of one StreamBase type (all are Comparable in their Java form). */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static final Comparator<Object> ORDER = (a, b) -> ((Comparable) a).compareTo(b);

    /** The shared state: the values kept, at most n of them. */
    public abstract static class Base extends AggregateWindow {
        private static final long serialVersionUID = 1L;
        protected final List<Object> values = new ArrayList<Object>();
        protected int n;

        /** The result is a list of the value's type. */
        public static CompleteDataType resolve(CompleteDataType count, CompleteDataType element) {
            return CompleteDataType.forList(element);
        }

        @Override
        public void init() {
            // Only the values are cleared; n is set again by the next accumulate.
            values.clear();
        }

        @CustomFunctionResolver("resolve")
        public void accumulate(int count, Object v) {
            // Each call overwrites n, so the latest count governs. Values already dropped do not
            // come back if n grows later.
            n = count;
            if (v != null)
                add(v);
        }

        protected abstract void add(Object v);

        public List<Object> calculate() {
            // The caller gets a copy, so later accumulation does not change a list already
            // returned.
            return new ArrayList<Object>(values);
        }
    }

    public static class MaxN extends Base {
        private static final long serialVersionUID = 1L;

        public static CompleteDataType resolve(CompleteDataType count, CompleteDataType element) {
            return Base.resolve(count, element);
        }

        @Override
        protected void add(Object v) {
            values.add(v);
            // The list is sorted in descending order after each insert and trimmed from the end,
            // so the smallest values go. For example, with n = 2, the values 5, 9, 7 give [5],
            // then [9, 5], then [9, 7].
            values.sort(Collections.reverseOrder(ORDER));
            // Math.max treats a negative n as 0, which empties the list instead of removing at
            // index -1.
            while (values.size() > Math.max(n, 0))
                values.remove(values.size() - 1);
        }
    }

    public static class MinN extends Base {
        private static final long serialVersionUID = 1L;

        public static CompleteDataType resolve(CompleteDataType count, CompleteDataType element) {
            return Base.resolve(count, element);
        }

        @Override
        protected void add(Object v) {
            values.add(v);
            // The list is sorted in ascending order and trimmed from the end, so the largest
            // values go. For example, with n = 2, the values 5, 9, 7 give [5], then [5, 9], then
            // [5, 7].
            values.sort(ORDER);
            while (values.size() > Math.max(n, 0))
                values.remove(values.size() - 1);
        }
    }

    public static class FirstN extends Base {
        private static final long serialVersionUID = 1L;

        public static CompleteDataType resolve(CompleteDataType count, CompleteDataType element) {
            return Base.resolve(count, element);
        }

        @Override
        protected void add(Object v) {
            // Once n values are kept, later values are ignored; with n of 0 or less, nothing is
            // kept.
            if (values.size() < n)
                values.add(v);
        }
    }

    public static class LastN extends Base {
        private static final long serialVersionUID = 1L;

        public static CompleteDataType resolve(CompleteDataType count, CompleteDataType element) {
            return Base.resolve(count, element);
        }

        @Override
        protected void add(Object v) {
            values.add(v);
            // The oldest values are removed from the front. For example, with n = 2, the values 5,
            // 9, 7 give [5], then [5, 9], then [9, 7].
            while (values.size() > Math.max(n, 0))
                values.remove(0);
        }
    }
}
