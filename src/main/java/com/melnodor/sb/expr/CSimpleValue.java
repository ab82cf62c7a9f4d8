/*
 * Wraps one generated Java expression as a value of a given type and exposes that expression as
 * component 0.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.type.CPrimitiveType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * A value computed by one Java expression of the type's external form (an int, a String...).
 * For primitive types the value is never null; for object types it is null when the expression
 * gives null.
 */
public class CSimpleValue extends CValue {

    private final Expr expr;

    public CSimpleValue(Location loc, CType type, Expr expr) {
        super(loc, type);
        // expr is kept as given and returned unchanged by getExpr and componentRef(0).
        this.expr = expr;
    }

    public Expr getExpr() {
        return expr;
    }

    @Override
    public Expr componentRef(int i) {
        if (i == 0)
            return expr;
        // A primitive type's null flag always reads as false, so code testing it sees a non-null
        // value. Any other index throws.
        if (getType() instanceof CPrimitiveType && i == CPrimitiveType.NULL_FLAG)
            return CG.BOOL_FALSE;
        throw new IndexOutOfBoundsException("component " + i + " of " + getType());
    }

    @Override
    protected String getStringRepImpl() {
        return expr.toString();
    }
}
