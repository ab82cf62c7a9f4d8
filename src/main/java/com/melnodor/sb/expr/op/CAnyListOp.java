/*
 * Provides the list functions that work for any element type: contains, indexof and length. Each
 * op scores candidate arguments through scoreRemainder and, when chosen, builds a CFunction node.
 * That node either emits Java code through a GenerationContext or evaluates directly on Java
 * lists. The two scans share one generated loop that records the first matching position.
 * Subclasses only turn that position into a result, once as generated code and once as a Java
 * value, and the two must agree.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * Functions on lists of any element type. The default score asks {@link #scoreRemainder}; list
 * scans (contains, indexof) are built by {@link ScanFunc}.
 */
public abstract class CAnyListOp extends COp {

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // Subclasses override scoreRemainder rather than score.
        return scoreRemainder(args, canCoerceAll);
    }

    /** The score of the arguments; none fit by default. */
    protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
        return Long.MAX_VALUE;
    }

    /**
     * args with args[index], a built-in function named as a value, made into a function value of
     * type functionType.
     */
    public static AggregateExpr[] convertBuiltinArgsToFunctions(AggregateExpr[] args, int index, CFunctionType functionType) {
        // Works on a clone, so the caller's array is left as it is. Only an argument whose type is
        // a built-in function is coerced; every other argument is kept unchanged.
        AggregateExpr[] ret = args.clone();
        if (args[index].getType() instanceof CBuiltinType)
            ret[index] = Coercer.coerce(args[index], functionType);
        return ret;
    }

    /**
     * A function that scans a list for an element equal to a needle. The result is computed from
     * the position found (-1 when absent); it is null when the list or the needle is null.
     */
    public abstract static class ScanFunc extends CAnyListOp {

        /** The result type. */
        protected abstract CType getResultType();

        /** The result for the index found (-1 when absent). */
        protected abstract Expr result(Expr index);

        /**
         * The same mapping for direct evaluation, given the index that List.indexOf returns; it
         * must give what the generated form gives.
         */
        protected abstract Object result(int index);

        @Override
        protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
            if (args.length != 2 || !args[0].getType().isList())
                return Long.MAX_VALUE;
            // The fit is the rating for coercing the needle to the list's element type.
            return Coercer.rateCoercion(args[1].getType(), ((CListType) args[0].getType()).getElementType());
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            // The needle is coerced to the element type, so the generated equality compares values
            // of one type.
            CType element = ((CListType) args[0].getType()).getElementType();
            return new ListScanFunction(loc, args[0], Coercer.coerce(args[1], element));
        }

        /** A scan of a list (child 0) for a needle (child 1). */
        public class ListScanFunction extends CFunction {

            public ListScanFunction(Location loc, AggregateExpr haystack, AggregateExpr needle) {
                super(loc, getResultType(), haystack, needle);
            }

            /**
             * Exposes the op that built this node, which supplies the function name and the result
             * mapping.
             */
            public ScanFunc getOp() {
                return ScanFunc.this;
            }

            public AggregateExpr getHaystack() {
                return getChild(0);
            }

            public AggregateExpr getNeedle() {
                return getChild(1);
            }

            @Override
            public String getFunctionName() {
                return ScanFunc.this.getFunctionName();
            }

            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                CListType listType = (CListType) getChild(0).getType();
                CValue list = getChild(0).calculate(genCtxt);
                CValue needle = getChild(1).calculate(genCtxt);
                // The result starts as the type's null value and keeps it when either input is
                // null.
                CVarDecl res = new CVarDecl(getType(), CG.unique("scan"), genCtxt, getType().createNullValue());
                GenerationContext notNull = genCtxt.startIf(Op.AND(Op.NOT(list.nullExpr()), Op.NOT(needle.nullExpr())));
                // found stays -1 until a match. The loop visits every element, so the -1 test in
                // the match condition is what keeps the first match rather than the last.
                VarDecl found = new VarDecl(Type.INT, CG.unique("found"), CG.literal(-1)).addTo(notNull);
                GenerationContext loop = notNull.startForCounter(CG.literal(0), listType.getLength(list));
                CValue element = listType.getElementValue(list, loop.getForCounter());
                // Null elements never match, so nulls inside the list are skipped.
                GenerationContext match = loop.startIf(Op.AND(Op.EQ(found.ref(), CG.literal(-1)),
                        Op.AND(Op.NOT(element.nullExpr()), element.equalsExpr(needle, loop))));
                match.add(found.assign(loop.getForCounter()));
                match.endIf();
                // Assigned after the loop, inside the non-null branch only. For contains over [5,
                // 7] with needle 7, found ends as 1 and the result is 1 >= 0, which is true.
                res.assignFrom(notNull, getType().fromExternalExpression(notNull, result(found.ref())));
                notNull.endIf();
                return res;
            }

            @Override
            protected Object calculateCurrentValue(com.melnodor.sb.runtime.RuntimeEnv env)
                    throws ExprException, com.melnodor.sb.runtime.exceptions.EvalException {
                Object list = getChild(0).getCurrentValue(env);
                Object needle = getChild(1).getCurrentValue(env);
                if (list == null || needle == null)
                    return null;
                // List.indexOf compares with equals and returns the first match or -1. The list
                // value must be a java.util.List, or the cast fails.
                return result(((List<?>) list).indexOf(needle));
            }

            @Override
            public boolean isPurelyFunctional() {
                return true;
            }

            @Override
            public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) {
                return new ListScanFunction(getLocation(), children.get(0), children.get(1));
            }
        }
    }

    /** contains(list, x): whether the list has an element equal to x. */
    public static class ContainsFunc extends ScanFunc {
        @Override
        protected String getFunctionName() {
            return "contains";
        }

        @Override
        protected CType getResultType() {
            return CType.BOOL;
        }

        @Override
        protected Expr result(Expr index) {
            // Any index of 0 or more means the needle was found.
            return Op.GTE(index, CG.literal(0));
        }

        @Override
        protected Object result(int index) {
            return index >= 0;
        }
    }

    /** indexof(list, x): the position of the first element equal to x, or -1. */
    public static class IndexOfFunc extends ScanFunc {
        @Override
        protected String getFunctionName() {
            return "indexof";
        }

        @Override
        protected CType getResultType() {
            return CType.INT;
        }

        @Override
        protected Expr result(Expr index) {
            // The position is returned as it is, so indexof([5, 7], 9) is -1 and indexof([5, 7],
            // 7) is 1.
            return index;
        }

        @Override
        protected Object result(int index) {
            return index;
        }
    }

    /** length(list): the number of elements; null for a null list. */
    public static class LengthFunc extends CAnyListOp {
        @Override
        protected long scoreRemainder(TypedExpr[] args, boolean canCoerceAll) {
            // Any list type fits exactly, whatever its element type.
            return args.length == 1 && args[0].getType().isList() ? 0 : Long.MAX_VALUE;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) {
            return new ListLengthFunction(loc, args[0]);
        }

        /** The length of a list (child 0). */
        public static class ListLengthFunction extends CFunction {
            public ListLengthFunction(Location loc, AggregateExpr list) {
                super(loc, CType.INT, list);
            }

            @Override
            public String getFunctionName() {
                return "length";
            }

            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                CValue list = getChild(0).calculate(genCtxt);
                CVarDecl res = new CVarDecl(getType(), CG.unique("length"), genCtxt, getType().createNullValue());
                GenerationContext notNull = genCtxt.startIf(Op.NOT(list.nullExpr()));
                // The length is read only when the list is non-null; otherwise the null initial
                // value is returned.
                res.assignFrom(notNull, getType().fromExternalExpression(notNull,
                        ((CListType) getChild(0).getType()).getLength(list)));
                notNull.endIf();
                return res;
            }

            @Override
            protected Object calculateCurrentValue(com.melnodor.sb.runtime.RuntimeEnv env)
                    throws ExprException, com.melnodor.sb.runtime.exceptions.EvalException {
                Object list = getChild(0).getCurrentValue(env);
                return list == null ? null : ((List<?>) list).size();
            }

            @Override
            public boolean isPurelyFunctional() {
                return true;
            }

            @Override
            public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) {
                return new ListLengthFunction(getLocation(), children.get(0));
            }
        }
    }
}
