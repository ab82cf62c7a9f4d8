/*
 * Builds unique() for dynamic aggregation on UniqueOrderedBase. The constructor fixes the result
 * type as a list of the value's type. getResExpr supplies the expression that reads the result
 * from the state, capped at numuniq entries.
 */
package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * unique() in a dynamic aggregation: the list of the first numuniq distinct values, in the order
 * they were first added, kept with their counts so values can also be removed.
 */
public class UniqueOrdered extends UniqueOrderedBase {
    public static String NAME = "_unique_ordered";

    /** Takes the value, numuniq (an int literal) and the ordering id (a long). */
    public UniqueOrdered(Location loc, AggregateExpr arg1, AggregateExpr arg2, AggregateExpr arg3) {
        // makeListType(arg1) makes the result a list of the value argument's type.
        super(NAME, loc, arg1, arg2, arg3, makeListType(arg1));
    }

    @Override
    protected String getResExpr() {
        // {0} becomes "_state" and {1} STATE_VALUES_FIELD. With numuniq 3, a stored list of 5
        // gives its first 3 entries, and a list of 2 is returned whole.
        return Msg.format("if length({0}.{1}) <= " + getNumUniqueValues() + " then {0}.{1} "
            + "else sublist({0}.{1}, 0, " + getNumUniqueValues() + ")", "_state", STATE_VALUES_FIELD);
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The children are in constructor order here (value, numuniq, id), so unlike the firstval
        // and lastval copies no reordering is needed.
        return new UniqueOrdered(getLocation(), children.get(0), children.get(1), children.get(2));
    }
}
