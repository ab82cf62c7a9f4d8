/*
 * Reuses Count's expression strings with a long result: the constructors pass CType.LONG, and zero
 * and one are overridden so the state and every increment are long. This keeps counts from
 * wrapping past the int maximum of 2147483647.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/** countlong() / countlong(e): {@link Count} as a long, for counts beyond the int range. */
public class CountLong extends Count {

    public static final String NAME = "countlong";

    public CountLong(Location loc) {
        super(NAME, loc, null, CType.LONG);
    }

    public CountLong(Location loc, AggregateExpr arg) {
        super(NAME, loc, arg, CType.LONG);
    }

    @Override
    protected CValue zero() {
        // 0L makes the state long from the first row, matching the declared type.
        return CValue.literal(0L);
    }

    @Override
    protected String one() {
        // A literal "1" would be int; "1L" keeps each _state + 1L long.
        return "1L";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The same shape as Count's, but building CountLong so the long type survives the copy.
        return children.isEmpty() ? new CountLong(getLocation()) : new CountLong(getLocation(), children.get(0));
    }
}
