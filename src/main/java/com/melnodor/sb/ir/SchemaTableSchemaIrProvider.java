package com.melnodor.sb.ir;

/**
 * Finds both schemas and table schemas by name (an application does).
 */
public interface SchemaTableSchemaIrProvider extends SchemaIrProvider, TableSchemaIrProvider
{
}
