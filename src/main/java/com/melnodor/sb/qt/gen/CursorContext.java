/*
 * Holds what a generated query cursor needs to know about its surroundings: the item and local
 * generation contexts, the metadata entries, and the operator and input method. Everything is
 * fixed at construction except the table expression, which setTableExpr may override before
 * getTableExpr is asked. Until it is overridden, each table consumer supplies its own table field.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.cmethoddecl.CMethodDecl;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.Operator;

import java.util.Collections;
import java.util.List;

/**
 * Where a query cursor is generated: the generation context of the code around it (the values of
 * the input tuple and the operator's state are defined there), the metadata fields the query may
 * read or write, and the operator and input method it belongs to (both null for a prepared query).
 */
public class CursorContext {
    private final ItemGenerationContext itemGenCtxt;
    private final GenerationContext genCtxt;
    private final List<QueryMetaData.Entry> metaData;
    private final Operator operator;
    private final CMethodDecl inputMethod;
    /**
     * Null until setTableExpr is called; this is the only mutable field.
     */
    private Expr tableExpr;

    public CursorContext(ItemGenerationContext itemGenCtxt, GenerationContext genCtxt, List<QueryMetaData.Entry> metaData,
                         Operator operator, CMethodDecl inputMethod) {
        this.itemGenCtxt = itemGenCtxt;
        this.genCtxt = genCtxt;
        // A null list is replaced by an empty one, so callers can iterate the metadata without a
        // null check.
        this.metaData = metaData == null ? Collections.<QueryMetaData.Entry>emptyList() : metaData;
        this.operator = operator;
        this.inputMethod = inputMethod;
    }

    public ItemGenerationContext getItemGenerationContext() {
        return itemGenCtxt;
    }

    /** @return the context the cursor's code is generated in (push a block onto it to add code) */
    public GenerationContext getGenerationContext() {
        return genCtxt;
    }

    public List<QueryMetaData.Entry> getMetaData() {
        return metaData;
    }

    public Operator getOperator() {
        return operator;
    }

    /** Makes the cursor reach its table through expr (by default, the table field of the module). */
    public CursorContext setTableExpr(Expr expr) {
        // Returns this so the call can be chained after the constructor; passing null restores the
        // default.
        this.tableExpr = expr;
        return this;
    }

    /** @return the runtime table (a RuntimeTable) the cursor of tc reads, in generated code */
    public Expr getTableExpr(TableConsumerGen tc) {
        // An override applies to every table consumer; without one, each consumer's own table
        // field is used.
        return tableExpr != null ? tableExpr : tc.getTableField();
    }

    public CMethodDecl getInputMethod() {
        return inputMethod;
    }
}
