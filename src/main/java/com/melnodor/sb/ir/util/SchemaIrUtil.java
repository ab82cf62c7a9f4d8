package com.melnodor.sb.ir.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.NamedListIr;
import com.melnodor.sb.ir.ParentSchemaFieldIr;
import com.melnodor.sb.ir.ParentSchemaIr;
import com.melnodor.sb.ir.ParentSchemasIr;
import com.melnodor.sb.ir.SchemaFieldIr;
import com.melnodor.sb.ir.SchemaFieldTypeIr;
import com.melnodor.sb.ir.SchemaIr;
import com.melnodor.sb.ir.SchemaIrProvider;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.SchemaTableSchemaIrProvider;
import com.melnodor.sb.ir.TableSchemaIrProvider;
import com.melnodor.sb.ir.TableSchemaReferenceIr;
import com.melnodor.sb.ir.builder.SchemaIrBuilder;
import com.melnodor.sb.ir.builder.SchemaIrFieldNode;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.BaseVisitorIr;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.CSVParseException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Utility methods for dealing with {@link SchemaIr} classes.
 */
public class SchemaIrUtil {
    private static final String JSON_ARRAY = "JSONArray";
    private static final String JSON_OBJECT = "JSONObject";
    private static final String JSON_LIST_TYPE_SEPARATOR = "#";

    /**
     * Retrieve a list of the schema fields the provided {@link SchemaIr} object contains as well
     * as all of the fields it inherits from parent schemas. The {@link SchemaFieldIr} objects may
     * be in the order from parent schemas to the final object.
     * 
     * @param schemaProvider
     *            (Review) For retrieving the schemas
     * @param schema
     *            (Review) The schemas whose fields will be retrieved
     * @param errors
     *            (Review) for notifying errors
     * @return A list of all the fields of the schema, including those from parent schemas.
     */
    public static NamedListIr<SchemaFieldIr> getCombinedSchemaFields(SchemaIrProvider schemaProvider,
            SchemaIr schema, TypecheckErrors errors) {
        // iterate through the parent schemas and add their schema fields
        NamedListIr<SchemaFieldIr> ret = new NamedListIr<SchemaFieldIr>(
                ListDesc.create(SchemaFieldIr.class), Location.NOWHERE);
        // Fields of the schema itself are not wrapped as parent fields, because isParent is false
        // and there is no containing schema.
        addFields(ret, null, schema, schemaProvider, false, errors);
        return ret;
    }

    /** Get all the SchemaFields from parent schemas. */
    public static NamedListIr<SchemaFieldIr> getCombinedParentSchemaFields(SchemaIrProvider schemaProvider,
            SchemaIr schemaIr, TypecheckErrors errors) {
        // iterate through the parent schemas and add their schema fields
        NamedListIr<SchemaFieldIr> ret = new NamedListIr<SchemaFieldIr>(
                ListDesc.create(SchemaFieldIr.class), Location.NOWHERE);
        for (SchemaIr parent : schemaIr.parentSchemas().getParentSchemas(schemaProvider)) {
            if (null != parent) {
                // Only inherited fields are returned. schemaIr is recorded as the containing
                // schema of each one.
                addFields(ret, schemaIr, parent, schemaProvider, true, errors);
            }
        }
        return ret;
    }

