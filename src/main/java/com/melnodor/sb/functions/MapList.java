/*
 * Generates code that applies a function element-wise across one or more lists and collects the
 * results in a new list of the function's return type. The loose flag picks both the name and the
 * rules. Strict mode stops at the shortest list and gives null if any list is null. Loose mode
 * runs to the longest list, counts a null list as empty, pads missing elements with null, and
 * gives null only when all lists are null.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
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
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * maplist(fn, list1, list2, ...) returns the list of fn(list1[i], list2[i], ...), as long as the
 * shortest list; maplist_loose is as long as the longest, passing null for the missing elements.
 * The result is null when a list is null (for maplist_loose: when all are; a null list counts as empty).
 */
public class MapList extends CAnyListOp {
    /**
     * Chooses the name and the length and null rules, and is fixed per instance.
     */
    private final boolean loose;

    public MapList(boolean loose) {
        this.loose = loose;
    }

    @Override
    protected String getFunctionName() {
        return loose ? "maplist_loose" : "maplist";
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if (args.length < 2 || !(args[0].getType() instanceof CFunctionType))
            return Long.MAX_VALUE;
        List<Schema.Field> params = new ArrayList<Schema.Field>();
        for (int i = 1; i < args.length; i++) {
            if (!args[i].getType().isList())
                return Long.MAX_VALUE;
            // Parameter i takes the element type of list i, so fn must accept one argument per
            // list, in order.
            params.add(new Schema.Field("p" + i, ((CListType) args[i].getType()).getElementType().createCompleteDataType()));
        }
        // The expected return type is taken from fn itself.
        CType ret = ((CFunctionType) args[0].getType()).getReturnType();
        return CFunctionType.scoreTypeForFunctionCall(args[0].getType(), new CFunctionType(new Schema(null, params), ret));
    }

    @Override
    public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        final CListType resultType = CListType.forType(((CFunctionType) args[0].getType()).getReturnType());
        return new COp.CopBasedCExpr(loc, ctxt, resultType, args) {
            @Override
            public boolean isPurelyFunctional() {
                return true;
            }

            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                int n = getChildCount() - 1;
                CValue[] lists = new CValue[n];
                Expr anyNull = CG.BOOL_FALSE;
                Expr allNull = CG.BOOL_TRUE;
                for (int i = 0; i < n; i++) {
                    lists[i] = getChild(i + 1).calculate(genCtxt);
                    // Built as chains starting from false and true; for two lists a and b, anyNull
                    // is false || a == null || b == null.
                    anyNull = Op.OR(anyNull, lists[i].nullExpr());
                    allNull = Op.AND(allNull, lists[i].nullExpr());
                }
                // res starts as null, and that is the result whenever the branch below is skipped.
                final CVarDecl res = new CVarDecl(resultType, CG.unique("mapped"), genCtxt, resultType.createNullValue());
                GenerationContext notNull = genCtxt.startIf(Op.NOT(loose ? allNull : anyNull));
                CVarDecl function = new CVarDecl(getChild(0).getType(), CG.unique("mapfunc"), notNull, getChild(0).calculate(notNull));
                Expr[] lengths = new Expr[n];
                Expr length = null;
                for (int i = 0; i < n; i++) {
                    Expr len = ((CListType) lists[i].getType()).getLength(lists[i]);
                    // Each length is stored once in a variable, and in loose mode a null list
                    // counts as length 0.
                    lengths[i] = new VarDecl(Type.INT, CG.unique("len"),
                            loose ? Op.TERNARY(lists[i].nullExpr(), CG.literal(0), len) : len).addTo(notNull).ref();
                    // Strict mode keeps the minimum and loose mode the maximum. For [1, 2, 3] and
                    // [10], maplist makes 1 element and maplist_loose makes 3.
                    length = length == null ? lengths[i] : loose ? Op.MATHMAX(length, lengths[i]) : Op.MATHMIN(length, lengths[i]);
                }
                VarDecl count = new VarDecl(Type.INT, CG.unique("count"), length).addTo(notNull);
                // The result list is allocated at its final size before the loop fills it by
                // index.
                resultType.generateNewArrays(res, count.ref(), notNull);
                GenerationContext loop = notNull.startForCounter(CG.literal(0), count.ref());
                CValue[] elements = new CValue[n];
                for (int i = 0; i < n; i++) {
                    CListType listType = (CListType) lists[i].getType();
                    if (!loose) {
                        elements[i] = listType.getElementValue(lists[i], loop.getForCounter());
                        continue;
                    }
                    CType elementType = listType.getElementType();
                    CVarDecl e = new CVarDecl(elementType, CG.unique("elem"), loop, elementType.createNullValue());
                    // An index past this list's end leaves the element null; with [10] as the
                    // second list, indices 1 and 2 pass null.
                    GenerationContext present = loop.startIf(Op.LT(loop.getForCounter(), lengths[i]));
                    e.assignFrom(present, listType.getElementValue(lists[i], loop.getForCounter()));
                    present.endIf();
                    elements[i] = e;
                }
                // fn is called once per index with one element from each list, and its result is
                // stored at that index.
                CValue result = new CFunctionCallExpr(Location.NOWHERE, function, elements).calculate(loop);
                resultType.getElementLValue(res, loop.getForCounter()).assignFrom(loop, result);
                notNull.endIf();
                return res;
            }
        };
    }
}
