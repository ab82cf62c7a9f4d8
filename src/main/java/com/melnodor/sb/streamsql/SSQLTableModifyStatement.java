/*
 * Shared base of statements that change a table. Each subclass supplies the operator's typecheck
 * info for a given target list, and addOperator builds the input side plus one query operator. The
 * input is either a select, whose operators are added into a fresh anonymous stream, or a stream
 * used as it is. As a statement the operator has no output; through makeExpression it writes the
 * RETURNING rows to the expression's output. The static helpers build bindings that pair table
 * fields, or an index's key fields, with value expressions.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetListUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.WriteQueryTypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * INSERT, REPLACE, DELETE, UPDATE or TRUNCATE of a table, fed by a stream or a select: a "query"
 * operator on the table. As a statement it has no output; with RETURNING targets it is a stream
 * expression ({@link #makeExpression}).
 */
public abstract class SSQLTableModifyStatement extends SSQLStatement {

    protected final SSQLTable table;
    /** The select feeding an INSERT or REPLACE, else null. */
    protected final SSQLAbstractSelect input;
    /** The stream feeding a DELETE, UPDATE or TRUNCATE, else null. */
    protected final SSQLStream stream;
    /** The context RETURNING targets are bound in. */
    protected final ExprContext exprContext;
    /** The handle of the tuples entering the operator, as the input's own expressions see them. */
    protected TupleHandle originalInputHandle;

    protected SSQLTableModifyStatement(SSQLTable table, SSQLAbstractSelect input, ExprContext ctxt) {
        this.table = table;
        this.input = input;
        // Exactly one of input and stream is set, and addOperator chooses its path by checking
        // input.
        this.stream = null;
        this.exprContext = ctxt;
    }

    protected SSQLTableModifyStatement(SSQLTable table, SSQLStream stream, ExprContext ctxt) {
        this.table = table;
        this.input = null;
        this.stream = stream;
        this.exprContext = ctxt;
        // The stream's handle is recorded here; the select constructor does not set this field.
        this.originalInputHandle = stream.getTupleHandle();
    }

    /** The typecheck info of the operator, producing {@code target} for each changed row. */
    protected abstract QueryTypecheckInfo getTypecheckInfo(List<TargetedExpr> target) throws TypecheckException;

    /** The write operation of an INSERT or REPLACE; null for the other statements. */
    protected WriteQueryTypecheckInfo.WriteOperation getOperation() {
        return null;
    }

    public ExprContext getExprContext() {
        return exprContext;
    }

    /**
     * Checks that target entries that also carry the input's fields through the operator do not
     * clash: the names of the entries must make a valid schema.
     */
    public <T extends TargetedExpr> List<T> preserveInputs(List<T> entries) throws SSQLException {
        try {
            // The list is copied only to fit the parameter type. The resulting schema is
            // discarded, because only a failure matters here.
            TargetListUtil.toSchemaForSSQL(new ArrayList<TargetedExpr>(entries));
        } catch (TypecheckException e) {
            // The message is kept as given, and the error is located at this statement.
            throw new SSQLException(e.getMessage(), e, this);
        }
        return entries;
    }

    /** This statement with RETURNING {@code entries}: a stream of one tuple per changed row. */
    public SSQLExpression makeExpression(final List<TargetedExpr> entries) throws SSQLException {
        final Schema schema;
        try {
            // Built now, so a name clash in the RETURNING list fails when the expression is made
            // and the schema is ready before modifyApp.
            schema = TargetListUtil.toSchemaForSSQL(entries);
        } catch (TypecheckException e) {
            throw new SSQLException(e, this);
        }
        final SSQLTableModifyStatement stmt = this;
        SSQLExpression ret = new SSQLExpression() {
            @Override
            public Schema getOutputSchema() {
                return schema;
            }

            @Override
            public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
                // Each call adds a full query operator, input side included, that writes the
                // RETURNING rows to output.
                stmt.addOperator(app, entries, output);
                if (output.getSchema() == null) {
                    output.setSchema(schema);
                }
            }

            @Override
            public void setErrorStream(Stream s, Location l) throws SSQLException {
                super.setErrorStream(s, l);
                // The statement gets the error stream as well, because createOperator reads it
                // from the statement, not from this expression.
                stmt.setErrorStream(s, l);
            }
        };
        // Takes this statement's location, so errors in the expression point at the statement.
        ret.setLocation(this);
        return ret;
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        // An empty target list and a null output: toStreamArray drops the null, so the operator is
        // created with no output streams.
        addOperator(app, Collections.<TargetedExpr>emptyList(), null);
    }

    /** Adds the query operator on the table, fed by the input, writing {@code target} to output. */
    protected void addOperator(SSQLApplication app, List<TargetedExpr> target, Stream output)
            throws StreamBaseException {
        Stream in;
        if (input != null) {
            in = app.createAnonymousStream("query", this);
            // The new stream carries the handle that input.getInputHandle returns, so the table
            // operator sees the select's output tuples under that handle.
            in.setTupleHandle(input.getInputHandle());
            // The select adds its operators into this stream. Its schema is filled from
            // getOutputSchema only when the select left it unset.
            input.modifyApp(app, in);
            if (in.getSchema() == null) {
                in.setSchema(input.getOutputSchema());
            }
        } else {
            in = stream.getStream(app);
        }
        // getTypecheckInfo is called only now, with the target list for this particular use.
        createOperator(app, "query", getTypecheckInfo(target), in, output);
    }

    /**
     * The values written to each table field: field i of {@code schema} takes entry
     * {@code columnMap[i]} of {@code targets} (entry i when there is no map).
     */
    public static NamedSimpleExprBindings makeBindingsFromColumns(AppQueryTable table, Schema schema,
            int[] columnMap, List<TargetedExpr> targets) throws TypecheckException {
        List<TargetedSimpleExpr> exprs = new ArrayList<TargetedSimpleExpr>();
        for (int i = 0; i < schema.getFieldCount(); i++) {
            // Without a map, field i takes entry i. With columnMap {2, 0}, field 0 takes entry 2
            // and field 1 takes entry 0, so the map must cover every field of schema.
            TargetedExpr value = targets.get(columnMap == null ? i : columnMap[i]);
            // Each value is named after its table field and keeps the value's location.
            exprs.add(value.createNamedSimpleExpr(LocatedString.wrap(schema.getField(i).getName(), value)));
        }
        return new NamedSimpleExprBindings(new NamedSimpleExprBinding(table, exprs));
    }

    /** The values of the index's key fields, taken from {@code values} by field name. */
    public static NamedSimpleExprBindings makeBindingsFromIndex(AppQueryTable table, TableIndex index,
            NamedSimpleExprBindings values) throws TypecheckException {
        Schema keySchema = index.getKeySchema();
        List<TargetedSimpleExpr> exprs = new ArrayList<TargetedSimpleExpr>();
        for (int i = 0; i < keySchema.getFieldCount(); i++) {
            String name = keySchema.getField(i).getName();
            TargetedSimpleExpr found = null;
            for (NamedSimpleExprBinding b : values) {
                for (TargetedSimpleExpr e : b.getExprs()) {
                    // Searches every binding and keeps the first non-null expression whose name
                    // equals the key field name exactly; later matches are ignored.
                    if (found == null && e != null && name.equals(e.getNameString())) {
                        found = e;
                    }
                }
            }
            // A key field with no value makes the whole call fail.
            if (found == null) {
                throw new TypecheckException(index, "No value for key field " + name);
            }
            exprs.add(found);
        }
        return new NamedSimpleExprBindings(new NamedSimpleExprBinding(table, exprs));
    }
}
