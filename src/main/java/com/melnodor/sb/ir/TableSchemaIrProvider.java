package com.melnodor.sb.ir;

/**
 * Finds named table schemas by name.
 */
public interface TableSchemaIrProvider
{
    /**
     * The table schema of that name, or null.
     */
    TableSchemaIr getTableSchema(CharSequence tableSchemaName);
}
