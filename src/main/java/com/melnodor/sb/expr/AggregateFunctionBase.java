package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.op.AggregateFunction;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.qt.gen.StateRetriever;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The various aggregate functions
 */
public abstract class AggregateFunctionBase extends AggregateFunction {
    /**
     * Fixed at construction and returned unchanged by the final canUnderflow().
     */
    private final boolean canUnderflow;

    /**
     * This holds the FieldDecls for our internal state. It is used when calling
     * FieldDecl[] getStateDecls()
     */
    private final List<FieldDecl> stateDecls = new ArrayList<FieldDecl>();
    private final List<CState> cStates = new ArrayList<CState>();

    private List<AggregateExpr> members = new ArrayList<AggregateExpr>(2);
    /**
     * Null until the first setInnerDataClass or setupInnerDataClass call. After that it never
     * changes, and simplifyImpl stops rewriting this expression.
     */
    private DataClassWrapperGen dataClass;

    public class CState {
        private final CType type;
        private final String comment;
        /**
         * Meaningful only after this aggregate is bound to a data class; until then it holds the
         * default 0.
         */
        private int dataClassIndex;

        private CState(CType type, String comment) {
            this.type = type;
            this.comment = comment;
        }

        /**
         * Needs dataClass to be set, so call this only after the aggregate has been bound to a
         * data class.
         */
        public void assign(GenerationContext block, Expr obj, CValue value) {
            dataClass.assignValue (block, dataClassIndex, obj, value);
        }

        public CType getType() {
            return type;
        }

        public CLValue ref(Expr obj) {
            return dataClass.getValue(obj, dataClassIndex);
        }
        public int getDataClassIndex() {
            return dataClassIndex;
        }
    }

    @Override
    public final boolean canUnderflow() {
        return canUnderflow;
    }


    @Override
    public AggregateExpr simplifyImpl() throws ExprException {
        // Once bound, this instance is kept as is, so the state indices already handed out to it
        // stay attached to it.
        if (dataClass != null) {
            return this;
        }

        return super.simplifyImpl();
    }

    /**
     * Explicitly register with a {@link DataClassWrapperGen} that this expression
     * contains state which needs to be managed (i.e. Decr'ed upon destruction and
     * Incr'ed upon creation).  The expression need not be actually registered
     * with that same dataClass, the managed state is just being borrowed temporarily.
     * This variant is used when one might wish to shift ownership of the
     * expression from one data class to another such as done by the sort operator.
     */
    public static void setupInnerDataClass (
            List<? extends AggregateExpr> aggregates,
            DataClassWrapperGen dataClass) {
        // The counter advances only for aggregates that are not simple, so keys have no gaps. For
        // example, [simple, agg, agg] gives keys "0" and "1".
        int i = 0;
        for (AggregateExpr expr : aggregates) {
            if (expr.isSimpleExpr()) { // these AggExprs actually wrap a simple expr
                continue; // not worth trying to manage their Values
            }
            expr.setupInnerDataClass (dataClass, "" + i++);
        }
    }

    /**
     * Array form of the list variant above, with the same skipping and key numbering.
     */
    public static void setupInnerDataClass (
            AggregateExpr[] aggregates,
            DataClassWrapperGen dataClass) {
        int i = 0;
        for (AggregateExpr expr : aggregates) {
            if (expr.isSimpleExpr()) { // these AggExprs actually wrap a simple expr
                continue; // not worth trying to manage their Values
            }
            expr.setupInnerDataClass (dataClass, "" + i++);
        }
    }
 
    /**
     * Conveniently soak up hash calculation parameters this way to leave the exact
     * implementation open for future changes, perhaps even per-function or per-type,
     * rather than sprinkling it throughout this codebase.
     * 
     * @return Hashcode composed of key root and leaf rep.
     */
    public int prepareHash (String keyRoot, String leafRep) {
        // The two parts are joined with "_" before hashing, so ("a_b", "c") and ("a", "b_c")
        // produce the same hash.
        return (keyRoot + "_" + leafRep).hashCode();
    }

    /**
     * Explicitly set a {@link DataClassWrapperGen}, from which this expression
     * may retrieve any {@link DataClassWrapperGen.Value} objects for their managed data
     * store.  Simple expression simply no-op, but nested aggregates will use this to
     * retrieve {@link CLValue} as needed
     * @param exprs all the aggregrates to set data class handle on
     * (typically called is a set-handle then call init)
     */
    public static void setInnerDataClass(
            AggregateExpr[] exprs,
            DataClassWrapperGen dataClass) {
        // Same key numbering as setupInnerDataClass: simple expressions are skipped and take no
        // number.
        int i = 0;
        for (AggregateExpr expr : exprs) {
            if (expr.isSimpleExpr()) { // these AggExprs actually wrap a simple expr
                continue; // not worth trying to manage their Values
            }
            expr.setInnerDataClass (dataClass, "" + i++);
        }
    }

