/*
 * Checks each visited aggregate expression: a TupleFieldRef whose field name the input schema has
 * is passed to the subclass's notifyFound, and every other node is ignored.
 */
package com.melnodor.sb.expr.visitor;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.TupleFieldRef;

/**
 * Finds the fields of an input schema that an expression reads: each reference to a top-level
 * field of the schema is reported through {@link #notifyFound(String)} (once per reference).
 */
public abstract class NeededFieldsSearch extends ExprVisitor {

    private final Schema inputSchema;

    public NeededFieldsSearch(Schema inputSchema) {
        this.inputSchema = inputSchema;
    }

    public abstract void notifyFound(String fieldName);

    @Override
    public void visit(AggregateExpr expr) {
        TupleFieldRef ref = expr instanceof TupleFieldRef ? (TupleFieldRef) expr : null;
        // Names missing from the input schema are skipped. A field read twice is reported twice,
        // so a subclass that needs a set must drop repeats itself.
        if (ref != null && inputSchema.hasField(ref.getFieldName()))
            notifyFound(ref.getFieldName());
    }
}
