/*
 * Compiles a boolean predicate attached to a stream, giving it three system variables (a long
 * tuple id, a string connection id and a path string) and the stream's fields under the input1
 * prefix. A subclass supplies doParse; parse builds the context, calls doParse and stores the
 * result coerced to boolean. setStream must run before parse, because the context reads the
 * stream's fields and the error message names the stream; Stream.setStreamPredicate makes that
 * call.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

public abstract class StreamPredicate {
    private final App module;

    public StreamPredicate(App module) {
        this.module = module;
    }

    public static final String PREDICATE_VAR_PREFIX = "system";
    public static final String FIELD_PREFIX = "input1";
    public final static String CONNECTION_ID = "connectionid";
    public final static String TUPLE_ID = "tupleid";
    public final static String PATH = "path";

    /**
     * Declares the names and types of the system variables; each field type matches the CType of
     * the declaration with the same name below, e.g. tupleid is LONG like tupleIdDecl.
     */
    private final Schema PREDICATE_SCHEMA = new Schema(PREDICATE_VAR_PREFIX, Schema.createField(DataType.LONG, TUPLE_ID),
            Schema.createField(DataType.STRING, CONNECTION_ID), Schema.createField(DataType.STRING, PATH));

    private CExpr predicateExpr;

    private Stream stream;

    public final CVarDecl tupleIdDecl = new CVarDecl(CType.LONG, AppGenUtil.mangle(TUPLE_ID));
    public final CVarDecl connectionDecl = new CVarDecl(CType.STRING, AppGenUtil.mangle(CONNECTION_ID));
    public final CVarDecl pathDecl = new CVarDecl(CType.STRING, AppGenUtil.mangle(PATH));

    public void parse() throws ExprException {
        // Once a predicate is stored, later calls do nothing. If doParse or the coercion throws,
        // the field stays null, so parse can run again.
        if (!this.parsed()) {
            this.setPredicate(doParse(newExprContext()));
        }
    }

    protected abstract CExpr doParse(ExprContext ctxt) throws ExprException;

    protected ExprContext newExprContext() {
        ExprContext ctxt = module.newExprContext();

        List<CExpr> exprs = new ArrayList<>();
        exprs.add(tupleIdDecl);
        exprs.add(connectionDecl);
        exprs.add(pathDecl);
        ctxt.addVariables(PREDICATE_VAR_PREFIX, PREDICATE_SCHEMA, exprs);

        ctxt.addFieldReferences(FIELD_PREFIX, this.getStream());
        return ctxt;
    }

    public boolean parsed() {
        return predicateExpr != null;
    }

    public CExpr getPredicate() {
        return predicateExpr;
    }

    private void setPredicate(CExpr predicateExpr) throws ExprException {
        assert this.predicateExpr == null;
        // An expression that can be coerced to boolean is wrapped in that coercion; any other type
        // is rejected here.
        if (Coercer.canCoerce(predicateExpr.getType(), CType.BOOL)) {
            this.predicateExpr = Coercer.coerce(predicateExpr, CType.BOOL);
        } else {
            throw new ExprException(predicateExpr.getLocation(), Msg.format(
                    "{0} predicate: \"{1}\" does not evaluate to boolean expression", stream.getName(), predicateExpr
                            .getStringRep()));
        }
    }

    protected Stream getStream() {
        return stream;
    }

    void setStream(Stream stream) {
        // A predicate is bound to one stream only; a second binding trips this assert.
        assert this.stream == null;
        this.stream = stream;
    }

    public abstract String getStringRep();

}
