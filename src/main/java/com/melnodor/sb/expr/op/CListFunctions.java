/*
 * Implements list built-ins through one shared routine, Impl.apply, which works on the Java form
 * of the lists and is chosen by function name. Each ListFunc describes one overload with a shape
 * string whose letters say what each argument is coerced to. Scoring sums the coercion costs, and
 * instantiation applies the coercions and builds a Call node. The node either emits code that
 * boxes every argument into an Object[] for Impl.apply, or calls Impl.apply directly for static
 * evaluation. Both paths give null once the list or a non-element argument is null, while an
 * element argument may be null.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List functions computed on the lists' Java form: reverse(l), sort(l [, ascending]), append(l, e...),
 * sublist(l, start [, end]), concat(l1, l2, ...), insertelement(l, i, e), replaceelement(l, i, e), removeelement(l, i) and
 * lastindexof(l, e). The result is null when the list or an index is null; an element may be null.
 * Also x in l, the list form of the "in" operator.
 */
public final class CListFunctions {

    private CListFunctions() {
    }

    /** Registers the functions of this class in table. */
    static void addTo(COpTable<String> table) {
        // sort and sublist have two overloads each, told apart by argument count through their
        // shapes.
        table.add("reverse", new ListFunc("reverse", "L", false));
        table.add("sort", new ListFunc("sort", "L", false));
        table.add("sort", new ListFunc("sort", "LB", false));
        // append and concat take any number of trailing elements or lists but at least one,
        // because a starred shape needs every letter except the star.
        table.add("append", new ListFunc("append", "LE*", false));
        table.add("sublist", new ListFunc("sublist", "LI", false));
        table.add("sublist", new ListFunc("sublist", "LII", false));
        table.add("insertelement", new ListFunc("insertelement", "LIE", false));
        table.add("replaceelement", new ListFunc("replaceelement", "LIE", false));
        table.add("removeelement", new ListFunc("removeelement", "LI", false));
        // Only lastindexof returns an int; the others return a list of the first argument's type.
        table.add("lastindexof", new ListFunc("lastindexof", "LE", true));
        table.add("concat", new ListFunc("concat", "LM*", false));
    }

    /**
     * x in list: whether the list has an element equal to x (contains(list, x) with the operands
     * swapped).
     */
    static final class InListOp extends CAnyListOp {
        /**
         * All scoring and building is handed to a ContainsFunc with the two operands swapped.
         */
        private final CAnyListOp.ContainsFunc contains = new CAnyListOp.ContainsFunc();

        @Override
        protected String getFunctionName() {
            return "in";
        }

