/*
 * Decides whether, and how far, one expression-language type converts implicitly into another;
 * converts expressions; and finds a common supertype for a set of types. rateCoercion is the base
 * of all of it. canCoerce tests its rating against the not-allowed sentinel. coerce checks
 * canCoerce and then hands the conversion to the source type's promoteTo. findSuperType combines
 * canCoerce checks with the complete-data-type supertype search.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.expr.type.CNullType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;

/**
 * Implicit type conversions of the expression language: int to long to double, element-wise for
 * lists, field-wise for tuples, and the null literal to any type. A rating says how far a
 * conversion goes (0 for none, Long.MAX_VALUE when it is not allowed); overload resolution picks
 * the candidate with the lowest total.
 */
public final class Coercer {

    private Coercer() {
    }

    public static long rateCoercion(CType from, CType to) {
        // A null on either side gets the not-allowed rating. The null type converts to anything at
        // cost 1, but no non-null type converts to the null type. All other pairs are rated
        // through their complete data types.
        if (from == null || to == null)
            return Long.MAX_VALUE;
        if (from.equals(to))
            return 0;
        if (from instanceof CNullType)
            return 1;
        if (to instanceof CNullType)
            return Long.MAX_VALUE;
        return CompleteDataType.rateCoercion(from.createCompleteDataType(), to.createCompleteDataType());
    }

    public static boolean canCoerce(long rating) {
        return rating != Long.MAX_VALUE;
    }

    public static boolean canCoerce(CType from, CType to) {
        return canCoerce(rateCoercion(from, to));
    }

    /** The expression converted to type to; unchanged when it already has that type. */
    public static AggregateExpr coerce(AggregateExpr expr, CType to) {
        if (expr.getType().equals(to))
            return expr;
        // An impossible conversion fails here with IllegalArgumentException naming the expression
        // and both types, before promoteTo is reached.
        if (!canCoerce(expr.getType(), to))
            throw new IllegalArgumentException(expr.getStringRep() + ": cannot coerce " + expr.getType() + " to " + to);
        return expr.getType().promoteTo(expr, to);
    }

    public static CExpr coerce(CExpr expr, CType to) {
        AggregateExpr ret = coerce((AggregateExpr) expr, to);
        // A result that is not a CExpr is wrapped, so callers of this overload always get a CExpr
        // back.
        return ret instanceof CExpr ? (CExpr) ret : new CExprWithStringRep(ret, null);
    }

    /**
     * The narrowest type all the given types coerce to, ignoring null-typed ones (null when there
     * is no such type; the null type when all are null).
     */
    public static CType findSuperType(CType[] types) {
        CType ret = null;
        boolean sawNull = false;
        // Example: for [int, null, long], int is taken first and null is skipped; long is not
        // covered by int, but int coerces to long, so long becomes the result.
        for (CType t : types) {
            if (t instanceof CNullType) {
                sawNull = true;
                continue;
            }
            if (ret == null) {
                ret = t;
            } else if (canCoerce(t, ret)) {
                // ret already covers t
            } else if (canCoerce(ret, t)) {
                ret = t;
            } else {
                // Neither type covers the other, so the complete-data-type layer is asked for a
                // common supertype; a single incompatible pair makes the whole answer null.
                CompleteDataType s = CompleteDataType.findSuperType(ret.createCompleteDataType(), t.createCompleteDataType());
                if (s == null)
                    return null;
                ret = CUtil.toCType(s);
            }
        }
        // An input made only of null types gives the null type, while an empty array gives null.
        return ret == null && sawNull ? CType.NULL : ret;
    }

    public static CType findSuperType(TypedExpr[] exprs) {
        return findSuperType(CUtil.toCTypes(exprs));
    }
}
