/*
 * Registers built-in scalar functions in an operator table and builds the expression node for each
 * one. Each op scores a candidate argument list, with 0 to accept and Long.MAX_VALUE to reject. It
 * then instantiates an InstanceNamedCFunction whose calculateImpl emits code through a
 * GenerationContext and whose calculateCurrentValue computes the same result on Java objects from
 * a RuntimeEnv. The two paths must agree on nulls: null tests never yield null, T_notnull turns
 * null into the type's zero, sqr propagates null and min/max skip nulls. copyWithDifferentChildren
 * goes back through instantiation, so a rebuilt node gets the same checks and coercions.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Built-in scalar functions that are not a plain static Java method: the null tests
 * (isnull, notnull), the zero-for-null conversions (int_notnull, long_notnull, double_notnull),
 * sqr, and the tuple constructor tuple(e1 [AS n1], ...).
 */
public final class CBuiltinScalars {

    /**
     * Holds only static members and is never instantiated.
     */
    private CBuiltinScalars() {
    }

    /** Registers the functions of this class in table. */
    static void addTo(COpTable<String> table) {
        // isnull and notnull share one class; whenNull picks which outcome of the null test counts
        // as true.
        table.add("isnull", new NullTestOp("isnull", true));
        table.add("notnull", new NullTestOp("notnull", false));
        // One T_notnull and one sqr overload is added per numeric type, so sqr is registered three
        // times under one name and its overloads differ only by argument type; the T_notnull names
        // are built from the data type names, such as int_notnull.
        for (CType t : new CType[] { CType.INT, CType.LONG, CType.DOUBLE }) {
            table.add(t.getDataType().getName() + "_notnull", new NotNullOp(t.getDataType().getName() + "_notnull", t));
            table.add("sqr", new SqrOp(t));
        }
        table.add("tuple", new TupleOp());
        // sign 1 keeps a value greater than the best so far, -1 a smaller one.
        table.add("max", new MinMaxOp("max", 1));
        table.add("min", new MinMaxOp("min", -1));
    }

    /** isnull(e) (true when e is null) or notnull(e) (true when it is not); never null. */
    static final class NullTestOp extends COp {
        private final String name;
        /**
         * true for isnull, false for notnull.
         */
        private final boolean whenNull;

        NullTestOp(String name, boolean whenNull) {
            this.name = name;
            this.whenNull = whenNull;
        }

        @Override
        protected String getFunctionName() {
            return name;
        }

        /**
         * Accepts exactly one argument whose type is not a CBuiltinType; any other count, such as
         * isnull() or isnull(a, b), is rejected with Long.MAX_VALUE.
         */
        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // a bare function name (such as int) is no value to test
            return args.length == 1 && !(args[0].getType() instanceof CBuiltinType) ? 0 : Long.MAX_VALUE;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            // The result is BOOL whatever the argument type, and ctxt is not read here, which is
            // why copies may pass null for it.
            return new InstanceNamedCFunction(name, loc, CType.BOOL, args) {
                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    CValue v = getChild(0).calculate(genCtxt);
                    // The generated code reads only the argument's null flag and never its value,
                    // so a null argument still gives a non-null bool.
                    Expr isNull = v.nullExpr();
                    return CValue.simple(getLocation(), CType.BOOL, whenNull ? isNull : Op.NOT(isNull));
                }

