/*
 * Models a query table at compile time. It derives a hidden schema: the visible fields plus
 * metadata fields, such as a row modification count and whatever each index adds. It keeps a
 * numbered list of indexes whose first entry is the primary index, and tracks an optional delta
 * stream that receives every change to the table. The constructor fixes the order of setup: hidden
 * schema, visible schema, the declared indexes, a metadata index, and then a new-style delta
 * stream if the IR names one. Old-style delta streams are found or created later by
 * checkDeltaStream, which runs from postProcess. A TableSchema of the visible parts is built on
 * first request and cached until the visible schema changes.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaMismatchException;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.ir.DeltaStreamPortIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base implementation of a query table: its visible and hidden schemas, its indexes
 * and its delta stream.
 */
public abstract class QueryTableImpl extends RelationImpl implements AppQueryTable{

    /**
     * Plain flag, set by setReadOnly and reported by isReadOnly; no method here consults it.
     */
    private boolean readOnly;
    /**
     * Fields users see. It must be a non-empty subset of hiddenSchema, as setVisibleSchema checks,
     * and it backs both getSchema and getVisibleSchema.
     */
    private Schema visibleSchema;
    /**
     * Predicate text stored by setReadFilter and returned unchanged by getReadFilter; it is not
     * parsed here.
     */
    protected String readFilter;


    /**
     * This stream gets all the modifications (updates/ inserts/ deletes) done to
     * this table
     */
    protected Stream deltaStream;
    /**
     * True when the IR supplies a named delta stream. In that case the constructor creates the
     * stream under that name, and checkDeltaStream expects it to exist already.
     */
    protected final boolean deltaStreamFromOutputPort;

    /**
     * A list position is the index number: entry 0 is the primary index, and addIndex renumbers
     * each new index to its position before appending it.
     */
    protected final List<TableIndex> indexList = new ArrayList<TableIndex>();

    /**
     * This tupleHandle is used to access the 'old' value of the current tuple.
     */
    protected final TupleHandle tupleHandle;
    /**
     * Expression item over the visible schema. It is null until setVisibleSchema first runs, and
     * each later call replaces it.
     */
    private TupleItem oldTupleItem;

    /** Cached table schema; null until computed or after the visible schema changes.
     */
    private TableSchema tableSchema;

    /**
     *
     * @param ownerApp
     * @param name
     * @param description
     * @param overallSchema : The base schema of the table; hidden fields required for running the table are added to it
     * @param indexes
     * @param type
     * @param errs
     * @param delta
     */
    public QueryTableImpl(App ownerApp, 
                      LocatedString name, 
                      String description, 
                      Schema overallSchema,
                      List<? extends TableIndex> indexes,
                      TableVisibility type,
                      TypecheckErrors errs,
                      DeltaStreamPortIr delta) {

        super(ownerApp, name, description, type);

        // Use the item name to get a TupleHandle
        tupleHandle = new TupleHandle("QueryTable_" + name);


        // tells if we have deltaStream in the ir
        // If yes creates the delta stream using that info
        // If not, creates the stream from the table name
        if (delta != null && !delta.stream().isEmpty()) {
            // The IR names a stream only when its optional stream value is present; an empty
            // optional takes the old-style path in checkDeltaStream.
            deltaStreamFromOutputPort = true;
        } else {
            deltaStreamFromOutputPort = false;
        }

        // With no schema the table gets no hidden or visible schema, no indexes and no delta
        // stream; only the flag above is set.
        if (overallSchema == null) {
            return;
        }
        try {
            // The hidden schema must come first, because setVisibleSchema asserts that the visible
            // fields are a subset of it. A failure is recorded in errs instead of thrown, so
            // construction goes on and the indexes are still added.
            setHiddenSchemaFromBase(overallSchema,indexes);
            setVisibleSchema(overallSchema);
        }
        catch(TypecheckException e) 
            {
                errs.error(e);
            }

        // add indices after schema is known
        Set<TableIndex> existingMetaIndices = new HashSet<TableIndex>();
        // Indexes are added in declared order. A failure for one, such as a BLOB key or a
        // duplicate, is recorded and the loop goes on; the indexes after it then shift down one
        // number, because numbers come from the list size.
        for (TableIndex ind : indexes) {

            try {
                addIndex(ind);
                if (ind.isMetaDataIndex()) existingMetaIndices.add(ind);
            } catch (StreamBaseException e) {
                errs.error(e);
            }
        }
        try {
            // The declared count is passed as the number, but addIndex renumbers the index to the
            // list's current size anyway.
            addMetadataIndex(indexes.size(), existingMetaIndices);
        } catch (StreamBaseException e) {
            errs.error(e);
        }

        if (deltaStreamFromOutputPort) {
            try {
                // This can only run now, because the stream's schema is derived from the visible
                // schema set above.
                createDeltaStream(true,delta.stream().get());
            } catch (StreamBaseException e) {
                errs.error("Error creating new style delta port", e);
            }
        }
    
    }

