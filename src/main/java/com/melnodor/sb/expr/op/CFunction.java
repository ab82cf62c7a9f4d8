/*
 * Base for built-in function call nodes: prints them as name(args) and adds the function name to
 * structural equality and hashing.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * A call of a built-in scalar function: prints as name(args...); subclasses give the name and
 * the value.
 */
public abstract class CFunction extends CExpr {

    protected CFunction(Location loc, CType type, AggregateExpr... args) {
        super(loc, type, args);
    }

    /** The name the function is called by. */
    public abstract String getFunctionName();

    @Override
    protected String getStringRepImpl() {
        return createFunctionStringRep(getFunctionName(), getChildrenArray());
    }

    @Override
    public boolean exprEquals(TypedExpr o) {
        // Adds the function name to what super.exprEquals compares, so calls that differ only by
        // name are unequal; exprHashCode mixes the name in the same way, so equal nodes keep equal
        // hashes.
        return super.exprEquals(o) && getFunctionName().equals(((CFunction) o).getFunctionName());
    }

    @Override
    public int exprHashCode() {
        return super.exprHashCode() * 31 + getFunctionName().hashCode();
    }
}
