/*
 * Defines the common shape of a table query plan. Subclasses report a score, the row order they
 * deliver, the index they walk and a one-line explanation. They also turn themselves into a cursor
 * generator (execute) and into StreamSQL text (printWhere, printOrderBy). toString joins explain()
 * with the class name and getAttributes(), so a wrapping plan such as SortPlan nests the wrapped
 * plan's full description inside its own. The static helper printOrderByForIndex lets index-based
 * plans print their ORDER BY from the index order instead of building it themselves.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.qt.runtime.OrderDefinition.OrderElement;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;

/**
 * One way of running a query against a table: which index is walked (if any), the order the rows
 * come out in, and how good the plan is (score; higher is better). QueryPlanner builds the
 * candidates and keeps the best; execute creates the cursor generator for the chosen plan.
 * <p>
 * toString is the plan's description: the explanation shown to users, followed by the plan class
 * and its attributes. Query hints are regular expressions matched against it.
 */
public abstract class QueryPlan {

    /** The table the plan reads. */
    protected final PlannableTable qt;

    /**
     * Kept only to be returned by getQueryScope; SortPlan passes the scope it is given rather than
     * copying the wrapped plan's.
     */
    private final QueryScope queryScope;

    protected QueryPlan(PlannableTable qt, QueryScope queryScope) {
        this.qt = qt;
        this.queryScope = queryScope;
    }

    public PlannableTable getTable() {
        return this.qt;
    }

    /** @return where in the cluster the query runs (local node or the whole cluster) */
    public QueryScope getQueryScope() {
        return this.queryScope;
    }

    /** @return how good the plan is; a higher score wins, a table scan scores 0 */
    public abstract long score();

    /** @return the order the plan delivers rows in */
    public abstract OrderDefinition getOrder();

    /** @return a one-line human readable description of the plan */
    public abstract String explain();

    /** @return the index the plan walks, or null when it uses none (or several) */
    protected abstract TableIndex getIndex();

    /**
     * @return whether rows the plan finds may be updated or deleted while it runs; only plans that
     *         find a single row through the primary key can
     */
    public boolean canUpdate() {
        return false;
    }

    /** @return extra attributes for toString, starting with a space, or "" */
    protected String getAttributes() {
        return "";
    }

    /** Creates the generator of the cursor that runs this plan for the table consumer tc. */
    public abstract QueryCursor execute(TableConsumerGen tc, CursorContext cursorCtxt);

    /** Prints the WHERE clause of the plan's query in StreamSQL (nothing when it has none). */
    public abstract void printWhere(SQLRep rep, Operator op);

    /** Prints the ORDER BY clause of the plan's query in StreamSQL (nothing when it has none). */
    public abstract void printOrderBy(SQLRep rep, Operator op);

    /**
     * Prints "ORDER BY" followed by the index fields in the order the index delivers them for the
     * given direction (DESCENDING reverses the index order). Fields fixed to one value are left
     * out; nothing is printed when no field is left.
     */
    protected static void printOrderByForIndex(SQLRep rep, Operator op, TableIndex index, Direction direction) {
        // A plan with no index, or an index with no order, prints no ORDER BY, so callers may pass
        // getIndex() directly even when it is null.
        if (index == null) {
            return;
        }
        OrderDefinition order = index.getOrder();
        if (order == null) {
            return;
        }
        if (direction == Direction.DESCENDING) {
            order = order.reverse();
        }
        boolean first = true;
        for (OrderElement elt : order.getElements()) {
            Direction d = elt.getDirection();
            // Null, NONE and equality directions are skipped because a field pinned to one value
            // does not affect the order: an order of (a equality, b ascending, c descending)
            // prints "ORDER BY b, c DESC".
            if (d == null || d == Direction.NONE || d.isEquality()) {
                continue;
            }
            // The first printed field writes the keyword, and each later field writes the comma
            // separator.
            rep.print(first ? "ORDER BY " : ", ");
            first = false;
            rep.printIdentifier(elt.getField());
            if (d == Direction.DESCENDING) {
                rep.print(" DESC");
            }
        }
        // The line break is printed only when at least one field was printed, so an all-equality
        // order leaves the output untouched.
        if (!first) {
            rep.println();
        }
    }

    @Override
    public String toString() {
        // For a SortPlan this gives "<inner explain>, sorted by <order> [SortPlan order=<order>
        // plan=<inner toString>]", the text that hints are matched against.
        return explain() + " [" + getClass().getSimpleName() + getAttributes() + "]";
    }
}
