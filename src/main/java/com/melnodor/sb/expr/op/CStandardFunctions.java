/*
 * Builds the single table of named scalar functions that expressions look up by name, and fills it
 * once in the private constructor. Entries are ready-made operator objects, class-based overloads,
 * or static-method bindings. Most math, string, conversion and time functions go through
 * addStatic, which wraps a public static Java method in a StaticMethodOp found by reflection while
 * the table is built. A StaticMethodOp node either generates Java code that calls the method or,
 * when evaluated directly, invokes the method reflectively; both paths yield null as soon as any
 * argument is null. StringOps and NumOps hold the Java bodies those bindings call, and they only
 * ever receive non-null values.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.functions.QueryPlanFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.BlackScholes;
import com.melnodor.sb.functions.CallJava;
import com.melnodor.sb.functions.Coalesce;
import com.melnodor.sb.functions.FilterList;
import com.melnodor.sb.functions.FromBSON;
import com.melnodor.sb.functions.MergeList;
import com.melnodor.sb.functions.Now;
import com.melnodor.sb.functions.ParseTime;
import com.melnodor.sb.functions.RandomTuple;
import com.melnodor.sb.functions.RoundTo;
import com.melnodor.sb.functions.Split;
import com.melnodor.sb.functions.StrFTime;
import com.melnodor.sb.functions.StringFunctions;
import com.melnodor.sb.functions.ThrowFunc;
import com.melnodor.sb.functions.ToBSON;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * The built-in scalar functions of the expression language, by name. Functions implemented by
 * a static Java method are bound with {@link #addStatic}: the call gives null when an argument
 * is null.
 */
public class CStandardFunctions extends COpTable<String> {

    /**
     * Built during class initialization, so every binding below is resolved then; a static method
     * that cannot be found makes StaticMethodOp throw, and initialization of the class fails.
     */
    private static final CStandardFunctions INSTANCE = new CStandardFunctions();

    /**
     * Every call returns the same instance.
     */
    public static COpTable<String> get() {
        return INSTANCE;
    }

    protected CStandardFunctions(String description) {
        super(description);
    }

    /**
     * Used by createChild: the child keeps this concrete class and links to the given parent
     * without re-running the registrations in the private constructor.
     */
    protected CStandardFunctions(COpTable<String> parent) {
        super(parent);
    }

    @Override
    protected COpTable<String> createChild() {
        return new CStandardFunctions(this);
    }