    /**
     * Explicitly set a {@link DataClassWrapperGen}, from which this aggregate
     * expression may retrieve any {@link CLValue} objects for its managed data
     * store.  Simple expressions do nothing, but nested aggregates will use
     * this to retrieve {@link CLValue} as needed.
     * 
     * @param dataClass Data class to use.
     * @param key Aggregate-unique key string
     */
    @Override
    public void setInnerDataClass (DataClassWrapperGen dataClass, String key) {
        // The first data class wins. Members or states added after this point are never linked.
        if (this.dataClass == null) {       // not calling setupInnerDataClass AND haven't been called before
            this.dataClass = dataClass;
            for (CState state : cStates) {
                // Indices come from pretendToAddField. Unlike setupInnerDataClass, this variant
                // adds no class comment and no state declarations.
                state.dataClassIndex = dataClass.pretendToAddField(state.getType());
            }
            int i = 0;
            for (AggregateExpr aggExpr : members) {  // all these guys need to be (re-)linked
                // Members and children keep separate counters. For key "2" this gives "2_member0",
                // "2_member1", … and "2_child0", ….
                aggExpr.setInnerDataClass(dataClass, (new StringBuilder(key)).append("_member").append(i++).toString());
            }
            i = 0;
            List<AggregateExpr> children = getChildren();
            for (AggregateExpr child : children) {     // all kids need to be (re-)linked
                child.setInnerDataClass(dataClass, (new StringBuilder(key)).append("_child").append(i++).toString());
            }
        }
        else {
            // A later call is ignored. With assertions enabled, it is checked only for having the
            // same class, not the same instance.
            assert (this.dataClass.getClass().equals(dataClass.getClass()))
                : "expected " + this.dataClass.getClass() + " but got " + dataClass.getClass();
        }
    }

    /**
     * Explicitly register with a {@link DataClassWrapperGen} that this expression
     * contains state which needs to be managed (i.e. Decr'ed upon destruction and
     * Incr'ed upon creation).  The expression need not be actually registered
     * with that same dataClass, the managed state is just being borrowed temporarily.
     * This variant is used when one might wish to shift ownership of the
     * expression from one data class to another such as done by the sort operator.
     * <p>
     * W/o this function, the initial data class does not have this guy registered and
     * so decr will not happen when it should.
     */
    @Override
    public void setupInnerDataClass (DataClassWrapperGen dataClass, String key) {
        if (this.dataClass == null) {       // not calling setupInnerDataClass AND haven't been called before
            this.dataClass = dataClass;
            // The comment is added before any fields this expression registers.
            dataClass.getClassDecl().addComment("expr: " + getStringRep());
            for (CState state : cStates) {
                // Own states are registered before members and children are recursed into.
                state.dataClassIndex = dataClass.addManagedField(state.getType(), state.comment);
            }
            int i = 0;
            for (AggregateExpr aggExpr : members) {  // all these guys need to be (re-)linked
                aggExpr.setupInnerDataClass(dataClass, (new StringBuilder(key)).append("_member").append(i++).toString());
            }
            i = 0;
            List<AggregateExpr> children = getChildren();
            for (AggregateExpr child : children) {     // all kids need to be (re-)linked
                child.setupInnerDataClass(dataClass, (new StringBuilder(key)).append("_child").append(i++).toString());
            }
            // State declarations are added last, after all nested aggregates have registered their
            // fields.
            dataClass.addFields(getStateDecls());
        }
        else {
            assert (this.dataClass.getClass().equals(dataClass.getClass()))
                : "expected " + this.dataClass.getClass() + " but got " + dataClass.getClass();
        }
    }

    /**
     * Constructs an AggregateFunctionBase with the passed in children.
     * @param resultType  The result type for this function.
     * @param loc         The original location of this aggregate expression
     */
    public AggregateFunctionBase (
            String functionName,
            Location loc,
            CType resultType,
            boolean underflow,
            AggregateExpr ... children) {
        // Children go to the superclass; the underflow flag is kept here for canUnderflow().
        super(functionName, loc, resultType, children);
        canUnderflow = underflow;
    }

    /**
     * A member expression is a sub expression of an aggregate.  This
     * aggregate will be both incremented and initialized along with the 
     * super expression.
     */
    public void addMember(AggregateExpr aggregate) {
        // Not deduplicated: a member added twice is initialized and incremented twice. Add members
        // before the aggregate is bound to a data class, or they are not linked.
        members.add(aggregate);
    }

    /**
     * @return state fields
     */
    public FieldDecl[] getStateDecls() {
        return stateDecls.toArray(new FieldDecl[stateDecls.size()]);
    }

    /**
     * Adds the passed in field as internal state for this function.
     * @param field The field to add.
     */
    public void addState(FieldDecl field) {
        // These declarations are emitted only by setupInnerDataClass, never by setInnerDataClass.
        stateDecls.add(field);
    }

    /**
     * The parent state machine is reponsible for ensuring
     * that the state is properly managed, which in the case of reference types
     * includes incrementing and decrementing the object as needed.
     * 
     * @param type parent handles data class storage + accounting
     */
    public CState addCState(CType type, String comment) {
        // Call this before the aggregate is bound; the state's data class index is assigned only
        // during binding.
        CState state = new CState(type, comment);
        cStates.add(state);
        return state;
    }

