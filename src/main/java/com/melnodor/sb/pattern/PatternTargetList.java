/*
 * Holds a pattern's non-delta output as an output schema and one expression per output field,
 * together with the alias of each tuple handle. getRewrittenExprs moves the expressions onto the
 * planned stream of matches, keeping positions aligned with the schema. printSQL writes them back
 * out as a SELECT list.
 */
package com.melnodor.sb.pattern;

import com.melnodor.sb.Schema;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.Stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The output of a pattern (when it does not output deltas): one expression per field of the
 * output schema, over the tuples the template's aliases name. Once the pattern is planned, the
 * matched tuples travel as one stream whose fields are named
 * {@code AppUtil.mangleFieldName(alias, field)}, and {@link #getRewrittenExprs} moves the
 * expressions onto it.
 */
public class PatternTargetList {

    private final Schema schema;
    private final CExprList exprs;
    private final Map<TupleHandle, String> handleNames;

    public PatternTargetList(Schema schema, CExprList exprs, Map<TupleHandle, String> tupleHandleToStreamName) {
        this.schema = schema;
        this.exprs = exprs;
        // The alias map is copied, so later changes to the caller's map do not affect rewriting.
        this.handleNames = new HashMap<TupleHandle, String>(tupleHandleToStreamName);
    }

    public Schema getSchema() {
        return schema;
    }

    public CExprList getExprs() {
        return exprs;
    }

    /** The expressions over the planned stream of matches. */
    public CExprList getRewrittenExprs(Stream matches) throws TypecheckException {
        CExprList ret = new CExprList(exprs.size());
        for (CExpr e : exprs)
            ret.add(e == null ? null : (CExpr) e.rewrite(matches, handleNames));
        return ret;
    }

    /** Prints the SELECT list: expression AS name, ... */
    public void printSQL(SQLRep rep, Operator operator) throws NoSQLRepException {
        for (int i = 0; i < exprs.size(); i++) {
            if (i > 0)
                rep.print(", ");
            rep.print(exprs.get(i), operator);
            // An AS name is printed only while the schema has a field at that index. Expressions
            // beyond the schema's field count, or every expression when there is no schema, print
            // bare.
            if (schema != null && i < schema.getFieldCount())
                rep.print(" AS ").printIdentifier(schema.getField(i).getName());
        }
    }
}
