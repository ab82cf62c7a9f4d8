/*
 * Implements filterlist(list, predicate), which returns a new list of the elements of the first
 * argument for which the predicate returns true, in their original order. score requires exactly
 * two arguments, a list first, and then scores the second argument against a function type that
 * takes one element and returns bool. instantiate turns a builtin function argument into a
 * function value. It then emits code in two passes. The first pass records the indexes of passing
 * elements in a reusable int array. The second pass copies those elements into a new list sized to
 * the count. A NULL input list gives a NULL result.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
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
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

public class FilterList extends CAnyListOp {
    public static final String NAME = "filterlist";

    @Override
    protected String getFunctionName() {
        return NAME;
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if (args.length != 2) {
            return Long.MAX_VALUE;
        }
        if (!args[0].getType().isList()) {
            return Long.MAX_VALUE;
        }

        // The predicate's type is scored against the expected function type, so how well it
        // matches decides the score of the whole call.
        long score = CFunctionType.scoreTypeForFunctionCall(
                args[1].getType(),
                createFilterFunctionType((CListType)args[0].getType()));
        return score;
    }

    private static CFunctionType createFilterFunctionType(CListType listType) {
        // Builds the expected predicate type: one parameter named "f" of the list's element type,
        // returning BOOL. For list(int), this is function(f int) -> bool.
        CompleteDataType elementType = listType.getElementType().createCompleteDataType();
        return new CFunctionType(new Schema(null, new Schema.Field("f", elementType)), CType.BOOL);
    }

    @Override
    public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
            throws ExprException {
        final CListType listType = (CListType)args[0].getType();
        AggregateExpr fnArg = args[1];
        // A builtin function passed by name is converted into a function value of the predicate
        // type, so the code below can always call it the same way.
        if (fnArg.getType() instanceof CBuiltinType) {
            args = convertBuiltinArgsToFunctions(args, 1, createFilterFunctionType(listType));
        }

        return new COp.CopBasedCExpr(loc, ctxt, listType, args) {
            @Override
            public boolean isPurelyFunctional() {
                return true;
            }

            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                CValue listValue = getChild(0).calculate(genCtxt);

                // res starts as a NULL list and is only replaced inside the branch below, so a
                // NULL input list yields NULL.
                final CVarDecl res = new CVarDecl(listType, CG.unique("retVal"), genCtxt, listType.createNullValue());

                genCtxt = genCtxt.startIf(Op.NOT(listValue.nullExpr()));

                // The predicate expression is evaluated once per call and held in a variable, not
                // once per element.
                final CVarDecl function = new CVarDecl(getChild(1).getType(), CG.unique("filterfunc"), genCtxt, getChild(1).calculate(genCtxt));


                Expr lvLength = listType.getLength(listValue);

                // TODO: the following, and the indexArray and newLength in the
                // rest of this function should be one custom object allocated once in the
                // tuple.
                final FieldDecl indexArray = new FieldDecl(Type.INT.array(), null, 1);
                // indexArray is a field of the enclosing generated class and persists across
                // calls. It is reallocated only when it is null or shorter than the current list,
                // so it grows to the longest list seen and never shrinks; with lengths 5, 3 and 8,
                // it is allocated at 5 and again at 8.
                genCtxt.getEnclosingClass().add(indexArray);
                genCtxt = genCtxt.startIf(new Op.Or(indexArray.isNull(), new Op.LT(new com.melnodor.sb.codegen.cg.expr.Length(indexArray), lvLength)));
                genCtxt.add(indexArray.assign(new NewArray(Type.INT, lvLength)));
                genCtxt = genCtxt.endIf();


                // newLength counts the passing elements and also serves as the next write position
                // in indexArray.
                final VarDecl newLength = new VarDecl(Type.INT, null, CG.literal(0)).addTo(genCtxt);
                final VarDecl elementIndex = new VarDecl(Type.INT).addTo(genCtxt);

                { // do the test loop to fill up the indexArray of the items that pass the test
                    GenerationContext listLoop = genCtxt.push(CListType.createElementLoop(elementIndex, lvLength, genCtxt));

                    CValue elementValue = listType.getElementValue(listValue, elementIndex);
                    CValue[] args = new CValue[1];
                    args[0] = elementValue;
                    // The predicate is called once for each element, in list order.
                    CValue result = new CFunctionCallExpr(Location.NOWHERE, function, args).calculate(listLoop);

                    VarDecl resultCG = new VarDecl(Type.BOOLEAN, CG.unique("fnRet"), result.toExternalExpression(listLoop)).addTo(listLoop);

                    listLoop = listLoop.startIf(resultCG);

                    // A passing element's index is stored at position newLength, which is then
                    // incremented. For [4, 7, 9] with x > 5, indexArray starts [1, 2] and
                    // newLength ends at 2.
                    listLoop.add(indexArray.arrayElement(newLength).assign(elementIndex));
                    listLoop.add(new Op.PreIncr(newLength));

                    listLoop.endIf();
                }


                // loop(0,newlength)
                //    res[i] = list[indexArray[i]]
                listType.generateNewArrays(res, newLength, genCtxt);

                // Second pass: the result list, already sized to newLength, gets res[i] =
                // list[indexArray[i]]. In the example above this copies elements 1 and 2, giving
                // [7, 9].
                GenerationContext populateLoop = genCtxt.startForCounter(CG.literal(0), newLength);
                Expr indexToCopy = indexArray.arrayElement(populateLoop.getForCounter());
                CValue valueToCopy = listType.getElementValue(listValue, indexToCopy);
                listType.getElementLValue(res, populateLoop.getForCounter()).assignFrom(populateLoop, valueToCopy);

                return res;
            }
        };
    }

}
