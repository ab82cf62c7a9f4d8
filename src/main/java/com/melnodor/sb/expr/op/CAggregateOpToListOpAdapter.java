/*
 * Exposes a unary aggregate as a function applied to a whole list. Scoring and instantiation ask
 * the wrapped aggregate what it would do with one null value of the list's element type, and that
 * answer fixes the result type. The resulting Call node evaluates through Impl.apply, in generated
 * code as well as in direct evaluation. Impl.apply drops null elements and computes the named
 * aggregate on the Java values. Impl.supports limits which names are accepted.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The list form of a unary aggregate: f(list) is the aggregate f over the list's elements, as if
 * each were a row (sum([1, 2, 3]) is 6, maxelement([3, 1]) is 3). The result type is the
 * aggregate's for the element type; a null list gives null. Supported: max/min (maxelement,
 * minelement), and/or (andallelements, orallelements), count_distinct_elements, sum, product,
 * avg, variance, variancep, stdev, stdevp, median.
 */
public class CAggregateOpToListOpAdapter extends COp {

    /**
     * The name both selects the computation inside Impl and is the function name users write, so
     * it must be one that Impl.supports accepts.
     */
    private final String name;
    private final COp aggregate;
    /**
     * Says whether the computation is purely functional; the Call also requires its list child to
     * be purely functional.
     */
    private final boolean purelyFunctional;

    public CAggregateOpToListOpAdapter(String name, COp aggregate, boolean purelyFunctional) {
        this.name = name;
        this.aggregate = aggregate;
        this.purelyFunctional = purelyFunctional;
    }

    @Override
    protected String getFunctionName() {
        return name;
    }

    private static CType elementType(TypedExpr arg) {
        // Gives null for any non-list type, which score and instantiate both treat as no fit.
        return arg.getType() instanceof CListType ? ((CListType) arg.getType()).getElementType() : null;
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if (args.length != 1 || elementType(args[0]) == null || !Impl.supports(name))
            return Long.MAX_VALUE;
        // The aggregate is scored as if called on a single element, so sum over a list of ints
        // scores like sum over an int argument.
        return aggregate.score(new TypedExpr[] { CValue.nullValue(elementType(args[0])) }, canCoerceAll);
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        CType element = elementType(args[0]);
        if (element == null || !Impl.supports(name))
            throw new ExprException(loc, Msg.format("{0}() cannot be applied to {1}", name, args[0].getType()));
        // The aggregate is instantiated on a null value of the element type only to read the
        // result type it would give; the instance itself is thrown away.
        CType resultType = aggregate.instantiate(loc, ctxt, new AggregateExpr[] { CValue.nullValue(element) }).getType();
        return new Call(loc, resultType, args[0]);
    }

    /** The call: Impl.apply(name, the list's Java form). */
    private final class Call extends InstanceNamedCFunction {
        Call(Location loc, CType type, AggregateExpr list) {
            super(name, loc, type, list);
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            CValue list = getChild(0).calculate(genCtxt);
            CVarDecl res = new CVarDecl(getType());
            res.add(genCtxt);
            // A null list assigns null and skips the call; the code built in nonNull runs only for
            // a non-null list.
            GenerationContext nonNull = ExprUtil.genHandleNullCase(genCtxt, list.nullExpr(), res);
            // The list is converted to its Java object form because Impl.apply works on Java
            // values.
            Expr javaList = list.getType().toJavaObject(list, nonNull, EvalException.class);
            // The name is passed as a literal string, so every evaluation goes through apply's
            // switch by name.
            VarDecl result = new VarDecl(Object.class, null, CG.staticCall(Impl.class, "apply", CG.literal(name), javaList));
            nonNull.add(result);
            // e.g. the stdev of one value is null
            GenerationContext hasResult = ExprUtil.genHandleNullCase(nonNull, result.isNull(), res);
            // The Object result is converted from its Java form to the instantiated result type.
            res.assignFrom(hasResult, getType().fromJavaObject(hasResult, result, EvalException.class));
            return res;
        }

        @Override
        protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
            Object list = getChild(0).getCurrentValue(env);
            return list == null ? null : Impl.apply(name, list);
        }

