/*
 * Holds a table's row schema and its ordered list of indexes, where position 0 is the primary key
 * and each index's number equals its position. One constructor builds everything from IR: it
 * resolves the schema reference, builds the primary and secondary indexes, and reports empty or
 * duplicate secondaries to TypecheckErrors instead of throwing. The other constructor takes a
 * ready schema and index list and reads auto-increment field positions from a compiler property.
 * handleAutoIncr and rewrite replace values for those fields with an increment(...) call on a
 * per-table dynamic variable, and defineDynVars registers that variable on an App. The same IR
 * type carries the schema to and from XML.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.IndexIr;
import com.melnodor.sb.ir.SchemaReferenceIr;
import com.melnodor.sb.ir.SecondaryIndexIr;
import com.melnodor.sb.ir.TableSchemaIr;
import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The schema of a table in a StreamBase application, together with its indices.
 */
public class TableSchema implements LocatedItem {
    private final Loc<Schema> schema;
    private final List<TableIndex> indexes;
    private final String tableName;

    /**
     * Zero-based field positions in the row schema that are auto-incremented; null when no
     * property entry names this table, and possibly an empty set when every listed position was
     * out of range.
     */
    private final Set<Integer> autoIncr;

    /**
     * Index numbers come from the counter n. It is advanced for the primary and for each non-empty
     * secondary, including one later rejected as a duplicate.
     */
    public TableSchema(final TableSchemaIr tableSchema, SchemaUtil.SchemaProvider schemaProvider, ExprContext ctxt, TypecheckErrors errors) {
        final SchemaReferenceIr schemaRef = tableSchema.schemaRef();

        final Schema rowSchema = schemaRef.resolveSchema(schemaProvider, errors);
        this.indexes = new ArrayList<TableIndex>();

        this.autoIncr = null; // auto-increment is disabled for tables built from IR
        this.tableName = null;

        int n = 0;
        TableIndex primary = makeIndex(rowSchema, tableSchema.primaryIndex(), n++, ctxt, errors);
        indexes.add(primary);
        for (final SecondaryIndexIr secondaryIndex : tableSchema.secondaryIndexes()) {
            // An empty secondary index is reported with its would-be number n and the table name.
            if (errors.errorIfTrue(secondaryIndex.isEmpty(), secondaryIndex, Messages.getString("App.QT.EmptySecondaryException"), n, tableSchema.getName())) { //$NON-NLS-1$
                TableIndex secondary = makeIndex(rowSchema, secondaryIndex, n++, ctxt, errors);
                int j = 0;
                boolean dup = false;
                // Compares the new key's fields against every index accepted so far; j ends at the
                // position of the first match. For example, primary (a,b) and secondary (a,b) stop
                // at j=0, so the primary-duplicate message is used.
                for (TableIndex checkAgainst : indexes) {
                    if (secondary.getKeySchema().sameFieldsAs(checkAgainst.getKeySchema())) {
                        dup = true;
                        break;
                    }
                    ++j;
                }
                if (dup) {
                    String message = j == 0 ? Messages.getString("App.QT.SecondaryDupPrimaryException") : Messages.getString("App.QT.SecondaryDupSecondaryException"); //$NON-NLS-1$ //$NON-NLS-2$
                    errors.error(secondaryIndex, Msg.format(message, secondaryIndex.getKeyAsString()));
                } else {
                    indexes.add(secondary);
                }
            }
        }
        // The schema is wrapped with the schema reference's location, so getLocation covers where
        // it was declared.
        this.schema = Loc.wrap(rowSchema, schemaRef);
    }

    public TableSchema(Loc<Schema> schema, List<? extends TableIndex> indexes) {
        this(null, schema, indexes);
    }

    /**
     * schema must be assigned before findAutoIncr runs, because findAutoIncr reads the field count
     * from it. The asserts require index numbers to run 0,1,2,... in list order.
     */
    public TableSchema(String tableName, Loc<Schema> schema, List<? extends TableIndex> indexes) {
        assert schema != null;
        this.schema = schema;
        this.tableName = tableName;

        this.autoIncr = findAutoIncr(tableName);

        //Make a copy of the input list
        this.indexes = new ArrayList<TableIndex>();
        this.indexes.addAll(indexes);

        //Check: does it contain the primary and secondary indices
        //which are implicitly numbered by position, and do the
        //indices appear in order in the list.
        int i = 0;
        for (TableIndex ind: this.indexes) {
            assert ind.getNumber() == i;
            ++i;
        }
    }