    /**
     * Sets the hidden schema. This is the metadata fields on top of the base schema
     * @param baseSchema - The base schema of the table.
     * @param indexes - The tableIndices of the tables.
     * @throws ApplicationValidationException
     */
    private void setHiddenSchemaFromBase(Schema baseSchema, List<? extends TableIndex> indexes)
            throws ApplicationValidationException {

        List<Schema.Field> hiddenFields = new ArrayList<Schema.Field>();

        // The row modification count field is added unless the compiler property turns it off; the
        // same property decides in addMetadataIndex whether the matching index exists.
        if (!CompilerProperties.getInstance().APPGEN.NO_ROW_MODIFY_COUNT) {
            hiddenFields.add(QueryMetaData.ROW_MODIFY_COUNT_TYPE.toField("_SB_rowModificationCount"));
        }

        // Each index appends the fields it needs to the shared list, in index order.
        for (TableIndex ind : indexes) {
            ind.addHiddenFields(hiddenFields);
        }

        // With no extra fields, the base schema object itself is reused as the hidden schema.
        if (hiddenFields.size() == 0) {
            hiddenSchema = baseSchema;
        } else {
            hiddenSchema = SchemaUtil.addFields(baseSchema, hiddenFields.toArray(new Schema.Field[hiddenFields.size()]));
        }

    }

    /**
     * Adds a metaDataIndex to the list of indices  if it does not already exist
     * @param indexNumber
     * @param existingMetaIndices
     * @throws StreamBaseException
     */
    protected void addMetadataIndex(int indexNumber, Set<? extends TableIndex> existingMetaIndices)
            throws StreamBaseException {
        // Skipped entirely when row modification counts are off, in step with
        // setHiddenSchemaFromBase.
        if (!CompilerProperties.getInstance().APPGEN.NO_ROW_MODIFY_COUNT) {
            boolean found = false;
            // For each declared metadata index, a row-modify-count metadata index with the same
            // number is built and looked up in the set, so the result depends on the index type's
            // equals. Only if no lookup matches is a new one appended.
            for (TableIndex existingIdx : existingMetaIndices) {
                TableIndex index = new IndexImpl.MetaDataIndex(existingIdx.getNumber(), Arrays.asList(MetaDataEntry.ROW_MODIFY_COUNT), getLocation());
                found |= existingMetaIndices.contains(index);
            }
            if (!found) {
                IndexImpl index = new IndexImpl.MetaDataIndex(indexNumber, Arrays.asList(MetaDataEntry.ROW_MODIFY_COUNT), getLocation());
                addIndex(index);
            }
        }
    }


    @Override
    public Schema[] getDataSchemas() {
        // The visible schema is the only data schema, so this is a one-element array.
        return new Schema[] { getSchema() };
    }

