package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * CREATE FUNCTION BODY is where a function's statements (e.g. x=6; y=7; return x+y)
 * are stored.  These are all stored in a single parent 
 * expression.
 * 
 * This expression contains a variadic unbound parent that
 * has a binding that is a CFunctionBodyExpr, a CExpr child list
 * 
 */
public class UnboundFunctionBody extends UnboundExpr {
    public UnboundFunctionBody(Location loc, List<? extends SBExpr> exprs) throws ExprException {
        super(loc, exprs);
    }
    
    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren) throws ExprException {
        // A child bound to a list adds several statements, so the body may hold more statements
        // than there are children.
        return new CFunctionBodyExpr(getLocation(), boundChildren);
    }
    
    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        StringBuilder b = new StringBuilder();
        // Statements are joined with ';', as in "x=6;y=7".
        for(SBExpr kid : this.getChildren()) {
            b.append(kid.toString()).append(';');
        }
        // Removes the trailing ';'. With no children, the length is 0 and nothing
        // is removed.
        if (b.length() > 0) {
            b.deleteCharAt(b.length() - 1);
        }
        return b.toString();
    }

    public SBExpr copyWithDifferentChildren(List<SBExpr> children)
                                                                  throws ExprException {
        return new UnboundFunctionBody(getLocation(), children);
    }
}