        @Override
        protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
            // x in l is scored as contains(l, x); any argument count other than two is rejected.
            return args.length != 2 ? Long.MAX_VALUE : contains.score(new TypedExpr[] { args[1], args[0] }, canCoerceAll);
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            return contains.instantiate(loc, ctxt, new AggregateExpr[] { args[1], args[0] });
        }
    }

    /**
     * One function; shape gives the argument kinds: L the list, I an int index, B a bool, E an
     * element (coerced to the list's element type), M another list of the list's type, a trailing *
     * repeats the last kind.
     */
    static final class ListFunc extends CAnyListOp {
        private final String name;
        private final String shape;
        /**
         * true when the result is an int rather than a list.
         */
        private final boolean intResult;

        ListFunc(String name, String shape, boolean intResult) {
            this.name = name;
            this.shape = shape;
            this.intResult = intResult;
        }

        @Override
        protected String getFunctionName() {
            return name;
        }

        /**
         * The kind letter for argument i; past the end of the shape the last letter repeats.
         * Example with "LE*": n is 2, so kind(0) is L, kind(1) is E, and kind(5) is charAt(min(5,
         * 1)), again E.
         */
        private char kind(int i) {
            boolean repeat = shape.endsWith("*");
            int n = repeat ? shape.length() - 1 : shape.length();
            return shape.charAt(Math.min(i, n - 1));
        }

        private boolean countFits(int count) {
            // A starred shape needs at least as many arguments as it has letters ("LE*" needs two
            // or more); any other shape needs exactly that many ("LII" exactly three).
            return shape.endsWith("*") ? count >= shape.length() - 1 : count == shape.length();
        }

        private static CType target(char kind, CListType list) {
            return kind == 'I' ? CType.INT : kind == 'B' ? CType.BOOL : kind == 'M' ? list : list.getElementType();
        }

        @Override
        protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
            // The first argument must already be a list; it is never coerced, and its type fixes
            // the targets of all the other arguments.
            if (!countFits(args.length) || !args[0].getType().isList())
                return Long.MAX_VALUE;
            CListType list = (CListType) args[0].getType();
            long score = 0;
            for (int i = 1; i < args.length; i++) {
                // The score is the sum of the coercion costs of arguments 1 onward; one impossible
                // coercion rejects the whole overload.
                long s = Coercer.rateCoercion(args[i].getType(), target(kind(i), list));
                if (s == Long.MAX_VALUE)
                    return Long.MAX_VALUE;
                score += s;
            }
            return score;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            CListType list = (CListType) args[0].getType();
            // The clone keeps args[0] as given; only the later arguments are replaced by coerced
            // versions.
            AggregateExpr[] coerced = args.clone();
            for (int i = 1; i < args.length; i++)
                coerced[i] = Coercer.coerce(args[i], target(kind(i), list));
            return new Call(loc, intResult ? CType.INT : list, coerced);
        }

        /** The call: Impl.apply(name, the arguments' Java forms). */
        private final class Call extends InstanceNamedCFunction {
            Call(Location loc, CType type, AggregateExpr[] args) {
                super(name, loc, type, args);
            }

            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                CValue[] values = new CValue[getChildCount()];
                // anyNull collects the null flags of the list and of every non-element argument;
                // element arguments are left out because a null element is a legal value to append
                // or insert.
                Expr anyNull = CG.BOOL_FALSE;
                for (int i = 0; i < values.length; i++) {
                    values[i] = getChild(i).calculate(genCtxt);
                    if (i == 0 || kind(i) != 'E')
                        anyNull = Op.OR(anyNull, values[i].nullExpr());
                }
                CVarDecl res = new CVarDecl(getType());
                res.add(genCtxt);
                // When anyNull holds, the result is null and Impl.apply is not called; the call is
                // generated only in the non-null context.
                GenerationContext nonNull = ExprUtil.genHandleNullCase(genCtxt, anyNull, res);
                Expr[] javaArgs = new Expr[values.length];
                for (int i = 0; i < values.length; i++) {
                    // toJavaObject gives each value's Java form, and the box overloads turn
                    // primitive forms into Object so that every argument fits one Object[].
                    Expr box = CG.staticCall(Impl.class, "box",
                            values[i].getType().toJavaObject(values[i], nonNull, EvalException.class));
                    // A null element is passed as a Java null rather than as the boxed form of its
                    // value.
                    javaArgs[i] = i == 0 || kind(i) != 'E' ? box : Op.TERNARY(values[i].nullExpr(), CG.Null, box);
                }
                Expr result = new StaticMethodCall(Type.forClass(Impl.class), "apply", Type.forClass(Object.class),
                        CG.literal(name), new NewArray(Object[].class, javaArgs));
                // The Object that Impl.apply returns is converted back to the node's type: a list,
                // or an int for lastindexof.
                res.assignFrom(nonNull, getType().fromJavaObject(nonNull, result, EvalException.class));
                return res;
            }

            @Override
            protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
                Object[] javaArgs = new Object[getChildCount()];
                for (int i = 0; i < javaArgs.length; i++) {
                    javaArgs[i] = getChild(i).getCurrentValue(env);
                    // Static evaluation matches the generated code: a null list, index or other
                    // non-element argument gives null before Impl.apply runs, while a null element
                    // is passed on.
                    if (javaArgs[i] == null && (i == 0 || kind(i) != 'E'))
                        return null;
                }
                return Impl.apply(name, javaArgs);
            }

            @Override
            public boolean isPurelyFunctional() {
                // The node is purely functional only when every child is.
                for (int i = 0; i < getChildCount(); i++)
                    if (!getChild(i).isPurelyFunctional())
                        return false;
                return true;
            }

            @Override
            public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) {
                // Copies keep this node's type and skip scoring, so the new children are not
                // coerced again.
                return new Call(getLocation(), getType(), children.toArray(new AggregateExpr[children.size()]));
            }
        }
    }

    /** The list functions on Java values (a list is a java.util.List). */
    public static final class Impl {
        private Impl() {
        }

        public static Object box(int v) { return v; }
        public static Object box(long v) { return v; }
        public static Object box(double v) { return v; }
        public static Object box(boolean v) { return v; }
        /**
         * box(Object) passes reference forms through; overload resolution picks the primitive
         * versions for primitive Java forms.
         */
        public static Object box(Object v) { return v; }

        /** Orders values: nulls first, tuples field by field, other values by their natural order. */
        @SuppressWarnings({ "unchecked", "rawtypes" })
        public static final Comparator<Object> ORDER = new Comparator<Object>() {
            @Override
            public int compare(Object a, Object b) {
                // Nulls sort before everything: compare(null, x) is -1, compare(x, null) is 1, and
                // two nulls are equal.
                if (a == null || b == null)
                    return a == null ? (b == null ? 0 : -1) : 1;
                // Tuples compare field by field over the fields they have in common, then by field
                // count, so a tuple that is a prefix of another sorts first.
                if (a instanceof Tuple && b instanceof Tuple) {
                    Tuple ta = (Tuple) a, tb = (Tuple) b;
                    int n = Math.min(ta.getSchema().getFieldCount(), tb.getSchema().getFieldCount());
                    try {
                        for (int i = 0; i < n; i++) {
                            int c = compare(ta.getField(i), tb.getField(i));
                            if (c != 0)
                                return c;
                        }
                    } catch (com.melnodor.sb.TupleException e) {
                        // A field that cannot be read is rethrown unchecked, because
                        // Comparator.compare cannot declare TupleException.
                        throw new IllegalStateException(e);
                    }
                    return Integer.compare(ta.getSchema().getFieldCount(), tb.getSchema().getFieldCount());
                }
                // Lists compare the same way: [1, 2] sorts before [1, 3], and [1] before [1, 0].
                if (a instanceof List && b instanceof List) {
                    List<?> la = (List<?>) a, lb = (List<?>) b;
                    for (int i = 0; i < Math.min(la.size(), lb.size()); i++) {
                        int c = compare(la.get(i), lb.get(i));
                        if (c != 0)
                            return c;
                    }
                    return Integer.compare(la.size(), lb.size());
                }
                // Other values use their natural order, so both operands must be Comparable with
                // each other.
                return ((Comparable) a).compareTo(b);
            }
        };

        /**
         * Checks an index against the input list's size; end allows i == size, which lets
         * insertelement add at the end. For a list of 3, insertelement accepts 0 to 3 while
         * replaceelement and removeelement accept 0 to 2. Any other index raises an EvalException
         * that names the function.
         */
        private static int index(String name, Object index, int size, boolean end) throws EvalException {
            int i = (Integer) index;
            if (i < 0 || i > size || (!end && i == size))
                throw new EvalException(name + "(): index " + i + " out of range for a list of " + size + " elements");
            return i;
        }

        /** name applied to args (args[0] the list, not null; indexes not null). */
        public static Object apply(String name, Object[] args) throws EvalException {
            List<?> list = (List<?>) args[0];
            // Every case that changes a list works on ret, a copy, so the argument list is never
            // modified.
            List<Object> ret = new ArrayList<Object>(list);
            switch (name) {
            case "reverse":
                Collections.reverse(ret);
                return ret;
            case "sort":
                // A second argument of false sorts with ORDER reversed, which also moves nulls
                // last: sort([3, null, 1]) is [null, 1, 3] and sort([3, null, 1], false) is [3, 1,
                // null].
                ret.sort(args.length > 1 && !(Boolean) args[1] ? ORDER.reversed() : ORDER);
                return ret;
            case "append":
                for (int i = 1; i < args.length; i++)
                    ret.add(args[i]);
                return ret;
            case "sublist": {
                // Bounds are clipped to the list: sublist([1, 2], 1, 10) is [2].
                int size = list.size();
                // A negative start becomes 0 and an end below start becomes start, giving an empty
                // list rather than an error; sublist([1, 2, 3], 2, 1) is [].
                int start = Math.max(0, Math.min(size, (Integer) args[1]));
                int end = args.length > 2 ? Math.max(start, Math.min(size, (Integer) args[2])) : size;
                // subList is a view of the input, so it is copied into a new list.
                return new ArrayList<Object>(list.subList(start, end));
            }
            case "insertelement":
                ret.add(index(name, args[1], list.size(), true), args[2]);
                return ret;
            case "replaceelement":
                ret.set(index(name, args[1], list.size(), false), args[2]);
                return ret;
            case "removeelement":
                // index returns a primitive int, so remove deletes by position, not by value.
                ret.remove(index(name, args[1], list.size(), false));
                return ret;
            case "concat":
                for (int i = 1; i < args.length; i++)
                    ret.addAll((List<?>) args[i]);
                return ret;
            case "lastindexof":
                // Searches the input list using equals and gives -1 when the element is absent, as
                // List.lastIndexOf does.
                return list.lastIndexOf(args[1]);
            default:
                throw new EvalException("Unknown list function " + name);
            }
        }
    }
}
