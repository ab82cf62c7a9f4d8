/*
 * Returns the rows of a child cursor in a requested order: on reset it reads every child row into
 * a list, sorts the list stably and then hands rows out by position. The comparator is built
 * lazily, once, from the parsed order against the concrete table's hidden schema, so metadata
 * fields can be compared. next returns null until reset has filled the list, because the list
 * starts empty. Deletes go straight to the table, using the row next returned last.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The rows of another cursor in a given order (a query whose plan does not deliver the order
 * asked for): the rows are read and sorted when the cursor is reset. The sort is stable, so rows
 * the order does not tell apart keep the order of the cursor underneath.
 */
public class SortingCursor extends ChainingCursor {
    private final OrderDefinition order;
    private Comparator<DataClassBase> comparator;
    private List<DataClassBase> rows = Collections.emptyList();
    private int pos;

    /**
     * @param order the order (as {@link OrderDefinition#getStringRep()}); metadata fields are
     *        named by their alias
     */
    public SortingCursor(RuntimeCursor child, String order) {
        super(child);
        this.order = OrderDefinition.fromStringRep(order);
    }

    private Comparator<DataClassBase> comparator() {
        if (comparator == null) {
            List<String> fields = new ArrayList<String>();
            List<Direction> dirs = new ArrayList<Direction>();
            for (OrderDefinition.OrderElement e : order.getElements()) {
                // Elements with no direction, an equality direction or NONE fix no order, so they
                // are left out. For example, "a equality, b ascending" sorts only on b.
                if (e.getDirection() == null || e.getDirection().isEquality() || e.getDirection() == Direction.NONE) {
                    continue;
                }
                // Metadata elements carry an alias, which is mapped to the hidden-schema field
                // name the comparator looks up.
                fields.add(e.isMetadata() ? MetaDataEntry.getFieldNameForAlias(e.getField()) : e.getField());
                dirs.add(e.getDirection());
            }
            comparator = ComparatorFactory.createComparator(getConcreteRuntimeTable().getHiddenSchema(),
                new OrderDefinition(fields.toArray(new String[0]), dirs.toArray(new Direction[0])));
        }
        return comparator;
    }

    @Override
    public void reset() throws EvalException {
        super.reset();
        List<DataClassBase> all = new ArrayList<DataClassBase>();
        // super.next reads from the child cursor, since this class's own next reads the sorted
        // list; the whole child result is held in memory.
        for (DataClassBase row; (row = super.next()) != null;) {
            all.add(row);
        }
        Collections.sort(all, comparator());
        rows = all;
        pos = 0;
    }

    @Override
    public DataClassBase next() {
        return pos < rows.size() ? rows.get(pos++) : null;
    }

    @Override
    public DataClassBase next(int[] slotIndices) {
        // The slot indices are ignored, and the full stored row is returned.
        return next();
    }

    @Override
    public void deleteCurrent() throws EvalException {
        // pos counts the rows already handed out, so rows.get(pos - 1) is the row last returned;
        // at 0 nothing has been returned yet.
        if (pos == 0) {
            throw new EvalException("No current row to delete");
        }
        getConcreteRuntimeTable().delete(rows.get(pos - 1), com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope.LOCAL_NODE);
    }

    @Override
    public boolean materializeImpl() {
        return true;
    }

    @Override
    public void clearCursor() throws EvalException {
        super.clearCursor();
        rows = Collections.emptyList();
    }
}
