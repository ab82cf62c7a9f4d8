/*
 * Holds a document's parent-schema entries and resolves them into runtime Schema objects or into
 * SchemaIr objects. In createSchemaList, a bound entry builds its schema from its bound SchemaIr,
 * and any other entry is looked up by name through the provider. Entries with no name or an
 * unknown name are reported to the errors object and skipped, so the result can be shorter than
 * the list. getParentSchemas drops unresolved entries without reporting them, and contains matches
 * entries by name only.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Parent schema list.
 */
@ElementDescriptor(name = "parent-schemas")
public class ParentSchemasIr extends ListIrObjs<ParentSchemaIr>
{
	public ParentSchemasIr(LocatedItem location)
	{
		this(PARENT_SCHEMA, location);
	}
	
	public ParentSchemasIr(ListDesc<ParentSchemaIr> desc, LocatedItem location)
	{
		super(desc, location);
	}
	
	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T
	{
		visitor.acceptParentSchemas(this);
	}
	
	public List<Schema> createSchemaList(SchemaUtil.SchemaProvider schemaProvider, TypecheckErrors errors)
	{
		// The size is only an upper bound, since entries that fail to resolve add nothing.
		List<Schema> schemas = new ArrayList<Schema>(this.size());
		for ( ParentSchemaIr parentSchema : this ) {
			// A binding takes precedence over the name, and the provider and errors are passed on
			// to build the bound schema.
			if ( parentSchema.isBound() ) {
				SchemaIr parentSchemaIr = parentSchema.getBound();
				schemas.add(parentSchemaIr.createSchema(schemaProvider, errors));
			}
			else {
				String findSchema = parentSchema.getSchemaName();
				if ( findSchema != null ) {
					Schema namedSchema = schemaProvider.getNamedSchema(findSchema);
					if ( namedSchema != null ) {
						schemas.add(namedSchema);
					} else {
						// The error is reported at the list's location, not the entry's, and the
						// loop continues with the next entry.
						errors.error(this.getLocation(), 
							Msg.format("Could not find parent schema {0}", findSchema));
					}
				} else {
					errors.error(this.getLocation(),
						"Missing <parent-schema> tag");
				}
			}
		}
		return schemas;
	}
	
	/** Returns a list of parent SchemaIr objects. */
	public List<SchemaIr> getParentSchemas(SchemaIrProvider provider)
	{
		List<SchemaIr> schemas = new ArrayList<SchemaIr>();
		for ( ParentSchemaIr parentSchemaIr : this ) {
			// An entry the provider cannot resolve gives null and is dropped with no error, unlike
			// in createSchemaList.
			SchemaIr parent = parentSchemaIr.getSchemaIr(provider);
			if ( parent != null )
				schemas.add(parent);
		}
		return schemas;
	}
	
	public boolean contains(String schemaName)
	{				
		for ( ParentSchemaIr parentSchema : this ) {
			String findSchema = parentSchema.getSchemaName() ;
			// Entries without a schema name never match, even if they are bound.
			if ( findSchema != null && findSchema.equals( schemaName ))
				return true ;
		}
		return false ;
	}
	
	public void addParentSchema(SchemaIr schema) {
		add(new ParentSchemaIr(this, schema));
	}
	
	private static final ListDesc<ParentSchemaIr> PARENT_SCHEMA =
		ListDesc.create(ParentSchemaIr.class) ;
}