    /**
     * @param combined
     *            The combined list of schema fields (Changed by this method)
     * @param containingSchema
     *            The schema containing these fields (Could be null if top schemaIr is itself a
     *            parent schema)
     * @param schemaIr
     *            The schema to add fields form
     * @param provider
     *            to read the schema with
     * @param isParent
     *            Does the provided schemaIr represent a parent schema?
     * @param errors
     *            (Review) notify if there are any conflicts
     */
    private static void addFields(NamedListIr<SchemaFieldIr> combined, SchemaIr containingSchema,
            SchemaIr schemaIr, SchemaIrProvider provider, boolean isParent, TypecheckErrors errors) {
        // Iterate thru the parent parent schemas first so that they're listed first
        for (SchemaIr parent : schemaIr.parentSchemas().getParentSchemas(provider)) {
            if (null != parent) {
                addFields(combined, schemaIr, parent, provider, true, errors);
            }
        }

        // Iterate thru the schemaIr fields
        for (SchemaFieldIr schemaFieldIr : schemaIr.fields()) {
            // If a field exists, check that the types are the same:
            if (combined.contains(schemaFieldIr.name().getLocated())) {
                // On a name clash, the first definition keeps its slot. Any coerced replacement
                // goes into that same index, so field order does not change.
                SchemaFieldIr existing = combined.getByName(schemaFieldIr.name().getLocated());
                // If they're not equivalent, try to coerce
                if (!existing.fieldType().isEquivalent(schemaFieldIr.fieldType(), provider)) {
                    // No equivalent field type -- try to coerce
                    if ((null != schemaFieldIr.getDataType()) && null != existing.getDataType()
                            && CompleteDataType.isSimpleType(existing.getDataType())
                            && CompleteDataType.isSimpleType(schemaFieldIr.getDataType())) {

                        CompleteDataType schemaComplete = CompleteDataType.forSimpleType(schemaFieldIr.getDataType());
                        CompleteDataType existingComplete = CompleteDataType.forSimpleType(existing.getDataType());
                        // Coercion applies only when both sides are simple types. The combined
                        // field takes their common supertype.
                        CompleteDataType coerce = CompleteDataType.findSuperType(schemaComplete, existingComplete);
                        if (errors.errorIfTrue(coerce == null, existing, Msg.format(
                                "Could not coerce new field {0} of type {1} to {2}", schemaFieldIr, schemaComplete,
                                existingComplete))) {
                            // Nothing is replaced when the existing field already has the
                            // supertype.
                            if (coerce != null && existing.getDataType() != coerce.getDataType()) {
                                if (schemaFieldIr.getDataType() == coerce.getDataType()) {
                                    // The incoming field is stored as is, without the
                                    // ParentSchemaFieldIr wrapping used for new parent fields.
                                    combined.set(combined.indexOf(existing), schemaFieldIr);
                                } else {
                                    // The existing field keeps its name and location. Only its
                                    // data type is widened.
                                    SchemaFieldIr coercedField = new SchemaFieldIr(existing.getLocation());
                                    coercedField.set(existing);
                                    coercedField.dataType().set(coerce.getDataType());
                                    combined.set(combined.indexOf(existing), coercedField);
                                }
                            }
                        }
                    } else {
                        errors.error(Msg.format(
                                "Could not coerce new field {0} to existing field type because the data type is not a simple type",
                                existing.getName()));
                    }
                }
                // Either the fields were equivalent, or could be coerced into one another. Ignore
                // it.
                Msg.debug("Did not add duplicate field {0}, but it was compatible", schemaFieldIr);
            } else {
                if (isParent) {
                    // The wrapper records the schema that defines the field and the schema that
                    // inherits it. That holder is null at the top level.
                    schemaFieldIr = new ParentSchemaFieldIr(schemaFieldIr, schemaIr, containingSchema);
                }
                combined.add(schemaFieldIr);
            }
        }
    }

    /**
     * This method searches the provided {@link IrObj} for all of the {@link SchemaIr} classes
     * that are referenced and returns them as a set.
     * 
     * @param base
     *            (Review) The base object to search for schemas.
     * @param provider
     *            (Review) The {@link SchemaIrProvider} to use if any of the schemas are
     *            referenced by this object.
     * @param onlyNamed
     *            (Review) Only return the named schemas
     * @return The complete set of SchemaIr objects referenced directly or indirectly. This set is
     *         sorted in an arbitrary, but deterministic order. If onlyNamed is true, only named
     *         schemas will be returned. This list may be modified without affecting the underlying
     *         schema.
     */
    public static Set<SchemaIr> findSchemasReferencedBy(IrObj base, final SchemaIrProvider provider,
            final boolean onlyNamed) {
        // TreeSet gives the deterministic order promised above. It requires SchemaIr to be
        // comparable.
        final Set<SchemaIr> referencedSchemas = new TreeSet<SchemaIr>();

        base.visit(new BaseVisitorIr<RuntimeException>() {
            @Override
            public void acceptSchema(SchemaIr schemaIr) {
                // This schema is added before its nested schemas are visited.
                // With onlyNamed false, private schemas are collected as well.
                if (!schemaIr.isPrivateSchema() || !onlyNamed) {
                    referencedSchemas.add(schemaIr);
                }
                super.acceptSchema(schemaIr);
            }

            @Override
            public void acceptSchemaRef(SchemaReferenceIr schemaRef) {
                // The referenced schema is resolved through the provider and visited directly.
                // Schemas already collected are not visited again.
                SchemaIr schemaIr = schemaRef.getSchemaIr(provider);
                if (schemaIr != null && !referencedSchemas.contains(schemaIr)) {
                    schemaIr.visit(this);
                }
            }
        });
        return referencedSchemas;
    }