    @Override
    public final void init(GenerationContext block) {
        // Order is children first, then members (if enabled), then this operator's own initImpl.
        for (AggregateExpr child : getChildren()) {
            child.init(block);
        }
        if (shouldInitMembers()) {
            initMembers(block);
        }
        initImpl(block);
    }

    /**
     * Calls incr on all member expressions.  This method is
     * called for a number of things such as duplicating state
     * or generating a new state.
     */
    protected final void incrMembers(GenerationContext genCtxt) {
        for (AggregateExpr aggExpr : members) {
            aggExpr.incr(genCtxt);
        }
    }

    /**
     * Calls decr on all member expressions.  This method is called
     * for a number of things such as returning a state or
     * cleaning up and destroying a state.
     */
    protected final void decrMembers(GenerationContext genCtxt) {
        for (AggregateExpr aggExpr : members) {
            aggExpr.decr(genCtxt);
        }
    }

    protected final void mergeMembers(GenerationContext genCtxt, StateRetriever retriever) {
        for (AggregateExpr aggExpr : members) {
            aggExpr.merge(genCtxt, retriever);
        }
    }

    protected final void initMembers(GenerationContext block) {
        for (AggregateExpr aggExpr : members) {
            aggExpr.init(block);
        }
    }

    @Override
    public void release(GenerationContext block) {
        // no extra release steps to perform in this class
    }

    @Override
    public final void incr(GenerationContext genCtxt) {
        // Routed through the generation context rather than doing the work here; the member, child
        // and own steps live in incrOnce.
        genCtxt.incrOnce(this);
    }

    @Override
    public final void incrOnce(GenerationContext genCtxt) {
        // Order is members, then children, then incrImpl.
        if (shouldIncrMembers()) {
            incrMembers(genCtxt);
        }
        for (AggregateExpr child : getChildren()) {
            child.incr(genCtxt);
        }
        incrImpl(genCtxt);
    }

    @Override
    public final void decr(GenerationContext genCtxt) {
        // Unlike incr, this is not routed through the context. Members are skipped by default, and
        // the default decrImpl throws, so any aggregate that is decremented must override it.
        if (shouldDecrMembers()) {
            decrMembers(genCtxt);
        }
        for (AggregateExpr child : getChildren()) {
            child.decr(genCtxt);
        }
        decrImpl(genCtxt);
    }

    /**
     * Both mergeImpl overloads throw by default; a subclass overrides the one matching the state
     * it receives.
     */
    protected void mergeImpl(GenerationContext genCtxt, Expr state) {
        throw new UnsupportedOperationException(MessageFormat.format("merge not supported for {0}", getClass()));
    }

    @Override
    public final void merge(GenerationContext genCtxt, StateRetriever retriever) {
        if (shouldMergeMembers()) {
            mergeMembers(genCtxt, retriever);
        }
        for (AggregateExpr child : getChildren()) {
            child.merge(genCtxt, retriever);
        }

        // Unmanaged state comes from the retriever directly; otherwise the state is looked up by
        // this expression's state index.
        if (usesUnmanagedState()) {
            mergeImpl(genCtxt, retriever.getUnmanagedState());
        } else {
            mergeImpl(genCtxt, retriever.getState(getStateIndex()));
        }

    }

    /**
     * @return true, unless overwritten, this aggregate expression wants to incr.
     */
    protected boolean shouldIncrMembers() {
        // Default: members are incremented.
        return true;
    }

    /**
     * @return true, if overwritten, this aggregate expression wants to decr.
     */
    protected boolean shouldDecrMembers() {
        // Default: members are not decremented.
        return false;
    }

    /**
     * @return true, if overwritten, this aggregate expression wants to merge.
     */
    protected boolean shouldMergeMembers() {
        // Default: members are not merged.
        return false;
    }

    /**
     * @return true, unless overwritten, this aggregate expression wants to initialize.
     */
    protected boolean shouldInitMembers() {
        // Default: members are initialized.
        return true;
    }

    /**
     * The operator's own init implementation, called by init after the
     * children and members have been initialized.
     */
    protected abstract void initImpl(GenerationContext block);

    protected abstract void incrImpl(GenerationContext genCtxt);

    protected void decrImpl(GenerationContext genCtxt) {
        throw new UnsupportedOperationException(MessageFormat.format("Decr not supported for {0}", getClass()));
    }

    protected void mergeImpl(GenerationContext genCtxt, CValue mergeState) {
        throw new UnsupportedOperationException(MessageFormat.format("merge not supported for {0}", getClass()));
    }

    @Override
    protected abstract CValue calculateImpl(GenerationContext genCtxt);

    /**
     * Assign state will incr the new state and decr the old state as
     * appropriate, note assignment of primitive should be done directly.
     */
    protected final void assignState(GenerationContext block,
            CLValue state,
            CValue value) {
        // Any reference accounting on assignment happens inside assignFrom.
        state.assignFrom(block, value);
    }
}
