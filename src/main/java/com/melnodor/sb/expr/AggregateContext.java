/*
 * Expression context for per-group expressions. It records which expressions are constant over a
 * group: individually marked expressions, whole tuples marked by handle, and optionally all
 * dynamic variables. isAggregateExpr uses those records to decide whether an expression may appear
 * outside an aggregate function. The context also keeps named window dimensions and parses
 * expressions by binding them against itself. Group-by keys must already be bound here before
 * addGroupByEntries marks them.
 */
package com.melnodor.sb.expr;

import antlr.RecognitionException;
import antlr.TokenStreamException;
import antlr.CommonAST;

import com.melnodor.sb.expr.gen.ExprWalker;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The context of expressions that are computed over groups of tuples (aggregate outputs, query
 * aggregates). In it, aggregate functions may be called, and a field may be read outside an
 * aggregate only when it is constant over the group (a group-by key, marked with the mark
 * methods).
 */
public class AggregateContext extends ExprContext {

    /**
     * Stored unwrapped, so later checks compare against the unwrapped form of each candidate.
     */
    private final List<TypedExpr> constants = new ArrayList<TypedExpr>();
    /**
     * Handles of tuples whose every field counts as constant.
     */
    private final Set<TupleHandle> constantHandles = new HashSet<TupleHandle>();
    /**
     * When set, any expression whose name is a known dynamic variable counts as constant.
     */
    private boolean dynamicVariablesConstant;
    /**
     * Dimensions in the order they were added; getDimension returns the first one whose name
     * matches.
     */
    private final List<WindowDimension> dimensions = new ArrayList<WindowDimension>();

    public AggregateContext(ExprContext other) {
        super(other);
    }

    public AggregateContext(TypecheckEnv env) {
        super(env);
    }

    /** The expression has one value per group, so it may appear outside aggregate functions. */
    public void markVariableConstant(CExpr expr) {
        constants.add(expr.getUnwrappedVersion());
    }

    /** The field of the tuple qualifier is constant. */
    public void markVariableConstant(String qualifier, String field) throws ExprException {
        // getVariable throws ExprException when the qualifier or field is unknown, so nothing is
        // marked in that case.
        markVariableConstant(getVariable(qualifier, field));
    }

    /** All the fields of the item are constant (the group is made of one such tuple). */
    public void markFieldReferencesConstant(TupleItem item) {
        constantHandles.add(item.getTupleHandle());
    }

    public void markDynamicVariablesConstant() {
        dynamicVariablesConstant = true;
    }

    /** The group-by keys are constant over a group. */
    public void addGroupByEntries(Collection<? extends AggregateExpr> groupBy) {
        // A null collection is ignored; otherwise the keys are converted to an array for the array
        // overload.
        if (groupBy != null)
            addGroupByEntries(groupBy.toArray(new AggregateExpr[groupBy.size()]));
    }