    /**
     * Look for appropriate {@link SchemaReferenceIr} under the provided irNode (including the node
     * itself), then update the schema name to the new name.
     * 
     * @param root
     *            (Review) The node to start from
     * @param oldName
     *            (Review) The old schema name
     * @param newName
     *            (Review) The new schema name
     */
    public static void updateNamedSchemaReferences(IrObj root, final String oldName, final String newName) {
        // A null old or new name leaves the tree untouched.
        if (newName != null && oldName != null) {
            BaseVisitorIr<RuntimeException> visitor = new BaseVisitorIr<RuntimeException>() {
                @Override
                public void acceptSchemaRef(SchemaReferenceIr schemaRef) {
                    // Named references are renamed but not descended into. Anonymous ones are
                    // traversed, so references inside embedded schemas are renamed too.
                    if (schemaRef.isNamed()) {
                        if (schemaRef.getSchemaName().equals(oldName)) {
                            schemaRef.setSchemaName(newName);
                        }
                    } else {
                        super.acceptSchemaRef(schemaRef);
                    }
                }
            };
            root.visit(visitor);
        }
    }

    /**
     * Look for appropriate {@link TableSchemaReferenceIr} under the provided irNode (including the
     * node itself), then update the table schema name to the new name.
     * 
     * @param root
     *            (Review) The node to start from
     * @param oldName
     *            (Review) The old table schema name
     * @param newName
     *            (Review) The new table schema name
     */
    public static void updateTableSchemaReferences(IrObj root, final String oldName, final String newName) {
        if (newName != null && oldName != null) {
            BaseVisitorIr<RuntimeException> visitor = new BaseVisitorIr<RuntimeException>() {
                @Override
                public void acceptTableSchemaRef(TableSchemaReferenceIr tableSchemaReferenceIr) {
                    // Same rule as for schema references: rename named ones, traverse anonymous
                    // ones.
                    if (tableSchemaReferenceIr.isNamed()) {
                        if (tableSchemaReferenceIr.getRefName().equals(oldName)) {
                            tableSchemaReferenceIr.setRefName(newName);
                        }
                    } else {
                        super.acceptTableSchemaRef(tableSchemaReferenceIr);
                    }
                }
            };
            root.visit(visitor);
        }
    }

    /**
     * This method recursively searches through the provided {@link SchemaIr} and its parents to
     * return a set of all the parent schema names possessed by it.
     * 
     * @param schema
     *            (Review) The schema whose parent names will be returned.
     * @param provider
     *            (Review) For retrieving schemas referenced by name.
     * @return A set of the names of all parent schemas currently linked to this schema.
     */
    public static Set<String> getAllParentSchemaNames(SchemaIr schema, final SchemaIrProvider provider) {
        final Set<String> names = new TreeSet<String>();

        schema.parentSchemas().visit(new BaseVisitorIr<RuntimeException>() {
            private final Set<String> visited = new TreeSet<String>();

            @Override
            public void acceptParentSchema(ParentSchemaIr parentSchema) {
                // Empty parent entries add no name and are not followed.
                if (!parentSchema.isEmpty()) {
                    names.add(parentSchema.getRefName());
                    super.acceptParentSchema(parentSchema);
                }
            }

            @Override
            public void acceptSchemaRef(SchemaReferenceIr schemaRef) {
                SchemaIr schemaIr = schemaRef.getSchemaIr(provider);
                // The visited check stops repeated or circular parent chains.
                if (schemaIr != null && visited.add(schemaIr.getName())) {
                    schemaIr.visit(this);
                }
            }
        });

        return names;
    }

    /**
     * This method searches the provided {@link IrObj} for any {@link SchemaReferenceIr} objects
     * that have not yet been bound to a {@link SchemaIr}, then binds them appropriately.
     * 
     * @param irObj
     *            (Review) The object to search for {@link SchemaReferenceIr} objects
     * @param provider
     *            (Review) The {@link SchemaIrProvider} to use for finding the schemas.
     */
    public static void bind(IrObj irObj, final SchemaIrProvider provider) {
        irObj.visit(new BaseVisitorIr<RuntimeException>() {
            @Override
            public void acceptSchemaRef(SchemaReferenceIr schemaRef) {
                // References that are already bound keep their binding. The default traversal runs
                // after binding.
                if (!schemaRef.isBound()) {
                    schemaRef.bind(provider);
                }
                super.acceptSchemaRef(schemaRef);
            }
        });
    }

    /**
     * Unbinds every schema reference reached. Only private references are descended into, so
     * schemas reached through named references are not walked.
     */
    public static void unbind(IrObj irObj) {
        irObj.visit(new BaseVisitorIr<RuntimeException>() {
            @Override
            public void acceptSchemaRef(SchemaReferenceIr schemaRef) {
                if (schemaRef.isBound()) {
                    schemaRef.unbind();
                }
                if (schemaRef.isPrivate()) {
                    super.acceptSchemaRef(schemaRef);
                }
            }
        });
    }

