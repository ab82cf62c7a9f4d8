/*
 * Generates code for a left fold over a list. The accumulator starts as the second argument, and
 * the function is then applied to it and each element in turn. score checks the shape of the call,
 * and calculateImpl emits a null test around a counted loop.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFunctionCallExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CAnyListOp;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * foldleft(fn, init, list) folds the list from the left: acc = init, then acc = fn(acc, list[i])
 * for each element in order, and returns acc. A null list gives init.
 */
public class FoldLeft extends CAnyListOp {

    @Override
    protected String getFunctionName() {
        return "foldleft";
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // The function must accept (accumulator type, element type) and return the accumulator
        // type; CFunctionType.scoreTypeForFunctionCall rates how well it matches.
        if (args.length != 3 || !(args[0].getType() instanceof CFunctionType) || !args[2].getType().isList())
            return Long.MAX_VALUE;
        CType acc = args[1].getType();
        CType element = ((CListType) args[2].getType()).getElementType();
        return CFunctionType.scoreTypeForFunctionCall(args[0].getType(), new CFunctionType(new Schema(null,
                new Schema.Field("p1", acc.createCompleteDataType()),
                new Schema.Field("p2", element.createCompleteDataType())), acc));
    }

    @Override
    public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        final CType accType = args[1].getType();
        return new COp.CopBasedCExpr(loc, ctxt, accType, args) {
            @Override
            public boolean isPurelyFunctional() {
                return true;
            }

            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                // The accumulator is declared and set before the null test, so a null list returns
                // init unchanged.
                CVarDecl acc = new CVarDecl(accType, CG.unique("acc"), genCtxt, getChild(1).calculate(genCtxt));
                CValue list = getChild(2).calculate(genCtxt);
                CListType listType = (CListType) list.getType();
                GenerationContext notNull = genCtxt.startIf(Op.NOT(list.nullExpr()));
                // The function argument is evaluated once, inside the non-null branch, and reused
                // for every element.
                CVarDecl function = new CVarDecl(getChild(0).getType(), CG.unique("foldfunc"), notNull, getChild(0).calculate(notNull));
                // An empty list runs the loop zero times and also returns init.
                GenerationContext loop = notNull.startForCounter(CG.literal(0), listType.getLength(list));
                CValue element = listType.getElementValue(list, loop.getForCounter());
                // Each step replaces acc with fn(acc, element). For example, fn = (a, b) -> a + b
                // with init 0 and [1, 2, 3] gives 1, then 3, then 6.
                acc.assignFrom(loop, new CFunctionCallExpr(Location.NOWHERE, function, acc, element).calculate(loop));
                notNull.endIf();
                return acc;
            }
        };
    }
}