    @Override
    public TableIndex addIndex(String method, ExprContext exprContext, LocatedString ...fields) throws StreamBaseException {
        // The method name is parsed as an IndexType, with BTREE passed as the default, and the new
        // index is visible.
        return addIndex(Util.extractEnum(IndexType.class, method, IndexType.BTREE), exprContext, fields);
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * @param visibleSchema set fields visibility
     */
    @Override
    public void setVisibleSchema(Schema visibleSchema)
            throws TypecheckException {
        // An empty schema is rejected before any field changes, so the previous visible schema
        // stays in place.
        if (visibleSchema.getFieldCount() == 0) {
            throw new TypecheckException(getLocation(), MessageFormat.format(
                    "Query table {0} may not have an empty schema", getName()));
        }
        // Checked only when assertions are enabled, and only meaningful once hiddenSchema is set,
        // as the constructor ensures.
        assert getHiddenSchema().fields().containsAll(
                visibleSchema.fields()) : "visibleSchema must be a subset of the actual schema";

        this.visibleSchema = visibleSchema;
        // Create the old tuple item on first use; afterwards keep its tuple handle
        // and only change its schema.

        if(oldTupleItem == null) 
            oldTupleItem = TupleItemFactory.create(visibleSchema, "TableOldTuple_" + getName());
        else
            oldTupleItem = TupleItemFactory.create(oldTupleItem.getTupleHandle(), visibleSchema);

        // Clearing the cache makes the next getTableSchema call rebuild from the new visible
        // fields.
        tableSchema = null;   }

    @Override
    public Stream getDeltaStream() {
        return deltaStream;
    }

    /**
     * Resolves and creates
     * the delta stream for the table that
     * gets all the modifications for this table
     */
    @Override
    public List<Item> postProcess() throws TypecheckException {
        // Superclass post-processing runs first; if the delta stream check then throws, its result
        // is not returned.
        List<Item> result = super.postProcess();
        checkDeltaStream();
        return result;
    }

    /**
     * Returns the cached stream if one is set. Otherwise it looks up the stream named after the
     * table. When none exists, one is created only if forcing is on, the table is not an input and
     * the app is not an interface; otherwise null is returned. An existing stream must be an input
     * stream whose fields match one of two delta layouts, or an exception is thrown.
     */
    public Stream checkDeltaStream() throws TypecheckException {
        if (deltaStream != null) return deltaStream;
        // With the flag set, the stream is expected to have been made in the constructor, so this
        // path handles old-style streams only.
        assert(deltaStreamFromOutputPort == false) : "new style stream should have been created already";
        String deltaStreamName = App.createDeltaStreamName(getName());

        Stream dStream = getOwnerApp().getStream(deltaStreamName);


        if (dStream == null) {
            // The delta stream may be forced by a compiler property

            boolean force = CompilerProperties.getInstance().APPGEN.FORCE_TABLE_DELTA_STREAM &&
                            !isInput() && getSchema() != null &&
                            getSchema().equals(getSchema());
        
            // Interface apps never get a forced delta stream, and neither do input tables.
            if (force && !getOwnerApp().isInterface()) {
                try {
                    dStream = createDeltaStream();
                } catch (StreamBaseException e) {
                    throw new TypecheckException(getLocation(), "Unable to create delta stream",e);
                }
            } else {
                // No delta stream declared and none forced
                return null;
            }            
        }

        // Here, we know a delta stream already exists
        if (!dStream.isInputStream())
            throw new TypecheckException(dStream.getLocation(),
                                         Msg.format("delta stream {0} for table {1} is not an input stream",
                                                    dStream.getName(),
                                                    getName()));


        Schema deltaStreamSchema71 = App.create71DeltaStreamSchema(getName(), getSchema());
        Schema deltaStreamSchema = App.createDeltaStreamSchema(getName(), getSchema());

        // Fields matching either the current layout or the create71DeltaStreamSchema layout are
        // accepted; the mismatch error reports the current layout as the expected one.
        if (!dStream.getSchema().sameFieldsAs(deltaStreamSchema) && !dStream.getSchema().sameFieldsAs(deltaStreamSchema71))
            throw new SchemaMismatchException(dStream.getLocation(),
                                                     Msg.format("delta stream {0} for table {1} has invalid schema",
                                                                dStream.getName(),
                                                                getName()),
                                              deltaStreamSchema,
                                              dStream.getSchema());

        // The stream is cached only after both checks pass, so a rejected stream is looked up
        // again on the next call.
        deltaStream = dStream;
        return deltaStream;
    }

    final Stream createDeltaStream() throws StreamBaseException {
        // Old-style stream, named from the table name through App.createDeltaStreamName.
        return createDeltaStream(false,App.createDeltaStreamName(getName()));
    }

    final Stream createDeltaStream(boolean newStyle, String deltaStreamName) throws StreamBaseException {

        // The stream is created only once: if one already exists it is returned unchanged,
        // whatever arguments are given. Old-style streams are marked as explicit input streams and
        // new-style ones are not.
        if (deltaStream == null) {
            deltaStream = getOwnerApp().addStream(LocatedString.wrap(deltaStreamName, getLocation()),
                                                  App.createDeltaStreamSchema(getName(), getSchema()),
                                                  null);
            deltaStream.setExplicitInputStream(!newStyle);
            deltaStream.setLocation(getLocation());
        }
        return deltaStream;
    }


    @Override
    public TupleHandle getTupleHandle() {
        return tupleHandle;
    }


    @Override
    public TupleItem getOldTupleItem() {
        return oldTupleItem;
    }

    @Override
    public Schema getKeySchema() {
        // Both key getters read entry 0 through getPrimaryIndex, so they fail while no index has
        // been added.
        return getPrimaryIndex().getKeySchema();
    }

    @Override
    public IndexType getKeyType() {
        return getPrimaryIndex().getType();
    }

    @Override
    public Schema getSchema() {
        return visibleSchema;
    }

    @Override
    public int getIndexCount() {
        return indexList.size();
    }
    
    @Override
    public TableIndex getIndex(int i) {
        return indexList.get(i);
    }
        
    @Override
    public List<TableIndex> getIndexes() {
        return Collections.unmodifiableList(indexList);
    }
    
    @Override
    public TableIndex getPrimaryIndex() {
        // ArrayList.get throws IndexOutOfBoundsException on an empty list, for example after the
        // constructor returned early on a null schema.
        return indexList.get(0);
    }

    private void validateKeySchema(Schema keySchema) throws TypecheckException {
        for (Schema.Field field : keySchema.getFields()) {
            // One BLOB field rejects the whole index; this check runs before the duplicate checks.
            if (field.getDataType() == DataType.BLOB) {
                throw new TypecheckException(this, "A key cannot be of BLOB type");
            }
        }
    }

    
    @Override
    public void updateIndexList(TableIndex ind) throws StreamBaseException {
        // Unlike addIndex, a duplicate (same type and same key fields in the same order) is
        // skipped silently here rather than reported. The number must equal the current count,
        // which is checked only with assertions on.
        assert ind.getNumber() == getIndexCount();
        validateKeySchema(ind.getKeySchema());
        if (getIndex(ind.getType(), Arrays.asList(ind.getKeySchema().getFields())) == null) {
            indexList.add(ind.withNumber(indexList.size()));
        }
    }
    
    public TableIndex addIndex(IndexType method, boolean visible, ExprContext ctxt, LocatedString... fields) throws StreamBaseException {
        // The index is built against the visible schema and given the next free number.
        return addIndex(TableSchema.makeIndex(getSchema(), Arrays.asList(fields), method, indexList.size(), visible, ctxt));
    }
    
    /**
     * Adds the index to the list of indices
     */
    public TableIndex addIndex(TableIndex newIndex) throws StreamBaseException {
        // The order is: check the key types, renumber the index to the end of the list, reject
        // duplicates, then append.
        validateKeySchema(newIndex.getKeySchema());
        TableIndex newIndexWithNumber = newIndex.withNumber(indexList.size());
        validateNewIndex(newIndexWithNumber);
        indexList.add(newIndexWithNumber);
        return newIndex;
    }
    
    @Override
    public TableIndex addIndex(IndexType method, ExprContext ctxt, LocatedString... fields) throws StreamBaseException {
        // Indexes added through this interface method are always visible.
        return addIndex(method, true, ctxt, fields);
    }

    @Override
    public TableIndex getIndex(IndexType method, List<Schema.Field> fields){
        // Linear scan that stops at the first match. A match needs the same type, the same key
        // field count and equal fields in the same order; for example, a BTREE on (a, b) does not
        // match a request for a BTREE on (b, a), nor another type on (a, b). Returns null when
        // nothing matches.
        boolean isPresent = false;
        TableIndex ret = null;      
        for(int i = 0; i < indexList.size() && !isPresent; i++)
            {
                TableIndex index = indexList.get(i);
                if(method == index.getType() && index.getKeySchema().getFieldCount() == fields.size())
                    {
                        Schema currSchema = index.getKeySchema();
                        int fieldCount = currSchema.getFieldCount();
                        boolean allFieldsSame = true;
                        for(int j = 0; j < fieldCount && allFieldsSame; j++)
                            {
                                allFieldsSame = fields.get(j).equals(currSchema.getField(j));
                            }
                        isPresent = allFieldsSame;
                        if(allFieldsSame)
                            ret = index;    
                    }
                    
            }
                
        return ret;
    }
    
    private void validateNewIndex(TableIndex newIndex) throws StreamBaseException {
        TableIndex dupOf = getIndex(newIndex.getType(), Arrays.asList(newIndex.getKeySchema().getFields()));
        if (dupOf != null) {
            // A duplicate of entry 0 gets the primary-index message; a duplicate of any other
            // entry gets the general message.
            if (dupOf.getNumber() == 0) {
                throw new TypecheckException(newIndex, 
                                             MessageFormat.format("{0} is a duplicate of the primary index",
                                                                  newIndex.toString()));                              
            } else {
                throw new TypecheckException(newIndex, 
                            Msg.format("Duplicate index: {0} at table {1} detected, " +
                                       "StreamBase does not support duplicate indices", 
                                       newIndex.toString(),
                                       getName()));
            }
        }
    }
    
    @Override
    public TableSchema getTableSchema() {  
        if (tableSchema != null ) return tableSchema;    
        // Null while no visible schema is set, and nothing is cached in that case.
        if (getSchema() == null) return null;
        List<TableIndex> visibleIndexes = new ArrayList<TableIndex>(); 
        int i = 0;
        // The first index in the list is always kept, even a hidden one, because i is still 0 at
        // that point. Later hidden indexes are skipped and the kept ones are renumbered densely;
        // for example, [primary, hidden, visible] yields numbers 0 and 1.
        for(TableIndex ind : getIndexes()) {
            if(ind.isVisible() || i == 0) {
                visibleIndexes.add(ind.withNumber(i));
                i++;
            }
        }
        // Cached until setVisibleSchema clears it, so indexes added after this call do not appear
        // until then.
        tableSchema = new TableSchema(getName(), Loc.wrap(getSchema(), Location.NOWHERE), visibleIndexes);
        return tableSchema;
        
    }
    
    @Override
    public Schema getHiddenSchema(){
        return hiddenSchema;
    }
    
    @Override
    public Schema getVisibleSchema(){
        return visibleSchema;
    }
    @Override
    public List<MetaDataEntry> getApplicableMetaData(int operations) {
        // Every table draws from the same metadata list; only the operations value selects the
        // entries.
        return MetaDataEntry.filterEntries(MetaDataEntry.TABLE_METADATA, operations);
    }


    @Override
    public void setReadFilter(String pred) {
        readFilter = pred;
    }

    @Override
    public String getReadFilter() {
        return readFilter;
    }

    /**
     * Visible fields plus metadata fields. It is set in the constructor by
     * setHiddenSchemaFromBase, or left null when the constructor had no schema.
     */
    protected Schema hiddenSchema;

    
}