    /**
     * This method searches the provided object for any {@link SchemaReferenceIr} objects that have
     * not yet been bound, then binds them appropriately.
     * 
     * @param irObj
     *            (Review) The object to search for {@link SchemaReferenceIr} objects
     * @param schemaProvider
     *            (Review) The {@link SchemaIrProvider} to use for finding the schemas.
     * @param tsProvider
     *            (Review) The {@link TableSchemaIrProvider} to use for finding the schemas.
     */
    public static void bind(IrObj irObj, final SchemaIrProvider schemaProvider, final TableSchemaIrProvider tsProvider) {
        // Schema references are bound in their own pass, before table schema references.
        bind(irObj, schemaProvider);
        irObj.visit(new BaseVisitorIr<RuntimeException>() {
            @Override
            public void acceptTableSchemaRef(TableSchemaReferenceIr tableSchemaReferenceIr) {
                if (!tableSchemaReferenceIr.isBound()) {
                    tableSchemaReferenceIr.bind(tsProvider);
                }
                super.acceptTableSchemaRef(tableSchemaReferenceIr);
            }
        });
    }

    /**
     * This method searches the provided object for any {@link SchemaReferenceIr} objects that have
     * not yet been bound, then binds them appropriately.
     * 
     * @param irObj
     *            (Review) The object to search for {@link SchemaReferenceIr} objects
     * @param multiProvider
     *            (Review) The {@link SchemaTableSchemaIrProvider} to use for finding the schemas.
     */
    public static void bind(IrObj irObj, final SchemaTableSchemaIrProvider multiProvider) {
        // Delegate to proper method
        bind(irObj, multiProvider, multiProvider);
    }

    /**
     * This method creates an anonymous {@link SchemaIr} by copying the old {@link Schema} with the
     * relevant {@link SchemaReferenceIr}s for sub-tuples.
     * 
     * @param schema
     *            (Review) The schema to be converted
     * @return The anonymous schema copy.
     * @throws StreamBaseException
     *             (Review)
     */
    public static SchemaIr anonymize(Schema schema) throws StreamBaseException {
        SchemaIr ret = new SchemaIr(schema, SchemaIrProvider.EMPTY_SCHEMA_IR_PROVIDER);
        convertNamedSchemasToAnonymous(ret, SchemaIrProvider.EMPTY_SCHEMA_IR_PROVIDER);
        return ret;
    }

    /**
     * This method creates a copy of the provided SchemaIr node by substituting all subTuples with
     * their respective schemas.
     * 
     * @param s
     *            (Review) The schema to be anonymized.
     * @param provider
     *            (Review) A SchemaIrProvider with all the available schemas.
     * @return The new SchemaIr object with all sub-tuples anonymized.
     */
    public static SchemaIr cloneWithAnonymizedSubTuples(SchemaIr s, SchemaIrProvider provider) {
        SchemaIr ret = Util.clone(s);
        convertNamedSchemasToAnonymous(ret, provider);
        return ret;
    }

