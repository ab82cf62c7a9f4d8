/*
 * Provides the shared machinery for one-argument variance-style aggregates. It keeps a tuple state
 * of count, running mean, sum of squares (s2) and sum of squared deviations from the mean (m2),
 * and it emits expression text that increments, decrements, rebuilds from whole-window aggregates
 * and merges that state. Subclasses supply the result expression and setSpecialValue.
 * calculateImpl parses the result against the live state when the window is initted and against
 * the zero state otherwise. Timestamp arguments are fed in as seconds, and the result is passed
 * through seconds().
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

/**
 * Calculate variance and standard deviation.
 */
abstract class VarianceBase extends BasicAgg {

    /**
     * Convert the arg expr type if it's something we don't support
     * @param arg the argument expression
     * @return the result type, double for int and long arguments
     */
    private static CType makeType(AggregateExpr arg) {
        // Int and long become double so that squares and products are computed in floating point;
        // any other type, timestamp included, is kept as it is.
        CType type = arg.getType();
        if (type.equals(CType.INT) || type.equals(CType.LONG)) {
            // promote to double for better precision
            // otherwise val1 * val2 will result in integer overflow
            type = CType.DOUBLE;
        }
        return type;
    }

    /**
     * The argument as passed in; isOverTimestamp reads its type, because the declared result type
     * can differ from it.
     */
    private final AggregateExpr originalArg;

    private boolean isOverTimestamp() {
        return originalArg.getType() == CType.TIMESTAMP;
    }

    private static boolean isOverTimestamp(AggregateExpr arg) {
        return arg.getType() == CType.TIMESTAMP;
    }

    protected abstract void setSpecialValue(IStmtContainer container, CVarDecl ret);

    protected VarianceBase(String functionName, Location loc, AggregateExpr arg, String expr) {
        // The static overloads are needed because instance methods can't run before super returns,
        // and originalArg is not yet set, so the timestamp test reads arg directly.
        super(functionName, loc, new AggregateExpr[] { arg },
                        makeType(arg),
                        getInitialState(loc),
                          getIncrExprImpl(isOverTimestamp(arg)),
                          getDecrExprImpl(isOverTimestamp(arg)),
                          getAggStateExprImpl(isOverTimestamp(arg)),
                          false
        );
        this.originalArg = arg;
        this.expr = expr;
    }

