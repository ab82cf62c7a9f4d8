/*
 * Collects what CREATE TABLE said, where the table schema may be absent. The storage method starts
 * as HEAP and may be replaced by the keyword written before TABLE. setInput marks an input table
 * and refuses one without a schema. The row schema and keys are derived from the table schema:
 * null and an empty list when it is missing.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.util.LocatedString;

import java.util.Collections;
import java.util.List;

/**
 * What CREATE TABLE says about a table: its row schema and keys (none for a module's table
 * parameter), the table schema it was made from, where it is stored, and its parameters.
 */
public class SSQLTableDefinition {

    private final TableSchema tableSchema;
    private final LocatedString tableSchemaName;
    private final SSQLParameterList params;
    /**
     * HEAP unless setStorageMethod is called.
     */
    private StorageMethod storageMethod = StorageMethod.HEAP;
    /**
     * False until setInput succeeds.
     */
    private boolean input;

    public SSQLTableDefinition(TableSchema tableSchema, LocatedString tableSchemaName, SSQLParameterList params) {
        this.tableSchema = tableSchema;
        this.tableSchemaName = tableSchemaName;
        this.params = params;
    }

    /** CREATE MEMORY|DISK|... TABLE: the storage named before TABLE. */
    public void setStorageMethod(LocatedString method) throws SSQLException {
        try {
            // An unknown storage name throws, leaves the previous value in place and reports the
            // error at the name.
            this.storageMethod = StorageMethod.parse(method);
        } catch (TypecheckException e) {
            throw new SSQLException(e, method);
        }
    }

    public StorageMethod getStorageMethod() {
        return storageMethod;
    }

    public SSQLParameterList getParams() {
        return params;
    }

    /** False for a table given without a schema. */
    public boolean isDefined() {
        return tableSchema != null;
    }

    public boolean isInput() {
        return input;
    }

    /** CREATE INPUT TABLE; an input table needs a schema. */
    public void setInput() throws SSQLException {
        // Checked when the table is marked as input, with the error located at the schema name.
        if (!isDefined()) {
            throw new SSQLException("An input table must have a schema", tableSchemaName);
        }
        input = true;
    }

    public TableSchema getTableSchema() {
        return tableSchema;
    }

    public LocatedString getTableSchemaName() {
        return tableSchemaName;
    }

    public Schema getRowSchema() {
        // Null when the table was given without a schema.
        return tableSchema == null ? null : tableSchema.getSchema();
    }

    public List<? extends TableIndex> getKeys() {
        // Never null: an empty list when there is no schema.
        return tableSchema == null ? Collections.<TableIndex>emptyList() : tableSchema.getIndexes();
    }
}
