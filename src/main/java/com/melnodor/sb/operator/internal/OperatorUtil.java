package com.melnodor.sb.operator.internal;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.StorageMethod;
import com.melnodor.sb.operator.TransactionIsolationLevel;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Location;

/**
 * Internal utility functions for use by operator JSD writers - not for general use.
 */
public final class OperatorUtil
{

    /**
     * Static helpers only, so no instances are created.
     */
    private OperatorUtil()
    {
    }

    /**
     * Return a <code>boolean</code> specifying if the <code>field</code> in the
     * <code>schema</code> exists and is of a specific <code>type</code>. If the <code>optional</code>
     * <code>boolean</code> is false, then the entire operator compilation is aborted if anything
     * about the field is wrong, such as if the type does not match or the field does not exist.
     *
     * @param input the schema to be tested
     *
     * @param field the field name that must be present
     *
     * @param type the required field type
     *
     * @param operatorName used for printing Error messages if method throws a TypecheckException
     *
     * @param optional if the field is optional and missing, then just return false instead of
     * throwing a TypecheckException
     *
     * @return true if the field in present and is of the required type, false if the field is
     * optional and missing
     *
     * @throws TypecheckException if field is required and wrong type or does not exist
     *
     * @see #checkField(Schema, String, DataType, String, boolean, Location)
     */
    public static boolean checkField(Schema input, String field, DataType type, String operatorName,
        boolean optional) throws TypecheckException
    {
        // Errors from this overload carry Location.NOWHERE instead of a source location.
        return checkField(input, field, type, operatorName, optional, Location.NOWHERE);
    }

    /**
     * Returns a <code>boolean</code> specifying if the <code>field</code> in the <code>schema</code>
     * exists and is of a specific <code>type</code>. If the <code>optional</code> <code>boolean</code>
     * is false, then a TypecheckException will be thrown from this method with the <code>loc</code>
     * location when the field does not exist or is the wrong type.
     *
     * @param input the schema to be tested
     *
     * @param field field name that must be present
     *
     * @param type required field type
     *
     * @param operatorName name used for printing error messages if method throws a TypecheckException
     *
     * @param optional if the field is optional and missing then just return false instead of
     * throwing a TypecheckException
     *
     * @param loc the location to report as the error location for a TypecheckException
     *
     * @return <code>true</code> if the field in present and is of the required type.
     *         <code>false</code> if the field is optional and missing.
     *
     * @throws TypecheckException if field is not optional and missing, or is of the wrong type.
     */
    public static boolean checkField(Schema input, String field, DataType type, String operatorName,
        boolean optional, Location loc) throws TypecheckException
    {
        try
        {
            // The presence check runs only for required fields. For an optional field, any lookup
            // failure raised as TupleException becomes false in the catch below.
            if (!optional && !input.hasField(field))
            {
                throw new TypecheckException(loc,
                    String.format("%s: Required field '%s' in schema '%s' is missing", operatorName,
                        field, input.getName()));
            }
            Schema.Field f = input.getField(field);
            // This check ignores the optional flag, so an optional field that is present with the
            // wrong type still throws.
            if (!f.getDataType().equals(type))
            {
                throw new TypecheckException(loc,
                    String.format(
                        "%s: The field '%s' in schema '%s' is of the wrong type. Expected: '%s' got: '%s'",
                        operatorName, field, input.getName(), type, f.getDataType()));
            }
            return true;
        }
        catch (TupleException e)
        {
            // A required field's TupleException is rethrown as a TypecheckException built from
            // operatorName and the cause only. This path does not report loc.
            if (optional)
            {
                return false;
            }
            else
            {
                throw new TypecheckException(operatorName, e);
            }
        }
    }

    /**
     * Used by adapters to check if the schema field types for the operator input and output schemas
     * are supported by the adapter.
     *
     * Note: this method never checks if an input schema or output schema on an operator is null
     *
     * @param operatorToCheck the operator instance with input/output schemas to exame for supported
     * data types.
     *
     * @param dataTypesSupportedByAdapter unique super set for all input and output schemas of
     * operator
     *
     * @throws TypecheckException when a field in an input or output schema is not supported.
     *
     * @see #checkSchemaSupportedDataTypes(Operator, DataType.Registry, Location)
     */
    public static void checkSchemaSupportedDataTypes(Operator operatorToCheck,
        DataType.Registry<DataType.Registry.Value<Boolean>> dataTypesSupportedByAdapter)
        throws TypecheckException
    {
        // Errors from this overload report Location.NOWHERE.
        checkSchemaSupportedDataTypes(operatorToCheck, dataTypesSupportedByAdapter, Location.NOWHERE);
    }

