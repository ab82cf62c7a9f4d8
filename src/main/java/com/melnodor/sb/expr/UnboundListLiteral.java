/*
 * Binds a bracketed list literal to a CListExpr whose element type is the common supertype of the
 * bound elements. It fails when no common type exists or when that type has no complete data type.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Unbound expression representing a list literal
 * Validates that the child elements have a common non-null type
 */
public class UnboundListLiteral extends UnboundExpr {
    
    public UnboundListLiteral(Location loc, List<? extends SBExpr> children) throws ExprException {
        super(loc, children);
    }

    @Override protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren) throws ExprException {
        // A null result means the elements share no common type.
        CType elementCType = Coercer.findSuperType(CUtil.toCTypes(boundChildren));
        if (elementCType == null) {
            throw new ExprException(getLocation(), Msg.format("Can not calculate the type of literal list {0}", getStringRep()));
        } else if (elementCType.createCompleteDataType() == null) {
            throw new ExprException(getLocation(), Msg.format("List of type {0} is not supported {1}", elementCType, getStringRep()));
        }
        // The elements are passed as bound, without coercion to the element type.
        return new CListExpr(getLocation(), CListType.forType(elementCType), boundChildren.toArray(new AggregateExpr[0]));
    }

    @Override protected String getStringRepImpl(LocatedStringMap aliases) {
        List<String> children = new ArrayList<String>();
        for (SBExpr child : getChildren()) {
            children.add(child.getStringRep(aliases));
        }
        // Renders elements with aliases, comma-separated inside square brackets.
        return "[" + Util.join(", ", children) + "]";
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
        return new UnboundListLiteral(getLocation(), children);
    }

}
