/*
 * Models a schema field and converts between IR and runtime schemas. Constructors build it empty,
 * from a name and type IR, or from a Schema.Field whose nested schemas are expressed through the
 * resolver. createSchemaField goes the other way: it turns the IR type into a CompleteDataType
 * through a SchemaProvider and wraps it in a Schema.Field.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Util;

import java.util.List;

/**
 * One field of a schema: its name, its type (with the nested schema, element type, etc. the type
 * needs) and an optional description.
 */
@ElementDescriptor(name = "field")
public class SchemaFieldIr extends NamedIrObj
{
    /**
     * Uses the same "name" attribute as NamedIrObj's default but is marked identifier().
     */
    private static final Desc<String> NAME = new Desc<String>("name").xmlAttr().identifier();
    private static final Desc<String> DESCRIPTION = new Desc<String>("description").xmlAttr();

    private final SchemaFieldTypeIr fieldType;
    private final AttrString description;

    public SchemaFieldIr(LocatedItem location)
    {
        super(location, NAME);
        fieldType = new SchemaFieldTypeIr(location);
        description = new AttrString(DESCRIPTION, location);
    }

    /**
     * A field of the given name and type.
     */
    public SchemaFieldIr(LocatedItem location, String name, SchemaFieldTypeIr type)
    {
        this(location);
        // fieldType stays this field's own object; set fills it from type.
        name().set(name);
        fieldType.set(type);
    }

    /**
     * The IR of a field of a Schema; nested named schemas are referenced through the resolver.
     */
    public SchemaFieldIr(LocatedItem location, Schema.Field field, SchemaIrProvider resolver)
    {
        this(location);
        name().set(field.getName());
        fieldType.set(field.getCompleteDataType(), resolver);
    }

    /**
     * A field at the location of other; callers copy its content with set.
     */
    public SchemaFieldIr(SchemaFieldIr other)
    {
        // The cast selects the LocatedItem constructor; without it, this(other) would call this
        // same constructor, which Java rejects.
        this((LocatedItem) other);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        return childrenWithSuper(super.getChildren(), fieldType, description);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
    {
        visitor.acceptSchemaField(this);
    }

    public SchemaFieldTypeIr fieldType()
    {
        return fieldType;
    }

    public AttrEnum<DataType> dataType()
    {
        return fieldType.dataType();
    }

    public DataType getDataType()
    {
        return fieldType.getDataType();
    }

    public AttrString description()
    {
        return description;
    }

    /**
     * The Schema.Field this describes, or null (with errors added) when its type cannot be built.
     */
    public Schema.Field createSchemaField(SchemaUtil.SchemaProvider schemaProvider, TypecheckErrors errors)
    {
        // Passing errors through lets the type record its problems in the caller's collection.
        CompleteDataType type = fieldType.createCompleteDataType(schemaProvider, errors);
        if (type == null)
            return null;
        // With a description, the call takes the form with the description as a string. Without
        // one, this IR object is passed as the third argument instead.
        if (!description.isEmpty())
            return new Schema.Field(getName(), description.get(), type);
        return new Schema.Field(getName(), type, this);
    }

    /**
     * The Schema.Field this describes.
     *
     * @throws TypecheckException the first problem found with the field's type
     */
    public Schema.Field createSchemaField(SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException
    {
        TypecheckErrors errors = new TypecheckErrors();
        Schema.Field ret = createSchemaField(schemaProvider, errors);
        // The fresh errors object holds only this field's problems, and throwFirstError decides
        // whether ret is returned.
        errors.throwFirstError();
        return ret;
    }

    public String stringRep()
    {
        // Gives the name, a space, then the type's own stringRep; toString uses this as well.
        return getName() + " " + fieldType.stringRep();
    }

    public String toHumanString(SchemaIrProvider provider)
    {
        // Works like stringRep, but the type's text comes from toHumanString with the provider.
        return getName() + " " + fieldType.toHumanString(provider);
    }

    /**
     * Same name (case-sensitive) and equivalent type.
     */
    public boolean isEquivalentWith(SchemaFieldIr other, SchemaIrProvider provider)
    {
        // A null other is never equivalent. The type comparison runs only when the names match,
        // and it receives the provider.
        return other != null && Util.equals(getName(), other.getName())
            && fieldType.isEquivalent(other.fieldType(), provider);
    }

    @Override
    public String toString()
    {
        // Replaces NamedIrObj's "SchemaFieldIr(name)" form with the name and type.
        return stringRep();
    }
}