    /**
     * Used by adapters to check if the data types for the operator input and output schemas are
     * supported by the adapter.
     *
     * <br><br>Note: this method never checks if an input schema or output schema on an operator is null.
     *
     * @param operatorToCheck the operator instance with input/output schemas to exame for supported
     * data types
     *
     * @param dataTypesSupportedByAdapter Unique superset for all input and output schemas of operator.
     * Value is <code>true</code> if the data type is supported by the adapter
     *
     * @param loc the location to report when a data type is not supported by an adapter
     *
     * @throws TypecheckException when a field in an input or output schema is not supported.
     */
    public static void checkSchemaSupportedDataTypes(Operator operatorToCheck,
        DataType.Registry<DataType.Registry.Value<Boolean>> dataTypesSupportedByAdapter, Location loc)
        throws TypecheckException
    {
        // All input ports are checked before any output port. The first unsupported field stops
        // the whole check, so an input error always hides any output error.
        for (boolean isInputSchemaMode : new boolean[]
        { true, false })
        {
            checkSchemaSupportedDataTypes(isInputSchemaMode, operatorToCheck,
                dataTypesSupportedByAdapter, loc);
        }
    }

    /**
     * used to check data types at compile time. Need to make sure all data types supported before
     * promising to run an operator. Only checking the schemas on the ACTUAL ports
     *
     * <br><br>NOTE: this method will never check if an input schema or output schema is null on an
     * Operator.
     *
     * @param useInputSchemas true to check for unsupported data types in available input schemas of an
     * operator
     *
     * @param operatorToCheck the operator instance with input/output schemas that we should check for
     * supported data types
     *
     * @param dataTypesSupportedByAdapter a unique superset for all input and output schemas of
     * operator. Value is true if the data type is supported by adapter
     *
     * @throws TypecheckException if a field in an input or output schema is not supported.
     *
     * @see #checkSchemaSupportedDataTypes(boolean, Operator, DataType.Registry, Location)
     */
    public static void checkSchemaSupportedDataTypes(boolean useInputSchemas, Operator operatorToCheck,
        DataType.Registry<DataType.Registry.Value<Boolean>> dataTypesSupportedByAdapter)
        throws TypecheckException
    {
        // Errors from this overload report Location.NOWHERE.
        checkSchemaSupportedDataTypes(useInputSchemas, operatorToCheck, dataTypesSupportedByAdapter,
            Location.NOWHERE);
    }

    /**
     * used to check data types at compile time. Need to make sure all data types supported before
     * promising to run an operator. Only checking the schemas on the ACTUAL ports
     *
     * <br><br>NOTE: this method will never check if an input schema or output schema is null on an
     * Operator.
     *
     * @param useInputSchemas true to check if data types for available input shemas of an operator
     *
     * @param operatorToCheck the operator instance with input/output schemas that we should check for
     * supported data types
     *
     * @param dataTypesSupportedByAdapter unique superset for all input and output schemas of
     * operator. Value is true if the data type is supported by adapter
     *
     * @param loc the location to report when a data type is not supported by an adapter
     *
     * @throws TypecheckException if a field in an input or output schema is not supported.
     */
    public static void checkSchemaSupportedDataTypes(boolean useInputSchemas, Operator operatorToCheck,
        DataType.Registry<DataType.Registry.Value<Boolean>> dataTypesSupportedByAdapter, Location loc)
        throws TypecheckException
    {
        // With zero ports of the chosen kind the loop body never runs and the method returns
        // normally.
        int portCount = useInputSchemas ? operatorToCheck.getInputPortCount() : operatorToCheck
            .getOutputPortCount();
        for (int port = 0; port < portCount; ++port)
        {
            Schema stream = useInputSchemas ? operatorToCheck.getInputSchema(port) : operatorToCheck
                .getOutputSchema(port);
            for (Schema.Field f : stream.fields())
            {
                DataType d = f.getDataType();
                // A type counts as supported only when its registry value is true. The registry
                // must therefore hold a value for every data type a schema can use.
                if (!dataTypesSupportedByAdapter.get(d).val)
                {
                    // The port in the message is 1-based, so index 0 is reported as "port 1".
                    throw new TypecheckException(
                        loc,
                        String
                            .format(
                                "%s port %d field '%s' uses an unsupported data type for this adapter: '%s'",
                                useInputSchemas ? "Input" : "Output", port + 1, f.getName(), d.getName()));
                }
            }
        }
    }

