/*
 * An interface for looking up a SchemaIr by name, with a ready-made provider that never finds one.
 */
package com.melnodor.sb.ir;

/**
 * Finds named schemas (as IR) by name.
 */
public interface SchemaIrProvider
{
    /** A provider that knows no schema. */
    SchemaIrProvider EMPTY_SCHEMA_IR_PROVIDER = new SchemaIrProvider()
    {
        @Override
        public SchemaIr getSchemaIr(CharSequence schemaName)
        {
            // Every name, including null, yields null.
            return null;
        }
    };

    /**
     * The schema of that name, or null.
     */
    SchemaIr getSchemaIr(CharSequence schemaName);
}
