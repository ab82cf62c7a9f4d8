/*
 * Gives operator generators one view of a table, whether the table is generated in this
 * application or already exists at runtime. Each constructor sets exactly one source: a
 * QueryTableGen, or a PlannableTable with the expression reaching it. Every accessor delegates to
 * the QueryTableGen when one was given and otherwise answers from the table and field expression.
 * Row populators split bound expressions into visible and metadata targets. The define methods
 * bind a row's fields, or nulls, under tuple handles in a GenerationContext so that later
 * expressions can read them.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.runtime.Relation;

import java.util.ArrayList;
import java.util.List;

/**
 * What the generators of operators that read or write a table (query, materialized window)
 * need of it: its plannable description, the data class of its rows, the runtime table object,
 * and helpers that fill rows from expressions. One is attached to each application table
 * (property AppGenerator.GEN_KEY) once its {@link QueryTableGen} has generated it.
 */
public class TableConsumerGen {
    /**
     * Non-null only through the first constructor; the table and tableField fields are then null,
     * and every accessor delegates here.
     */
    private final QueryTableGen queryTableGen;
    private final PlannableTable table;
    private final Expr tableField;
    /**
     * Built lazily and used only when there is no QueryTableGen; see getRowDataClass.
     */
    private DataClassGen rowDataClass;

    public TableConsumerGen(QueryTableGen queryTableGen) {
        this.queryTableGen = queryTableGen;
        this.table = null;
        this.tableField = null;
    }

    /**
     * A consumer of a table that exists already (a running table a prepared query reads): the
     * rows are data classes of its hidden schema, tableField reaches it in generated code.
     */
    public TableConsumerGen(PlannableTable table, Expr tableField) {
        this.queryTableGen = null;
        this.table = table;
        this.tableField = tableField;
    }

    public QueryTableGen getQueryTableGen() {
        return queryTableGen;
    }

    public Relation getRelation() {
        return queryTableGen != null ? queryTableGen.getRelation() : table;
    }

    public PlannableTable getPlannableTable() {
        return queryTableGen != null ? queryTableGen.getPlannableTable() : table;
    }

    /** @return the data class of the table's rows (its hidden schema) */
    public DataClassGen getRowDataClass() {
        if (queryTableGen != null) {
            return queryTableGen.getRowDataClass();
        }
        // Built on the first call and kept, so later calls return the same data class for the
        // hidden schema.
        if (rowDataClass == null) {
            rowDataClass = DataClassCache.createSharedDataClass(table.getHiddenSchema());
        }
        return rowDataClass;
    }

    /** @return the schema of the table's primary key */
    public Schema getKeySchema() {
        return queryTableGen != null ? queryTableGen.getKeySchema() : table.getPrimaryIndex().getKeySchema();
    }

    /** @return the runtime table (a RuntimeTable) */
    public Expr getTableField() {
        return queryTableGen != null ? queryTableGen.getTableField() : tableField;
    }

    /** @return the table's current modification count (a long) */
    public Expr getTableModifyCount() {
        return getTableField().call("getTableModifyCount");
    }

    /**
     * @return a populator filling a row of the table from the bindings: expressions bound to the
     *         table's row fill the fields of that name, those bound to the metadata tuple item fill
     *         the metadata fields (by alias, or by the hidden field's own name as a materialized
     *         window's key does)
     */
    public RowPopulator createRowPopulator(NamedSimpleExprBindings bindings) {
        List<TargetedSimpleExpr> visible = new ArrayList<TargetedSimpleExpr>();
        List<TargetedSimpleExpr> metadata = new ArrayList<TargetedSimpleExpr>();
        // An expression bound to a metadata item whose name is already a hidden-schema field goes
        // to the visible list, so it fills that row field by name instead of through a metadata
        // alias.
        Schema hidden = getPlannableTable().getHiddenSchema();
        for (NamedSimpleExprBinding binding : bindings) {
            // A binding with a null tuple item never counts as metadata, so all its expressions go
            // to the visible list.
            boolean isMetaData = isMetaDataItem(binding.getTupleItem());
            // For example, an expression named n bound to the metadata item goes to visible when
            // the hidden schema has a field n, and to metadata otherwise.
            for (TargetedSimpleExpr expr : binding.getExprs()) {
                (isMetaData && !hidden.hasField(expr.getNameString()) ? metadata : visible).add(expr);
            }
        }
        return new RowPopulator(this, visible, metadata);
    }

    /**
     * @return the query that finds the row whose primary key the populator fills (and whose
     *         fields pass predicate, when not null), to read, write or delete it
     */
    public PrimaryKeyUpdater getPrimaryKeyUpdater(CursorContext cursorCtxt, RowPopulator keyPopulator, CExpr predicate) {
        // The query scope passed is always LOCAL_NODE, whatever the caller.
        return new PrimaryKeyUpdater(this, cursorCtxt, keyPopulator, predicate,
            com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope.LOCAL_NODE);
    }

    private boolean isMetaDataItem(TupleItem item) {
        if (item == null) {
            return false;
        }
        // Tries every operations value from 1 to 7, so an item counts as metadata if it is the
        // metadata tuple item for any of them.
        for (int operations = 1; operations <= 7; operations++) {
            TupleItem md = getRelation().getMetaDataTupleItem(operations);
            // Handles are compared with ==, so only the same handle object matches.
            if (md != null && item.getTupleHandle() == md.getTupleHandle()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Defines in genCtxt, under handle, every field of the table's (hidden) row schema with its
     * value in row, an object of the row data class (the shared data class may have been made for
     * another schema of the same types, so the names come from the table).
     */
    public void defineRowFields(GenerationContext genCtxt, com.melnodor.sb.expr.TupleHandle handle, Expr row) {
        Schema hidden = getPlannableTable().getHiddenSchema();
        DataClassGen dcg = getRowDataClass();
        // Field i of the hidden schema is read from position i of the row object: the names come
        // from the table, and the positions must line up with the data class.
        for (int i = 0; i < hidden.getFieldCount(); i++) {
            genCtxt.defineField(handle, hidden.getField(i).getName(), dcg.getValue(row, i));
        }
    }

    /**
     * Defines in genCtxt every field of the table's row, and the metadata fields the operations
     * read, as null (the row of an outer query that matched nothing).
     */
    public void defineNullFields(GenerationContext genCtxt, int operations) {
        // Only the visible schema's fields are nulled, under the table's own tuple handle; hidden
        // fields get no definition here.
        PlannableTable table = getPlannableTable();
        Schema visible = table.getVisibleSchema();
        for (int i = 0; i < visible.getFieldCount(); i++) {
            Schema.Field f = visible.getField(i);
            genCtxt.defineField(table.getTupleHandle(), f.getName(), CValue.nullValue(f));
        }
        // Zero operations defines no metadata fields, and no metadata tuple item is looked up.
        if (operations != 0) {
            TupleItem md = getRelation().getMetaDataTupleItem(operations);
            // Each applicable entry is defined by its alias, with a null of its type, under the
            // metadata tuple item for these operations.
            for (MetaDataEntry entry : getRelation().getApplicableMetaData(operations)) {
                genCtxt.defineField(md.getTupleHandle(), entry.getAlias(), CValue.nullValue(entry.getCType()));
            }
        }
    }

    @Override
    public String toString() {
        return "TableConsumerGen[" + (queryTableGen != null ? queryTableGen : table) + "]";
    }
}