    /**
     * Each add or addStatic call contributes one more overload under its name, so contains,
     * indexof, length, string, and the RoundTo, ParseTime, StrFTime, BlackScholes and
     * bit-operation names end up with several overloads told apart by argument types or count.
     */
    private CStandardFunctions() {
        this("function");

        add(Now.NAME, new Now());
        CBuiltinScalars.addTo(this);
        add(com.melnodor.sb.functions.List.NAME, com.melnodor.sb.functions.List.INSTANCE);
        add(com.melnodor.sb.functions.QueryHint.NAME, com.melnodor.sb.functions.QueryHint.OP);
        // The class-based add form registers an overload from a class plus its argument types;
        // here ThrowFunc takes one string.
        add(ThrowFunc.NAME, ThrowFunc.class, CType.STRING);
        // Used by aggregates whose state cannot be decremented (see FirstVal).
        add("_throwunderflow", ThrowFunc.class, CType.STRING);
        add(CallJava.NAME, CallJava.INSTANCE);
        add(com.melnodor.sb.functions.EvalFunc.NAME, com.melnodor.sb.functions.EvalFunc.OP);

        // The three Coalesce entries share one class and differ only in the Coalesce.Type they are
        // built with.
        add("coalesce", new Coalesce("coalesce", Coalesce.Type.COALESCE));
        add("firstnonexception", new Coalesce("firstnonexception", Coalesce.Type.CATCH_EXCEPTION));
        add("coalesce_tuples", new Coalesce("coalesce_tuples", Coalesce.Type.COALESCE_RECURSIVE));

        add(FilterList.NAME, new FilterList());
        add(MergeList.NAME, new MergeList());
        add("maplist", new com.melnodor.sb.functions.MapList(false));
        add("maplist_loose", new com.melnodor.sb.functions.MapList(true));
        add("foldleft", new com.melnodor.sb.functions.FoldLeft());
        add("sort", new com.melnodor.sb.functions.SortList());
        add("zip", new com.melnodor.sb.functions.Zip());
        // Split is registered under its plain and its regex name, and the boolean tells each
        // instance which of the two it is.
        add(Split.NAME, new Split(Split.NAME, false));
        add(Split.NAME_REGEX, new Split(Split.NAME_REGEX, true));

        // contains gets a string form here and a list form from CAnyListOp; indexof and length get
        // list forms here and string forms through addStatic further down.
        add("contains", StringFunctions.ContainsFunction.class, CType.STRING, CType.STRING);
        add("contains", new CAnyListOp.ContainsFunc());
        add("indexof", new CAnyListOp.IndexOfFunc());
        add("length", new CAnyListOp.LengthFunc());
        CListFunctions.addTo(this);
        CTypedValues.addTo(this);
        addStatic("timestamp", StringOps.class, "timestamp", CType.TIMESTAMP, CType.STRING);
        // blob("text"): the UTF-8 bytes of the string (the string form of a blob literal)
        addStatic("blob", StringOps.class, "blob", CType.BLOB, CType.STRING);
        // maxelement(list), sum(list), ...: the unary aggregates over a list's elements
        UnaryAggregateHolder.HOLDER.addListWrappersToTable(this);
        add("startswith", StringFunctions.StartsWithFunction.class, CType.STRING, CType.STRING);
        add("endswith", StringFunctions.EndsWithFunction.class, CType.STRING, CType.STRING);
        add("regexmatch", StringFunctions.RegexMatch.class, CType.STRING, CType.STRING);
        add("regexmatch_ignorecase", StringFunctions.RegexMatchIgnoreCase.class, CType.STRING, CType.STRING);
        add("regextuple", new StringFunctions.RegexTuple());
        add("regexreplace", new StringFunctions.RegexReplaceOp());
        add("format", new StringFunctions.MsgFormatOp());

        // round(number, digits) is of the number's type
        for (CType t : new CType[] { CType.INT, CType.LONG, CType.DOUBLE })
            add(RoundTo.NAME, RoundTo.class, t, CType.INT);
        add(ParseTime.NAME, ParseTime.class, CType.STRING, CType.STRING);
        add(ParseTime.NAME, ParseTime.class, CType.STRING, CType.STRING, CType.STRING, CType.STRING, CType.STRING);
        add(RandomTuple.NAME, new RandomTuple());
        add(ToBSON.NAME, new ToBSON());
        add(FromBSON.NAME, new FromBSON());
        add(FromBSON.FROM_STRING_NAME, FromBSON.FROM_STRING);
        add("intbson", FromBSON.FROM_INT);
        add("doublebson", FromBSON.FROM_DOUBLE);
        add("longbson", FromBSON.FROM_LONG);
        add("boolbson", FromBSON.FROM_BOOL);
        add(QueryPlanFunction.NAME, new QueryPlanFunction.CQueryPlanOp());

        // Each bit operation has an int and a long overload, given by the CBitOp.INT2 and
        // CBitOp.LONG2 argument-type arrays; Not has single-argument int and long forms.
        add(CBitOp.And.NAME, CBitOp.And.class, CBitOp.INT2);
        add(CBitOp.And.NAME, CBitOp.And.class, CBitOp.LONG2);
        add(CBitOp.Or.NAME, CBitOp.Or.class, CBitOp.INT2);
        add(CBitOp.Or.NAME, CBitOp.Or.class, CBitOp.LONG2);
        add(CBitOp.Xor.NAME, CBitOp.Xor.class, CBitOp.INT2);
        add(CBitOp.Xor.NAME, CBitOp.Xor.class, CBitOp.LONG2);
        add(CBitOp.LShift.NAME, CBitOp.LShift.class, CBitOp.INT2);
        add(CBitOp.LShift.NAME, CBitOp.LShift.class, CBitOp.LONG2);
        add(CBitOp.RShift.NAME, CBitOp.RShift.class, CBitOp.INT2);
        add(CBitOp.RShift.NAME, CBitOp.RShift.class, CBitOp.LONG2);
        add(CBitOp.UnsignedRShift.NAME, CBitOp.UnsignedRShift.class, CBitOp.INT2);
        add(CBitOp.UnsignedRShift.NAME, CBitOp.UnsignedRShift.class, CBitOp.LONG2);
        add(CBitOp.Not.NAME, CBitOp.Not.class, CType.INT);
        add(CBitOp.Not.NAME, CBitOp.Not.class, CType.LONG);

        // One scalar function per correlation type, under the name and operator that
        // CorrelationType supplies.
        for (CorrelationType type : CorrelationType.getScalars())
            add(type.getFunctionName(), type.getScalarOp());

        // StrFTime and BlackScholes each get two overloads of their compute method, differing by
        // one trailing argument; addStatic picks the Java overload whose parameter list matches,
        // and a timestamp argument may bind to a long parameter.
        addStatic(StrFTime.NAME, StrFTime.class, "compute", CType.STRING, CType.STRING, CType.TIMESTAMP);
        addStatic(StrFTime.NAME, StrFTime.class, "compute", CType.STRING, CType.STRING, CType.TIMESTAMP, CType.STRING);
        addStatic(BlackScholes.NAME, BlackScholes.class, "compute", CType.DOUBLE, CType.STRING, CType.DOUBLE, CType.DOUBLE,
                CType.DOUBLE, CType.DOUBLE, CType.DOUBLE, CType.TIMESTAMP);
        addStatic(BlackScholes.NAME, BlackScholes.class, "compute", CType.DOUBLE, CType.STRING, CType.DOUBLE, CType.DOUBLE,
                CType.DOUBLE, CType.DOUBLE, CType.DOUBLE, CType.TIMESTAMP, CType.TIMESTAMP);

        // Math.abs is overloaded in Java; for each type the binding takes the overload whose
        // single parameter equals that type's Java class, and the result type equals the argument
        // type.
        for (CType t : new CType[] { CType.INT, CType.LONG, CType.DOUBLE })
            addStatic("abs", Math.class, "abs", t, t);
        // The language name ln maps to Math.log, the natural logarithm; every other name here is
        // the Math method of the same name, double to double.
        for (String f : new String[] { "sqrt", "exp", "ln", "log10", "sin", "cos", "tan", "asin", "acos", "atan", "ceil", "floor" })
            addStatic(f, Math.class, "ln".equals(f) ? "log" : f, CType.DOUBLE, CType.DOUBLE);
        addStatic("pow", Math.class, "pow", CType.DOUBLE, CType.DOUBLE, CType.DOUBLE);
        addStatic("atan2", Math.class, "atan2", CType.DOUBLE, CType.DOUBLE, CType.DOUBLE);
        // Math.signum returns -1.0, 0.0 or 1.0, and passes NaN and signed zero through unchanged.
        addStatic("sign", Math.class, "signum", CType.DOUBLE, CType.DOUBLE);
        // toLowerCase and toUpperCase are called without a locale, so the JVM default locale
        // applies.
        addStatic("lower", StringOps.class, "lower", CType.STRING, CType.STRING);
        addStatic("upper", StringOps.class, "upper", CType.STRING, CType.STRING);
        addStatic("trim", StringOps.class, "trim", CType.STRING, CType.STRING);
        addStatic("substr", StringOps.class, "substr", CType.STRING, CType.STRING, CType.INT, CType.INT);
        addStatic("indexof", StringOps.class, "indexof", CType.INT, CType.STRING, CType.STRING);
        // strlen and the string overload of length both count UTF-16 code units through
        // String.length.
        addStatic("strlen", StringOps.class, "length", CType.INT, CType.STRING);
        addStatic("length", StringOps.class, "length", CType.INT, CType.STRING);
        // String.valueOf has many overloads; each binding resolves to the one whose parameter is
        // the Java class of the listed type.
        addStatic("string", String.class, "valueOf", CType.STRING, CType.INT);
        addStatic("string", String.class, "valueOf", CType.STRING, CType.LONG);
        addStatic("string", String.class, "valueOf", CType.STRING, CType.DOUBLE);
        addStatic("string", String.class, "valueOf", CType.STRING, CType.BOOL);
        // string(x) of any other type: the text x has in a string concatenation
        add("string", new CTypedOp("string", (CType) null) {
            @Override
            public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) {
                // A null literal argument yields a string-typed null constant instead of a
                // conversion node.
                if (args[0] instanceof com.melnodor.sb.expr.CNullValue)
                    return CValue.nullValue(CType.STRING);
                return new com.melnodor.sb.functions.StringTypeConversion(loc, args[0]);
            }
        });
        // These parse after trimming and throw EvalException on bad text; see StringOps.
        addStatic("int", StringOps.class, "toInt", CType.INT, CType.STRING);
        addStatic("long", StringOps.class, "toLong", CType.LONG, CType.STRING);
        addStatic("double", StringOps.class, "toDouble", CType.DOUBLE, CType.STRING);
        for (CType[] c : new CType[][] { { CType.INT, CType.LONG }, { CType.INT, CType.DOUBLE }, { CType.LONG, CType.INT },
                { CType.LONG, CType.DOUBLE }, { CType.DOUBLE, CType.INT }, { CType.DOUBLE, CType.LONG } })
            addStatic(c[0].toString(), NumOps.class, "to" + c[0], c[0], c[1]);
        // Interval builders: each scales its argument to seconds, so minutes(1.5) is seconds(90).
        addStatic("seconds", StringOps.class, "seconds", CType.TIMESTAMP, CType.DOUBLE);
        addStatic("milliseconds", StringOps.class, "milliseconds", CType.TIMESTAMP, CType.DOUBLE);
        addStatic("minutes", StringOps.class, "minutes", CType.TIMESTAMP, CType.DOUBLE);
        addStatic("hours", StringOps.class, "hours", CType.TIMESTAMP, CType.DOUBLE);
        addStatic("days", StringOps.class, "days", CType.TIMESTAMP, CType.DOUBLE);
        // to_seconds and epoch convert between timestamps and a double count of seconds; epoch
        // builds a point in time, while seconds builds an interval.
        addStatic("to_seconds", StringOps.class, "toSeconds", CType.DOUBLE, CType.TIMESTAMP);
        addStatic("epoch", StringOps.class, "epoch", CType.TIMESTAMP, CType.DOUBLE);
    }

    /** Numeric conversions int(x), long(x), double(x) (truncating); null handling is done by the caller. */
    public static final class NumOps {
        /**
         * A long cast to int keeps only its low 32 bits, so int(4294967297L) is 1; a double
         * truncates toward zero (int(-2.9) is -2), saturates at the int range, and NaN becomes 0.
         */
        public static int toint(long v) { return (int) v; }
        public static int toint(double v) { return (int) v; }
        public static long tolong(int v) { return v; }
        /**
         * A double truncates and saturates the same way at the long range.
         */
        public static long tolong(double v) { return (long) v; }
        public static double todouble(int v) { return v; }
        /**
         * A long above 2^53 may not convert to double exactly.
         */
        public static double todouble(long v) { return v; }
    }

    /** Java implementations of string and conversion functions; null handling is done by the caller. */
    public static final class StringOps {
        /**
         * Only the static methods are used, so no instances are made.
         */
        private StringOps() {
        }

        public static com.melnodor.sb.ByteArrayView blob(String s) {
            return com.melnodor.sb.ByteArrayView.makeView(s);
        }

        public static String lower(String s) {
            return s.toLowerCase();
        }

        public static String upper(String s) {
            return s.toUpperCase();
        }

        public static String trim(String s) {
            return s.trim();
        }

        /** The len characters from start (0-based); clipped to the string. */
        public static String substr(String s, int start, int len) {
            // b clamps start into [0, length]: a negative start begins at 0, and a start past the
            // end gives an empty result.
            int b = Math.max(0, Math.min(start, s.length()));
            // e is at least b, so a negative len gives an empty string, and at most the length.
            // Example: substr("hello", 1, 3) has b = 1 and e = min(5, 4) = 4, giving "ell";
            // substr("hello", -2, 10) has b = 0 and e = 5, giving "hello".
            int e = Math.max(b, Math.min(s.length(), b + Math.max(0, len)));
            return s.substring(b, e);
        }

        /**
         * Returns the 0-based index of the first occurrence, or -1 when what does not occur; an
         * empty what gives 0.
         */
        public static int indexof(String s, String what) {
            return s.indexOf(what);
        }

        public static int length(String s) {
            return s.length();
        }

        public static int toInt(String s) throws EvalException {
            try {
                // Surrounding whitespace is allowed; parseInt accepts a leading sign but no suffix
                // or decimal point.
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                // The message quotes the untrimmed input, and the NumberFormatException is kept as
                // the cause.
                throw new EvalException("Invalid int: \"" + s + "\"", e);
            }
        }

        public static long toLong(String s) throws EvalException {
            try {
                String t = s.trim();
                // A single trailing L or l, as in a long literal, is stripped first, so " 42L "
                // parses to 42.
                return Long.parseLong(t.endsWith("L") || t.endsWith("l") ? t.substring(0, t.length() - 1) : t);
            } catch (NumberFormatException e) {
                throw new EvalException("Invalid long: \"" + s + "\"", e);
            }
        }

        public static double toDouble(String s) throws EvalException {
            try {
                // Double.parseDouble also accepts forms such as "1e3", "NaN", "Infinity" and a
                // trailing d or f.
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                throw new EvalException("Invalid double: \"" + s + "\"", e);
            }
        }

        /** An interval of the given number of seconds. */
        public static com.melnodor.sb.Timestamp seconds(double secs) {
            // All the interval builders funnel here with the INTERVAL kind; epoch below uses
            // ABSOLUTE instead.
            return com.melnodor.sb.Timestamp.secs(com.melnodor.sb.Timestamp.INTERVAL, secs);
        }

        /**
         * For example, milliseconds(1500) is seconds(1.5).
         */
        public static com.melnodor.sb.Timestamp milliseconds(double msecs) {
            return seconds(msecs / 1000.0);
        }

        public static com.melnodor.sb.Timestamp minutes(double minutes) {
            return seconds(minutes * 60);
        }

        /**
         * For example, hours(2) is seconds(7200).
         */
        public static com.melnodor.sb.Timestamp hours(double hours) {
            return seconds(hours * 3600);
        }

        /**
         * For example, days(0.5) is seconds(43200).
         */
        public static com.melnodor.sb.Timestamp days(double days) {
            return seconds(days * 86400);
        }

        /** The point in time written in s (e.g. "2024-01-31 12:00:00"). */
        public static com.melnodor.sb.Timestamp timestamp(String s) throws EvalException {
            try {
                return com.melnodor.sb.Timestamp.fromString(s);
            } catch (com.melnodor.sb.TupleException e) {
                throw new EvalException("Invalid timestamp: \"" + s + "\"", e);
            }
        }

        /** The seconds of an interval, or since the epoch for a point in time. */
        public static double toSeconds(com.melnodor.sb.Timestamp t) {
            return t.toSecs();
        }

        /** The point in time the given number of seconds after the epoch. */
        public static com.melnodor.sb.Timestamp epoch(double secs) {
            return com.melnodor.sb.Timestamp.secs(com.melnodor.sb.Timestamp.ABSOLUTE, secs);
        }
    }

    /**
     * Binds name to a static method of owner taking the Java forms of the argument types (a
     * timestamp is passed as its encoded long to methods that take a long) and returning the
     * Java form of the return type.
     */
    protected void addStatic(String name, Class<?> owner, String method, CType returnType, CType... argTypes) {
        // Fails at registration when no public static method matches; see StaticMethodOp.
        add(name, new StaticMethodOp(name, owner, method, returnType, argTypes));
    }

    private static Class<?> javaClass(CType t) {
        // A type with no Java class maps to Object, so it only matches a parameter declared as
        // Object.
        return t.getClassCount() > 0 ? t.getClass(0) : Object.class;
    }

    /** An overload implemented by a static Java method. */
    static final class StaticMethodOp extends CTypedOp {
        private final Class<?> owner;
        private final Method method;
        private final CType returnType;
        /**
         * Holds one flag per argument. A flag is true when that TIMESTAMP argument is bound to a
         * long parameter, so the Timestamp's getValue() is passed instead of the Timestamp itself.
         */
        private final boolean[] timestampAsLong;

        /**
         * Scans the owner's public methods, inherited ones included, for a static one with the
         * right name and arity whose parameters all match; the first match in reflection order
         * wins.
         */
        StaticMethodOp(String name, Class<?> owner, String methodName, CType returnType, CType[] argTypes) {
            super(name, argTypes);
            this.owner = owner;
            this.returnType = returnType;
            this.timestampAsLong = new boolean[argTypes.length];
            Method found = null;
            for (Method m : owner.getMethods()) {
                if (!m.getName().equals(methodName) || m.getParameterCount() != argTypes.length
                        || !java.lang.reflect.Modifier.isStatic(m.getModifiers()))
                    continue;
                boolean ok = true;
                for (int i = 0; i < argTypes.length && ok; i++) {
                    Class<?> p = m.getParameterTypes()[i];
                    Class<?> a = javaClass(argTypes[i]);
                    // Match means exact class equality, with no boxing or widening, so an int
                    // argument never binds to a long parameter.
                    if (p.equals(a))
                        continue;
                    // The only mismatch allowed is a timestamp argument for a long parameter; it
                    // is recorded so that both evaluation paths unwrap it.
                    if (argTypes[i].equals(CType.TIMESTAMP) && p.equals(long.class))
                        timestampAsLong[i] = true;
                    else
                        ok = false;
                }
                if (ok) {
                    found = m;
                    break;
                }
                // Clears flags set while testing a rejected candidate, so they do not leak into
                // the next candidate.
                java.util.Arrays.fill(timestampAsLong, false);
            }
            // Thrown during table construction; since the standard table is built in a static
            // initializer, this stops class initialization.
            if (found == null)
                throw new IllegalArgumentException("No static method " + owner.getName() + "." + methodName + " for " + name);
            this.method = found;
        }

        @Override
        public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) {
            // The node carries the name, location, return type and argument nodes; owner, method
            // and flags come from this StaticMethodOp.
            return new InstanceNamedCFunction(getFunctionName(), loc, returnType, args) {
                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    CValue[] values = new CValue[getChildCount()];
                    // anyNull starts as constant false and ORs in each argument's null test, so
                    // with no arguments the null case never applies.
                    Expr anyNull = CG.BOOL_FALSE;
                    for (int i = 0; i < values.length; i++) {
                        values[i] = getChild(i).calculate(genCtxt);
                        anyNull = Op.OR(anyNull, values[i].nullExpr());
                    }
                    CVarDecl res = new CVarDecl(getType());
                    res.add(genCtxt);
                    // res and anyNull go to genHandleNullCase, and the context it returns is where
                    // the non-null computation is generated; argument conversion and the call
                    // below all use it.
                    GenerationContext nonNull = ExprUtil.genHandleNullCase(genCtxt, anyNull, res);
                    Expr[] javaArgs = new Expr[values.length];
                    for (int i = 0; i < values.length; i++) {
                        Expr a = values[i].toExternalExpression(nonNull);
                        // A timestamp bound to a long parameter becomes a getValue() call on the
                        // converted argument, matching the unwrap in calculateCurrentValue.
                        javaArgs[i] = timestampAsLong[i] ? a.call("getValue") : a;
                    }
                    // The Java result of the generated static call is converted back with the
                    // return type's fromExternalExpression and stored in res.
                    res.assignFrom(nonNull, getType().fromExternalExpression(nonNull, CG.staticCall(owner, method.getName(), javaArgs)));
                    return res;
                }

                @Override
                protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
                    // The interpreted path follows the same rules: arguments are evaluated in
                    // order, and the first null returns null without evaluating the rest or
                    // calling the method.
                    Object[] javaArgs = new Object[getChildCount()];
                    for (int i = 0; i < javaArgs.length; i++) {
                        Object v = getChild(i).getCurrentValue(env);
                        if (v == null)
                            return null;
                        javaArgs[i] = timestampAsLong[i] ? ((com.melnodor.sb.Timestamp) v).getValue() : v;
                    }
                    try {
                        // The method is static, so the receiver is null.
                        return method.invoke(null, javaArgs);
                    } catch (InvocationTargetException e) {
                        // An exception thrown inside the method, such as the EvalException from
                        // StringOps.toInt, is rethrown with this call's location and the cause's
                        // message; String.valueOf turns a null message into the text "null".
                        throw new EvalException(getLocation(), String.valueOf(e.getCause().getMessage()), e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new EvalException(getLocation(), e.getMessage(), e);
                    }
                }

                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }

                @Override
                public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) {
                    // Rebuilds through instantiateExact with a null context, which this op never
                    // reads; the location and return type carry over.
                    return instantiateExact(getLocation(), null, children.toArray(new AggregateExpr[children.size()]));
                }
            };
        }
    }
}
