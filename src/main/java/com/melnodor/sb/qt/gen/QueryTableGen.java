/*
 * Generates the code that creates, registers, and optionally preloads and truncates a module's
 * query table. Callers construct it with the relation, may call setTruncateOnShutdown, and then
 * call generate. generate declares a public RuntimeTable field on the containing module and
 * appends three steps to the METADATA init block, in this order: the field's assignment from
 * newTableExpr(), the registerTable call, and any preload. The protected expression helpers build
 * the constructor arguments from the delegate AppQueryTable's schemas and indexes. getTableField
 * lets other generators refer to the field afterwards.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.FieldRef;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.qt.memory.runtime.HeapRuntimeTable;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.qt.runtime.TablePreload;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.InitLevels;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Generates a query table of a module: a field of the module class holding the table's
 * {@link RuntimeTable}, created and registered with the module (Module.registerTable) in the
 * METADATA stage of the module's initialization. This base class makes a table kept in the heap
 * ({@link HeapRuntimeTable}, one ordered index per table index); subclasses for other storage
 * override {@link #newTableExpr()}.
 */
public class QueryTableGen {
    private final ItemGenerationContext itemGenCtxt;
    private final Relation relation;
    private final AppQueryTable table;
    /**
     * Read by generate, so it only takes effect when set before generate is called.
     */
    private boolean truncateOnShutdown;
    /**
     * Set by generate; it stays null until then.
     */
    private FieldDecl tableField;
    /**
     * Created on the first getRowDataClass call and reused by every later call.
     */
    private DataClassGen rowDataClass;

    public QueryTableGen(ItemGenerationContext itemGenCtxt, Relation relation) {
        this.itemGenCtxt = itemGenCtxt;
        this.relation = relation;
        // Every table attribute used below comes from this delegate, while the table's name comes
        // from the relation itself.
        this.table = relation.getDelegateAppQueryTable();
    }

    public ItemGenerationContext getGenerationContext() {
        return itemGenCtxt;
    }

    /** @return the relation as the application declares it (a table or a materialized window) */
    public Relation getRelation() {
        return relation;
    }

    /** @return the table that holds the rows */
    public AppQueryTable getTable() {
        return table;
    }

    public PlannableTable getPlannableTable() {
        // The AppQueryTable is itself a PlannableTable, so the same object is returned under the
        // planner's type.
        return table;
    }

    public String getTableName() {
        return relation.getName();
    }

    /** Empties the table when the module shuts down. */
    public void setTruncateOnShutdown() {
        this.truncateOnShutdown = true;
    }

    public boolean isTruncateOnShutdown() {
        return truncateOnShutdown;
    }

    /** @return the data class of the table's rows (its hidden schema) */
    public DataClassGen getRowDataClass() {
        if (rowDataClass == null) {
            // Built from the hidden schema rather than getSchema(), the same schema passed first
            // among the schemas to the HeapRuntimeTable constructor.
            rowDataClass = DataClassCache.createSharedDataClass(table.getHiddenSchema());
        }
        return rowDataClass;
    }

    /** @return the schema of the primary key */
    public Schema getKeySchema() {
        return table.getPrimaryIndex().getKeySchema();
    }

    /** @return the name of the module class field holding the runtime table */
    protected String getTableFieldName() {
        // generate and getTableField both take the field name from here, so they always refer to
        // the same field.
        return "table_" + AppGenUtil.mangle(getTableName());
    }

    /**
     * @return the runtime table, as a field of the module object (valid once generated), seen from
     *         the module's code or from the class of a parallel region made of one of its operators
     *         (a child module: the table is on its parent)
     */
    public Expr getTableField() {
        // Unlike the this-based reference inside generate, this goes through moduleOrParent, so
        // code generated in a child class still reaches the parent module's field.
        return new FieldRef(AppGenUtil.moduleOrParent(itemGenCtxt.getContainingModule().getType()), getTableFieldName());
    }

    /**
     * The table's indexes, primary first (the table's list already starts with it), numbered as
     * the query plans number them.
     */
    protected List<TableIndex> getAllIndexes() {
        return table.getIndexes();
    }

