/*
 * Computes product(e) with a three-field tuple state. The fields are p, the product of the
 * non-zero values; zeros, the number of zeros; and count, the number of non-null values. Keeping
 * zeros out of p means a value leaving the window can be removed by division. Dividing by zero, or
 * losing the product after a zero, never happens. The result picks null, 0 or p from these counts.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * product(e): the product of the non-null values of e, of e's type; null when there are none.
 * The state keeps the product of the non-zero values and the number of zeros apart, so that
 * values leaving a window can be divided out again.
 */
public class Product extends BasicAgg {

    public static final String NAME = "product";

    public Product(Location loc, AggregateExpr arg) {
        super(NAME, loc, arg, arg.getType(), false);
    }

    /**
     * The state tuple holds p in the argument's own type, with zeros and count as ints.
     */
    private static CTupleType makeStateType(CType type) {
        return CTupleType.forSchema(new Schema(null,
                new Schema.Field("p", type.createCompleteDataType()),
                new Schema.Field("zeros", CompleteDataType.forInt()),
                new Schema.Field("count", CompleteDataType.forInt())));
    }

    /**
     * This is the multiplicative identity in the argument's type: 1L for long, 1.0 for double, and
     * the int literal 1 for any other type.
     */
    private static CValue one(CType type) {
        if (CType.LONG.equals(type))
            return CValue.literal(1L);
        if (CType.DOUBLE.equals(type))
            return CValue.literal(1.0);
        return CValue.literal(1);
    }

    @Override
    protected CValue getInitialStateImpl() {
        CType t = args[0].getType();
        // The initial state is (1, 0, 0): an empty product, no zeros and no values.
        return new CTupleValue(getLocation(), makeStateType(t),
                new CValue[] { one(t), CValue.literal(0), CValue.literal(0) });
    }

    @Override
    protected String getIncrExprImpl() {
        // Null rows leave the state alone. A zero only bumps zeros and count, so it is never
        // multiplied into p. For example, the values 2, 0, 3 give p = 6, zeros = 1 and count = 3.
        return "if isnull(_arg) then _state "
                + "else if _arg == 0 then tuple(_state.p as p, _state.zeros + 1 as zeros, _state.count + 1 as count) "
                + "else tuple(_state.p * _arg as p, _state.zeros as zeros, _state.count + 1 as count)";
    }

    @Override
    protected String getDecrExprImpl() {
        // Decrementing mirrors the increment step. A leaving zero lowers zeros, and a leaving
        // non-zero value is divided back out of p. For example, removing the 0 from (6, 1, 3)
        // gives (6, 0, 2), so the result becomes 6.
        return "if isnull(_arg) then _state "
                + "else if _arg == 0 then tuple(_state.p as p, _state.zeros - 1 as zeros, _state.count - 1 as count) "
                + "else tuple(_state.p / _arg as p, _state.zeros as zeros, _state.count - 1 as count)";
    }

    @Override
    protected String getResultExprImpl() {
        // The count test comes first, so having no non-null values gives null before the zeros
        // test can give 0.
        return "if _state.count == 0 then null else if _state.zeros > 0 then 0 else _state.p";
    }

    @Override
    protected String getAggStateExprImpl() {
        // Zeros are mapped to null so that product sees only non-zero values, and coalesce turns
        // "none" into the identity 1. The conditional inside the second count keeps only the
        // zeros, and the third count counts all the non-null values.
        return "tuple(coalesce(product(if _arg == 0 then null else _arg), 1) as p, "
                + "count(if _arg == 0 then _arg else null) as zeros, count(_arg) as count)";
    }

    @Override
    protected String getMergeExprImpl() {
        // Merging multiplies the p fields and adds the zeros and count fields, which gives the
        // same state as one pass over both groups of rows.
        return "tuple(_state1.p * _state2.p as p, _state1.zeros + _state2.zeros as zeros, "
                + "_state1.count + _state2.count as count)";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new Product(getLocation(), children.get(0));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }
}