        @Override
        public boolean isPurelyFunctional() {
            return purelyFunctional && getChild(0).isPurelyFunctional();
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) {
            return new Call(getLocation(), getType(), children.get(0));
        }
    }

    /** The aggregates over a list's elements, on Java values. */
    public static final class Impl {
        private Impl() {
        }

        /**
         * This list must match the names handled in apply. Any other name that reached apply's
         * last switch would be computed as a variance or a standard deviation.
         */
        static boolean supports(String name) {
            switch (name) {
            case "maxelement": case "minelement": case "andallelements": case "orallelements":
            case "count_distinct_elements": case "sum": case "product": case "avg": case "variance":
            case "variancep": case "stdev": case "stdevp": case "median":
                return true;
            default:
                return false;
            }
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        public static Object apply(String name, Object list) throws EvalException {
            // A List is used as it is. Any other value goes through toList, which reads Java
            // arrays and gives an empty list for anything else.
            List<Object> all = list instanceof List ? (List<Object>) list : toList(list);
            List<Object> values = new ArrayList<Object>();
            // Null elements are kept out of values but remembered, since only the and/or cases
            // give them a meaning.
            boolean anyNull = false;
            for (Object o : all) {
                if (o == null)
                    anyNull = true;
                else
                    values.add(o);
            }
            switch (name) {
            case "maxelement":
                // Uses natural ordering, so the elements must be mutually Comparable; an empty or
                // all-null list gives null.
                return values.isEmpty() ? null : Collections.max((List) values);
            case "minelement":
                return values.isEmpty() ? null : Collections.min((List) values);
            case "andallelements":
                // An empty list gives null, and a list of only nulls also ends as null through
                // anyNull. So [true, null] gives null and [false, null] gives false.
                if (all.isEmpty())
                    return null;
                if (values.contains(Boolean.FALSE))
                    return false;
                return anyNull ? null : true;
            case "orallelements":
                if (all.isEmpty())
                    return null;
                if (values.contains(Boolean.TRUE))
                    return true;
                return anyNull ? null : false;
            case "count_distinct_elements":
                // Nulls are not counted, and an empty or all-null list gives 0 rather than null.
                return new HashSet<Object>(values).size();
            case "sum":
                return sum(values);
            case "product":
                return product(values);
            default:
                break;
            }
            // Only the numeric aggregates remain past this point, and all of them give null when
            // there are no non-null values.
            if (values.isEmpty())
                return null;
            // The first value decides whether every value is read as a Timestamp in seconds or as
            // a Number, so the list is expected to hold one kind.
            boolean ts = values.get(0) instanceof Timestamp;
            double[] d = new double[values.size()];
            for (int i = 0; i < d.length; i++)
                d[i] = ts ? ((Timestamp) values.get(i)).toSecs() : ((Number) values.get(i)).doubleValue();
            double r;
            switch (name) {
            case "avg": {
                double s = 0;
                for (double x : d)
                    s += x;
                r = s / d.length;
                break;
            }
            case "median": {
                double[] c = d.clone();
                java.util.Arrays.sort(c);
                // For [4, 1, 3, 2] the sorted copy is [1, 2, 3, 4] and the median is (2 + 3) / 2 =
                // 2.5; for an odd length it is the middle value.
                r = c.length % 2 == 1 ? c[c.length / 2] : (c[c.length / 2 - 1] + c[c.length / 2]) / 2;
                break;
            }
            default: {
                // Every name not matched above lands here. variance and stdev divide by n - 1 and
                // need at least two values, while variancep and stdevp divide by n and need one.
                // For [1, 3] the mean is 2 and the squared deviations sum to 2, so variance is 2,
                // variancep is 1, stdev is about 1.414 and stdevp is 1.
                boolean sample = name.equals("variance") || name.equals("stdev");
                if (d.length < (sample ? 2 : 1))
                    return null;
                double mean = 0;
                for (double x : d)
                    mean += x;
                mean /= d.length;
                double m2 = 0;
                for (double x : d)
                    m2 += (x - mean) * (x - mean);
                r = m2 / (sample ? d.length - 1 : d.length);
                if (name.startsWith("stdev"))
                    r = Math.sqrt(r);
                break;
            }
            }
            // Timestamp inputs give an interval in seconds; all others give a Double, even avg
            // over ints.
            return ts ? Timestamp.secs(Timestamp.INTERVAL, r) : (Object) r;
        }

        private static List<Object> toList(Object array) {
            List<Object> ret = new ArrayList<Object>();
            if (array != null && array.getClass().isArray())
                for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++)
                    ret.add(java.lang.reflect.Array.get(array, i));
            return ret;
        }

        private static Object sum(List<Object> values) {
            if (values.isEmpty())
                return null;
            Object first = values.get(0);
            // The first element picks the arithmetic: int and long sums stay in their type,
            // Timestamps are added together, and anything else is summed as doubles.
            if (first instanceof Integer) {
                int s = 0;
                for (Object o : values)
                    s += (Integer) o;
                return s;
            }
            if (first instanceof Long) {
                long s = 0;
                for (Object o : values)
                    s += (Long) o;
                return s;
            }
            if (first instanceof Timestamp) {
                // Starts from the first Timestamp, so a one-element list returns that element
                // itself.
                Timestamp s = null;
                for (Object o : values)
                    s = s == null ? (Timestamp) o : s.add((Timestamp) o);
                return s;
            }
            double s = 0;
            for (Object o : values)
                s += ((Number) o).doubleValue();
            return s;
        }

        /**
         * Follows sum but has no Timestamp case; an empty list gives null rather than 1.
         */
        private static Object product(List<Object> values) {
            if (values.isEmpty())
                return null;
            Object first = values.get(0);
            if (first instanceof Integer) {
                int p = 1;
                for (Object o : values)
                    p *= (Integer) o;
                return p;
            }
            if (first instanceof Long) {
                long p = 1;
                for (Object o : values)
                    p *= (Long) o;
                return p;
            }
            double p = 1;
            for (Object o : values)
                p *= ((Number) o).doubleValue();
            return p;
        }
    }
}