    /**
     * For all {@link SchemaReferenceIr} objects under schema, convert to anonymous by embedding
     * private copies of schemas resolved through the SchemaIrProvider.
     * 
     * @param schema
     *            (Review) The schemas to flatten.
     * @param provider
     *            (Review) for resolving the schema IRs.
     */
    public static void convertNamedSchemasToAnonymous(SchemaIr schema, final SchemaIrProvider provider) {
        // Flattening first puts inherited fields into the field list, so the visit below also
        // anonymizes tuple references that came from parents.
        flatten(schema, provider);
        schema.visit(new BaseVisitorIr<RuntimeException>() {
            private final Deque<String> stack = new ArrayDeque<String>();

            // Parent schemas are left unvisited because the flatten call above has already folded
            // their fields into each schema and cleared the list.
            @Override
            public void acceptParentSchemas(ParentSchemasIr parentSchemas) throws RuntimeException {
                // No parent schema support needed. Ignore it.
            }

            @Override
            public void acceptSchemaFieldType(SchemaFieldTypeIr schemaFieldType) throws RuntimeException {
                String tupleSchemaName = null;
                if (schemaFieldType.getDataType() == DataType.TUPLE) {
                    // The name has to be read here, before the reference is made private, because
                    // the bound schema or the reference name is the only source of it.
                    tupleSchemaName = anonymize(schemaFieldType.tupleSchemaRef());

                    /*
                     * To avoid infinite loops on recursive Schemas, check if we are already
                     * visiting this schema.
                     */
                    if (stack.contains(tupleSchemaName)) {
                        // A tuple field whose schema name is already on the stack would recurse
                        // without end, so it becomes BLOB. For a schema Node with field next of
                        // tuple Node, the first next keeps an embedded Node and the next one
                        // inside it becomes BLOB.
                        schemaFieldType.set(new SchemaFieldTypeIr(Location.NOWHERE, DataType.BLOB));
                    }
                }

                // Push and pop use the same test, so the stack stays balanced when no name was
                // found.
                if (!Util.isEmpty(tupleSchemaName)) {
                    stack.push(tupleSchemaName);
                }
                super.acceptSchemaFieldType(schemaFieldType);
                if (!Util.isEmpty(tupleSchemaName)) {
                    stack.pop();
                }
            }

            @Override
            public void acceptSchemaRef(SchemaReferenceIr schemaRef) {
                String schemaName = anonymize(schemaRef);
                if (!Util.isEmpty(schemaName)) {
                    stack.push(schemaName);
                }
                super.acceptSchemaRef(schemaRef);
                if (!Util.isEmpty(schemaName)) {
                    stack.pop();
                }
            }

            @Override
            public void acceptSchema(SchemaIr schemaIr) throws RuntimeException {
                /*
                 * Flattening combines parent schema fields with the schema's own fields before
                 * the schema is visited.
                 */
                flatten(schemaIr, provider);
                super.acceptSchema(schemaIr);
            }

            // A bound reference takes its name from the bound schema and is then made private. An
            // unbound named reference gets a clone from the provider. If the provider cannot
            // resolve it, the name is still returned for the recursion check and the reference
            // stays named. Anonymous unbound references return null.
            private String anonymize(SchemaReferenceIr schemaRef) {
                String schemaName = null;
                if (schemaRef.isBound()) {
                    schemaName = schemaRef.getBound().getName();
                    schemaRef.unbindToPrivate();
                } else if (schemaRef.isNamed()) {
                    schemaName = schemaRef.getRefName();
                    SchemaIr schemaIr = schemaRef.getSchemaIr(provider);
                    if (schemaIr != null) {
                        schemaRef.setPrivate(Util.clone(schemaIr));
                    }
                }
                return schemaName;
            }
        });
    }

    /**
     * This method will bring all fields specified in parent schemas into actual field records in
     * the operator-level schemas.
     * 
     * @param schema
     *            (Review) The schema to flatten.
     * @param provider
     *            (Review) for resolving the schema IRs.
     */
    public static void flatten(SchemaIr schema, final SchemaIrProvider provider) {
        schema.visit(new BaseVisitorIr<RuntimeException>() {
            @Override
            public void acceptSchema(SchemaIr schemaIr) throws RuntimeException {
                if (!schemaIr.parentSchemas().isEmpty()) {
                    // All fields must be read before the clear below, because reading them goes
                    // through this schema's own field list.
                    NamedListIr<SchemaFieldIr> allFields = schemaIr.getAllFields(provider);
                    schemaIr.fields().clear();
                    for (SchemaFieldIr schemaFieldIr : allFields) {
                        // Inherited fields are replaced by plain SchemaFieldIr copies, so the
                        // flattened schema has no parent-field wrappers.
                        if (schemaFieldIr instanceof ParentSchemaFieldIr) {
                            SchemaFieldIr toAdd = new SchemaFieldIr(schemaFieldIr.getLocation());
                            toAdd.set(schemaFieldIr);
                            schemaIr.fields().add(toAdd);
                        } else {
                            schemaIr.fields().add(schemaFieldIr);
                        }
                    }
                    // Parents are cleared after the copy, so a second flatten finds none and
                    // cannot add the inherited fields again.
                    schemaIr.parentSchemas().clear();
                }
                // The default traversal runs after flattening, so nested schemas are flattened
                // too.
                super.acceptSchema(schemaIr);
            }
        });
    }

    /**
     * Builds a Schema IR representation of the CSV data provided by the {@link InputStream}. The
     * initial line of data will be interpreted as a header.
     * 
     * @param stream
     *            (Review) A stream containing CSV data to be converted.
     * @param format
     *            (Review) The CSV format information.
     * @return A {@link SchemaIr} containing the fields and data types if it exists. Any conflicting
     *         information will be resolved by coercing to the data type capable of using the most
     *         specific common encoding.
     * @throws CSVParseException
     *             (Review)
     * @throws IOException
     *             (Review)
     */
    public static SchemaIr buildSchemaIrFromCSV(InputStream stream, CSV.FormatInfo format) throws CSVParseException,
            IOException {
        return buildSchemaIrFromCSV(stream, format, false);
    }