                @Override
                protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
                    Object v = getChild(0).getCurrentValue(env);
                    // Example: isnull of a null value gives (true == true), which is true; notnull
                    // of 5 gives (false == false), which is also true.
                    return (v == null) == whenNull;
                }

                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }

                @Override
                public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
                    // Rebuilds through instantiate, so the copy keeps this op's name and whenNull.
                    return instantiate(getLocation(), null, children.toArray(new AggregateExpr[children.size()]));
                }
            };
        }
    }

    /** T_notnull(e): e, or the zero of T when e is null. */
    static final class NotNullOp extends CTypedOp {
        /**
         * Fixes both the result type and the zero that replaces null.
         */
        private final CType type;

        NotNullOp(String name, CType type) {
            super(name, type);
            this.type = type;
        }

        @Override
        public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) {
            return new InstanceNamedCFunction(getFunctionName(), loc, type, args) {
                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    CValue v = getChild(0).calculate(genCtxt);
                    // One variable of the result type receives the answer, so both branches of the
                    // generated if write to the same place.
                    CVarDecl res = new CVarDecl(getType());
                    res.add(genCtxt);
                    // Generated as if (!null) res = v; else res = zero; the child is computed
                    // once, before the branch.
                    GenerationContext notNull = genCtxt.startIf(Op.NOT(v.nullExpr()));
                    res.assignFrom(notNull, v);
                    GenerationContext isNull = notNull.addElse();
                    res.assignFrom(isNull, type.zero());
                    isNull.endIf();
                    return res;
                }

                @Override
                protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
                    Object v = getChild(0).getCurrentValue(env);
                    if (v != null)
                        return v;
                    // The zero must be boxed as the type's Java class: 0L for long, 0.0 for double
                    // and an Integer 0 otherwise, so long_notnull(null) yields a Long 0, not an
                    // Integer.
                    if (CType.LONG.equals(type))
                        return 0L;
                    if (CType.DOUBLE.equals(type))
                        return 0.0;
                    return 0;
                }

                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }

                @Override
                public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) {
                    // Copies skip scoring and go straight to instantiateExact with the same type.
                    return instantiateExact(getLocation(), null, children.toArray(new AggregateExpr[children.size()]));
                }
            };
        }
    }

    /** sqr(x): x * x, of x's type; null for null. */
    static final class SqrOp extends CTypedOp {
        private final CType type;

        SqrOp(CType type) {
            super("sqr", type);
            this.type = type;
        }

        @Override
        public AggregateExpr instantiateExact(Location loc, ExprContext ctxt, AggregateExpr[] args) {
            return new InstanceNamedCFunction("sqr", loc, type, args) {
                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    CValue v = getChild(0).calculate(genCtxt);
                    CVarDecl res = new CVarDecl(getType());
                    res.add(genCtxt);
                    // The multiplication is emitted only in the context returned for the case
                    // where the argument is not null.
                    GenerationContext nonNull = ExprUtil.genHandleNullCase(genCtxt, v.nullExpr(), res);
                    // The value is squared in its external form and then converted back through
                    // the type's fromExternalExpression.
                    Expr x = v.toExternalExpression(nonNull);
                    res.assignFrom(nonNull, type.fromExternalExpression(nonNull, Op.MULTIPLY(x, x)));
                    return res;
                }

                @Override
                protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
                    Object v = getChild(0).getCurrentValue(env);
                    if (v == null)
                        return null;
                    // The boxed class chooses the arithmetic. Integer and Long multiply in their
                    // own width with Java's wrap-around, so 50000 squared as an int gives
                    // 2500000000 - 2^32 = -1794967296. Anything else goes through double, so 1.5
                    // gives 2.25.
                    if (v instanceof Integer)
                        return (Integer) v * (Integer) v;
                    if (v instanceof Long)
                        return (Long) v * (Long) v;
                    double d = ((Number) v).doubleValue();
                    return d * d;
                }

                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }

                @Override
                public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) {
                    return instantiateExact(getLocation(), null, children.toArray(new AggregateExpr[children.size()]));
                }
            };
        }
    }

    /**
     * tuple(e1 [AS n1], e2 [AS n2], ...): a tuple whose fields are the arguments, named by their
     * AS names (or, for a field reference, by the field's name).
     */
    static final class TupleOp extends COp {
        @Override
        protected String getFunctionName() {
            return "tuple";
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Any argument whose getName() is null rejects the call with Long.MAX_VALUE; otherwise
            // the arguments are accepted as they are, with no coercion.
            for (TypedExpr a : args)
                if (nameOf(a) == null)
                    return Long.MAX_VALUE;
            return 0;
        }

        /**
         * The argument's name as a plain string, or null when it has none.
         */
        private static String nameOf(TypedExpr e) {
            LocatedString n = e.getName();
            return n == null ? null : n.getString();
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            List<Schema.Field> fields = new ArrayList<Schema.Field>(args.length);
            // Field names must be unique; the set catches the second use of a name, so tuple(a AS
            // x, b AS x) fails on argument 2.
            Set<String> seen = new HashSet<String>();
            for (int i = 0; i < args.length; i++) {
                String name = nameOf(args[i]);
                // The name is checked here too, so a direct instantiate still fails with a
                // message; each error points at the argument's location, or at the call's when the
                // argument has none.
                if (name == null)
                    throw new ExprException(args[i].getLocation() == null ? loc : args[i].getLocation(),
                            Msg.format("Argument {0} of tuple() needs a name: write it as \"expression AS name\"",
                                    String.valueOf(i + 1)));
                if (!seen.add(name))
                    throw new ExprException(args[i].getLocation() == null ? loc : args[i].getLocation(),
                            Msg.format("Duplicate field name {0} in tuple()", name));
                // A field's type comes from its argument's type; a type with no complete data
                // type, such as that of a bare null, cannot become a schema field.
                CompleteDataType t = args[i].getType().createCompleteDataType();
                if (t == null)
                    throw new ExprException(args[i].getLocation() == null ? loc : args[i].getLocation(),
                            Msg.format("The type of field {0} of tuple() is unknown (a bare null needs a cast)", name));
                fields.add(new Schema.Field(name, t));
            }
            // Fields keep argument order, and the arguments become the tuple's children unchanged.
            return new CTupleExpr(loc, new Schema(null, fields), args);
        }
    }

    /** The value of a CExpr for static evaluation, for callers that hold a CExpr. */
    static Object valueOf(CExpr e, RuntimeEnv env) throws ExprException, EvalException {
        return e.getCurrentValue(env);
    }

    static Expr falseExpr() {
        return CG.BOOL_FALSE;
    }

    /**
     * max(e1, e2, ...) / min(...): the largest / smallest of the non-null arguments, of the type
     * they all widen to; null when all are null.
     */
    static final class MinMaxOp extends COp {
        private final String name;
        /**
         * 1 for max and -1 for min; it multiplies a comparison so that one test serves both.
         */
        private final int sign;

        MinMaxOp(String name, int sign) {
            this.name = name;
            this.sign = sign;
        }

        @Override
        protected String getFunctionName() {
            return name;
        }

        /**
         * Widens all argument types to one type through Coercer.findSuperType. Yields null, and so
         * rejects the call, when there are no arguments, when no common type exists, when only
         * nulls were given, or when the type is a list, tuple, function or capture.
         */
        private static CType common(TypedExpr[] args) {
            if (args.length == 0)
                return null;
            CType[] types = new CType[args.length];
            for (int i = 0; i < args.length; i++)
                types[i] = args[i].getType();
            CType t = com.melnodor.sb.expr.Coercer.findSuperType(types);
            return t == null || t instanceof com.melnodor.sb.expr.type.CNullType || t.isList()
                    || t.getDataType() == com.melnodor.sb.DataType.TUPLE || t.getDataType() == com.melnodor.sb.DataType.FUNCTION
                    || t.getDataType() == com.melnodor.sb.DataType.CAPTURE ? null : t;
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            // Rejected whenever common finds no usable type, so max() with no arguments never
            // matches.
            return common(args) == null ? Long.MAX_VALUE : 0;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            final CType type = common(args);
            if (type == null)
                throw new ExprException(loc, Msg.format("{0}() needs arguments of one ordered type", name));
            // Every argument is coerced to the common type first, so both the generated comparison
            // and the Comparable comparison see values of one type.
            AggregateExpr[] coerced = new AggregateExpr[args.length];
            for (int i = 0; i < args.length; i++)
                coerced[i] = com.melnodor.sb.expr.Coercer.coerce(args[i], type);
            return new InstanceNamedCFunction(name, loc, type, coerced) {
                @Override
                protected CValue calculateImpl(GenerationContext genCtxt) {
                    CVarDecl res = new CVarDecl(getType());
                    res.add(genCtxt);
                    // res starts null and stays null only if every argument is null.
                    res.setNull(genCtxt);
                    for (int i = 0; i < getChildCount(); i++) {
                        CValue v = getChild(i).calculate(genCtxt);
                        // better is true when v beats the best so far, compare > 0 for max and < 0
                        // for min; on a tie the earlier argument is kept.
                        Expr better = sign > 0 ? Op.GT(type.compareToExpr(v, res, genCtxt), CG.INT_0)
                                : Op.LT(type.compareToExpr(v, res, genCtxt), CG.INT_0);
                        // v is taken when it is non-null and either nothing has been taken yet or
                        // it is better, so nulls are skipped rather than propagated.
                        GenerationContext take = genCtxt.startIf(Op.AND(Op.NOT(v.nullExpr()), Op.OR(res.nullExpr(), better)));
                        res.assignFrom(take, v);
                        take.endIf();
                    }
                    return res;
                }

                @Override
                @SuppressWarnings({ "unchecked", "rawtypes" })
                protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
                    Object best = null;
                    for (int i = 0; i < getChildCount(); i++) {
                        Object v = getChild(i).getCurrentValue(env);
                        // Same rule on Java values: max(3, null, 5) keeps 3, skips null, then
                        // replaces 3 with 5 since 5 compares greater; min(null, null) stays null.
                        if (v != null && (best == null || sign * ((Comparable) v).compareTo(best) > 0))
                            best = v;
                    }
                    return best;
                }

                @Override
                public boolean isPurelyFunctional() {
                    return true;
                }

                @Override
                public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
                    // Copies go back through instantiate, which recomputes the common type and
                    // coerces the new children again.
                    return instantiate(getLocation(), null, children.toArray(new AggregateExpr[children.size()]));
                }
            };
        }
    }
}
