package com.melnodor.sb.expr;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.CompilationException;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.dataclass.DataClassWrapperGen;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.expr.visitor.ExprVisitor;
import com.melnodor.sb.functions.ThrowFunc;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.qt.gen.StateRetriever;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.ExprUsageCollector;
import com.melnodor.sb.runtime.PortableItem;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * AggregateExpr is the base class for aggregate expressions.
 * An aggregate expression can be used in a projection but
 * has a concept of state (or history) that is used when calculating its
 * current value.
 */
public abstract class AggregateExpr extends TypedExpr implements Cloneable, SBExpr {
    /**
     * String representation for internally generated expressions that
     * cannot be stringified.
     */
    protected static final String internalExpressionNoThrowRep =
                    "<internally-generated expression; insufficient information present to stringify>";
    /**
     * Format with two arguments: the pivot row condition and the column text, as used by
     * createColumnReplacementExpression.
     */
    private static final String PATTERN_PIVOT_EXPRESSION_REWRITE = "( if(%s) then %s else null)";
    /**
     * Marker for a static value that has not been calculated yet.
     */
    private static final Object NOT_CALCULATED = new Object() {

        @Override
        public String toString() {
            return "<NOT_CALCULATED>";
        }
    };

    ///////////////
    // counters for debugging the evaluator cache
    ///////////////
    private static Map<String, Integer> CACHE_COUNT;

    static {
        // Per-key hit counts are kept only when evaluator cache reporting is turned on; otherwise
        // CACHE_COUNT stays null.
        if (CompilerProperties.getInstance().APPGEN.REPORT_EVALUATOR_CACHE_HIT) {
            CACHE_COUNT = new ConcurrentHashMap<>(100);
        }
        else {
            CACHE_COUNT = null;
        }
    }

    public static String getCacheHit() {
        return HIT_COUNT + " / " + TOTAL_COUNT + " (cache-hit / total-evaluations)";
    }

    public static String getCacheHitBreakdown() {
        final StringBuilder bd = new StringBuilder();
        // Entries are ordered by ascending hit count. This requires CACHE_COUNT to be non-null,
        // which holds only when REPORT_EVALUATOR_CACHE_HIT is set.
        final TreeSet<Map.Entry<String, Integer>> sorted = new TreeSet<>(
                new Comparator<Map.Entry<String, Integer>>() {
                    @Override
                    public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                        int cmp = Integer.compare(o1.getValue(), o2.getValue());
                        // entries with equal counts are ordered by key so none is dropped
                        return cmp != 0 ? cmp : o1.getKey().compareTo(o2.getKey());
                    }
                });
        sorted.addAll(CACHE_COUNT.entrySet());

