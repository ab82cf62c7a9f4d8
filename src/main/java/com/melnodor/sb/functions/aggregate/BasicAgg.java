/*
 * Generates code for a window aggregate from six small expression-language strings that a subclass
 * supplies: initial state, increment, decrement, result, aggregate-state and merge. The
 * constructor reads these strings once. It then registers two pieces of per-window state: a
 * boolean initted flag and the state value itself. initImpl resets both. Increment, decrement and
 * merge evaluate their expression with _state, _arg, _arg1… or _state1/_state2 bound, store the
 * value back and set initted. calculateImpl emits an if/else that applies the result expression to
 * the stored state when initted is set, and to the initial state otherwise.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.Comment;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.AggregateFunctionBase;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.dynagg.IDynamicAggregation;
import com.melnodor.sb.util.Location;

public abstract class BasicAgg extends AggregateFunctionBase
        implements IDynamicAggregation {

    /**
     * Empty when the single-argument constructor receives a null argument, so no _arg variables
     * are then bound.
     */
    protected final AggregateExpr[] args;
    /**
     * Set to false by initImpl and to true by any increment, decrement or merge; calculateImpl
     * branches on it.
     */
    protected final CState initted;
    protected final CState state;

    /**
     * These are called from the BasicAgg constructor, before a subclass's own field initializers
     * run, so implementations can rely only on state set by this class and its superclass, such as
     * args.
     */
    protected abstract CValue getInitialStateImpl();
    protected abstract String getIncrExprImpl();
    protected abstract String getDecrExprImpl();
    protected abstract String getResultExprImpl();
    protected abstract String getAggStateExprImpl();
    protected abstract String getMergeExprImpl();

    private final CValue startingState;
    private final String incrExpr;
    private final String decrExpr;
    private final String resultExpr;
    private final String aggExpr;
    private final String mergeExpr;

    // UTILITY METHODS

    protected void comment(IStmtContainer block, String comment) {
        // The runtime class name prefix shows in the generated code which concrete aggregate
        // emitted the comment.
        block.add(new Comment(getClass().getName() + ": " + comment));
    }

    /**
     * Creates a null value of the same type as its argument.
     * @param arg expression that generates the argument of the aggregate
     */
    protected static CValue createNull(final AggregateExpr arg) {
        return CValue.createNullValue(arg.getType());
    }

    protected BasicAgg(final String functionName, Location loc,
            final AggregateExpr arg, final CType resultType,
            boolean canUnderflow) {
        this(functionName, loc, (arg == null ? new AggregateExpr[0] : new AggregateExpr[] {arg}), resultType, canUnderflow);
    }

    protected BasicAgg(final String functionName, Location loc,
            final AggregateExpr[] args, final CType resultType,
            boolean canUnderflow) {
        super(functionName, loc, resultType, canUnderflow, args);
        this.args = args;
        // Use expr w/o cached state
        this.startingState = getInitialStateImpl();
        this.incrExpr = getIncrExprImpl();
        this.decrExpr = getDecrExprImpl();
        this.resultExpr = getResultExprImpl();
        this.aggExpr = getAggStateExprImpl();
        this.mergeExpr = getMergeExprImpl();

        this.initted = addCState(CType.BOOL, functionName + " - initted? ");
        this.state = addCState(getInitialState().getType(), functionName + " - initial state ");
    }

    /**
     * Variant where the caller passes the initial state, increment, decrement and aggregate-state
     * expressions directly; only the result and merge expressions still come from the subclass.
     */
    protected BasicAgg(final String functionName, Location loc,
            final AggregateExpr[] args, final CType resultType,
            final CValue initialState,
            final String incrExpr, final String decrExpr,
            final String aggStateExpr, boolean canUnderflow) {
        super(functionName, loc, resultType, canUnderflow, args);
        this.args = args;
        // Use initial state expr w/o cached state
        this.startingState = initialState;
        this.incrExpr = incrExpr;
        this.decrExpr = decrExpr;
        this.aggExpr = aggStateExpr;
        this.resultExpr = getResultExprImpl();
        this.mergeExpr = getMergeExprImpl();
        this.initted = addCState(CType.BOOL, functionName + " - initted? ");
        this.state = addCState(getInitialState().getType(), functionName + " - initialState ");
    }

    @Override
    public String getIncrExpr() {
        return incrExpr;
    }
    @Override
    public String getDecrExpr() {
        return decrExpr;
    }
    @Override
    public String getResultExpr() {
        return resultExpr;
    }
    @Override
    public String getAggStateExpr() {
        return aggExpr;
    }
    @Override
    public String getMergeExpr() {
        return mergeExpr;
    }

    @Override
    public CValue getInitialState() {
        return startingState;
    }
    @Override
    public AggregateExpr getExpr() {
        return this;
    }

    @Override
    protected void initImpl(final GenerationContext genCtxt) {
        // Both slots are reset together, so calculateImpl sees initted false until the next
        // increment, decrement or merge.
        initted.assign(genCtxt, genCtxt.getWindowObj(), CValue.literal(false));
        state.assign(genCtxt, genCtxt.getWindowObj(), getInitialState());
    }

    @Override
    protected void incrImpl(GenerationContext genCtxt) {
        genIncrOrDecrImpl(genCtxt, Action.INCR, getIncrExpr());
    }

    @Override
    protected void decrImpl(GenerationContext genCtxt) {
        genIncrOrDecrImpl(genCtxt, Action.DECR, getDecrExpr());
    }

    /**
     * The expression is evaluated in a fresh context where _state is the stored state and each
     * argument is bound by position; its value replaces the state.
     */
    private void genIncrOrDecrImpl(GenerationContext genCtxt, Action action, final String expr) {
        final Expr obj = genCtxt.getWindowObj();
        final ExprContext ctxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        ctxt.addVariable("_state", state.ref(obj));
        if (args != null) {
            for (int i = 0; i < args.length; ++i) {
                // The first argument is named _arg and later ones _arg1, _arg2…; for example,
                // Percentile's two arguments become _arg and _arg1.
                ctxt.addVariable("_arg" + ((i == 0) ? "" : i), args[i].calculate(genCtxt));
            }
        }
        genCtxt.addComment(action + ": " + expr);
        final CValue newValue = CValue.eval(genCtxt, expr, ctxt);
        state.assign(genCtxt, obj, newValue);
        // initted becomes true after a decrement as well as an increment.
        initted.assign(genCtxt, obj, CValue.literal(true));
    }

    @Override
    public int getStateIndex() {
        return state.getDataClassIndex();
    }

    @Override
    protected void mergeImpl(GenerationContext genCtxt, CValue state2) {
        final Expr obj = genCtxt.getWindowObj();
        final ExprContext ctxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        // state2 is another partial state value; the merge expression's result replaces this
        // aggregate's state.
        ctxt.addVariable("_state1", this.state.ref(obj));
        ctxt.addVariable("_state2", state2);
        final CValue newValue = CValue.eval(genCtxt, getMergeExpr(), ctxt);
        this.state.assign(genCtxt, obj, newValue);
        initted.assign(genCtxt, obj, CValue.literal(true));
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        comment(genCtxt, "calculate " + getStringRep());
        // The result variable is declared before the branch so that both the if and else arms
        // assign the same variable.
        final CVarDecl ret = new CVarDecl(getLocation(), getType());
        ret.add(genCtxt);

        try {
            // genCtxt is reassigned to the nested block context; addElse and endIf below step it
            // to the else arm and back out.
            genCtxt = genCtxt.startIf(initted.ref(genCtxt.getWindowObj()).toExternalExpression(genCtxt));
            final ExprContext ctxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
            ctxt.addVariable("_state", state.ref(genCtxt.getWindowObj()));
            final AggregateExpr resultCExpr = ctxt.parse(getResultExpr());
            ret.assignFrom(genCtxt, resultCExpr.calculate(genCtxt));
            AppGenUtil.debugMessage(genCtxt, "Evaluated {0} to get {1}", getStringRep(), ret);

            genCtxt = genCtxt.addElse();
            final ExprContext ctxt1 = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
            // With no increment yet, the result expression runs against the initial state value;
            // for FirstVal this yields its null val.
            ctxt1.addVariable("_state", getInitialState());
            final AggregateExpr resultCExpr1 = ctxt1.parse(getResultExpr());
            ret.assignFrom(genCtxt, resultCExpr1.calculate(genCtxt));
            AppGenUtil.debugMessage(genCtxt, "Evaluated {0} against default state to get {1}", getStringRep(), ret);
            genCtxt = genCtxt.endIf();


        } catch (ExprException e) {
            //should not happen
            throw new RuntimeException(e);
        }

        return ret;
    }
    /**
     * Used only to label the generated comment for each increment or decrement.
     */
    private enum Action {
        INCR, DECR
    }

}