    /**
     * The property has the form "tableName i,j,...". For a 3-field table named orders, "orders
     * 0,2" gives {0,2}, and "orders 0,5" warns about 5 and gives {0}. Any unparsable entry drops
     * the whole setting and returns null. The trailing space in the prefix test keeps table
     * "order" from matching "orders 0".
     */
    private final Set<Integer> findAutoIncr(String targetTable) {
        final String prop = CompilerProperties.getInstance().APPGEN.AUTO_INCR;
        if (prop != null) {
            if (targetTable != null && prop.startsWith(targetTable + " ")) {
                final int COUNT = schema.getValue().getFieldCount();

                final Set<Integer> ret = new HashSet<Integer>();
                try {
                    final String[] nums = prop.substring(prop.indexOf(' ') + 1).split(",");
                    for (final String st: nums) {
                        int idx = Integer.parseInt(st);
                        if (idx >= COUNT) {
                            Msg.warn(idx + " is out of bound - ignoring for auto-incr");
                        } else {
                            ret.add(idx);
                        }
                    }
                    return ret;
                } catch (Exception e) {
                    Msg.warn(e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * For table orders and field id this yields "orders__id__seed". defineDynVars and the rewrite
     * methods must agree on this name.
     */
    private static final String makeDynVarName(String tableName, String fieldName) {
        return tableName + "__" + fieldName + "__seed";
    }
    /**
     * For example "increment(orders__id__seed)", which is used as the field's value expression.
     */
    private static final String makeAutoIncrExpr(String tableName, String fieldName) {
        return "increment(" + makeDynVarName(tableName, fieldName) + ")";
    }
    /**
     * Replaces the value of each map entry whose key names an auto-increment field with the
     * increment expression, keeping the key's location. It uses the tableName field, which is only
     * set by the list-based constructor; IR-built tables return early because autoIncr is null.
     */
    public final void handleAutoIncr(NamedValueMapIr names) {
        if (autoIncr == null) {
            return;
        }
        Schema s = getSchema();
        List<LocatedString> nonLocatedNames = new LinkedList<LocatedString>();
        // Clunky but avoids "concurrent modification" exception on map being enumerated:
        for (LocatedString st : names.keySet()) {
            // Keys that are not fields of the row schema give -1 and are left unchanged.
            final int idx = s.getFieldIndex(st.getString());
            if (idx != -1 && autoIncr.contains(idx)) {
                nonLocatedNames.add(st);
            }
        }
        for (LocatedString st : nonLocatedNames) {
            names.put(st, LocatedString.wrap(makeAutoIncrExpr(tableName, st.getString()), st.getLocation()));
        }
    }

    /** Rewrite tuple value expressions for an auto-incr column, if needed. */
    public final LocatedString rewrite(String tableName, LocatedString fName, LocatedString fExpr) {
        // Uses the tableName argument, not the field. Fields that are not auto-incremented keep
        // their original expression fExpr.
        return isAutoIncr(fName.getString()) ? LocatedString.wrap(makeAutoIncrExpr(tableName, fName.getString()), fName.getLocation()) : fExpr;
    }

    /** @return true if specified field contains auto-incr index variable */
    public final boolean isAutoIncr(String fieldName) {
        return (autoIncr == null) ? false : autoIncr.contains(getSchema().getFieldIndex(fieldName));
    }

    public boolean hasAutoIncrs() {
        // Unlike getAutoIncr() != null, this is false for an empty set, such as when every listed
        // position was out of range.
        return autoIncr != null && !autoIncr.isEmpty();
    }

    /** @return set of indices for fields marked as auto-increment on this table, or null if none */
    public final Set<Integer> getAutoIncr() {
        return autoIncr;
    }

    /** Define the auto-increment column dynamic variables for this table on the specified application. */
    public final void defineDynVars(App app, String tableName, TypecheckErrors errors) {
        if (!hasAutoIncrs()) {
            return;
        }
        final Schema scm = getSchema();
        for (int i : autoIncr) {
            final Schema.Field f = scm.getField(i);

            CExpr initVal = null;
            CType type = null;
            switch (f.getDataType()) {
                case INT:
                    initVal = CValue.literal(0);
                    type = CType.INT;
                    break;
                case LONG:
                    initVal = CValue.literal((long)0);
                    type = CType.LONG;
                    break;
                case DOUBLE:
                    initVal = CValue.literal(0.0);
                    type = CType.DOUBLE;
                    break;
                default:
                    // Types other than INT, LONG and DOUBLE are reported here and skipped below,
                    // so the remaining fields are still processed.
                    errors.errorIfTrue(true, f.getLocation(), "auto-increment is not supported on type " + f.getDataType());
            }
            if (type == null) {
                continue;
            }
            final Schema.Field dynvarField = type.createField(makeDynVarName(tableName, f.getName()));
            final TupleFieldRef fieldRef =
                    new TupleFieldRef(getLocation(), app.getModuleDynamicVariableHandle(), dynvarField);

            try {
                // A failure to add the variable becomes a typecheck error at the exception's
                // location, and the loop goes on with the next field.
                app.addModuleDynamicVariable(fieldRef, initVal, true, StorageMethod.HEAP);
            } catch (StreamBaseException e) {
                errors.errorIfTrue(true, e.getLocation(), "error generating auto-increment variable");
            }

        }
    }

    /**
     * @return the row schema of the table
     */
    public Schema getSchema() {
        return Loc.unwrap(schema);
    }

    public List<? extends TableIndex> getIndexes() {
        return indexes;
    }

    /**
     * Reference to first index in list, which is implicitly the primary key.
     * @return Reference to first index in list, which is implicitly the primary key.
     */
    public TableIndex getPrimaryKey() {
        // Relies on the list being non-empty; an empty list makes List.get throw
        // IndexOutOfBoundsException.
        return indexes.get(0);
    }

    @Override
    public Location getLocation() {
        // Covers the schema's location and the union of all index locations.
        return Location.superSet(schema, Location.superSet(indexes));
    }

    /**
     * Converts the table schema into an XML string
     * @return XML representation of the table schema.
     */
    public String toXmlString() {
        // The IR gets an empty name and no location; only the schema and indexes are carried into
        // the XML.
        final TableSchemaIr ir = new TableSchemaIr(Location.NOWHERE, "", this);
        return XmlVisitorIr.toXml(ir);
    }

    /**
     * Rebuilds through the IR constructor with the builtin typecheck environment and
     * NULL_SCHEMA_PROVIDER. XML parse failures and any typecheck error both become
     * RuntimeException, the latter with the first recorded error as its cause.
     */
    public static TableSchema fromXmlString(String tableSchemaXML) {
        final TableSchemaIr ir;
        try {
            final Element elt = Xml.parseString(tableSchemaXML).getDocumentElement();
            ir = XmlVisitorIr.In.readFromElement(elt, TableSchemaIr.class);
        } catch (StreamBaseException e) {
            throw new RuntimeException("Unexpected malformed Table Schema XML", e);
        }
        final ExprContext ctxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
        TypecheckErrors errors = new TypecheckErrors();
        TableSchema ret = new TableSchema(ir, SchemaUtil.NULL_SCHEMA_PROVIDER, ctxt, errors);
        if (errors.isEmpty()) {
            return ret;
        }
        throw new RuntimeException("Unexpected malformed Table Schema parameters", errors.getFirst());
    }

    /**
     * Utility to make an instance of IndexImpl or IndexImplWithExprs.
     */
    public static TableIndex makeIndex(Schema tableSchema, List<LocatedString> fields, IndexType type, int number, boolean visible, ExprContext ctxt)
        throws TypecheckException
    {
        // Collects errors locally, then throws the first one, so callers get an exception instead
        // of an error list.
        TypecheckErrors errors = new TypecheckErrors();
        TableIndex tableIndex = makeIndex(tableSchema, fields, type, number, visible, ctxt, errors);
        errors.throwFirstError();
        return tableIndex;
    }

    public static TableIndex makeIndex(Schema tableSchema, List<LocatedString> fields, IndexType type, int number, ExprContext ctxt, TypecheckErrors errors) throws TypecheckException
    {
        return makeIndex(tableSchema, fields, type, number, true, ctxt, errors);
    }

    private TableIndex makeIndex(Schema tableSchema, IndexIr index, int number, ExprContext ctxt, TypecheckErrors errors) {
        return makeIndex(tableSchema, index.getKey(), index.indexType().get(), number, true, ctxt, errors);
    }

    /**
     * Utility to make an instance of IndexImpl or IndexImplWithExprs.
     */
    private static TableIndex makeIndex(Schema tableSchema, List<LocatedString> fields, IndexType type, int number, boolean visible, ExprContext ctxt
            , TypecheckErrors errors)
    {
        // Strips exotic-identifier quoting from each key entry while keeping its location, so the
        // field lookup below sees plain names.
        List<LocatedString> unexoticFields = new ArrayList<LocatedString>(fields.size());
        for (LocatedString field : fields) {
            unexoticFields.add(LocatedString.wrap((Util.unwrapExoticIdentifier(LocatedString.unwrap(field))), field));
        }
        fields = unexoticFields;

        // If any entry is not a simple field name, the whole index becomes an expression index
        // built from all entries.
        for (LocatedString field : fields) {
            if (!IndexImplWithExprs.isSimpleField(field)) {
                return new IndexImplWithExprs(tableSchema, fields, type, number, visible, ctxt, errors);
            }
        }

        List<Schema.Field> indexFields = new ArrayList<Schema.Field>();
        for (LocatedString f : fields) {
            try {
                // With a null tableSchema the key schema has no fields. Names that fail lookup are
                // reported at their location and left out of the key.
                if (tableSchema != null) {
                    Schema.Field field = tableSchema.getField(Loc.unwrap(f));
                    indexFields.add(field);
                }
            } catch (TupleException e) {
                errors.error(f, e.getMessage(), e);
            }
        }
        // The key schema lists the fields in key order, which sameFieldsAs relies on for duplicate
        // detection.
        Schema indSchema = new Schema(null, indexFields);
        return new IndexImpl(number, indSchema, type, visible, Location.superSet(fields));
    }

    /**
     * Compares row schema fields, then indexes pairwise by position, so the same indexes in a
     * different order count as different.
     */
    public boolean sameAs(TableSchema other) {
        if (other == this) {
            return true;
        }
        if (!other.getSchema().sameFieldsAs(this.getSchema())) {
            return false;
        }
        if (other.getIndexes().size() != this.getIndexes().size()) {
            return false;
        }
        for (int i = 0; i < this.getIndexes().size(); i++) {
            TableIndex ind1 = this.getIndexes().get(i);
            TableIndex ind2 = other.getIndexes().get(i);
            if (!ind1.sameAs(ind2)) {
                return false;
            }
        }
        return true;
    }
}