        for (Map.Entry<String, Integer> entry : sorted) {
            bd.append('[').append(entry.getValue()).append(']').append(" hits for [").append(entry.getKey()).append("]\n");
        }
        return bd.toString();
    }

    /**
	 * Creates a standard stringRep out of a function name and its child expressions.
	 * 
	 * @param functionName
	 *            Name of function. Extended identifiers are allowed.
	 * @param exprs
	 *            children to include. Required.
	 */
	protected String createFunctionStringRep(String functionName, final AggregateExpr... exprs) {
		// Names that are valid identifiers print in call syntax, for example "f(a, b)". Any other
		// name is treated as an operator. Two operands print infix with no spaces, so "+" with a
		// and b gives "a+b", and one operand prints prefix. Zero operands with an operator name
		// throws.
		if (Util.isValidIdentifier(functionName)) {
			StringBuilder ret = new StringBuilder(functionName);
			ret.append("(");
			for (int i = 0; i < exprs.length; i++) {
				ret.append(exprs[i].getStringRep());
				if (i != exprs.length - 1) {
					ret.append(", ");
				}
			}
			ret.append(")");
			return ret.toString();
		}
		else {
			// operator version
			assert (exprs.length <= 2) : functionName
					+ " has more than two arguments";

			if (exprs.length == 2) {
				return exprs[0].getStringRep() + functionName
						+ exprs[1].getStringRep();
			}
			else if (exprs.length == 1) {
				return functionName + exprs[0];
			}
			else {
				throw new RuntimeException(
						"Confused number of arguments for non-identifier function");
			}
		}
	}

    /**
	 * @return whether this expression uses unmanaged state; false by default.
	 */
	public boolean usesUnmanagedState() {
		return false;
	}
    
    /**
     * Only necessary to implement if this expression requires unmanaged state.
     * Copy unmanaged state to a managed location.
     */
    public void copyState(GenerationContext genCtxt, Expr obj, StateRetriever retriever){
        // nothing to do
    }
    
    /**
     * Only necessary to implement if this expression requires unmanaged state.
     * "Undo" any changes made in copyState.
     */
    public void unCopyState(GenerationContext genCtxt, Expr obj, StateRetriever retriever){
        // nothing to do
    }

    public void mergeUnmagedState(GenerationContext genCtxt, Expr state2){
        
    }

    private AggregateExpr[] children;

    // is this expr surrounded by parentheses?
    private boolean needsParens;

    // saved toString of this expr
    private String stringRep;

    // the location this node came from
    private Location location;

    private Boolean isSimpleExpr;
    private Boolean canUnderflow = null; // lazy eval
    private Boolean canOverflow = null; // lazy eval
    private Integer cacheSize = null; // lazy eval

    private String substitutedVersion;

    /** This will be used to lazily hold a simplified version of this expression. */
    private AggregateExpr simplified;


    private Boolean allowedConstantFolding;

    /**
     * Create a new aggregate expr with the specified type.
     * @param loc Location for this expr.
     * @param tp The type for this expr.
     * @param children Child expressions.
     */
    protected AggregateExpr(final LocatedItem loc, final CType tp, final AggregateExpr[] children) {
        super(tp);
        this.children = children;
        this.location = loc.getLocation();
    }

    @Override
    public void accept(ExprVisitor v) throws ExprException {
        // visitLeave is called even when visitEnter declines, in which case neither this node nor
        // its children are visited.
        if (v.visitEnter(this)) {
            v.visit(this);
            for (AggregateExpr child : children) {
                child.accept(v);
            }
        }
        v.visitLeave(this);
    }

    public AggregateExpr[] getChildrenArray() {
        return children;
    }

    @Override
    public List<AggregateExpr> getChildren() {
        return Arrays.asList(children);
    }

    public int getStateIndex() {
        return 0;
    }

    @Override
    public int getChildCount() {
        return children.length;
    }

    public AggregateExpr getOnlyChild() {
        return children[0];
    }

    public AggregateExpr getLeftChild() {
        assert children.length == 2;
        return children[0];
    }

    public AggregateExpr getRightChild() {
        assert children.length == 2;
        return children[1];
    }

    public boolean hasChild(int i) {
        return i >= 0 && i < children.length;
    }

    @Override
    public AggregateExpr getChild(int i) {
        return children[i];
    }

    /**
     * Replaces the i'th child and clears the saved string representation.
     */
    public void setChild(int i, AggregateExpr child) {
        children[i] = child;
        setStringRep(null);
    }

    @Override
    public boolean isBound() {
        return true;
    }
    
    /**
     * initialize the state to its zero value.
     */
    public abstract void init(GenerationContext genCtxt);

    /**
     * increment the state by what is being aggregated.
     */
    public abstract void incr(GenerationContext genCtxt);

    public abstract void decr(GenerationContext genCtxt) throws UnsupportedOperationException;

    /**
	 * merge the state of the expression with the state of aggregate expr from an other stream.
	 */
    public abstract void merge(GenerationContext genCtxt, StateRetriever retriever);

	/**
	 * increment the aggregate expression assuming it only occurs once.
	 * <p>
	 * Not supported by default.
	 */
	public void incrOnce(GenerationContext genCtxt) {
		throw new UnsupportedOperationException("incrOnce is not supported for "
				+ this.getClass());
	}

    /** Calculate the current value for this aggregate expression, caching intermediate values for children. */
    public final CValue calculate(GenerationContext genCtxt) {
        return this.calculate(genCtxt, true);
    }

    /**
     * @param genCtxt The current generation context.
     * @return The current value for this aggregate expression, caching intermediate values for children.
     */
    public final CValue calculate(GenerationContext genCtxt, boolean allowSimplify) {
        return genCtxt.calculateWithCaching(this, allowSimplify);
    }

    /** Use this method only from within calculateWithCaching(). */
    public final CValue calculateWithoutCaching(GenerationContext genCtxt, boolean allowSimplify) {
        // With simplification off and the context allowing it, a previously cached calculation for
        // this node is reused. With simplification on, the simplified expression is calculated
        // with allowSimplify set to false, so simplification is applied once and does not recurse
        // again.
        if (!allowSimplify && genCtxt.useCacheIfAvailable()) {
            // See if we can use the cached object.
            CValue ret = genCtxt.getCachedCalculation(this);
            if (ret != null) {
                return ret;
            }
        }
        else if (allowSimplify && CompilerProperties.getInstance().CODEGEN.SIMPLIFY_EXPRESSIONS) {
            try {
                return simplify().calculateWithoutCaching(genCtxt, false);
            } catch (ExprException e) {
                // Not a big deal.  We'll just calculate the expression as-is.
            }
        }
        return calculateImpl(genCtxt);
    }
    
    /**
     * @param genCtxt the current gen context
     * @return returns the current value of the aggregation expression.
     */
    protected abstract CValue calculateImpl(GenerationContext genCtxt);
   
    /**
     * If this expression allocates any temporary storages, such as state variables,
     * it must release them by calling appropriate genCtxt.release(...) methods.
     */
    public abstract void release(GenerationContext genCtxt);
    
    /**
     * Sets up the data class used by this expression under the given key.
     */
    public abstract void setupInnerDataClass(DataClassWrapperGen wrapper, String key);

    /**
     * Not supported by default.
     * 
     * @param otherExpr
     * @param key
     */
    public void setInnerDataClass(DataClassWrapperGen otherExpr, String key) {
        throw new UnsupportedOperationException("setInnerDataClass is not supported for "
                + this.getClass());
    }
    
    /**
     * Get the Location for this node in the expression.
     * @return A Location object.
     */
    @Override
    public final Location getLocation() {
        return this.location;
    }

    /**
     * Set whether or not the string representation of this expression requires parentheses.
     */
    public final void setNeedsParens(boolean value) {
        this.needsParens = value;
    }

    /**
     * @return whether the string representation of this expression requires parentheses
     */
    public boolean needsParens() {
        return this.needsParens;
    }


    /**
     * Get a fully-qualified string version of this expression.
     * @return fully-qualified expression as a string.
     */
    @Override
    public final String getStringRep() {
        return this.getStringRep(null);
    }

    /** {@inheritDoc} */
    @Override
    public final void setStringRep(String exprString) {
        this.stringRep = exprString;
    }

    /**
     * Prints the i'th operand, wrapping it in parentheses if the operand's
     * precedence is less than required.
     */
    protected final String printChild(int which) {
        AggregateExpr child = this.getChild(which);
        // A child is wrapped in parentheses when its precedence is below what this position
        // requires. With the defaults here, precedence Double.MAX_VALUE and requirement 0, a child
        // is never wrapped.
        if (child.getPrecedence() < getPrecedenceRequiredForChild(which)) {
            return "(" + child.getStringRep() + ")";
        }
        return child.getStringRep();
    }

    /**
     * Returns the saved string representation if one is set.
     * 
     * {@inheritDoc }
     */
    @Override
    public final String getStringRep(LocatedStringMap aliases) {
        // The saved representation is ignored while exotic identifier handling is on, so the text
        // is rebuilt on every call. The aliases argument is not used here.
        if (!ExprUtil.isHandleExoticIdentifiers() && this.stringRep != null) {
            return this.stringRep;
        }
        else {
            return getStringRepImpl();
        }
    }

    protected abstract String getStringRepImpl();

    @Override
    public final String toString() {
        return getStringRep();
    }

    /**
     * Get the String name of this expression.
     */
    @Override
    public String getNameString() {
        return LocatedString.unwrap(getName());
    }
    
    /**
     * @return the target portion of this expression if this is a named expr, otherwise, null
     */
    @Override
    public AsTarget getTarget() {
        LocatedString name = getName();
        return name == null ? null : new NamedAsTarget(name);
    }
    
    /**
     * Each thread gets its own map of compiled evaluators, keyed by getEvaluatorKey().
     */
    private static final ThreadLocal<Map<String,Evaluator.Holder>> evaluators = new ThreadLocal<Map<String,Evaluator.Holder>>() {
    	@Override
    	protected synchronized Map<String,Evaluator.Holder> initialValue() {
    		return Collections.synchronizedMap(new HashMap<String,Evaluator.Holder>());
    	}
    };
    
    private Map<String, Evaluator.Holder> getEvaluators() {
    	return evaluators.get();
    }
    
    /**
     * This gets a clone of the expr that points to a new children array
     * so it can be safely mutated.
     */
    public AggregateExpr cloneAggregate(Location loc) {
        try {            
            // Object.clone is shallow. The children array is replaced here, so setChild on the
            // clone leaves this expression's array alone. The child nodes themselves are shared.
            // The simplified tree, cached hash and static value are reset; the other fields are
            // copied as they are.
            final AggregateExpr ret = (AggregateExpr)clone();
            ret.children = new AggregateExpr[children.length];
            ret.location = loc;
            ret.simplified = null;
            ret.computed = false;
            ret.hashVal = 0;
            ret.staticValue = new AtomicReference<>(NOT_CALCULATED);
            if (ret instanceof SubTupleExpr) {
                ((SubTupleExpr) ret).computed = false;
                ((SubTupleExpr) ret).hashVal = 0;
            }
            System.arraycopy(children, 0, ret.children, 0, children.length);            
            return ret;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    private static int TOTAL_COUNT = 0;

    public final Object getStaticValue() throws ExprException, EvalException {
        if (!isStaticallyEvaluatable()) {
            throw new ExprException(this, MessageFormat.format("Expression {0} is not statically evaluatable", getStringRep()));
        }
        // The first caller to see NOT_CALCULATED computes the value and tries to publish it. If
        // another thread published first, the compareAndSet fails and the stored value is left as
        // it is. The assertion expects both threads to have computed equal results, and each
        // caller returns the value it computed itself.
        Object value = staticValue.get();
        if (value == NOT_CALCULATED) {
            value = calculateCurrentValue(RuntimeEnv.DEFAULT_STATIC);
            boolean updated = staticValue.compareAndSet(NOT_CALCULATED, value);
            if (!updated) {
                Object alreadySetValue = staticValue.get();
                assert Objects.equals(alreadySetValue, value) : alreadySetValue + " != " + value;
            }
        }
        return value;
    }

    /**
     * This should not be overridden. Override calculateCurrentValue instead.
     * Uses the static value when the expression is statically evaluatable.
     * @throws EvalException
     * @throws ExprException
     */
    public final Object getCurrentValue(final RuntimeEnv env) throws EvalException, ExprException {
        Object ret;
        if (isStaticallyEvaluatable()) {
            try {
                ret = getStaticValue();
            } catch (Exception e) {
                // If static evaluation throws, the expression is evaluated again against the given
                // environment. Only when that also fails is the original static exception
                // rethrown, so the caller sees the static failure rather than the dynamic one.
                try {
                    // Fall back to dynamic evaluation.
                    ret = calculateCurrentValue(env);
                } catch (Exception e2) {
                    // If that fails, throw the static exception.
                    throw e;
                }
            }
        }
        else {
            ret = calculateCurrentValue(env);
        }
        return ret;
    }

    /**
     * Evaluates this expression by compiling it with its children substituted
     * by variables and feeding it the current values of the children.
     * 
     * @throws EvalException
     * @throws ExprException
     */
    protected Object calculateCurrentValue(final RuntimeEnv env) throws ExprException, EvalException {
        try {
            final Evaluator.Evaluable eval = getEvaluable(env);
            final List<Object> subEvaluations = new ArrayList<>();
            for (AggregateExpr child : this.getChildren()) {
                subEvaluations.add(child.getCurrentValue(env));
            }
            // The child values are passed in child order, which matches the var0..varN names used
            // when the evaluator was compiled from the substituted text.
            eval.calculate(subEvaluations.toArray());
            return eval.getResult();
        } catch (EvalException e) {
            throw e;
        } catch (CompilationException e) {
            throw new ExprException(this, e);
        } catch (StreamBaseException e) {
            throw new ExprException(this, e);
        }
    }

    private Evaluator.Evaluable getEvaluable(RuntimeEnv env) throws ExprException {
        if (CompilerProperties.getInstance().APPGEN.REPORT_EVALUATOR_CACHE_HIT) {
            TOTAL_COUNT++;
        }

        String key = getEvaluatorKey();
        // Compiled holders are cached per thread under the evaluator key. Each hit still creates a
        // fresh Evaluable for the given environment.
        if ((getEvaluators().containsKey(key))) {

            // Hit counters are touched only while reporting is on, so CACHE_COUNT is non-null
            // here.
            if (CompilerProperties.getInstance().APPGEN.REPORT_EVALUATOR_CACHE_HIT) {
                HIT_COUNT++;
                Integer oldCount = CACHE_COUNT.get(key);
                if (oldCount == null) {
                    oldCount = 0;
                }
                oldCount++;
                CACHE_COUNT.put(key, oldCount);
            }
            return getEvaluators().get(key).createEvaluable(env);
        }
        final CType[] childTypes = CUtil.toCTypes(this.getChildren());
        final ExprContext passthroughCtxt = env.getPassThroughExprCtxt();
        final ExprContext toUse = new ExprContext(env.getTypecheckEnv());
        // The new context is built from the typecheck environment. Dynamic variables and constants
        // are copied from the pass-through context when one is present, so the compiled text can
        // resolve them.
        if (passthroughCtxt != null) {
            toUse.copyDynamicVariables(passthroughCtxt);
            toUse.copyConstants(passthroughCtxt);
        }
        final Evaluator.Holder holder = Evaluator.prepareSimple(getSubstitutedVersion(), toUse, childTypes);
        try {
            Evaluator.compileHolders(new Evaluator.Holder[]{holder}, env.getTypecheckEnv().getClassLoader());
            // A holder whose compilation recorded a throwable is rethrown and is not cached, so a
            // later call with the same key compiles again.
            if (holder.getThrowable() != null) {
                throw holder.getThrowable();
            }
            getEvaluators().put(key, holder);
            return holder.createEvaluable(env);
        } catch (ExprException e) {
            throw e;
        } catch (CompilationException e) {
            throw new ExprException(this, e);
        } catch (Throwable t) {
            // Any other throwable is unwrapped through the transaction-exception check before
            // being wrapped in an ExprException for this expression.
            Throwable cause = DtmUtils.checkForTransactionException(t);
            throw new ExprException(this, cause);
        }

    }

    /**
     * Each child is replaced by a field reference named var0, var1, ... on a placeholder tuple
     * handle. Expressions that differ only in their child subexpressions then share one compiled
     * evaluator; for example, a call with children (a + 1, b) becomes the same call on (var0,
     * var1). The text is computed once and kept in substitutedVersion.
     */
    private String getSubstitutedVersion() throws ExprException {
        if (substitutedVersion == null) {
            TupleHandle fake = new TupleHandle("AggregateSubstitution");
            final List<AggregateExpr> vars = new ArrayList<>();
            int i = 0;
            for (AggregateExpr child : this.getChildren()) {
                vars.add(new TupleFieldRef(child.getType(), fake, "var" + i));
                i++;
            }
            substitutedVersion = copyWithDifferentChildren(vars).getStringRep();
        }
        return substitutedVersion;
    }

    /**
     * Key for caching compiled evaluators: the expression text (with children
     * substituted by variables unless the expression is simple) followed by
     * the child types.
     *  
     * @return String that represents the expression and the types of its children
     */
    private String getEvaluatorKey() throws ExprException {
        final List<CompleteDataType> types = new ArrayList<>();
        for (AggregateExpr child : this.getChildren()) {
            types.add(child.getType().createCompleteDataType());
        }
        final StringBuilder ret = new StringBuilder();
        // Simple expressions are keyed by their full text, and others by their substituted text.
        // The child types are appended, so the same text with different argument types compiles
        // separately; for example, "var0 + var1 --- int, int, " versus "var0 + var1 --- long,
        // long, ". A child with no complete data type contributes "null, ".
        ret.append(isSimpleExpr() ? this.toString() : this.getSubstitutedVersion()).append(" --- ");
        for (CompleteDataType type : types) {
            if (type != null) {
                ret.append(type.toHumanString()).append(", ");
            } else {
                ret.append("null, ");
            }
        }
        return ret.toString();
    }

    /**
     * Holds NOT_CALCULATED until getStaticValue first succeeds; after that it holds the computed
     * static value, which may be null.
     */
    private AtomicReference<Object> staticValue = new AtomicReference<>(NOT_CALCULATED);
    private PortableItem source;


    
    /**
     * See if anything can underflow.
     * @return true if any of the sub expressions can underflow
     */
    public boolean canUnderflow() {
        if (canUnderflow == null) {
            // Memoized after the first call. An expression with no children cannot underflow by
            // this default.
            canUnderflow = calcCanUnderflow();
        }
        return canUnderflow;
    }

    private boolean calcCanUnderflow() {
        for (int i = 0; i < children.length; i++) {
            if (children[i].canUnderflow()) {
                return true;
            }
        }
        return false;
    }

    /**
     * See if anything can overflow.
     * @return true if any of the sub expressions can overflow
     */
    public boolean canOverflow() {
        if (canOverflow == null) {
            // Memoized after the first call. An expression with no children cannot overflow by
            // this default.
            canOverflow = calcCanOverflow();
        }
        return canOverflow;
    }

    private boolean calcCanOverflow() {
        for (int i = 0; i < children.length; i++) {
            if (children[i].canOverflow()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the cache size of an expr based on the maximum cache size of the children.
     * @return cache size of this expr. 0 if it is not a cached expression.
     */
    public int getCacheSize() {
        if (cacheSize == null) {
            cacheSize = calcCacheSize();
        }
        return cacheSize;
    }

    /**
     * Takes the largest child cache size; for example, children with sizes 3 and 5 give 5. With no
     * children the size is 0.
     */
    private int calcCacheSize() {
        int size = 0;
        for (int i = 0; i < children.length; i++) {
            int value = children[i].getCacheSize();
            size = value > size ? value : size;
        }
        return size;
    }

    public boolean isSimpleExpr() {
        if (isSimpleExpr == null) {
            isSimpleExpr = calcIsSimpleExpr();
        }
        return isSimpleExpr;
    }
    
    
    /**
     * Only a CExpr whose children are all simple counts as simple. The result is memoized in
     * isSimpleExpr.
     */
    private boolean calcIsSimpleExpr() {
        if (!(this instanceof CExpr)) {
            return false;
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (!getChild(i).isSimpleExpr()) {
                return false;
            }
        }
        return true;
    }
    
    
    /**
     * Wraps this expression with the given target.
     * @param target
     * @throws ExprException
     */
    @Override
    public final TargetedExpr unconditionallyCreateTargetedExpr(AsTarget target) throws ExprException {
        final Location loc = Location.superSet(this, target);     
        // Simple expressions get the TargetedSimpleExpr wrapper, and all others get the general
        // TargetedExpr.
        if (isSimpleExpr()) {
            return new TargetedSimpleExpr(loc, this, target);
        }
        return new TargetedExpr(loc, this, target);
    }
    
    /**
     * Returns this expression if it already has the given target, otherwise
     * wraps it with the target.
     */
	@Override
	public final AggregateExpr createTargetedExpr(AsTarget target) throws ExprException {
		// No new wrapper is created when this expression already carries an equal target.
		if (target.equals(getTarget())) {
			return this;
		}
		return unconditionallyCreateTargetedExpr(target);
	}
	
	/**
	 * Returns this expression wrapped as a TargetedExpr with the given name.
	 */
	@Override
	public TargetedExpr createNamedExpr(LocatedString name) {
		try {
			return unconditionallyCreateTargetedExpr(new NamedAsTarget(name));
		} catch (ExprException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public TargetedExpr createNamedExpr(String name) {
		return createNamedExpr(LocatedString.wrap(name));
	}
	
    /**
     * An aggregate expression is not wrapped, so this returns the expression itself.
     */
	@Override
	public AggregateExpr getUnwrappedVersion() {
		return this;
	}
	
    /**
     * Rewrite this expression using a new tuple handle.
     * The children of this expression may also contain the handle so it is done recursively.
     */
    public AggregateExpr rewrite(TupleHandle origTupleHandle, TupleHandle newTupleHandle, Map<String, String> fieldNameMap) {
    	// Each child is rewritten into the clone through setChild, which also clears the clone's
    	// saved string representation.
    	final AggregateExpr clone = cloneAggregate(this.getLocation());
    	for (int i = 0; i < getChildCount(); i++) {
    		AggregateExpr child = clone.getChild(i);
    		AggregateExpr newChild = child.rewrite(origTupleHandle, newTupleHandle, fieldNameMap);
    		clone.setChild(i, newChild);
    	}
    	return clone;
	}


    /**
     * Rewrite this expression using another expression in place of a tuple handle.
     */
    public AggregateExpr rewrite(TupleHandle origTupleHandle, AggregateExpr newExpr) {
		final AggregateExpr clone = cloneAggregate(this.getLocation());
		for (int i = 0; i < getChildCount(); i++) {
			AggregateExpr child = clone.getChild(i);
			AggregateExpr newChild = child.rewrite(origTupleHandle, newExpr);
			clone.setChild(i, newChild);
		}
		return clone;
	}
    /**
     * Rewrite this expression for the given stream, recursively for all children.
     * 
     * @throws TypecheckException 
     */
	public AggregateExpr rewrite(Stream val, Map<TupleHandle, String> tupleHandleToStreamName) throws TypecheckException {
		final AggregateExpr clone = cloneAggregate(this.getLocation());
		for (int i = 0; i < getChildCount(); i++) {
			AggregateExpr child = clone.getChild(i);
			AggregateExpr newChild = child.rewrite(val, tupleHandleToStreamName);
			clone.setChild(i, newChild);
		}
		return clone;
	}
    
    
    public boolean isPurelyFunctional() {
        // only literals are considered purely functional by default
    	return isLiteral();
    }
    
    public boolean isCacheable() {        
    	// The scan stops at the first null child, so the children after it are not consulted. An
    	// expression with no children is cacheable.
    	boolean isCacheable = true;
        for (AggregateExpr child: children) {
            if (child == null) {
                break;
            }
            if (!isCacheable || !child.isCacheable()) {
                isCacheable = false;
                break;
            }
        }
        return isCacheable;
    }
    
	
    public boolean isModuleInstanceRequired() {
        for (AggregateExpr ch : getChildren()) {
            if (ch.isModuleInstanceRequired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when this expression is not purely functional or any child's inputs are
     * unknown. Literals give an empty set; otherwise the result is the union of the children's
     * field references.
     */
    public Set<TupleFieldRef> getFunctionalInputs() {
		if (!isPurelyFunctional()) {
			return null;
		}
		else if (isLiteral()) {
			return Collections.emptySet();
		}

		Set<TupleFieldRef> collect = new HashSet<>();
		for (AggregateExpr child : children) {
			Set<TupleFieldRef> childInputs = child.getFunctionalInputs();
			if (childInputs == null) {
				return null;
			}
			collect.addAll(childInputs);
		}
		return collect;
	}
	
	/**
	 * @deprecated use {@link #isStaticallyEvaluatable()} instead.
	 */
	@Deprecated
	public final boolean isStaticlyEvaluatable() {
		return isStaticallyEvaluatable();
	}

	/**
	 * A literal is statically evaluatable. Otherwise the expression is
	 * statically evaluatable if all its children are and it is purely functional.
	 */
	public boolean isStaticallyEvaluatable() {
        // A literal is always statically evaluatable. Otherwise every child must be, and then
        // isPurelyFunctional() decides. By default that method is true only for literals, so
        // non-literals must override it to become foldable.
        if(isLiteral()) {
            return true;
        }

		for (AggregateExpr child : children) {
		    if (!child.isStaticallyEvaluatable()) {
		        return false;
		    }
		}
		
		return isPurelyFunctional();
	}

    /**
     * @return	true if the expression is static literal else false.
     */
    public boolean isLiteral() {
    	return false;
    }

    public final AggregateExpr simplify() throws ExprException {
        if (simplified == null) {
            simplified = simplifyImpl();
        }
        return simplified;
    }

    public boolean allowLiteralsFolding() {
        // When constants cannot be overwritten, folding is always allowed and nothing is memoized.
        if(!CompilerProperties.getInstance().SBD.ALLOW_OVERWRITE_CONSTANTS) {
            // no risk to overwrite constants so folding is always possible
            return true;
        }

        //calculate constants folding only once to prevent recursive overhead
        if (allowedConstantFolding == null) {
            boolean allowed = true;
            for(AggregateExpr child: children) {
                // The non-short-circuit &= visits every child, so each child's own answer is
                // computed and memoized as well.
                allowed &= child.allowLiteralsFolding();
            }
            this.allowedConstantFolding = allowed;
        }
        return allowedConstantFolding;
    }

    /** Folds the expression into a literal if it can be statically evaluated, otherwise simplifies the children. */
    protected AggregateExpr simplifyImpl() throws ExprException {
        // Folding into a literal needs static evaluability, pure functionality, permission to fold
        // constants, and a result type that CValue can express as a literal. Otherwise only the
        // children are simplified.
        if(isStaticallyEvaluatable() && isPurelyFunctional() && allowLiteralsFolding() &&
            CValue.SUPPORTED_LITERALS.contains(getType().getDataType())) {
            try {
                final Object result = getStaticValue();
                return CValue.literal(getLocation(), result, getType());
            } catch (EvalException ex) {
                // A statically failing evaluation is replaced by a ThrowFunc carrying the error
                // message, so the error is raised when the expression runs rather than during
                // simplification.
                return new ThrowFunc(getLocation(), getType(), CValue.literal(ex.getMessage()));
            }
        }
        final List<AggregateExpr> simplifiedChildren = new ArrayList<>();
        for (AggregateExpr child : children) {
            simplifiedChildren.add(child.simplify());
        }
        return copyWithDifferentChildren(simplifiedChildren);
    }

    private static int HIT_COUNT = 0;
    
    @Override
    public boolean isList() {
        return false;
    }
	
	/**
	 * Tell the expr about the item in the application it came from.
	 * 
	 * @param item
	 */
	public void setSource(PortableItem item) {
		// The source may be set only once per expression.
		assert source == null;
		source = item;
	}

	/**
	 * Marks the source item, if any, as used.
	 */
	public void markUsed(ExprUsageCollector collector) {
		if (source != null) {
			source.markUsed();
		}
	}
	
	@Override
	public List<? extends AggregateExpr> bindList(ExprContext ctxt)
			throws ExprException {
		return Arrays.asList(bindSingle(ctxt));
	}
	
	/**
	 * Returns the expr unchanged by default.
	 */
	@Override
	public SBExpr refactor(RefactorContext refactorCtxt) {
		return this;
	}
	
    public AggregateExpr createSubTupleExpr(Schema.Field field) {
        final CTupleType parentType = (CTupleType) getType();
        final CType resType = CUtil.toCType(field);
        return new SubTupleExpr(getLocation(), resType, parentType, field, this);
    }

    private class SubTupleExpr extends CExpr {
        private final CTupleType parentType;
        private final Schema.Field field;
        private int hashVal = 0;
        private boolean computed = false;

        public SubTupleExpr(Location location, CType type, CTupleType parentType, Schema.Field field, AggregateExpr... children) {
            super(location, CUtil.toCType(field), children);
            this.parentType = parentType;
            this.field = field;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            final CValue v = getChild(0).calculate(genCtxt);
            return parentType.createSubValue(v, field);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // The first new child becomes the parent tuple expression, and the same field is
            // selected from it again.
            return children.get(0).createSubTupleExpr(field);
        }

        @Override
        protected String getStringRepImpl() {
            // Prints as the parenthesized parent followed by the field name, for example "(t).x".
            return "(" + getChild(0).getStringRep() + ")." + field.getName();
        }

        @Override
        public boolean exprEquals(TypedExpr expr) {
            if (expr instanceof SubTupleExpr) {
                SubTupleExpr that = (SubTupleExpr) expr;
                return super.exprEquals(expr) && Util.equals(field.getName(), that.field.getName());
            }
            return false;
        }

        @Override
        public int exprHashCode() {
            if (computed) {
                return hashVal;
            }
            computed = true;
            // The hash is computed once and reused, mixing the base hash with the field name's
            // hash.
            return (hashVal = super.exprHashCode() ^ field.getName().hashCode());
        }

    }

    /**
     * Creates a replacement AggregateExpr of this type with a different set of
     * child expressions.
     */
    public abstract AggregateExpr copyWithDifferentChildren(List<AggregateExpr> newChildren) throws ExprException;

    @Override
    public SBExpr copyWithDifferentChildren2(List newChildren) throws ExprException {
        @SuppressWarnings("unchecked")
        List<AggregateExpr> cast = (List<AggregateExpr>) newChildren;
        return copyWithDifferentChildren(cast);
    }

    /**
	 * Calls bindSingle on every child expression, creating a new expression of the same type using
	 * the new bound children.
	 */
	@Override
	public AggregateExpr bindSingle(ExprContext ctxt) throws ExprException {
		final List<AggregateExpr> bound = new ArrayList<>();
		for (AggregateExpr ex : getChildren()) {
			bound.add(ex.bindSingle(ctxt));
		}
		AggregateExpr ret = copyWithDifferentChildren(bound);
		// Binding must yield an expression that can be stringified.
		assert(ret.getStringRep() != null);
		return ret;
	}
	
	@Override
	public boolean isStarExpr() {
		return false;
	}

	public AggregateExpr substitute(TupleHandle handle, Map<String, AggregateExpr> substitutes) throws ExprException {
		List<AggregateExpr> substitutedChildren = new ArrayList<>();
		for (final AggregateExpr child : getChildren()) {
			substitutedChildren.add(child.substitute(handle, substitutes));
		}
		final AggregateExpr ret = copyWithDifferentChildren(substitutedChildren);
		// The parentheses are kept by baking them into the saved string representation of the new
		// expression and marking it as needing parentheses.
		if (needsParens) {
			ret.setStringRep("(" + ret + ")");
			ret.setNeedsParens(true);
		}
		return ret;
	}

	/**
	 * return true if this expression is an aggregate function
	 */
	public abstract boolean isAggregateFunction();
	
	/**
	 * Valid means that it contains no aggregate function.
	 */
	public boolean isValidAggregateArgument() {
	    if (isAggregateFunction()) {
	        return false;
	    }
	    // A simple expression is accepted without inspecting its children, once it is known not to
	    // be an aggregate function itself.
	    if (isSimpleExpr()) {
	        return true;
	    }
	    for (AggregateExpr child : this.getChildrenArray()) {
	        if (!child.isValidAggregateArgument()) {
	            return false;
	        }
	    }
	    return true;
	}
	
    /**
     * @return the minimum precedence the given child must have to be printed without parentheses
     */
	public double getPrecedenceRequiredForChild(int childNum) {
	    return 0;
	}

    @Override
    public double getPrecedence() {
        return Double.MAX_VALUE;
    }

    /**
     * An aggregate expression is equal to another of the same class if
     * all children are equivalent.
     */
    @Override
    public boolean exprEquals(TypedExpr expr) {
        // Only instances of exactly the same class can be equal; a subclass never equals its
        // parent class. Children are compared pairwise, in order, with isExprEquivalent.
        if (this.getClass() != expr.getClass()) {
            return false;
        }

        if (expr instanceof AggregateExpr) {
            AggregateExpr that = (AggregateExpr) expr;
            boolean ret = this.children.length == that.children.length && super.exprEquals(expr);
            for (int i = 0; ret && i < this.children.length; i++) {
                final AggregateExpr child = this.children[i];
                if (!child.isExprEquivalent(that.children[i])) {
                    ret = false;
                }
            }
            return ret;
        }
        return false;
    }
    

    private boolean computed = false;
    private int hashVal = 0;

    /**
     * That hash code should be consistent with the equals implementation.
     */
    public int exprHashCode() {
        // The hash is cached after the first call. XOR of the class hash and the child hashes
        // ignores child order, so f(a, b) and f(b, a) hash alike. This stays consistent with
        // exprEquals, because equal expressions always have equal hashes.
        if (this.computed) {
            return this.hashVal;
        }
        int i = getClass().hashCode();
        for (final AggregateExpr c : this.children) {
            i ^= c.exprHashCode();
        }
        this.computed = true;
        this.hashVal = i;
        return i;
    }

    public TupleFieldRef getInnerFieldReference() {
        return null;
    }
    
    /**
     * Collects in pre-order, with this expression first if it matches the requested type, then
     * each child's matches in child order.
     */
    public <T extends AggregateExpr> List<T> subExprsOfType(Class<T> typ) {        
        List<T> res = new ArrayList<>();
        if (typ.isAssignableFrom(this.getClass())) {
            res.add((T)this);
        }
        for (AggregateExpr c : children) {
            res.addAll(c.subExprsOfType(typ));
        }
        return res;
    }
    
    /**
     * Returns this expression followed by all its descendants, depth first.
     */
    public List<AggregateExpr> flatten() {        
        List<AggregateExpr> ret = new LinkedList<>();
        flattenHelper(ret);
        return ret;
    }

    protected void flattenHelper(List<AggregateExpr> soFar) {
        // Pre-order: this node is added before its children, in child order.
        soFar.add(this);
        for (AggregateExpr expr : this.getChildrenArray()) {
            expr.flattenHelper(soFar);
        }
    }
    
    public AggregateExpr rewriteWithPivotCondition(AggregateExpr rowName, Schema fieldRefsSchema) throws ExprException {
        List<AggregateExpr> substitutedChildren = new ArrayList<>();
        for (final AggregateExpr child : getChildren()) {
            // For each child that is a plain top-level field reference, the inner field
            // reference's saved string is overwritten in place with the pivot form. For example,
            // row name "r" and field "x" give "( if(r) then x else null)". The child is then
            // rewritten recursively either way.
            if(ExprUtil.getExprType(child, child, fieldRefsSchema, new ExprContext[1]) == ExprUtil.ProjectionType.SIMPLE_FIELD_REFS) {
                //adds a pivot condition to each reference to top level column
                //if (pivotInputColumn is not null) then topLevelColumn else null
                child.getInnerFieldReference().setStringRep(createColumnReplacementExpression(rowName.toString(), child.toString(), fieldRefsSchema));
            }
            //and proceeds to search for deeper level of dependencies rewriting for pivot conditions
            substitutedChildren.add(child.rewriteWithPivotCondition(rowName, fieldRefsSchema));
        }
        return copyWithDifferentChildren(substitutedChildren);
    	
    }

    private String createColumnReplacementExpression(String rowName, String fieldName, Schema schema) {
        return String.format(PATTERN_PIVOT_EXPRESSION_REWRITE, rowName, fieldName);
    }
    
}
