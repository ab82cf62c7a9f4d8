package com.melnodor.sb.pattern;

import com.melnodor.sb.Schema;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;

/**
 * Superclass identifying generated templates that should only be created internally, not compiled from SQL patterns
 *
 */
public abstract class GeneratedTemplate extends Template {
    /** Override to satisfy the abstract method, but not used */
    @Override protected final void addOutputFields(ArrayList<Schema.Field> fields) {
        // Final, so no generated template can take part in building an output schema.
        throw new UnsupportedOperationException(Msg.format("{0} is for internal use only", getClass()));
    }

    /** Override to satisfy the abstract method, but not used */
    @Override final void printStreamSQL(SQLRep rep, Operator operator) throws NoSQLRepException {
        // Thrown as the declared NoSQLRepException, so SQL conversion callers can treat it as a
        // conversion failure.
        throw new NoSQLRepException(Msg.format("{0} is for internal use only and should not appear in SQL conversion", getClass()));
    }

    /** Override to satisfy the abstract method, but not used */
    @Override final public void setupExprContext(ExprContext ctxt) {
        throw new UnsupportedOperationException(Msg.format("{0} is for internal use only and should not appear in expression contexts", getClass()));
    }

    /** Override to satisfy the abstract method, but not used */
    @Override protected void addInputStreamItems(ArrayList<InputStreamRef> ret) {
        // Unlike the other three methods, this one is not final, so a subclass may supply its own
        // input stream items.
        throw new UnsupportedOperationException(Msg.format("{0} is for internal use only", getClass()));
    }
}
