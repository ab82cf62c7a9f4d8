/*
 * Reports the previous-to-last argument value, with the state kept as a tuple of (prev, last,
 * count) and written as expression strings for BasicAgg. incr shifts last into prev. decr only
 * adjusts count, clearing the remembered values once fewer than two or one rows remain. The result
 * is prev when count is at least two. merge combines the tuples according to how many rows the
 * later part saw.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * lag(e): the value of e in the row before the last one; null when there are fewer than two
 * rows. The state holds the last two values.
 */
public class Lag extends BasicAgg {

    public static final String NAME = "lag";

    public Lag(Location loc, AggregateExpr arg) {
        super(NAME, loc, arg, arg.getType(), true);
    }

    /**
     * Both value fields take the argument's type; count is an int.
     */
    private static CTupleType makeStateType(AggregateExpr arg) {
        CompleteDataType t = arg.getType().createCompleteDataType();
        return CTupleType.forSchema(new Schema(null, new Schema.Field("prev", t), new Schema.Field("last", t),
                new Schema.Field("count", CompleteDataType.forInt())));
    }

    @Override
    protected CValue getInitialStateImpl() {
        // Starts with both values null and a count of 0.
        return new CTupleValue(getLocation(), makeStateType(args[0]), new CValue[] {
                args[0].getType().createNullValue(), args[0].getType().createNullValue(), CValue.literal(0) });
    }

    @Override
    protected String getIncrExprImpl() {
        // Example: values 5, 7, 9 give states (null,5,1), (5,7,2) and (7,9,3).
        return "tuple(_state.last as prev, _arg as last, _state.count + 1 as count)";
    }

    /**
     * With count 3 or more only count drops; at 2, prev is cleared and count becomes 1; at 1 or
     * less, both are cleared and count becomes 0.
     */
    @Override
    protected String getDecrExprImpl() {
        // Only the oldest row leaves the window: the last two rows stay what they were.
        // Only the oldest row leaves the window: the last two rows stay, unless fewer than three
        // rows were left (then the ones leaving are the remembered ones).
        return "if _state.count == 2 then tuple((if false then _state.prev else null) as prev, _state.last as last, 1 as count) "
                + "else if _state.count <= 1 then tuple((if false then _state.prev else null) as prev, "
                + "(if false then _state.last else null) as last, 0 as count) "
                + "else tuple(_state.prev as prev, _state.last as last, _state.count - 1 as count)";
    }

    @Override
    protected String getResultExprImpl() {
        // count is checked instead of prev being null, because a real null value can also sit in
        // prev.
        return "if _state.count < 2 then null else _state.prev";
    }

    @Override
    protected String getAggStateExprImpl() {
        // The state rebuilt from aggregates of the same argument: lag, lastval and count().
        return "tuple(lag(_arg) as prev, lastval(_arg) as last, count() as count)";
    }

    @Override
    protected String getMergeExprImpl() {
        // Empty _state2: _state1 unchanged. One row in _state2: _state1.last becomes prev, so
        // (5,7,2) merged with (null,9,1) gives (7,9,3). Two or more rows in _state2: _state2's
        // pair wins and the counts add.
        return "if _state2.count == 0 then _state1 else if _state2.count == 1 "
                + "then tuple(_state1.last as prev, _state2.last as last, _state1.count + 1 as count) "
                + "else tuple(_state2.prev as prev, _state2.last as last, _state1.count + _state2.count as count)";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new Lag(getLocation(), children.get(0));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }
}
