/*
 * Holds an ordered, index-aligned list of simple expressions that may contain null holes,
 * optionally with a field index map. rewrite produces a new list of the same length, and
 * getLocation reports the first usable location.
 */
package com.melnodor.sb.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * An ordered list of simple expressions (output values, group-by keys, SQL parameters). Entries
 * may be null where an expression failed to typecheck, so later ones keep their positions.
 */
public class CExprList extends ArrayList<CExpr> implements com.melnodor.sb.util.LocatedItem {

    private static final long serialVersionUID = 1L;

    public CExprList() {
    }

    public CExprList(int capacity) {
        super(capacity);
    }

    public CExprList(CExpr... exprs) {
        super(Arrays.asList(exprs));
    }

    public CExprList(Collection<? extends CExpr> exprs) {
        super(exprs);
    }

    /**
     * Values for a field mapping: entry i goes to output field i, and indexMap[i] is the input
     * field it was read from (-1 for none).
     */
    public CExprList(int[] indexMap, CExpr... exprs) {
        super(Arrays.asList(exprs));
        // The map is cloned here and again in the getter, so neither the caller's array nor a
        // returned copy can change this list's map.
        this.indexMap = indexMap == null ? null : indexMap.clone();
    }

    private int[] indexMap;

    /** The input field each entry was read from (-1 for none), when this list came from a field mapping; else null. */
    public int[] getIndexMap() {
        return indexMap == null ? null : indexMap.clone();
    }

    /** The list with each expression's reads of tuple from moved to tuple to (fields renamed by fieldNameMap). */
    public CExprList rewrite(TupleHandle from, TupleHandle to, Map<String, String> fieldNameMap) {
        CExprList ret = new CExprList(size());
        for (CExpr e : this)
            ret.add(e == null ? null : (CExpr) e.rewrite(from, to, fieldNameMap));
        return ret;
    }

    /** The location of the first non-null expression, or null when there is none. */
    public com.melnodor.sb.util.Location getLocation() {
        for (CExpr e : this)
            if (e != null && e.getLocation() != null)
                return e.getLocation();
        return null;
    }
}
