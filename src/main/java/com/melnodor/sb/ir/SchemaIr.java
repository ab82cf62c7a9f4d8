package com.melnodor.sb.ir;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SchemaValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseIllegalArgumentException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.util.SchemaIrUtil;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * IR element for a schema: local fields, references to parent schemas, a description and a lookup
 * flag. Iterating yields only the locally defined fields; inherited ones come from getAllFields.
 */
@ElementDescriptor(name = "schema")
public class SchemaIr extends NamedIrObj implements Iterable<SchemaFieldIr> {
    
    /**
     * The schema takes its location from the name, so errors about it point at where the name was
     * written.
     */
    public SchemaIr(LocatedString name) {
        this(name.getLocation());
        name().set(name);
    }

    public SchemaIr(String name) {
        this(LocatedString.wrap(name));
        name().set(name);
    }

    /**
     * Create a schema and all of its descendant IrObjs from the
     * <code>schema</code> object.
     */
    public SchemaIr(LocatedItem location, Schema schema) {
        // No resolver is available here, so the empty provider is passed rather than null.
        this(location, schema, SchemaIrProvider.EMPTY_SCHEMA_IR_PROVIDER);
    }

    public SchemaIr(Schema schema) {
        this(Location.NOWHERE, schema);
    }

    /**
     * Create a schema, its local fields and its parent schema references
     * from a {@link Schema} object.
     * @param location location to blame
     * @param schema schema
     * @param resolver schema resolver
     */
    public SchemaIr(LocatedItem location, Schema schema, SchemaIrProvider resolver) {
        this(location);

        // A null schema leaves a nameless, fieldless SchemaIr that carries only the location.
        if (schema != null) {
            // Copy name, description, local fields and parent schemas
            name().set(schema.getName());
            description().set(schema.getDescription());

            // Only locally defined fields are copied; inherited fields arrive through the parent
            // references below, so copying all of them would duplicate them in getAllFields.
            for (Schema.Field field : schema.getLocallyDefinedFields().getFields()) {
                fields().add(new SchemaFieldIr(location, field, resolver));
            }
            // getParentSchemas can return null when there are no parents.
            if (schema.getParentSchemas() != null) {
                for (Schema parentSchema : schema.getParentSchemas()) {
                    ParentSchemaIr parent = new ParentSchemaIr(location);
                    parent.setSchema(parentSchema, resolver);
                    parentSchemas.add(parent);
                }
            }
        }
    }

    public SchemaIr(Schema schema, SchemaIrProvider resolver) {
        this(Location.NOWHERE, schema, resolver);
    }

    public SchemaIr(String schemaName, List<SchemaFieldIr> fieldList) {
        // The schema's location spans all of the given fields' locations.
        this(Location.superSet(fieldList));
        name().set(schemaName);
        fields().addAll(fieldList);
    }

