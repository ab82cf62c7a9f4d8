package com.melnodor.sb.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * An ordered list of simple expressions (output values, group-by keys, SQL parameters). Entries
 * may be null where an expression failed to typecheck, so later ones keep their positions.
 */
public class CExprList extends ArrayList<CExpr> {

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

    /** The list with each expression's reads of tuple from moved to tuple to (fields renamed by fieldNameMap). */
    public CExprList rewrite(TupleHandle from, TupleHandle to, Map<String, String> fieldNameMap) {
        CExprList ret = new CExprList(size());
        for (CExpr e : this)
            ret.add(e == null ? null : (CExpr) e.rewrite(from, to, fieldNameMap));
        return ret;
    }
}
