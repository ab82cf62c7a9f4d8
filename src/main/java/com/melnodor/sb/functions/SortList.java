/*
 * Registers sort for lists with a comparison function, reusing MergeList's scoring and its
 * comparator function type. instantiate turns a builtin comparator argument into a function value.
 * It then returns an expression whose calculateImpl emits code in three steps: a result that
 * starts as null, a copy of the input into new arrays, and an in-place insertion sort of that copy
 * driven by calls to the comparator. In the worst case the emitted sort makes n(n-1)/2 comparisons
 * for a list of n elements.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Break;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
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
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

/**
 * sort(list, compareFunction) and sort(list, ascending, compareFunction): a copy of the list
 * sorted stably by the function, which takes two elements and returns a negative number, 0 or a
 * positive number as the first sorts before, with or after the second (the mergelist comparator).
 * A false ascending flag reverses the order. The result is null when the list is null.
 */
public class SortList extends CAnyListOp {

    @Override
    protected String getFunctionName() {
        return "sort";
    }

    @Override
    protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
        // Only two or three arguments are accepted, and the first must be a list. In the
        // three-argument form the middle argument must have exactly the type BOOL.
        if (args.length < 2 || args.length > 3 || !args[0].getType().isList()
                || (args.length == 3 && args[1].getType() != CType.BOOL))
            return Long.MAX_VALUE;
        // The last argument is scored as a comparator that takes two values of the list's complete
        // element type.
        return MergeList.scoreCompareFunctionType(args[args.length - 1].getType(),
                ((CListType) args[0].getType()).getElementType().createCompleteDataType());
    }

    @Override
    public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        final CListType listType = (CListType) args[0].getType();
        // A builtin function given as the comparator is replaced by a function value of the
        // comparator type. The code below can then treat the last child as an ordinary CExpr.
        if (args[args.length - 1].getType() instanceof CBuiltinType)
            args = CAnyListOp.convertBuiltinArgsToFunctions(args, args.length - 1,
                    MergeList.createCompareFunctionType(listType.getElementType().createCompleteDataType()));
        return new COp.CopBasedCExpr(loc, ctxt, listType, args) {
            @Override
            public boolean isPurelyFunctional() {
                return true;
            }

            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                // res is assigned only inside the not-null branch, so a null list leaves the
                // result null.
                CVarDecl res = new CVarDecl(listType, CG.unique("sorted"), genCtxt, listType.createNullValue());
                CValue list = getChild(0).calculate(genCtxt);
                GenerationContext notNull = genCtxt.startIf(Op.NOT(list.nullExpr()));
                // Ascending is the default. A null flag skips the assignment, so sort(l, null, f)
                // sorts ascending.
                VarDecl ascending = new VarDecl(Type.BOOLEAN, CG.unique("asc"), CG.BOOL_TRUE).addTo(notNull);
                if (getChildCount() == 3) {
                    CValue flag = getChild(1).calculate(notNull);
                    GenerationContext set = notNull.startIf(Op.NOT(flag.nullExpr()));
                    set.add(ascending.assign(flag.asPrimitiveBool()));
                    set.endIf();
                }
                CExpr fn = (CExpr) getChild(getChildCount() - 1);
                // The comparator expression is evaluated once into a variable, before the loops,
                // not on every comparison.
                CVarDecl function = new CVarDecl(fn.getType(), CG.unique("cmpFunc"), notNull, fn.calculate(notNull));
                VarDecl len = new VarDecl(Type.INT, CG.unique("len"), listType.getLength(list)).addTo(notNull);
                listType.generateNewArrays(res, len.ref(), notNull);
                // Each element is copied into the new arrays, so the sort below changes only res
                // and never the input list.
                GenerationContext copy = notNull.startForCounter(CG.literal(0), len.ref());
                listType.getElementLValue(res, copy.getForCounter()).assignFrom(copy, listType.getElementValue(list, copy.getForCounter()));
                // Insertion sort: element i moves down while its left neighbour compares greater.
                GenerationContext outer = notNull.startForCounter(CG.literal(1), len.ref());
                Expr i = outer.getForCounter();
                GenerationContext inner = outer.startForCounter(CG.literal(0), i);
                VarDecl j = new VarDecl(Type.INT, CG.unique("j"), Op.SUBSTRACT(Op.SUBSTRACT(i, CG.literal(1)), inner.getForCounter())).addTo(inner);
                Expr next = Op.SUM(j.ref(), CG.literal(1));
                CValue left = listType.getElementValue(res, j.ref());
                CValue right = listType.getElementValue(res, next);
                // The comparator's result is converted to its external form and kept as a Java
                // long.
                Expr cmp = new CFunctionCallExpr(Location.NOWHERE, function, left, right).calculate(inner).toExternalExpression(inner);
                VarDecl c = new VarDecl(Type.LONG, CG.unique("cmp"), cmp).addTo(inner);
                // Elements are in order when cmp <= 0 in ascending mode, or cmp >= 0 in descending
                // mode. Equal elements stop the walk, so they never pass each other, which is what
                // keeps the sort stable.
                GenerationContext inOrder = inner.startIf(Op.TERNARY(ascending.ref(), Op.LTE(c.ref(), CG.literal(0)), Op.GTE(c.ref(), CG.literal(0))));
                inOrder.add(new Break());
                inOrder.endIf();
                // left is saved before res[j] is overwritten. Without tmp, both slots would end up
                // holding the right-hand value.
                CVarDecl tmp = new CVarDecl(listType.getElementType(), CG.unique("tmp"), inner, left);
                listType.getElementLValue(res, j.ref()).assignFrom(inner, right);
                listType.getElementLValue(res, next).assignFrom(inner, tmp);
                notNull.endIf();
                return res;
            }
        };
    }
}