    public SchemaIr(LocatedItem location) {
        // Every child attribute shares this location, so errors on any of them point at the
        // schema.
        super(location, NAME);
        fields = new NamedListIr<SchemaFieldIr>(FIELDS, location);
        description = new AttrString(DESCRIPTION, location);
        parentSchemas = new ParentSchemasIr(location);
        lookup = new AttrBool(LOOKUP, location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptSchema(this);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        return childrenWithSuper(super.getChildren(), parentSchemas, fields, description, lookup);
    }

    /**
     * Get all ordered fields for this schema, including parent fields.
     * 
     * @param provider schema ir provider
     */
    public NamedListIr<SchemaFieldIr> getAllFields(SchemaIrProvider provider) {
        // Errors from combining parent fields go into a throwaway TypecheckErrors and are lost;
        // callers get whatever fields could be combined.
        return SchemaIrUtil.getCombinedSchemaFields(provider, this, new TypecheckErrors());
    }

    /**
     * Get all ordered fields for parent schemas of this schema. The resulting
     * list does not include fields directly defined in this schema.
     * 
     * @param provider schema ir provider
     */
    public NamedListIr<SchemaFieldIr> getParentFields(SchemaIrProvider provider) {
        // As in getAllFields, errors are discarded.
        return SchemaIrUtil.getCombinedParentSchemaFields(provider, this, new TypecheckErrors());
    }

    public NamedListIr<SchemaFieldIr> fields() {
        return fields;
    }

    public ParentSchemasIr parentSchemas() {
        return parentSchemas;
    }

    public AttrString description() {
        return description;
    }

    public String getDescription() {
        return description.get();
    }

    /**
     * Resets all attributes of this SchemaIr to match a {@link Schema}
     * object. This throws away and recreates the entire contents of this object.
     * 
     * @param schema
     *            schema to copy
     */
    public void set(Schema schema) {
        set(schema, SchemaIrProvider.EMPTY_SCHEMA_IR_PROVIDER);
    }

    /**
     * Resets all attributes of this SchemaIr to match a {@link Schema}
     * object. This throws away and recreates the entire contents of this object.
     * 
     * @param schema
     *            schema to copy
     * @param resolver schema resolver
     */
    public void set(Schema schema, SchemaIrProvider resolver) {
        set(new SchemaIr(location, schema, resolver));
    }

    public AttrBool lookup() {
        return lookup;
    }

    /**
     * Gets a list of parent schema names for this schema.
     *
     * @return a List of strings
     */
    public List<String> getParentSchemaNames() {
        List<String> parentSchemaNames = new ArrayList<String>();
        for (ParentSchemaIr parentSchema : parentSchemas) {
            parentSchemaNames.add(parentSchema.getSchemaName());
        }
        return parentSchemaNames;
    }

    /**
     * Create a {@link Schema} object from a SchemaIr. The field list is
     * checked for validity.
     * 
     * @param schemaProvider schema provider
     * @return realised schema
     */
    public Schema createSchema(SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
        // The cast selects the LocatedString overload; a bare null would be ambiguous with the
        // TypecheckErrors overload.
        return createSchema(schemaProvider, (LocatedString) null);
    }

    /**
     * Create a {@link Schema} object from a SchemaIr. The field list is
     * checked for validity.
     * 
     * @param schemaProvider schema provider
     * @param tableName name of the table schema is for, to use for schema name
     * @return realised schema
     */
    public Schema createSchema(SchemaUtil.SchemaProvider schemaProvider, LocatedString tableName) throws TypecheckException {
        // All problems are collected while building, and only the first is thrown afterwards.
        TypecheckErrors errors = new TypecheckErrors();
        Schema ret = createSchema(schemaProvider, errors, tableName);
        errors.throwFirstError();
        return ret;
    }

    /**
     * Create a {@link Schema} object from a SchemaIr. The field list is
     * checked for validity.
     * 
     * @param schemaProvider schema provider
     * @param errors to add to (if needed)
     * @return realised schema
     */
    public Schema createSchema(SchemaUtil.SchemaProvider schemaProvider, TypecheckErrors errors) {
        return createSchema(schemaProvider, errors, null);
    }

    /**
     * Create a {@link Schema} object from a SchemaIr. The field list is
     * checked for validity.
     *
     * @param schemaProvider schema provider
     * @param errors to add to (if needed)
     * @param tableName name of the table schema is for, to use for schema name
     * @return realised schema
     */
    public Schema createSchema(SchemaUtil.SchemaProvider schemaProvider, TypecheckErrors errors, LocatedString tableName) {
        // A lookup schema is not built from its fields; it is resolved by name. An unknown name
        // records an error and returns null.
        if (lookup().get()) {
            Schema ret = schemaProvider.getNamedSchema(name().get());
            if (ret == null) {
                errors.error(getLocation(), Msg.format("Unknown schema {0}", name().get()));
            }
            return ret;
        }

        try {
            // Validation happens in the ValidateFieldList constructor, which throws
            // SchemaValidationException. The object itself is never used.
            @SuppressWarnings("unused")
            Schema.ValidateFieldList<SchemaFieldIr> validate =
               new Schema.ValidateFieldList<SchemaFieldIr>(fields(),
                                                           true) {

                private boolean isFieldSameName(String schemaName, CompleteDataType dtType) {
                    return dtType != null && dtType.getSchema() != null
                                && schemaName.equals(dtType.getSchema().getName());
                }

                @Override
                public String getFieldName(SchemaFieldIr field) {
                    String name = field.name().get();
                    // Warns when a tuple field has the same name as its own tuple schema, unless
                    // Schema.ALLOW_TUPLE_FIELD_SAME_NAME permits it. Resolving the field type may
                    // add errors to the same list.
                    if (!Schema.ALLOW_TUPLE_FIELD_SAME_NAME &&
                            DataType.TUPLE.equals(field.getDataType()) &&
                            isFieldSameName(name, field.fieldType().createCompleteDataType(schemaProvider, errors))) {
                        errors.addWarning(Warning.WarningKind.NAME_SHADOWING,
                                field.getLocation(),
                                "Naming a tuple field the same as its schema is not recommended. Please rename field " + name);
                    }
                    return field.name().get();
                }

                @Override
                public DataType getFieldType(SchemaFieldIr field) {
                    return field.dataType().get();
                }

                @Override
                public Location getFieldLocation(SchemaFieldIr field) {
                    return field.getLocation();
                }
            };
        } catch (SchemaValidationException e) {
            // A validation failure is recorded, and building continues so that later problems are
            // reported too.
            errors.error(e);
        }

        List<Schema.Field> schemaFields = new ArrayList<Schema.Field>(fields().size());
        for (SchemaFieldIr field : fields()) {

            Schema.Field schemaField = field.createSchemaField(schemaProvider, errors);
            // A field that yields null is left out, so the schema is still built from the
            // remaining fields.
            if (schemaField != null) {
                schemaFields.add(schemaField);
            }
        }
        Schema schema = null;

        try {
            String declaredName = name().get();
            // An unnamed schema takes the table's name when one is given. For example, a null name
            // with table "t" gives a schema named "t"; otherwise the declared name is used, even
            // if it is null.
            schema = new Schema(declaredName == null && tableName != null ? tableName.getString() : declaredName,
                                schemaFields);
            schema.setDescription(description.get());
        } catch (StreamBaseIllegalArgumentException ex) {
            // If the constructor rejects the fields, schema stays null, parent merging is skipped
            // and null is returned.
            errors.error(new TypecheckException(getLocation(), ex));
        }

        // Parent fields are merged only into a local schema that was actually built.
        if ( !parentSchemas.isEmpty() && schema != null) {
            List<Schema> parentSchemaList = parentSchemas.createSchemaList(schemaProvider, errors);

            try {
                List<StreamBaseException> schemaErrors = new ArrayList<StreamBaseException>();
                schema = SchemaUtil.createSchema( name().get(),
                                                 schema,
                                                 parentSchemaList,
                                                 getLocation(),
                                                 schemaErrors );
                // Non-fatal problems from merging are collected into schemaErrors and passed on,
                // not thrown.
                errors.addAll(schemaErrors);
            } catch (StreamBaseException ex) {
                errors.error(new TypecheckException(getLocation(), ex));
            }
        }
        // May be null; callers must consult errors.
        return schema;
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(name());
        buf.append("{");
        buf.append(fields());
        buf.append("}");
        return buf.toString();
    }

    public String toHumanString(SchemaIrProvider provider) {
        StringBuilder buf = new StringBuilder(256).append("(");
        for (int i = 0; i < fields().size(); i++) {
            if (i != 0) {
                buf.append(", ");
            }
            buf.append(fields.get(i).toHumanString(provider));
        }
        buf.append(")");
        return buf.toString();
    }

    public String stringRep() {
        List<String> fieldReps = new ArrayList<String>();
        for (SchemaFieldIr f : fields) {
            fieldReps.add(f.stringRep());
        }
        return "(" + Util.join(", ", fieldReps) + ")";
    }

    public boolean isPrivateSchema() {
        return this.name().isEmpty() || Util.isAutoGeneratedAnonymousSchemaName(this.name().get());
    }

    // implements Iterable<SchemaFieldIr>
    @Override
    public Iterator<SchemaFieldIr> iterator() {
        return fields().iterator(); // returns the local fields, not all fields
    }

    /**
     * Whether field comparison must also match field order.
     */
    public enum OrderAware { IGNORE_ORDER, ORDER_AWARE };

    public boolean sameFieldsAs(Schema schema, SchemaIrProvider provider, OrderAware orderAware) {
        // The Schema is converted with no location and the empty provider before comparing.
        return sameFieldsAs(new SchemaIr(schema), provider, orderAware);
    }

    /**
     * Determine if this schema has same number of the same fields as another
     * schema. Includes all fields, inherited along the "extends" graph.
     * 
     * @param schema
     *            compared schema
     * @param provider schema resolver
     * @param orderAware if ORDER_AWARE, fields must also be in the same order.
     * @return true if the schemas have equivalent fields
     */
    public boolean sameFieldsAs(SchemaIr schema, SchemaIrProvider provider, OrderAware orderAware) {

        // Both sides are flattened to include inherited fields, so a local field and an inherited
        // one compare alike.
        NamedListIr<SchemaFieldIr> myFields = this.getAllFields(provider);
        NamedListIr<SchemaFieldIr> theirFields = schema.getAllFields(provider);
        if (myFields.size() != theirFields.size()) {
            return false;
        }

        int i = 0;
        for (SchemaFieldIr field : theirFields) {
            SchemaFieldIr thisField;
            if (orderAware == OrderAware.ORDER_AWARE) {
                thisField = myFields.get(i);
            } else {
                // When order is ignored, fields are matched by name; a missing name gives null and
                // fails the comparison.
                thisField = myFields.getByName(field.getName());
            }

            // The same instance on both sides counts as a match without a deeper check.
            if (thisField != field) {
                // not same instance - could still be equivalent
                if (thisField == null || !thisField.isEquivalentWith(field, provider)) {
                    return false;
                }
            }
            ++i;
        }

        return true;
    }

    public boolean isEmpty() {
        // A schema with parents but no local fields is not empty.
        return fields().isEmpty() && parentSchemas().isEmpty();
    }

    /**
     * Get a field by its path, descending into tuple subfields.
     * @param path path of the field
     * @param provider schema resolver
     * @return null if field doesn't exist
     */
    public SchemaFieldIr getField(String path, SchemaIrProvider provider) {
        return getField(new Path(path), provider);
    }

    /**
     * For a path "a.b", field "a" must be a tuple field whose schema resolves through provider,
     * and "b" is then looked up in that schema. A missing step or a non-tuple field gives null.
     */
    private SchemaFieldIr getField(Path path, SchemaIrProvider provider) {
        SchemaFieldIr field = getAllFields(provider).getByName(path.getFirstComponent());
        if (path.isSingleComponent()) {
            return field;
        } else if (field != null && field.getDataType() == DataType.TUPLE) {
            SchemaIr schemaIr = field.fieldType().tupleSchemaRef().getSchemaIr(provider);
            if (schemaIr != null) {
                return schemaIr.getField(path.getAllButFirstComponent(), provider);
            }
        }
        return null;
    }

    //////////////////////////////////////////////////////////////////////////

    private final NamedListIr<SchemaFieldIr> fields;
    private final ParentSchemasIr parentSchemas;
    private final AttrString description;
    private final AttrBool lookup;

    private static final ListDesc<SchemaFieldIr> FIELDS = ListDesc.create(SchemaFieldIr.class);
    private static final Desc<String> DESCRIPTION = new Desc<String>("description").xmlAttr();
    /**
     * lookup defaults to false, and the default is not written out when serializing.
     */
    private static final Desc<Boolean> LOOKUP = new Desc<Boolean>("lookup", Boolean.valueOf(false)).noSerializeDefault();
    private static final Desc<String> NAME = new Desc<String>("name").xmlAttr().identifier();
}
