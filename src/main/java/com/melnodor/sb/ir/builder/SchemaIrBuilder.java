/*
 * Builds a SchemaIr by appending fields in call order. Every add method wraps a SchemaFieldTypeIr
 * in a SchemaFieldIr, appends it and returns the builder for chaining. Tuple fields and lists of
 * tuples embed the nested schema as private on a tuple reference, and list fields wrap an element
 * type, so a list of lists can be built with the overload that takes a SchemaFieldTypeIr.
 */
package com.melnodor.sb.ir.builder;

import com.melnodor.sb.DataType;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.ir.SchemaFieldTypeIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.util.Location;

/**
 * Builds an anonymous SchemaIr field by field; nested tuple and list schemas are private.
 */
public class SchemaIrBuilder
{
    private final SchemaIr schema;
    /**
     * Null until the first field is added; it lets callers adjust a field after a chained add.
     */
    private SchemaFieldIr lastFieldAdded;

    public SchemaIrBuilder()
    {
        schema = new SchemaIr(Location.NOWHERE);
    }

    public SchemaIr getSchema()
    {
        return schema;
    }

    /**
     * The field added last, or null.
     */
    public SchemaFieldIr lastFieldAdded()
    {
        return lastFieldAdded;
    }

    /**
     * Adds a field of a simple type.
     */
    public SchemaIrBuilder addSubField(String name, DataType type)
    {
        return add(name, new SchemaFieldTypeIr(Location.NOWHERE, type));
    }

    /**
     * Adds a field holding a tuple of the given (private) schema.
     */
    public SchemaIrBuilder addTupleField(String name, SchemaIr tupleSchema)
    {
        SchemaFieldTypeIr type = new SchemaFieldTypeIr(Location.NOWHERE, DataType.TUPLE);
        // setPrivate embeds the schema in the field instead of naming it.
        type.tupleSchemaRef().setPrivate(tupleSchema);
        return add(name, type);
    }

    /**
     * Adds a list field whose elements are tuples of the given schema.
     */
    public SchemaIrBuilder addListField(String name, SchemaIr elementSchema)
    {
        // The element is itself a TUPLE type carrying the schema, and the list type then wraps it.
        SchemaFieldTypeIr element = new SchemaFieldTypeIr(Location.NOWHERE, DataType.TUPLE);
        element.tupleSchemaRef().setPrivate(elementSchema);
        return addListField(name, element);
    }

    /**
     * Adds a list field whose elements have the given simple type.
     */
    public SchemaIrBuilder addListField(String name, DataType elementType)
    {
        return addListField(name, new SchemaFieldTypeIr(Location.NOWHERE, elementType));
    }

    /**
     * Adds a list field whose elements have the given type.
     */
    public SchemaIrBuilder addListField(String name, SchemaFieldTypeIr elementType)
    {
        SchemaFieldTypeIr type = new SchemaFieldTypeIr(Location.NOWHERE, DataType.LIST);
        // elementType may itself be a LIST type, which gives a list of lists.
        type.setListElementType(elementType);
        return add(name, type);
    }

    private SchemaIrBuilder add(String name, SchemaFieldTypeIr type)
    {
        // Field names are not checked, so a duplicate name adds a second field.
        SchemaFieldIr field = new SchemaFieldIr(Location.NOWHERE, name, type);
        schema.fields().add(field);
        lastFieldAdded = field;
        return this;
    }
}
