/*
 * Builds the single shared table that maps aggregate function names to their operators, with every
 * registration done once in the private no-argument constructor through the inherited add calls.
 * Some names, such as exp_moving_avg, alpha and beta, are registered twice with argument lists of
 * different lengths. The nested pseudo aggregates for window IDs, oldest-window checks and
 * emittedByDim keep no per-row state. They read their value from the GenerationContext at
 * calculation time, and fall back to a literal default when the context has no window or emitter.
 * Child tables made by createChild point back to a parent table instead of repeating the
 * registrations.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CPrimitiveType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.aggregate.AggregateList;
import com.melnodor.sb.functions.aggregate.AggregateListNonNull;
import com.melnodor.sb.functions.aggregate.Alpha;
import com.melnodor.sb.functions.aggregate.Avg;
import com.melnodor.sb.functions.aggregate.Beta;
import com.melnodor.sb.functions.aggregate.CallJava;
import com.melnodor.sb.functions.aggregate.CorrelationCoefficient;
import com.melnodor.sb.functions.aggregate.CorrelationCoefficientP;
import com.melnodor.sb.functions.aggregate.Count;
import com.melnodor.sb.functions.aggregate.CountLong;
import com.melnodor.sb.functions.aggregate.Covariance;
import com.melnodor.sb.functions.aggregate.CovarianceP;
import com.melnodor.sb.functions.aggregate.Intercept;
import com.melnodor.sb.functions.aggregate.Join;
import com.melnodor.sb.functions.aggregate.Percentile;
import com.melnodor.sb.functions.aggregate.Rank;
import com.melnodor.sb.functions.aggregate.SimpleWindow;
import com.melnodor.sb.functions.aggregate.Slope;
import com.melnodor.sb.functions.aggregate.Sum;
import com.melnodor.sb.functions.aggregate.SumOfProducts;
import com.melnodor.sb.functions.aggregate.SumOfSquares;
import com.melnodor.sb.functions.aggregate.ValueWeightedAveragePrice;
import com.melnodor.sb.functions.aggregate.WeightedMovingAverage;
import com.melnodor.sb.operators.AggregateGenerator;
import com.melnodor.sb.runtime.dynagg.function.CountDistinctDynAgg;
import com.melnodor.sb.runtime.dynagg.function.FirstValOrdered;
import com.melnodor.sb.runtime.dynagg.function.LastValOrdered;
import com.melnodor.sb.runtime.dynagg.function.UniqueOrdered;
import com.melnodor.sb.runtime.dynagg.function.UniqueWithCountOrdered;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.List;

public class CStandardAggregates extends CStandardFunctions {
    /**
     * Shared argument-type signatures for the functions below that take two or three doubles; the
     * same arrays are passed to many add calls.
     */
    private static final CType[] TWO_DOUBLES = new CType[] {CType.DOUBLE, CType.DOUBLE};
    private static final CType[] THREE_DOUBLES = new CType[] {CType.DOUBLE, CType.DOUBLE, CType.DOUBLE};

    /**
     * Created when the class loads, so the whole constructor runs once; get hands out this one
     * table.
     */
    private static final CStandardAggregates INSTANCE = new CStandardAggregates();

    public static COpTable<String> get() {
        return INSTANCE;
    }

    /**
     * Child tables go through the parent constructor, which skips all the add calls; only this
     * root table holds the registrations.
     */
    @Override
    protected COpTable<String> createChild() {
        return new CStandardAggregates(this);
    }

    private CStandardAggregates(COpTable<String> parent) {
        super(parent);
    }

    /**
     * Passes the label for the functions in this table to the superclass, then registers every
     * aggregate in order.
     */
    private CStandardAggregates() {
        super("aggregate function");

        // The unary aggregates are added straight into this table before any of the named
        // registrations below.
        UnaryAggregateHolder.HOLDER.addDirectlyToTable(this);

        add("count", Count.class, NO_ARGS);
        add("countlong", CountLong.class, NO_ARGS);
        add("withmax", CAggMinMaxOp.WITH_MAX);
        add("withmin", CAggMinMaxOp.WITH_MIN);

        add(CUniqueAggregates.UniqueAgg.NAME, CUniqueAggregates.UniqueAgg.class, null, CType.INT);
        add(CUniqueAggregates.UniqueWithCountAgg.NAME, CUniqueAggregates.UniqueWithCountAgg.class, null, CType.INT);

        add(UniqueOrdered.NAME, UniqueOrdered.class, null, CType.INT, CType.LONG);
        add(UniqueWithCountOrdered.NAME, UniqueWithCountOrdered.class, null, CType.INT, CType.LONG);

        add("rank", Rank.Op);

        add("percentile", Percentile.class, null, CType.DOUBLE);

        // Registers one operator for each aggregate correlation type, under the function name that
        // type reports.
        for (CorrelationType type : CorrelationType.getAggregates()) {
            add(type.getFunctionName(), type.getAggregateOp());
        }

        add(LastValOrdered.NAME, LastValOrdered.LASTVAL_ORDERED_OP);
        add(FirstValOrdered.NAME, FirstValOrdered.FIRSTVAL_ORDERED_OP);

        add("_count_distinct", CountDistinctDynAgg.COUNT_DISTINCT_OPS);

        add("slope", Slope.class, TWO_DOUBLES);
        add("intercept", Intercept.class, TWO_DOUBLES);
        add("covariance", Covariance.class, TWO_DOUBLES);
        add("covariancep", CovarianceP.class, TWO_DOUBLES);
        add("correlation_coefficient", CorrelationCoefficient.class, TWO_DOUBLES);
        add("correlation_coefficientp", CorrelationCoefficientP.class,
                TWO_DOUBLES);

        add("sum_of_products", SumOfProducts.class, TWO_DOUBLES);
        add("sum_of_squares", SumOfSquares.class, CType.DOUBLE);

        add("join", Join.JoinAggOp);

        add("emittedByDim", EmittedByAgg.OP);
        add("getWindowID", GetWindowID.OP);
        add("isOldestWindow", IsOldestWindow.OP);
        add("getOldestWindowID", GetOldestWindowID.OP);

        // exp_moving_avg is registered twice, once for (double, int) and once for (double, int,
        // double); alpha and beta below likewise each get a two-double and a three-double form.
        add("exp_moving_avg", new SimpleWindow("exp_moving_avg",
                WeightedMovingAverage.class, Util.asArray(new CPrimitiveType[] {
                        CType.DOUBLE, CType.INT })));

        add("exp_moving_avg", new SimpleWindow("exp_moving_avg",
                WeightedMovingAverage.class, Util.asArray(new CPrimitiveType[] {
                        CType.DOUBLE, CType.INT, CType.DOUBLE })));

        add("alpha", new SimpleWindow("alpha", Alpha.class, TWO_DOUBLES));
        add("alpha", new SimpleWindow("alpha", Alpha.class, THREE_DOUBLES));

        add("beta", new SimpleWindow("beta", Beta.class, TWO_DOUBLES));
        add("beta", new SimpleWindow("beta", Beta.class, THREE_DOUBLES));

        add("vwap", ValueWeightedAveragePrice.class, TWO_DOUBLES);

        add("openval", new PseudoAggregate.OpenvalOp());
        add("closeval", new PseudoAggregate.ClosevalOp());

        add("aggregatelist", new AggregateList());
        add("aggregatelistnonnull", new AggregateListNonNull());
        add("concat", new com.melnodor.sb.functions.aggregate.Concat());

        add("maxn", AggListNOp.MAX_N_LIST);
        add("minn", AggListNOp.MIN_N_LIST);
        add("withmaxn", WithMinMaxNOp.WITHMAX_N_LIST);
        add("withminn", WithMinMaxNOp.WITHMIN_N_LIST);

        add("firstn", AggListNOp.FIRST_N_LIST);
        add("lastn", AggListNOp.LAST_N_LIST);

        add("calljava", new CallJava());

        add("_evalaggregate", new EvalAggregate.EvalAggreagateOp());

        add("countif", Count.COUNT_IF);
        add("sumif", Sum.SUM_IF);
        add("avgif", Avg.AVG_IF);
    }

    /**
     * Base operator for the pseudo aggregates. score gives 0 for a call with no arguments and
     * Long.MAX_VALUE otherwise, the same value CTupleUpdateOp.score uses to turn down an argument
     * list, so these match only empty calls such as getWindowID().
     */
    private static abstract class PseudoOpBase extends COp {
        final String name;
        PseudoOpBase(String name) { this.name = name; }
        @Override
        protected String getFunctionName() {
            return name;
        }
        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            return args.length == 0 ? 0 : Long.MAX_VALUE;
        }
    }

    /**
     * Aggregates that read state from the generation context instead of accumulating input: init
     * and incr are final and empty. calculate returns defaultValue() when unknownCond holds, and
     * otherwise converts the expression from getResult into this aggregate's declared type.
     */
    private static abstract class PseudoAggBase extends AggregateFunctionBase {
        abstract protected boolean unknownCond(GenerationContext block);
        abstract protected Expr getResult(GenerationContext block);
        public PseudoAggBase(Location loc, CType ret, String name) {
            super(name, loc, ret, false);
        }

        @Override
        final protected void initImpl(GenerationContext block) {}

        @Override
        final protected void incrImpl(GenerationContext block) {}

        protected CValue defaultValue() {
            // String literal used when the context has no value; EmittedByAgg keeps it, while the
            // INT and BOOL subclasses override it with -1 and false.
            return CValue.literal("(UNKNOWN>");
        }

        @Override
        final protected CValue calculateImpl(GenerationContext block) {
            if (unknownCond(block)) {
                return defaultValue();
            }
            return getType().fromExternalExpression(block, getResult(block));
        }

        /**
         * The constructor passes no children, so the given list is ignored and the same instance
         * is returned.
         */
        @Override
        final public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return this; // Never has any children
        }
    }

    /**
     * INT pseudo aggregate giving the ID of the context's oldest window, or -1 when the context
     * has no oldest window.
     */
    private static class GetOldestWindowID extends PseudoAggBase {
        static final String NAME = "getOldestWindowID";
        public static final COp OP = new PseudoOpBase(NAME) {
            @Override
            public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
                return new GetOldestWindowID(loc);
            }
        };
        public GetOldestWindowID(Location loc) { super(loc, CType.INT, NAME); }
        @Override protected CValue defaultValue() { return CValue.literal(-1); }
        @Override protected boolean unknownCond(GenerationContext block) {
            return block.getOldestWindow() == null;
        }
        @Override protected Expr getResult(GenerationContext block) {
            return AggregateGenerator.getWindowIdExpr(block.getOldestWindow());
        }
    }

    /**
     * BOOL pseudo aggregate that compares the window ID of the oldest window with that of the
     * current window object; it yields false when there is no oldest window.
     */
    private static class IsOldestWindow extends PseudoAggBase {
        static final String NAME = "isOldestWindow";
        public static final COp OP = new PseudoOpBase(NAME) {
            @Override
            public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
                return new IsOldestWindow(loc);
            }
        };
        public IsOldestWindow(Location loc) { super(loc, CType.BOOL, NAME); }
        @Override protected CValue defaultValue() { return CValue.literal(false); }
        @Override protected boolean unknownCond(GenerationContext block) {
            return block.getOldestWindow() == null;
        }
        @Override protected Expr getResult(GenerationContext block) {
            // Builds an equality expression in the generated code rather than comparing the IDs
            // here.
            return Op.EQ(AggregateGenerator.getWindowIdExpr(block.getOldestWindow()),
                         AggregateGenerator.getWindowIdExpr(block.getWindowObj()));
        }
    }

    /**
     * INT pseudo aggregate giving the current window object's ID, or -1 when the context has no
     * window object.
     */
    private static class GetWindowID extends PseudoAggBase {
        static final String NAME = "getWindowID";
        public static final COp OP = new PseudoOpBase(NAME) {
            @Override
            public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
                return new GetWindowID(loc);
            }
        };
        public GetWindowID(Location loc) { super(loc, CType.INT, NAME); }
        @Override protected CValue defaultValue() { return CValue.literal(-1); }
        @Override protected boolean unknownCond(GenerationContext block) {
            return block.getWindowObj() == null;
        }
        @Override protected Expr getResult(GenerationContext block) {
            return AggregateGenerator.getWindowIdExpr(block.getWindowObj());
        }
    }

    /**
     * STRING pseudo aggregate whose result is the context's emittedBy expression itself; it uses
     * the inherited string default when that expression is null.
     */
    private static class EmittedByAgg extends PseudoAggBase {
        static final String NAME = "emittedByDim";
        public static final COp OP = new PseudoOpBase(NAME) {
            @Override
            public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
                return new EmittedByAgg(loc);
            }
        };
        public EmittedByAgg(Location loc) { super(loc, CType.STRING, NAME); }
        @Override protected boolean unknownCond(GenerationContext block) {
            return block.getEmittedBy() == null;
        }
        @Override protected Expr getResult(GenerationContext block) {
            return block.getEmittedBy();
        }
    }
}