    /**
     * Builds a Schema IR representation of the CSV data provided by the {@link InputStream}.
     * 
     * @param stream
     *            (Review) A stream containing CSV data to be converted.
     * @param format
     *            (Review) The CSV format information.
     * @param skipHeader
     *            (Review) Whether or not to check the header line for column names.
     * @return A {@link SchemaIr} containing the fields and data types if it exists. Any conflicting
     *         information will be resolved by coercing to the data type capable of using the most
     *         specific common encoding.
     * @throws CSVParseException
     *             (Review)
     * @throws IOException
     *             (Review)
     */
    public static SchemaIr buildSchemaIrFromCSV(InputStream stream, CSV.FormatInfo format, boolean skipHeader)
            throws CSVParseException, IOException {

        // The reader uses the platform default charset. Closing it in the finally block also
        // closes the caller's stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try {
            String headerLine = reader.readLine();
            // An empty stream gives an empty schema. With skipHeader, a stream of one line does
            // too.
            if (headerLine == null) {
                return new SchemaIr(Location.NOWHERE);
            }
            if (skipHeader) {
                headerLine = reader.readLine();
                if (headerLine == null) {
                    return new SchemaIr(Location.NOWHERE);
                }
            }

            String[] header = CSV.readCSVLine(headerLine, format);
            // A line that names the columns is not sampled as data.
            if (!skipHeader) {
                headerLine = reader.readLine();
            }

            int lines = 0;
            DataType[] dataTypes = new DataType[header.length];
            // Sampling starts with the first data line, so at most five data lines are examined.
            while ((headerLine != null) && lines++ < 5) {
                String line = headerLine;

                String[] values = CSV.readCSVLine(line, format);
                // Extra values beyond the header width are ignored. Short rows leave the remaining
                // columns as they were.
                for (int i = 0; i < values.length && i < dataTypes.length; i++) {
                    String value = values[i];
                    // Skip over null strings
                    if (format.getNullString().equals(value)) {
                        continue;
                    }

                    DataType potentialDataType = determineDataType(value);
                    // A DOUBLE column is not narrowed back by a later integer, so "1.5" then "2"
                    // stays DOUBLE. An INT column widens to DOUBLE. Any other mix of types
                    // becomes STRING, so "x" then "2" gives STRING.
                    if (dataTypes[i] == DataType.DOUBLE && potentialDataType == DataType.INT) {
                        // Ignore the int
                    } else if (dataTypes[i] == null || dataTypes[i] == potentialDataType
                            || (dataTypes[i] == DataType.INT && potentialDataType == DataType.DOUBLE)) {
                        dataTypes[i] = potentialDataType;
                    } else {
                        dataTypes[i] = DataType.STRING;
                    }
                }

                headerLine = reader.readLine();
            }

            // Fix null data types
            for (int i = 0; i < dataTypes.length; i++) {
                // Columns that held only null strings, or had no sample, default to STRING.
                if (dataTypes[i] == null) {
                    dataTypes[i] = DataType.STRING;
                }
            }

            SchemaIrBuilder schemaBuilder = new SchemaIrBuilder();
            for (int i = 0; i < header.length; i++) {
                if (skipHeader) {
                    // With skipHeader, columns are named from one, e.g. field_1, field_2.
                    schemaBuilder.addSubField("field_" + (i + 1), dataTypes[i]);
                } else {
                    schemaBuilder.addSubField(header[i], dataTypes[i]);
                }
            }
            return schemaBuilder.getSchema();
        } finally {
            reader.close();
        }
    }

    /**
     * This method parses a {@link JSONObject} to determine the field names recursively nested in
     * it, then determines an appropriate {@link DataType} for each of these field names.
     * 
     * @param parseObj
     *            (Review) The JSON object to be parsed.
     * @return A {@link SchemaIr} which represents the fields and datatypes nested in the JSON
     *         object.
     */
    public static SchemaIr buildSchemaFromJson(Object parseObj) {
        Map<String, DataType> dataTypes = new HashMap<String, DataType>();
        if (parseObj instanceof JSONObject) {
            for (String key : ((JSONObject) parseObj).keySet()) {
                buildJsonSubfields(((JSONObject) parseObj).get(key), Util.forceValidIdentifier(key), dataTypes, false);
            }
        } else if (parseObj instanceof JSONArray) {
            String currPath = "UnnamedList";
            for (Object o : (JSONArray) parseObj) {
                // Each element restarts from the bare prefix, so elements of different kinds give
                // different keys.
                currPath = "UnnamedList";
                currPath += determineListType(o);
                buildJsonSubfields(o, currPath, dataTypes, true);
                // Marked LIST after recursion, overwriting the element's scalar type, as in
                // buildJsonSubfields.
                dataTypes.put(currPath, DataType.LIST);
            }
        }
        SchemaIrFieldNode root = extractFieldsToTree(dataTypes);
        SchemaIrBuilder schemaBuilder = new SchemaIrBuilder();
        for (SchemaIrFieldNode node : root.getChildren()) {
            schemaBuilder = addToSchemaBuilder(node, schemaBuilder);
        }

        return schemaBuilder.getSchema();
    }

    /**
     * Add the field represented by the {@link SchemaIrFieldNode} to the builder.
     * 
     * @param node
     *            (Review) The node containing field information.
     * @param schemaBuilder
     *            (Review) The builder that the fields should be added to.
     */
    private static SchemaIrBuilder addToSchemaBuilder(SchemaIrFieldNode node, SchemaIrBuilder schemaBuilder) {
        DataType type = node.dataType();
        String name = node.name();
        // A null type means the node exists only as a prefix of longer paths, i.e. a JSON object,
        // so it becomes a tuple.
        if (type == null || type == DataType.TUPLE) {
            SchemaIrBuilder tupleSchemaBuilder = new SchemaIrBuilder();
            for (SchemaIrFieldNode tupleChild : node.getChildren()) {
                addToSchemaBuilder(tupleChild, tupleSchemaBuilder);
            }
            schemaBuilder.addTupleField(name, tupleSchemaBuilder.getSchema());
        } else if (type == DataType.LIST) {
            DataType listType = parseNameForListType(name);
            if (listType == DataType.TUPLE) {
                SchemaIrBuilder listSchemaBuilder = new SchemaIrBuilder();
                for (SchemaIrFieldNode listChild : node.getChildren()) {
                    addToSchemaBuilder(listChild, listSchemaBuilder);
                }
                schemaBuilder.addListField(stripListType(name), listSchemaBuilder.getSchema());
            } else if (listType == DataType.LIST) {
                SchemaIrBuilder listSchemaBuilder = new SchemaIrBuilder();
                for (SchemaIrFieldNode listChild : node.getChildren()) {
                    listSchemaBuilder = addToSchemaBuilder(listChild, listSchemaBuilder);
                }
                // For a list of lists, the element type is the type of the field that was built
                // last for the inner list. In the {"m":[[1]]} case, that is the inner UnnamedList
                // list of INT.
                SchemaFieldIr lastFieldAdded = listSchemaBuilder.lastFieldAdded();
                schemaBuilder.addListField(stripListType(name), lastFieldAdded.fieldType());
            } else {
                schemaBuilder.addListField(stripListType(name), listType);
            }
        } else {
            schemaBuilder.addSubField(name, type);
        }
        return schemaBuilder;
    }

    /**
     * Get the list type from field names that have been modified to include a list type identifier.
     * 
     * @param name
     *            (Review) The field name which may contain a list type.
     * @return The {@link DataType} of the tuple's content.
     */
    private static DataType parseNameForListType(String name) {
        // split() drops trailing empty strings, so "a#" gives one part. A name with a second "#"
        // gives three parts. Either way the result is STRING.
        String[] split = name.split("[" + JSON_LIST_TYPE_SEPARATOR + "]");
        String s = DataType.STRING.toString();
        String i = DataType.INT.toString();
        String d = DataType.DOUBLE.toString();
        String b = DataType.BOOL.toString();
        String t = DataType.TIMESTAMP.toString();
        if (split.length == 2) {
            String raw = split[1];
            if (JSON_OBJECT.equals(raw)) {
                return DataType.TUPLE;
            } else if (JSON_ARRAY.equals(raw)) {
                return DataType.LIST;
            } else if (s.equals(raw)) {
                return DataType.STRING;
            } else if (i.equals(raw)) {
                return DataType.INT;
            } else if (d.equals(raw)) {
                return DataType.DOUBLE;
            } else if (b.equals(raw)) {
                return DataType.BOOL;
            } else if (t.equals(raw)) {
                return DataType.TIMESTAMP;
            }
        }
        return DataType.STRING;
    }

    /**
     * Remove the list indicator that every tuple in a list contains.
     * 
     * @param name
     *            (Review) The name to strip the list end from.
     * @return The tuple name without a list indicator.
     */
    private static String stripListType(String name) {
        // Only names with exactly one "#" are stripped, matching parseNameForListType.
        String[] split = name.split("[" + JSON_LIST_TYPE_SEPARATOR + "]");
        if (split.length == 2) {
            return split[0];
        }
        return name;
    }

    /**
     * Extract all of the fields stored in the map and add them to the tree. The tree will be built
     * from the root with the keys being split on '.' characters.
     * 
     * @param dataTypes
     *            (Review) A map containing the full path of the field as well as the data type of
     *            the leaf field.
     * @return A {@link SchemaIrFieldNode} representing the head of the tree.
     */
    private static SchemaIrFieldNode extractFieldsToTree(Map<String, DataType> dataTypes) {
        SchemaIrFieldNode root = new SchemaIrFieldNode("");

        // Field order in the result follows this HashMap's iteration order, not the JSON key
        // order.
        for (Map.Entry<String, DataType> entry : dataTypes.entrySet()) {
            SchemaIrFieldNode curr = root;
            String[] split = entry.getKey().split("[.]");
            DataType type = entry.getValue();

            for (int j = 0; j < split.length; j++) {
                String subField = split[j];
                SchemaIrFieldNode child = curr.getChild(subField);
                if (child == null) {
                    child = new SchemaIrFieldNode(subField);
                    curr.addChild(child);
                }
                // The type is set only at the final position in the path.
                if (j == split.length - 1) {
                    child.setType(type);
                }
                curr = child;
            }
        }
        return root;
    }

    /**
     * Add all fields that are stored in the {@link JSONObject} to the map. Their paths will be
     * '.'-separated.
     */
    private static void buildJsonSubfields(Object json, String path, Map<String, DataType> dataMap,
            boolean unnamedList) {
        if (json instanceof JSONObject) {
            JSONObject map = (JSONObject) json;
            for (String key : map.keySet()) {
                if (!Util.isValidIdentifier(key)) {
                    buildJsonSubfields(map.get(key), path + "." + Util.wrapExoticIdentifier(key), dataMap, false);
                } else {
                    buildJsonSubfields(map.get(key), path + "." + key, dataMap, false);
                }
            }
        } else if (json instanceof JSONArray) {
            JSONArray list = (JSONArray) json;
            for (Object obj : list) {
                String currPath = path;
                if (unnamedList) {
                    // Elements of a nested array need their own path segment. For {"m":[[1]]},
                    // this gives "m#JSONArray" and "m#JSONArray.UnnamedList#" plus the INT name,
                    // both LIST.
                    currPath += ".UnnamedList";
                }
                currPath += determineListType(obj);
                buildJsonSubfields(obj, currPath, dataMap, true);
                // This runs after the recursive call and overwrites the scalar type that call
                // stored under the same path. The element type is kept only in the "#" suffix of
                // the name. For {"a":[1]}, the key is "a#" plus the string form of DataType.INT,
                // and it maps to LIST.
                dataMap.put(currPath, DataType.LIST);
            }
        } else {
            dataMap.put(path, determineDataType(json));
        }
    }

    /**
     * Determine the type of the contents of a list.
     */
    private static String determineListType(Object obj) {
        if (obj instanceof JSONObject) {
            return JSON_LIST_TYPE_SEPARATOR + JSON_OBJECT;
        }
        if (obj instanceof JSONArray) {
            return JSON_LIST_TYPE_SEPARATOR + JSON_ARRAY;
        }
        // The suffix uses DataType.toString(), which is what parseNameForListType compares
        // against. Both must use the same form.
        return JSON_LIST_TYPE_SEPARATOR + determineDataType(obj);
    }

    /**
     * Determine the narrowest {@link DataType} capable of using the same encoding as a piece of
     * data. Types will be reduced according to INT -> DOUBLE -> BOOL -> TIMESTAMP -> STRING
     * 
     * @param obj
     *            (Review) The string whose type should be determined.
     * @return The {@link DataType} most appropriate to the value of the String.
     */
    private static DataType determineDataType(Object obj) {
        String value = String.valueOf(obj);
        DataType dataType = null;
        // null is checked after String.valueOf, which turns it into "null". Returning early keeps
        // that text from being parsed.
        if (obj == null) {
            return DataType.STRING;
        }
        /* All values initially start out as an INT */
        if (dataType == null) {
            dataType = DataType.INT;
        }

        if (dataType == DataType.INT) {
            try {
                // Values outside the int range, such as "3000000000", fail here and fall through
                // to DOUBLE.
                Integer.parseInt(value);
            } catch (NumberFormatException e) {
                /* If an Integer can't be found, try Double */
                dataType = DataType.DOUBLE;
            }
        }

        if (dataType == DataType.DOUBLE) {
            try {
                Double.parseDouble(value);
            } catch (NumberFormatException e) {
                /* If a Double can't be found, try Boolean */
                dataType = DataType.BOOL;
            }
        }

        if (dataType == DataType.BOOL) {
            if (!(Util.isTrueString(value) || Util.isFalseString(value))) {
                /* If Boolean can't be found, move to Timestamp */
                dataType = DataType.TIMESTAMP;
            }
        }

        if (dataType == DataType.TIMESTAMP) {
            try {
                DateFormat.getDateTimeInstance().parse(value);
            } catch (ParseException e) {
                /* Just default to string format */
                dataType = DataType.STRING;
            }
        }

        return dataType;
    }
}
