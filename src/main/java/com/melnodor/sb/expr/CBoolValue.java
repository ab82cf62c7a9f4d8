/*
 * Boolean expression whose type is always BOOL and whose value comes from the given generated Java
 * expression.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * A (non-null) boolean computed by a Java boolean expression.
 */
public class CBoolValue extends CSimpleValue {

    public CBoolValue(Location loc, Expr expr) {
        super(loc, CType.BOOL, expr);
    }
}
