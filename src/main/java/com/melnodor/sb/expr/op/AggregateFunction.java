/*
 * Serves as the base for aggregate calls: it holds the function name beside the children, reports
 * itself as an aggregate, and folds the name into equality, hashing and the text form. A null
 * children array becomes an empty one, so an argumentless call needs no array.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * A call of an aggregate function (sum(x), count()...): its value is computed over a group of
 * tuples, from state kept between tuples. It prints as name(args...).
 */
public abstract class AggregateFunction extends AggregateExpr {

    private final String functionName;

    protected AggregateFunction(String functionName, Location loc, CType type, AggregateExpr... children) {
        super(loc, type, children == null ? new AggregateExpr[0] : children);
        this.functionName = functionName;
    }

    public String getFunctionName() {
        return functionName;
    }

    /** Aggregates of one class under different names (min and max) are different computations. */
    @Override
    public boolean exprEquals(TypedExpr o) {
        return super.exprEquals(o) && functionName.equals(((AggregateFunction) o).getFunctionName());
    }

    @Override
    public int exprHashCode() {
        // The function name is folded in the same way exprEquals compares it, so expressions that
        // are equal also hash alike.
        return super.exprHashCode() * 31 + functionName.hashCode();
    }

    @Override
    public boolean isAggregateFunction() {
        return true;
    }

    @Override
    protected String getStringRepImpl() {
        return createFunctionStringRep(functionName, getChildrenArray());
    }
}