    /** (The keys were bound in this context, so their names resolve; a failure is an internal error.) */
    public void addGroupByEntries(AggregateExpr[] groupBy) {
        try {
            ExprUtil.markExprsConstant(groupBy, this);
        } catch (ExprException e) {
            // A failure here means a key could not be resolved even though it was bound in this
            // context. It is rethrown unchecked so callers need not declare ExprException.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Adds a window dimension over which the aggregates of this context are computed. */
    public void addDimension(WindowDimension dimension) {
        dimensions.add(dimension);
    }

    public WindowDimension[] getDimensions() {
        // Returns a copy, so changing the array does not change the dimensions.
        return dimensions.toArray(new WindowDimension[dimensions.size()]);
    }

    /** The dimension of the given name; an error naming the known ones when there is none. */
    public WindowDimension getDimension(String name, Location loc) throws EvalException {
        for (WindowDimension d : dimensions) {
            // The comparison is an exact, case-sensitive match against the unwrapped name.
            if (name.equals(LocatedString.unwrap(d.getName())))
                return d;
        }
        List<String> names = new ArrayList<String>();
        for (WindowDimension d : dimensions)
            names.add(LocatedString.unwrap(d.getName()));
        // For example: No window dimension named "x"; dimensions are [time, rows].
        throw new EvalException(loc, "No window dimension named \"" + name + "\"; dimensions are " + names);
    }

    /** Parses an expression that may call aggregate functions. */
    public AggregateExpr parseAggregate(LocatedString text) throws ExprException {
        ParseDescriptor desc = new ParseDescriptor(text.getLocation());
        try {
            // Text goes from parser to AST to an unbound SBExpr and is then bound against this
            // context. As a result, the names it uses resolve to the fields and constants
            // registered here.
            CommonAST t = (CommonAST) ExprUtil.getParser(Loc.unwrap(text)).getAST();
            SBExpr unbound = new ExprWalker().expr(t, text.getLocation());
            AggregateExpr ret = unbound.bindSingle(this);
            // Keeps the original source text as the expression's string form.
            ret.setStringRep(text.getString());
            return ret;
        } catch (TokenStreamException e) {
            // Both parser failures are wrapped the same way, with the text and its location.
            throw ExprUtil.wrapException(e, Messages.getString("ExprContext.InFragment"), desc, Loc.unwrap(text));
        } catch (RecognitionException e) {
            throw ExprUtil.wrapException(e, Messages.getString("ExprContext.InFragment"), desc, Loc.unwrap(text));
        }
    }

    /** Parses an expression that may or may not call aggregate functions (the same as parseAggregate). */
    public AggregateExpr parseSimpleOrAggregate(LocatedString text) throws ExprException {
        return parseAggregate(text);
    }

    public AggregateExpr parseAggregate(String text) throws ExprException {
        // The wrapped string carries no source location.
        return parseAggregate(LocatedString.wrap(text));
    }

    private boolean isConstant(AggregateExpr e) {
        AggregateExpr u = e.getUnwrappedVersion();
        for (TypedExpr c : constants) {
            // A marked expression matches either by identity or by equivalence, so an equivalent
            // copy of a group-by key also counts as constant.
            if (c == u || c.isExprEquivalent(u))
                return true;
        }
        // A field counts as constant when its whole tuple was marked through
        // markFieldReferencesConstant.
        if (u instanceof TupleFieldRef && constantHandles.contains(((TupleFieldRef) u).getTupleHandle()))
            return true;
        // The name is taken from e, not its unwrapped form, and only counts when the flag is set
        // and that name is a dynamic variable.
        return dynamicVariablesConstant && e.getName() != null && hasDynvar(e.getName().getString());
    }

    /**
     * True when the expression has one value per group: an aggregate function, a constant, a
     * literal, or a simple expression of such parts.
     */
    public boolean isAggregateExpr(AggregateExpr e) {
        // For example, sum(x) + k with k a group-by key passes: sum(x) is an aggregate, k is
        // constant, and + has only those children. By contrast, x + 1 fails, because x is a bare
        // field reference that is not constant.
        if (e.isAggregateFunction() || e.isLiteral() || isConstant(e))
            return true;
        AggregateExpr u = e.getUnwrappedVersion();
        if (u instanceof TupleFieldRef)
            return false;
        // A leaf that is not a field reference has no children, so the loop is skipped and the
        // leaf is accepted.
        for (AggregateExpr c : e.getChildren()) {
            if (!isAggregateExpr(c))
                return false;
        }
        return true;
    }

    /** True when the expression calls an aggregate function somewhere. */
    public static boolean hasAnyAggregateExpr(AggregateExpr e) {
        // Searches the whole tree, depth first, stopping at the first aggregate call found.
        if (e.isAggregateFunction())
            return true;
        for (AggregateExpr c : e.getChildren()) {
            if (hasAnyAggregateExpr(c))
                return true;
        }
        return false;
    }
}