    @Override public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The copy keeps this instance's function name and expr and delegates the result
        // expression and setSpecialValue back to this instance, so a subclass gets copying without
        // overriding this method.
        return new VarianceBase(getFunctionName(), getLocation(), children.get(0), expr) {
            @Override
            protected void setSpecialValue(IStmtContainer container, CVarDecl ret) {
                VarianceBase.this.setSpecialValue(container, ret);
            }
            
            @Override
            protected String getResultExprImpl() {
                return VarianceBase.this.getResultExprImpl();
            }
        };
    }

    /**
     * If initted then evaluate the result against the state, else against the
     * initial state; results over timestamps are converted to seconds.
     * @param genCtxt The code generation context
     * @return The calculated result
     */
    @Override protected CValue calculateImpl(GenerationContext genCtxt) {
        comment(genCtxt, "calculate " + getStringRep());
        CVarDecl ret = new CVarDecl(getLocation(), getType());
        ret.add(genCtxt);

        try {
            // The branch tests the window's initted flag; the else branch parses the same result
            // expression with _state bound to the zero initial state instead of the window's
            // state.
            genCtxt = genCtxt.startIf(initted.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt));
            ExprContext ctxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
            // _state is bound before parsing so that the subclass result expression can refer to
            // it by name.
            ctxt.addVariable("_state", state.ref(genCtxt.getWindowObj()));

            AggregateExpr resultCExpr = ctxt.parse(getResultExpr());
            ret.assignFrom(genCtxt, processResult(genCtxt, resultCExpr));

            AppGenUtil.debugMessage(genCtxt, "Evaluated {0} to get {1}", getStringRep(), ret);

            genCtxt = genCtxt.addElse();
            ExprContext ctxt1 = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
            ctxt1.addVariable("_state", getInitialState());
            AggregateExpr resultCExpr1 = ctxt1.parse(getResultExpr());
            ret.assignFrom(genCtxt, processResult(genCtxt, resultCExpr1));

            AppGenUtil.debugMessage(genCtxt, "Evaluated {0} against default state to get {1}", getStringRep(), ret);
            genCtxt = genCtxt.endIf();

            return ret;
        } catch (ExprException e) {
            // TODO:  extend calculateImpl to allow Exprs to throw ExprException
            throw new RuntimeException(e);
        }
    }
    
    private CValue processResult(GenerationContext genCtxt, AggregateExpr resultCExpr) {
        // Timestamp inputs were accumulated as seconds, so the result is wrapped in seconds(...)
        // before it is assigned to ret.
        if (isOverTimestamp()) {
            return CValue.eval(genCtxt, "seconds({0})", resultCExpr.calculate(genCtxt));
        }
        
        return resultCExpr.calculate(genCtxt);
    }

    private final String expr;

    @Override
    public AggregateExpr getExpr() {
        return this;
    }
    /**
     * Merged m2 is taken from the two sums of squares: s2₁ + s2₂ − (total sum)² / total count.
     * Example: states (count 1, mean 2, s2 4) and (count 1, mean 4, s2 16) give 20 − 36/2 = 2.
     */
    private final String combineM2 = "{0}.s2 + {1}.s2 - " +
        "sqr ( {0}.mean * {0}.count + {1}.mean * {1}.count ) / ( {0}.count + {1}.count )";

    private static CTupleType makeStateType() {
    	Schema stateSchema = new Schema(
    			null,
    			new Schema.Field("count", CompleteDataType.forInt()),
    			new Schema.Field("mean", CompleteDataType.forDouble()),
    			new Schema.Field("s2", CompleteDataType.forDouble()),
    			new Schema.Field("m2", CompleteDataType.forDouble()));
        return CTupleType.forSchema(stateSchema);
    }

    @Override protected CValue getInitialStateImpl() {
        return getInitialState(getLocation());
    }

    /**
     * Count 0 with zero mean, s2 and m2; calculateImpl also binds this as _state when the window
     * is not initted.
     */
    private static CValue getInitialState(Location loc) {
        return new CTupleValue(loc,
                               makeStateType(),
                               new CValue[] {
                                   CValue.literal(0),
                                   CValue.literal(0.0),
                                   CValue.literal(0.0),
                                   CValue.literal(0.0)
        });
    }

    @Override protected String getIncrExprImpl() {
        return getIncrExprImpl(isOverTimestamp());
    }

    private static String getIncrExprImpl(boolean isOverTs) {
        // A null value leaves the state unchanged. Otherwise the mean moves by (x − mean)/(n + 1),
        // and m2 grows by (x − mean)² · n/(n + 1), using the old mean. Example: starting from
        // zero, adding 2 and then 4 gives count 2, mean 3, s2 20, m2 2.
        return MessageFormat.format(
                    "if isnull({1})" +
                      "then tuple({0}.count AS count," +
                                 "{0}.mean  AS mean," +
                                 "{0}.s2    AS s2," +
                                 "{0}.m2    AS m2)" +
                      "else tuple(( {0}.count + 1 ) AS count," +
                                 "( {0}.mean + ({1} - {0}.mean) / ({0}.count + 1) ) AS mean," +
                                 "( {0}.s2 + sqr({1}) ) AS s2," +
                                 "( {0}.m2 + sqr({1} - {0}.mean) * {0}.count / ({0}.count + 1) ) AS m2)",
                                 "_state", to_seconds(isOverTs));
    }

    @Override protected String getDecrExprImpl() {
        return getDecrExprImpl(isOverTimestamp());
    }

    private static String getDecrExprImpl(boolean isOverTs) {
        // Removing the last value resets the state to zeros, which keeps the count − 1 divisor
        // from being zero. Otherwise the new mean is (mean · n − x)/(n − 1), and m2 is recomputed
        // as the new s2 minus the new mean² · (n − 1). Example: removing 4 from (2, 3, 20, 2)
        // gives (1, 2, 4, 0).
        return MessageFormat.format(
                "if isnull({1}) then tuple({0}.count AS count,{0}.mean  AS mean,{0}.s2    AS s2,{0}.m2    AS m2)" +
                    " else if {0}.count == 1 then tuple( 0   AS count, 0.0 AS mean, 0.0 AS s2, 0.0 AS m2)" +
                " else tuple(( {0}.count - 1 ) AS count," +
                          " ( ({0}.mean * {0}.count - {1} ) / ({0}.count - 1) ) AS mean," +
                          " ( {0}.s2 - sqr({1}) ) AS s2," +
                          " ( {0}.s2 - sqr({1}) - sqr(({0}.mean * {0}.count - {1} ) / ({0}.count - 1)) * ({0}.count - 1)) AS m2)",
                          "_state", to_seconds(isOverTs));
    }

    @Override protected String getAggStateExprImpl() {
        return getAggStateExprImpl(isOverTimestamp());
    }

    private static String getAggStateExprImpl(boolean isOverTs) {
        // Rebuilds the state from whole-window aggregates, with m2 as the sum of squares minus
        // avg² × count; each field is wrapped in a notnull conversion of its declared type.
        return MessageFormat.format(
                "tuple( int_notnull(count({1})) AS {0}.count," +
                        "double_notnull(avg({1}))  AS {0}.mean," +
                        "double_notnull(sum_of_squares({1})) AS s2," +
                        "double_notnull((sum_of_squares({1}) - sqr( avg({1}) )* count({1}) )) AS {0}.m2 )",
                        "_state", seconds(isOverTs));
    }

    @Override protected String getMergeExprImpl() {
        // Two empty states merge to zeros, which avoids dividing by a zero total count; otherwise
        // the mean is the count-weighted average of both means, and m2 comes from combineM2.
        return MessageFormat.format("if {0}.count + {1}.count == 0 then "+
                                           "tuple ( 0   AS count, 0.0 AS mean, 0.0 AS s2, 0.0 AS m2) " +
                                           "else tuple( (( {0}.count + {1}.count)) AS count," +
                                                     "  ( ({0}.mean * {0}.count + {1}.mean * {1}.count) / ({0}.count + {1}.count) ) AS mean," +
                                                     "  ( {0}.s2 + {1}.s2 ) AS s2," +
                                                     "  ("+ combineM2 +") AS m2 )",
                "_state1", "_state2");
    }


    /**
     * Rebuilding from aggregates uses seconds(...), while increments and decrements use
     * to_seconds(...); for a non-timestamp argument both helpers return plain _arg.
     */
    private static String seconds(boolean isOverTs) {
        return isOverTs ? "seconds(_arg)" : "_arg";
    }

    private static String to_seconds(boolean isOverTs) {
        return isOverTs ? "to_seconds(_arg)" : "_arg";
    }
}
