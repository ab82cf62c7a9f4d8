/*
 * Carries the outcome of one SchemaLoader.load: the reference requested, the schema built (null
 * when loading failed) and the problems found. Error checks and the conversion to an exception are
 * passed to the problem list.
 */
package com.tibco.ep.dtm.configuration.hocon.schema;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

/**
 * The outcome of loading a schema: the schema (null on errors) and the problems found.
 */
public class SchemaLoadResult
{
    private final ValueDescriptor<SchemaReference> refDesc;
    private final Schema schema;
    /**
     * May hold problems even when a schema is present, for example one about a bad $schema value.
     */
    private final ValidationProblemList problems;

    public SchemaLoadResult(ValueDescriptor<SchemaReference> refDesc, Schema schema, ValidationProblemList problems)
    {
        this.refDesc = refDesc;
        this.schema = schema;
        this.problems = problems;
    }

    /** @return the reference that was loaded */
    public ValueDescriptor<SchemaReference> getRefDesc()
    {
        return refDesc;
    }

    public Schema getSchema()
    {
        return schema;
    }

    public ValidationProblemList getProblems()
    {
        return problems;
    }

    public boolean hasErrors()
    {
        // The constructor does not check problems, so this and toException need a non-null list.
        return problems.hasErrors();
    }

    public ValidationException toException()
    {
        return problems.toException();
    }
}
