package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaMismatchException;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.ir.DeltaStreamPortIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.runtime.App.AppAnnotation;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ImportQueryTable extends QueryTableImpl implements AppQueryTable {

    private TableSourceDefinition m_source;
    private String m_sourceTableName;
    private final StorageMethod m_storageMethod;

    private ImportQueryTable(LocatedString name,
                             App ownerApp,
                             Schema declaredSchema,
                             List<? extends TableIndex> declaredIndexes,
                             StorageMethod storageMethod,
                             TableVisibility visibility,
                             TableSourceDefinition source,
                             TypecheckErrors errors,
                             DeltaStreamPortIr delta) {
        super(ownerApp, name, null, declaredSchema, declaredIndexes, visibility, errors, delta);
        this.m_source = source;
        this.m_storageMethod = storageMethod;
    }

    /**
     * Create a hygienic import table with input/output source.
     * @param name the name of the table
     * @param ownerApp the app that owns this table
     * @param declaredSchema the schema, or null if not declared
     * @param declaredIndexes the declared indexes
     * @param storageMethod the storage type
     * @param visibility the visibility of the table
     * @param source the source definition of the table
     * @param errors the errors reported in this table
     * @param deltaStream for a hygienic module, this is the delta stream backing this input port
     * @return a new hygienic import table
     */
    public static ImportQueryTable createHygenicInputTable(LocatedString name,
                                                           App ownerApp,
                                                           Schema declaredSchema,
                                                           List<? extends TableIndex> declaredIndexes,
                                                           StorageMethod storageMethod,
                                                           TableVisibility visibility,
                                                           TableSourceDefinition source,
                                                           TypecheckErrors errors,
                                                           DeltaStreamPortIr deltaStream)
    {
        assert source != null;
        return new ImportQueryTable(name, ownerApp, declaredSchema, declaredIndexes, storageMethod, visibility, source, errors, deltaStream);
    }

    /**
     * Create a hygienic inner submodule table.
     * @param name the name of the inner table
     * @param ownerApp the app that owns this table
     * @param sourceTable the table backing this module table
     * @param bindings the schema bindings created in the app containing this table
     * @param visibility the visibility (public vs private) of this table
     * @param source the source definition of the table
     * @param errors the errors reported in this table
     * @return a new inner hygienic submodule table
     * @throws StreamBaseException if any problems are encountered with schemas
     */
    public static ImportQueryTable createHygenicSubmoduleTable(LocatedString name,
                                                               App ownerApp,
                                                               AppQueryTable sourceTable,
                                                               CapturedSchemas bindings,
                                                               TableVisibility visibility,
                                                               TableSourceDefinition source,
                                                               TypecheckErrors errors) throws StreamBaseException
    {
        assert source != null;
        // Created unbound so that schema and indexes come only from the hygienic override below.
        // m_source must be set first, because setOverrideTableHygienic asserts that the source
        // type is SUBMODULE.
        ImportQueryTable ret = createUnboundImportTable(name, ownerApp, sourceTable.getStorageMethod(), visibility, errors);
        ret.m_source = source;
        ret.setOverrideTableHygienic(sourceTable, bindings);
        return ret;
    }


    /**
     * Create an import table that takes its schema and indexes from an override table.
     * Errors while applying the override table are reported to {@code errors}.
     */
    public static ImportQueryTable createOverriddenTable(LocatedString name,
                                                         PlannableTable overrideTable,
                                                         App ownerApp,
                                                         StorageMethod storageMethod,
                                                         TableVisibility visibility,
                                                         TableSourceDefinition source,
                                                         TypecheckErrors errors,
                                                         DeltaStreamPortIr deltaStream)
    {
        assert source != null: name;
        assert overrideTable != null: name;
        ImportQueryTable importQueryTable =
            new ImportQueryTable(name,
                                 ownerApp,
                                 overrideTable.getSchema(),
                                 overrideTable.getIndexes(),
                                 storageMethod,
                                 visibility,
                                 source,
                                 errors,
                                 deltaStream);
        try {
            // A failure while applying the override is reported to errors instead of thrown, and
            // the table is still returned with the schema and indexes taken from overrideTable.
            importQueryTable.setOverrideTable(overrideTable);
        }
        catch (StreamBaseException e) {
            errors.error(e);
        }
        return importQueryTable;
    }

    /**
     * Create a new unbound import table with unknown schema
     * @param name the name of the table
     * @param ownerApp the app that owns this table
     * @param storageMethod the storage method
     * @param visibility the visibility of the table
     * @param errors the errors
     * @return a new unbound import table
     */
    public static ImportQueryTable createUnboundImportTable(LocatedString name,
                                                            App ownerApp,
                                                            StorageMethod storageMethod,
                                                            TableVisibility visibility,
                                                            TypecheckErrors errors)
    {
        // No schema, indexes, source or delta stream; m_source stays null until setTableSource or
        // a factory assigns it, and isInput returns false until then.
        return new ImportQueryTable(name, ownerApp, null, null, storageMethod, visibility, null, errors, null);
    }

    @Override
    public String getDescription()
    {
        // A null description is returned as an empty string.
        return describe() == null ? "" : describe();
    }

    @Override
    public boolean isShared()
    {
        return getVisibility().isExposed();
    }

    @Override
    public String getDataLocation()
    {
        StringBuilder dataLocation = new StringBuilder();
        // Needs m_source to be set. Produces the source type and path separated by one space.
        dataLocation.append(m_source.getType());
        dataLocation.append(" ");
        dataLocation.append(m_source.getPath());
        return dataLocation.toString();
    }

    @Override
    public boolean isDataDistributed()
    {
        return false;
    }

    @Override
    public String getDataDistributionPolicy()
    {
        return "";
    }

    @Override
    public String getDataMapperType()
    {
        return "";
    }

    @Override
    public boolean truncateOnStartup()
    {
        return false;
    }

    @Override
    public boolean truncateOnShutdown()
    {
        return false;
    }

    @Override
    public void setTruncateOnShutdown(boolean truncate)
    {
        // With assertions disabled this call does nothing, and truncateOnShutdown stays false.
        assert (false) : "not supported on ImportQueryTables";
    }

    @Override
    public AppQueryTable getDelegateAppQueryTable()
    {
        return this;
    }

    @Override
    public StorageMethod getStorageMethod() {
        return m_storageMethod;
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E
    {
        visitor.visitImportTable(this, visitContext);
    }

    @Override
    public String describeForError()
    {
        return "import query table";
    }

    public String getOverrideName() {
        return this.m_sourceTableName;
    }

    /**
     * Set the table source of a submodule table.
     * @param source the table source, used to generate code for this table at runtime. The source
     * must be of type {@link TableSourceType#SUBMODULE}
     */
    public void setTableSource(TableSourceDefinition source) {
        // Only SUBMODULE sources are accepted here, and only when assertions are enabled.
        assert source.getType() == TableSourceType.SUBMODULE;
        this.m_source = source;
    }

    public TableSourceDefinition getTableSource() {
        return this.m_source;
    }

    /**
     * Associate this input table with an override table.
     * Note: overriding tables are always taken verbatim. This means if the overriding table is hygenic, this
     * input table will (superficially) have capture
     * @param inputTable the override table for this input table
     * @throws StreamBaseException if any errors occur
     */
    public void setOverrideTable(final PlannableTable inputTable) throws StreamBaseException {

        // The hidden schema and the visible schema are both replaced verbatim from the override
        // table.
        this.hiddenSchema = inputTable.getHiddenSchema();
        setVisibleSchema(inputTable.getSchema());

        // Existing indexes are discarded, so afterwards the table holds only the override table's
        // indexes.
        this.indexList.clear();
        for (TableIndex ind : inputTable.getIndexes()) {
            this.addIndex(ind);
        }

        this.setReadFilter(inputTable.getReadFilter());
        // Assigned only after the indexes are copied, so addIndex above still takes the plain path
        // while m_sourceTableName is empty and each index is added rather than checked against
        // itself.
        this.m_sourceTableName = inputTable.getName();
    }

    /**
     * Associate this hygienic inline table with an override table of the same type of source.
     * This method alters the schema of the table so that it matches the hygienic mapping
     * of the input retained in the bindings
     * @param table the override table to associate this input table with
     * @param bindings the schema bindings for the hygienic submodule instance
     * @throws StreamBaseException if any errors occur with capture matching etc.
     */
    public void setOverrideTableHygienic(AppQueryTable table, CapturedSchemas bindings) throws StreamBaseException {
        assert this.getTableSource().getType() == TableSourceType.SUBMODULE;

        Schema outerVisible = SchemaUtil.computeOutputSchema(
                this.getLocation(), new Schema[] { table.getSchema() },
                EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT),
                bindings,
                "Output table " + table.getName());
        Schema outerHidden = SchemaUtil.computeOutputSchema(
                this.getLocation(), new Schema[] { table.getHiddenSchema() },
                EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT),
                bindings,
                "Output table " + table.getName());

        // Confirms that the computed outer schema maps back onto the source table's schema. It
        // throws before this table's schemas or indexes are changed.
        FieldMapUtil.map(
                this.getLocation(),
                outerVisible, "Original table " + table.getName(),
                table.getSchema(), "Output table " + table.getName(),
                EnumSet.of(CoercionOptions.CAPTURE_FLAT_TO_RAW),
                bindings);

        this.hiddenSchema = outerHidden;
        this.setVisibleSchema(outerVisible);

        // Each source index is rewritten from raw captured fields into this table's flat fields
        // before it is added.
        for (TableIndex ind : table.getIndexes()) {
            TableIndex newIndex = transformIndex(table.getName(), bindings, ind,
                                                 EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT), this.getLocation());
            this.addIndex(newIndex);
        }
        this.setReadFilter(table.getReadFilter());
    }

    public static TableIndex transformIndex(String tableName, CapturedSchemas bindings,
                                            TableIndex ind, EnumSet<SchemaUtil.CoercionOptions> options, Location loc)
            throws SemanticValidationException {
        // An index with no captured key fields is returned as the same instance. Otherwise a new
        // IndexImpl is built with the same number, type and visibility, the flattened key schema
        // and the given location.
        if (SchemaUtil.hasCapture(ind.getKeySchema())) {
            Schema indexVisibleSchema = SchemaUtil.computeOutputSchema(
                    loc, new Schema[] { ind.getKeySchema() },
                    options,
                    bindings,
                    "Output table " + tableName + " index " + ind.getNumber());
            TableIndex newIndex = new IndexImpl(ind.getNumber(), indexVisibleSchema, ind.getType(), ind.isVisible(), loc);
            return newIndex;
        }
        else {
            return ind;
        }
    }

    @Override
    protected void addMetadataIndex(int indexNumber, Set<? extends TableIndex> existingIndices) throws StreamBaseException {
        // Only add metadata indexes to import tables in hygienic apps.
        if(getOwnerApp().hasAnnotation(AppAnnotation.HYGIENIC))
            super.addMetadataIndex( indexNumber, existingIndices);
    }

    @Override
    public TableIndex addIndex(TableIndex newIndex) throws StreamBaseException {
        // Before an override is bound, indexes are simply added. Once m_sourceTableName is set, an
        // index must already exist with the same type and key fields; it is then returned
        // unchanged and not added again.
        if (Util.isEmpty(this.m_sourceTableName)) {
            return super.addIndex(newIndex);
        }
        if (this.getIndex(newIndex.getType(), newIndex.getKeySchema().fields()) == null) {
            throw new TypecheckException(
                this.getLocation(),
                Msg.format("Index on input table {0} does not match any index on source table {1}",
                    this.getName(),
                    this.m_sourceTableName));
        }
        return newIndex;
    }

    /**
     * Verify that this InputTable will map onto an outer table.
     * @param loc
     * @param outerTable
     * @param schemas
     * @throws StreamBaseException
     */
    void checkAsInputTable(Location loc, AppQueryTable outerTable,  CapturedSchemas schemas) throws StreamBaseException {
        try {
            checkTableSchemaCompatibility(loc,
                    outerTable.getName(), outerTable.getTableSchema(),
                    this.getName(), this.getTableSchema(),
                    schemas);

        } catch (SchemaMismatchException e) {
            // The schema mismatch is rethrown unchanged, except for a materialized window. That
            // case gets a more specific message at the outer table's location.
            if (outerTable.getOriginalItem() instanceof AppMaterializedWindow) {
                throw new TypecheckException(outerTable.getLocation(),
                        "Materialized windows may not be connected to hygienic module input tables," +
                        " because they lack visible primary indexes.");
            }
            throw e;
        }
    }

    /**
     * Checks whether a table can function under the schema of another table.
     * @param loc the locator to report errors on, may be null.
     * @param outerName the outer table, typically the one connected to the inner table
     * @param outerSchema the outer table schema
     * @param innerName the inner table
     * @param innerSchema the inner table schema
     */
    static void checkTableSchemaCompatibility(Location loc,
                                              String outerName, TableSchema outerSchema,
                                              String innerName, TableSchema innerSchema,
                                              CapturedSchemas schemas) throws TypecheckException
    {
        String outerTableName = "outer table " + outerName;
        String innerTableName = "input table " + innerName;

        // Test the visible schemas to ensure that it is possible to map to and from the outer schema to the inner.
        // The hidden schemas are not tested this way.
        FieldMapUtil.map(loc, outerSchema.getSchema(), outerTableName,
                              innerSchema.getSchema(), innerTableName,
                              EnumSet.of(CoercionOptions.CAPTURE_FLAT_TO_RAW), schemas);
        FieldMapUtil.map(loc, innerSchema.getSchema(), innerTableName,
                              outerSchema.getSchema(), outerTableName,
                              EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT), schemas);

        // The inner primary key is first expressed in the outer table's flat fields, so a captured
        // key can be compared with the outer key.
        TableIndex transformedPrimary = transformIndex(innerName, schemas, innerSchema.getPrimaryKey(), EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT), loc);
        if (!transformedPrimary.sameAs(outerSchema.getPrimaryKey())) {
            throw new SchemaMismatchException(loc,
                Msg.format("Primary index of table {0} does not match primary index of input table {1}",
                        outerName,
                        innerName),
                transformedPrimary.getKeySchema(), outerSchema.getPrimaryKey().getKeySchema());
        }
        List<? extends TableIndex> innerIndexes = innerSchema.getIndexes();
        List<? extends TableIndex> outerIndexes = outerSchema.getIndexes();
        // The inner table may have fewer indexes than the outer one, but not more. Indexes are
        // compared by position as a prefix: with 2 inner and 3 outer, inner 0 and 1 are compared
        // with outer 0 and 1, and outer 2 is ignored. This size check keeps oItr.next() from
        // running past the end.
        if (innerIndexes.size() > outerIndexes.size()) {
            throw new TypecheckException(
                Msg.format("Indexes of inner table {0} cannot be mapped to the indexes of concrete table {1}. {0} has more indexes ({2}>{3}",
                        innerName,
                        outerName,
                        innerIndexes.size(),
                        outerIndexes.size()));
        }
        Iterator<? extends TableIndex> oItr = outerIndexes.iterator();
        for (TableIndex iIndex : innerIndexes) {
            TableIndex transformedInd = transformIndex(innerName, schemas, iIndex, EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT), loc);
            if (!transformedInd.sameAs(oItr.next())) {
                throw new TypecheckException(
                    Msg.format("Input table index {0} cannot be mapped to an index in the concrete table {1}. Indexes must be specified in the same order in the input table and concrete table",
                            innerName,
                            outerName));
            }
        }
    }

    @Override
    public boolean isInput()
    {
        // source is null until it has been resolved
        return m_source != null && m_source.getType() == TableSourceType.INPUT;
    }

    @Override
    public boolean isReplicated()
    {
        return false;
    }

    @Override
    public void markReplicated()
    {
        throw new UnsupportedOperationException("Only concrete query tables are replicated.");
    }

    /**
     * Verify that the schema, primary key, and indexes of an overriding table match the
     * original placeholder table or import table.  Errors are automatically reported.
     * @param overridingRelation
     * @param errors
     */
    public void checkOverridingTable(Relation overridingRelation, TypecheckErrors errors) {
        // check schemas, complain if the overriding table isn't compatible with the placeholder table.
        Schema overrideSchema = overridingRelation.getSchema();
        Schema placeholderSchema = getVisibleSchema();

        final CapturedSchemas bindings = getOwnerApp().getModuleParseContext().getCapturedSchemaBindings();
        // In a hygienic submodule, the override must map onto the captured placeholder schema. A
        // failure is reported, but the index checks below still run.
        if(getOwnerApp().hasAnnotation(AppAnnotation.HYGIENIC) && !getOwnerApp().getModuleParseContext().isMainModule()) {
            try {
                // In hygienic module, let's check that we can map the overriding schema onto the (captured) placeholder schema.
                FieldMapUtil.map(this, overrideSchema, "outer schema", placeholderSchema, "inner schema",
                        EnumSet.of(CoercionOptions.CAPTURE_FLAT_TO_RAW), bindings);
            } catch (TypecheckException e) {
                errors.error(e);
            }
        } else {
            // Outside that case the placeholder has no capture, and field lists must match
            // exactly. A mismatch is the only error reported for this table.
            assert(!SchemaUtil.hasCapture(placeholderSchema));
            if(!placeholderSchema.sameFieldsAs(overrideSchema)) {
                errors.error(
                    new SchemaMismatchException(this,
                            Msg.format("Schema of connected table {0} does not match placeholder table {1}",
                                overridingRelation.getName(),
                                this.getName()),
                        placeholderSchema,
                        overrideSchema));
                // report only the schema mismatch
                return;
            }
        }

        AppQueryTable overridingTable = overridingRelation.getDelegateAppQueryTable();
        // Index checks run only if the lists are unequal and the metadata-tolerant comparison also
        // fails.
        if(!getIndexes().equals(overridingTable.getIndexes()) && !hackMatchIndexes(this, overridingTable)) {
            // indexes do not match, but that isn't necessarily a problem.

            if(this.getIndexCount() != overridingTable.getIndexCount()) {
                String overridingIndexes = stringifyIndexes(overridingTable);
                String importIndexes = stringifyIndexes(this);
                errors.error(this, Msg.format("Connected table {0} has {1} indexes {2} while placeholder table {3} has {4} indexes {5}",
                        overridingRelation.getName(),
                        overridingTable.getIndexCount(),
                        overridingIndexes,
                        this.getName(),
                        this.getIndexCount(),
                        importIndexes));
                // A count mismatch is reported once and stops further index checks.
                return;
            }


            for(int i = 0; i < this.getIndexCount(); i++) {
                try {
                    TableIndex overridingIndex = overridingTable.getIndex(i);
                    TableIndex importIndex = this.getIndex(i);
                    //Get the hygienic transformed input index
                    TableIndex transformedIndex = transformIndex(
                            this.getName(),
                            bindings, importIndex,
                            EnumSet.of(CoercionOptions.CAPTURE_RAW_TO_FLAT),
                            this.getLocation());

                    // Compared against the placeholder index rewritten into flat fields. The
                    // message shows the placeholder index before that rewrite.
                    if(!overridingIndex.equals(transformedIndex)) {
                        errors.error(this, Msg.format("Connected table {0} index number {1} {2} does not match placeholder table {3} index number {1} {4}",
                                overridingRelation.getName(),
                                i,
                                overridingIndex,
                                this.getName(),
                                importIndex));
                    }
                } catch (SemanticValidationException e) {
                    // A failure on one index is reported, and the remaining indexes are still
                    // checked.
                    errors.error(e);
                }
            }
        }
    }

    // TODO --- remove crude hack to tolerate changes to metadata indexes.
    // Compares the indexes of both tables position by position, up to the shorter list.
    private static boolean hackMatchIndexes(ImportQueryTable importQueryTable, AppQueryTable overridingTable) {

        // Both lists are copied because the trailing element may be removed below, and the tables'
        // own index lists must stay untouched.
        List<TableIndex> placeholderIndexes = new ArrayList<TableIndex>(importQueryTable.getIndexes());
        List<TableIndex> overridingIndexes = new ArrayList<TableIndex>(overridingTable.getIndexes());
        // Unless NO_ROW_MODIFY_COUNT is set, the last index of each table is treated as the
        // metadata index and dropped before comparing. For example, placeholder [A, B, M] against
        // overriding [A, B, C, M] becomes [A, B] against [A, B, C], and this returns true.
        if (!CompilerProperties.getInstance().APPGEN.NO_ROW_MODIFY_COUNT) {
            // the trailing metadata indexes are not compared; remove them.
            TableIndex pti = placeholderIndexes.remove(placeholderIndexes.size() - 1);
            TableIndex oti = overridingIndexes.remove(overridingIndexes.size() - 1);
            assert(pti.sameAs(oti)) : "removed metadata indexes didn't match";
        }

        // confirm the remaining indexes match exactly
        int size = Math.min(placeholderIndexes.size(), overridingIndexes.size());
        for(int i = 0; i < size; i++) {
            TableIndex pti = placeholderIndexes.get(i);
            TableIndex oti = overridingIndexes.get(i);
            if(!pti.equals(oti))
                return false;
        }
        return true;
    }

    private static String stringifyIndexes(AppQueryTable table) {
        return "[" + Util.join(", ", table.getIndexes()) + "]";
    }
}
