/*
 * Wraps another plan so its rows come out in a requested order. Finding rows is delegated to the
 * wrapped plan: its index, WHERE clause and updatability. The sort itself supplies the order, the
 * score, the explanation and the ORDER BY.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.qt.runtime.OrderDefinition.OrderElement;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;

/**
 * A plan that runs another plan and sorts its rows into the order asked for (when no plan
 * delivers it). Sorting costs, so it scores one below the plan it wraps.
 */
public class SortPlan extends QueryPlan {
    private final QueryPlan plan;
    private final OrderDefinition order;

    /**
     * The table comes from the wrapped plan, but the scope is the one passed here.
     */
    public SortPlan(QueryPlan plan, OrderDefinition order, QueryScope queryScope) {
        super(plan.getTable(), queryScope);
        this.plan = plan;
        this.order = order;
    }

    public QueryPlan getSortedPlan() {
        return plan;
    }

    @Override
    public long score() {
        // Subtracting one lets an equally scored plan that already delivers the order win over
        // sorting; a wrapped table scan scores -1.
        return plan.score() - 1L;
    }

    @Override
    public OrderDefinition getOrder() {
        return order;
    }

    @Override
    public String explain() {
        return plan.explain() + ", sorted by " + order;
    }

    @Override
    protected TableIndex getIndex() {
        // Reports the wrapped plan's index, since rows are still found through it.
        return plan.getIndex();
    }

    @Override
    public boolean canUpdate() {
        return plan.canUpdate();
    }

    @Override
    public QueryCursor execute(TableConsumerGen tc, CursorContext cursorCtxt) {
        // The sort order is set on the cursor the wrapped plan creates, so no separate cursor is
        // made for sorting.
        QueryCursor cursor = plan.execute(tc, cursorCtxt);
        cursor.setSortOrder(order);
        return cursor;
    }

    @Override
    public void printWhere(SQLRep rep, Operator op) {
        plan.printWhere(rep, op);
    }

    @Override
    public void printOrderBy(SQLRep rep, Operator op) {
        // Prints the requested order rather than an index's, with the same skipping as
        // printOrderByForIndex: null, NONE and equality directions add nothing.
        boolean first = true;
        for (OrderElement elt : order.getElements()) {
            if (elt.getDirection() == null || elt.getDirection().isEquality()
                || elt.getDirection() == com.melnodor.sb.qt.runtime.Direction.NONE) {
                continue;
            }
            rep.print(first ? "ORDER BY " : ", ");
            first = false;
            rep.printIdentifier(elt.getField());
            if (elt.getDirection() == com.melnodor.sb.qt.runtime.Direction.DESCENDING) {
                rep.print(" DESC");
            }
        }
        if (!first) {
            rep.println();
        }
    }

    @Override
    protected String getAttributes() {
        // Includes the wrapped plan's full toString, so hints can also match attributes of the
        // inner plan.
        return " order=" + order + " plan=" + plan;
    }
}
