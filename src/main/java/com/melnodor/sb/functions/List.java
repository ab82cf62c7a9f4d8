/*
 * Resolves the list(...) function. score accepts a call only when the arguments share one complete
 * element type, and instantiate builds a list expression of that element type over the arguments.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CListExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

/**
 * list(e1, e2, ...): the list of its arguments, whose element type is the narrowest type all of
 * them widen to (as the literal [e1, e2, ...]).
 */
public class List extends COp {

    public static final String NAME = "list";
    public static final List INSTANCE = new List();

    @Override
    protected String getFunctionName() {
        return NAME;
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // list() with no arguments is never chosen.
        if (args.length == 0)
            return Long.MAX_VALUE;
        // The element type is the one that findSuperType picks for all the argument types
        // together.
        CType t = Coercer.findSuperType(CUtil.toCTypes(args));
        // a bare null or a function name gives no element type
        return t == null || t.createCompleteDataType() == null ? Long.MAX_VALUE : 0;
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        // instantiate repeats the type search so it can report why no element type exists, rather
        // than only scoring.
        CType element = args.length == 0 ? null : Coercer.findSuperType(CUtil.toCTypes(args));
        if (element == null)
            throw new ExprException(loc, Msg.format("Cannot find one type for the elements of list({0} arguments)",
                    String.valueOf(args.length)));
        // list(null, null) finds only the null type; casting one element gives the list a type.
        if (element instanceof CNullType)
            throw new ExprException(loc, "A list of nulls needs a type: cast one of the elements");
        return new CListExpr(loc, CListType.forType(element), args);
    }
}
