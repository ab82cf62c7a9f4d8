/*
 * Base for expression nodes that convert their single child to another type. Subclasses give the
 * conversion; this class fixes how such a node prints (the target type's toString, then the child
 * in parentheses). The node is purely functional exactly when its child is.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * An expression converted to another type (a number to its string, say): prints as
 * type(expression); subclasses give the conversion.
 */
public abstract class CCoercedExpr extends CExpr {

    protected CCoercedExpr(Location loc, CType toType, AggregateExpr from) {
        super(loc, toType, from);
    }

    @Override
    public boolean isPurelyFunctional() {
        return getOnlyChild().isPurelyFunctional();
    }

    @Override
    protected String getStringRepImpl() {
        return getType().toString() + "(" + getOnlyChild().getStringRep() + ")";
    }
}
