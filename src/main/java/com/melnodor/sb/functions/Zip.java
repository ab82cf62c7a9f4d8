/*
 * Registers zip as a list operator that takes one tuple whose fields are all lists. instantiate
 * builds the element type, a tuple with the same field names whose types are the lists' element
 * types, and the result type, a list of that tuple. calculateImpl emits code that starts the
 * result as null, reads each list once, and checks the tuple and every list for null. It then
 * sizes the result to the shortest list and fills it with one tuple per index.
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
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CAnyListOp;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * zip(tuple(list1 AS a, list2 AS b, ...)) turns a tuple of lists into a list of tuples:
 * element i is tuple(list1[i] AS a, list2[i] AS b, ...). The result is as long as the shortest
 * list, and null when the tuple or one of its lists is null.
 */
public class Zip extends CAnyListOp {

    @Override
    protected String getFunctionName() {
        return "zip";
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // Exactly one argument is accepted, and it must be a tuple.
        if (args.length != 1 || !(args[0].getType() instanceof CTupleType))
            return Long.MAX_VALUE;
        Schema schema = ((CTupleType) args[0].getType()).getSchema();
        // A tuple with no fields is rejected. With no lists, length below would stay null and
        // there would be no count to size the result.
        if (schema.getFieldCount() == 0)
            return Long.MAX_VALUE;
        // Every field must be a list. A tuple with even one non-list field is rejected.
        for (Schema.Field f : schema.getFields())
            if (!((CTupleType) args[0].getType()).getMemberType(f.getName()).isList())
                return Long.MAX_VALUE;
        return 0;
    }

    @Override
    public CExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        final CTupleType input = (CTupleType) args[0].getType();
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (Schema.Field f : input.getSchema().getFields())
            fields.add(new Schema.Field(f.getName(),
                    ((CListType) input.getMemberType(f.getName())).getElementType().createCompleteDataType()));
        final CTupleType elementType = CTupleType.forSchema(new Schema(null, fields));
        final CListType resultType = CListType.forType(elementType);
        return new COp.CopBasedCExpr(loc, ctxt, resultType, args) {
            @Override
            public boolean isPurelyFunctional() {
                return true;
            }

            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                CVarDecl res = new CVarDecl(resultType, CG.unique("zipped"), genCtxt, resultType.createNullValue());
                CValue tuple = getChild(0).calculate(genCtxt);
                GenerationContext notNull = genCtxt.startIf(Op.NOT(tuple.nullExpr()));
                Schema.Field[] inFields = input.getSchema().getFields();
                CValue[] lists = new CValue[inFields.length];
                Expr anyNull = CG.BOOL_FALSE;
                Expr length = null;
                for (int i = 0; i < lists.length; i++) {
                    // Each list is read from the tuple once into its own variable, not once per
                    // element.
                    lists[i] = new CVarDecl(input.getMemberType(inFields[i].getName()), CG.unique("list"), notNull,
                            input.getMemberValue(tuple, inFields[i].getName()));
                    // anyNull is an OR chain that starts from false. For fields a and b it becomes
                    // false || a is null || b is null.
                    anyNull = Op.OR(anyNull, lists[i].nullExpr());
                }
                GenerationContext allPresent = notNull.startIf(Op.NOT(anyNull));
                for (CValue list : lists) {
                    Expr len = ((CListType) list.getType()).getLength(list);
                    // Example: lengths 3, 5 and 2 give min(min(3, 5), 2) = 2, so elements past
                    // index 1 of the longer lists are dropped.
                    length = length == null ? len : Op.MATHMIN(length, len);
                }
                VarDecl count = new VarDecl(Type.INT, CG.unique("count"), length).addTo(allPresent);
                resultType.generateNewArrays(res, count.ref(), allPresent);
                GenerationContext loop = allPresent.startForCounter(CG.literal(0), count.ref());
                CValue[] values = new CValue[lists.length];
                for (int i = 0; i < lists.length; i++)
                    values[i] = ((CListType) lists[i].getType()).getElementValue(lists[i], loop.getForCounter());
                resultType.getElementLValue(res, loop.getForCounter()).assignFrom(loop,
                        new CTupleValue(Location.NOWHERE, elementType, values));
                allPresent.endIf();
                // When either null check fails, res keeps its initial null.
                notNull.endIf();
                return res;
            }
        };
    }
}