    /** @return the path of the table at runtime: the module's path and the table's name */
    protected Expr pathExpr() {
        return new This().call("getPathUnchecked", CG.literal(getTableName()));
    }

    /** @return the key schema of each index, primary first, as a Schema[] in generated code */
    protected Expr keySchemasExpr() {
        List<Expr> keySchemas = new ArrayList<Expr>();
        for (TableIndex index : getAllIndexes()) {
            // Element i of this array and element i of indexTypesExpr describe the same index, so
            // both must iterate getAllIndexes in the same order.
            keySchemas.add(CG.literal(index.getKeySchema()));
        }
        return new NewArray(Schema[].class, keySchemas);
    }

    /** @return the type of each index, primary first, as an IndexType[] in generated code */
    protected Expr indexTypesExpr() {
        List<Expr> types = new ArrayList<Expr>();
        for (TableIndex index : getAllIndexes()) {
            IndexType type = index.getType();
            // An index with no type becomes a null element rather than being dropped, which keeps
            // this array aligned with the key schemas.
            types.add(type == null ? CG.Null : CG.literal(type));
        }
        return new NewArray(IndexType[].class, types);
    }

    /** @return the table's description as a literal (null when it has none) */
    protected Expr descriptionExpr() {
        String description = table.getDescription();
        return description == null ? CG.Null : CG.literal(description);
    }

    /** @return the expression creating the runtime table (in the module class, "this" being the module) */
    protected Expr newTableExpr() throws StreamBaseException {
        // The generated code calls a HeapRuntimeTable constructor directly, so the arguments must
        // stay in this order: module, path, hidden schema, schema, key schemas, index types,
        // truncate-on-startup flag, description, shared flag and read-only flag.
        return new New(HeapRuntimeTable.class, new This(), pathExpr(), CG.literal(table.getHiddenSchema()),
            CG.literal(table.getSchema()), keySchemasExpr(), indexTypesExpr(), CG.literal(table.truncateOnStartup()),
            descriptionExpr(), CG.literal(table.isShared()), CG.literal(table.isReadOnly()));
    }

    /** Adds the table's field, creation and registration (and truncation on shutdown) to the module. */
    public void generate() throws StreamBaseException {
        tableField = itemGenCtxt.getContainingModule().add(
            new FieldDecl(RuntimeTable.class, getTableFieldName(), Modifier.PUBLIC));
        // Inside the module's own init and shutdown blocks the field is reached through this, not
        // through getTableField.
        Expr field = new FieldRef(new This(), getTableFieldName());
        // The assignment is added to the block before registration and preload, so both of those
        // see the created table rather than null.
        itemGenCtxt.getInitBlock(InitLevels.Blocks.METADATA).add(tableField.assign(new This(), newTableExpr()));
        itemGenCtxt.getInitBlock(InitLevels.Blocks.METADATA).add(
            new This().call("registerTable", CG.literal(getTableName()), field));
        QueryDataParamsIr.PreloadedData preload = table.getPreloadedData();
        // EMPTY mode, like having no preload at all, generates no load call.
        if (preload != null && preload.preloadMode().get() != QueryTypecheckInfo.PreloadedMode.EMPTY) {
            // Text mode passes the inline rows and a null file; any other mode passes null text
            // and the file, so load receives exactly one row source.
            boolean text = preload.preloadMode().get() == QueryTypecheckInfo.PreloadedMode.TEXT;
            // Header handling is optional; when it is absent, a literal null is passed to load.
            QueryTypecheckInfo.PreloadHeaderHandling header = preload.headerHandling().get();
            itemGenCtxt.getInitBlock(InitLevels.Blocks.METADATA).add(CG.staticCall(TablePreload.class, "load", field,
                new This(), CG.literal(text ? preload.textForRows().get() : null),
                CG.literal(text ? null : preload.fileForRows().get()), CG.literal(preload.format().get()),
                header == null ? CG.Null : CG.literal(header)));
        }
        if (truncateOnShutdown) {
            // Emitted only when setTruncateOnShutdown was called before generate.
            itemGenCtxt.getShutdownBlock().add(CG.staticCall(HeapRuntimeTable.class, "truncate", field));
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getTableName() + "]";
    }
}
