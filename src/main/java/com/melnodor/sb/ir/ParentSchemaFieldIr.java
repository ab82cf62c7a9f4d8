/*
 * Represents a schema field that stands in for a field of an expanded parent schema, keeping that
 * field, the parent schema and the containing schema. The three-argument constructor copies the
 * parent field's contents into this object. Visiting forwards to the parent field, so visitors see
 * that field rather than this wrapper. Cloning copies the parent field but keeps the same two
 * schema references.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Util;

/**
 * A field mapped onto the SchemaFieldIr of another field 
 * in an expanded parent schema.
 */
public class ParentSchemaFieldIr extends SchemaFieldIr
{
	public ParentSchemaFieldIr(SchemaFieldIr fieldInParent,
		SchemaIr parentSchemaIr, SchemaIr containingSchema)
	{
		super(fieldInParent);
		// Copies the parent field's contents into this object, so it reads like that field while
		// still remembering where it came from.
		this.set(fieldInParent);
		this.fieldInParent = fieldInParent;
		this.parentSchemaIr = parentSchemaIr;
		this.containingSchema = containingSchema;
	}
	
	public ParentSchemaFieldIr(LocatedItem location)
	{
		super(location);
		this.fieldInParent = null;
		this.parentSchemaIr = null;
		this.containingSchema = null;
	}
	
	@Override
	public ParentSchemaFieldIr clone(LocatedItem location) 
		throws CloneNotSupportedException
	{
		return new ParentSchemaFieldIr(
			Util.clone(this.fieldInParent), this.parentSchemaIr, this.containingSchema);
	}
	
	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
	{
		this.getFieldInParent().visit(visitor);
	}

	public SchemaFieldIr getFieldInParent()
	{
		return this.fieldInParent;
	}
	
	public SchemaIr getParentSchema()
	{
		return this.parentSchemaIr;
	}

	public SchemaIr getContainingSchema()
	{
		return this.containingSchema;
	}
	
	private final SchemaFieldIr fieldInParent;
	private final SchemaIr parentSchemaIr;
	private final SchemaIr containingSchema;
}