    /**
     * Translate a com.melnodor.sb.client.internal.StorageMethod to a StorageMethod.
     *
     * @param l the storage method
     *
     * @return the associated type, or null if l is null.
     */
    public static StorageMethod translateToExternal(com.melnodor.sb.client.internal.StorageMethod l)
    {
        // Null passes through as null, so an unset value stays unset after translation.
        if (l == null)
        {
            return null;
        }

        // Internal NONE is treated as HEAP. A round trip through translateToInternal turns NONE
        // into HEAP and never gives NONE back.
        switch (l)
        {
            case NONE:
            case HEAP:
                return StorageMethod.HEAP;
            case TRANSACTIONAL_MEMORY:
                return StorageMethod.TRANSACTIONAL_MEMORY;
            default:
                // Reached by any internal constant without a mapping above. Adding a storage
                // method needs a new case here and in translateToInternal.
                throw new UnsupportedOperationException("unsupported storage method: " + l);

        }
    }

    /**
     * Translate a StorageMethod to a com.melnodor.sb.client.internal.StorageMethod.
     *
     * @param loc the storage method
     *
     * @return the associated type, or null if loc is null.
     */
    public static com.melnodor.sb.client.internal.StorageMethod translateToInternal(StorageMethod loc)
    {
        if (loc == null)
        {
            return null;
        }

        // Only HEAP and TRANSACTIONAL_MEMORY have internal counterparts. Any other constant throws
        // UnsupportedOperationException.
        switch (loc)
        {
            case HEAP:
                return com.melnodor.sb.client.internal.StorageMethod.HEAP;
            case TRANSACTIONAL_MEMORY:
                return com.melnodor.sb.client.internal.StorageMethod.TRANSACTIONAL_MEMORY;
            default:
                throw new UnsupportedOperationException("unsupported storage location: " + loc);
        }
    }

    /**
     * Translate a com.melnodor.sb.client.internal.TransactionIsolationLevel to a
     * TransactionIsolationLevel.
     *
     * @param l the isolation level
     *
     * @return the associated type, or null if l is null.
     */
    public static TransactionIsolationLevel translateToExternal(
        com.melnodor.sb.client.internal.TransactionIsolationLevel l)
    {
        if (l == null)
        {
            return null;
        }

        // Internal NONE is treated as READ_COMMITTED_SNAPSHOT. Translating back gives
        // READ_COMMITTED_SNAPSHOT, never NONE.
        switch (l)
        {
            case NONE:
            case READ_COMMITTED_SNAPSHOT:
                return TransactionIsolationLevel.READ_COMMITTED_SNAPSHOT;
            case SERIALIZABLE:
                return TransactionIsolationLevel.SERIALIZABLE;
            default:
                // Reached by any internal level without a case above. A new level needs a case
                // here and in translateToInternal.
                throw new UnsupportedOperationException("unsupported  islation level: " + l);

        }
    }

    /**
     * Translate a TransactionIsolationLevel to a
     * com.melnodor.sb.client.internal.TransactionIsolationLevel.
     *
     * @param l the isolation level
     *
     * @return the associated type, or null if l is null.
     */
    public static com.melnodor.sb.client.internal.TransactionIsolationLevel translateToInternal(
        TransactionIsolationLevel l)
    {
        if (l == null)
        {
            return null;
        }

        // Only READ_COMMITTED_SNAPSHOT and SERIALIZABLE are mapped. Any other constant throws
        // UnsupportedOperationException.
        switch (l)
        {
            case READ_COMMITTED_SNAPSHOT:
                return com.melnodor.sb.client.internal.TransactionIsolationLevel.READ_COMMITTED_SNAPSHOT;
            case SERIALIZABLE:
                return com.melnodor.sb.client.internal.TransactionIsolationLevel.SERIALIZABLE;
            default:
                throw new UnsupportedOperationException("unsupported  islation level: " + l);

        }
    }

}
