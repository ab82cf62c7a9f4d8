/*
 * Adapts a RuntimeTable to the PlannableTable interface so the query planner can read its schemas,
 * tuple handles, indexes and metadata. Schema, name and path answers are read live from the
 * runtime table. Indexes and the old-values tuple item are built once in the constructor. Metadata
 * tuple items are built on first request for each operations value and cached. Members that only
 * make sense for application-defined items, such as the XML element, properties, expansion,
 * traversal, owner app, describe and setting a location, throw UnsupportedOperationException
 * instead of returning placeholders.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseIllegalArgumentException;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppItemVisitor;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.IndexImpl;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.Key;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.TableVisibility;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 *  A plannable table view of a runtime table.
 */
public class RuntimePlannableTable implements PlannableTable
{
    /**
     * Backing table; every schema, name and path this class reports comes from it.
     */
    private final RuntimeTable runtimeTable;
    private final TupleHandle tupleHandle;
    /**
     * One handle shared by every metadata tuple item that getMetaDataTupleItem creates.
     */
    private final TupleHandle metadataHandle;
    /**
     * Built once from the runtime table's old-values handle, typed with the visible schema, so
     * triggers can join old values against current ones.
     */
    private final TupleItem oldTupleItem;
    /**
     * Frozen at the end of the constructor; entry 0 is what getPrimaryIndex returns.
     */
    private final List<TableIndex> indexList;
    /**
     * Keyed by the operations value passed to getMetaDataTupleItem, with one entry for each
     * distinct value seen so far.
     */
    private final Map<Integer,TupleItem> metaDataTupleItems = new HashMap<Integer,TupleItem>();
    
    @Override
    public AppQueryTable getDelegateAppQueryTable()
    {
        throw new UnsupportedOperationException("No AppQueryTable in runtime queries");
    }
    public Schema getSchema() 
    {
        // Only the visible schema is exposed here; the hidden schema is reachable only through
        // getHiddenSchema. The constructor also typechecks indexes against this schema.
        return runtimeTable.getVisibleSchema();
    }
    public TableVisibility getVisibility() 
    {
        // TODO find out if we need to do this
        return TableVisibility.NONE;
    }
    public boolean isInput() 
    {
        return false;
    }
    public TableSchema getTableSchema() 
    {
        // Has no schema name, consistent with getTableSchemaName returning null. Its indexes are
        // the list built in the constructor.
        return new TableSchema(null,
                               Loc.wrap(runtimeTable.getVisibleSchema(),Location.NOWHERE),
                               this.getIndexes());
    }
    public LocatedString getTableSchemaName() 
    {
        return null;
    }
    public Schema[] getDataSchemas() 
    {
        return new Schema[] { runtimeTable.getVisibleSchema() };
    }
    public boolean canBeTransformedIntoParallelOperator() 
    {
        return false;
    }
    public Location getLocation() 
    {
        return Location.NOWHERE;
    }
    public void setLocation(Location loc) 
    {
        throw new UnsupportedOperationException("No setting location on runtime tables");
    }
    public Element getElement() 
    {
        throw new UnsupportedOperationException("No xml element for runtime tables");
    }
    public void setElement(Element element) 
    {
        throw new UnsupportedOperationException("No setting xml element for runtime tables");
    }
    public String describe() 
    {
        throw new UnsupportedOperationException("No describe for runtime tables");
    }
    public String describeType() 
    {
        throw new UnsupportedOperationException("No describe for runtime tables");
    }
    public String getName() 
    {
        // The name is only the final component of the table's path; getFullyQualifiedPath gives
        // the whole path.
        return runtimeTable.getPath().getLastComponent();
    }
    public Object getProperty(Key key) 
    {
        throw new UnsupportedOperationException("No properties for runtime tables");
    }
    public Set getPropertyKeys() 
    {        
        throw new UnsupportedOperationException("No properties for runtime tables");
    }
    public Object setProperty(Key key, Object value) 
    {        
        throw new UnsupportedOperationException("No properties for runtime tables");
    }
    public void reset() 
    {
        throw new UnsupportedOperationException("No properties for runtime tables");
    }
    public List<Item> expand(App app) throws TypecheckException 
    {
        throw new UnsupportedOperationException("No expanding runtime tables");
    }
    public void setOriginalItem(Item original) 
    {
        throw new UnsupportedOperationException("No expanding runtime tables");
    }
    public Item getOriginalItem() 
    {
        throw new UnsupportedOperationException("No expanding runtime tables");
    }
    public boolean isOriginalItem() 
    {
        throw new UnsupportedOperationException("No expanding runtime tables");
    }
    public Item getUserVisibleItem() 
    {
        throw new UnsupportedOperationException("No expanding runtime tables");
    }
    public boolean isExported() 
    {
        return false;
    }
    public boolean isImported() 
    {
        return false;
    }
    public LocatedString getLocatedName() 
    {
        return LocatedString.wrap(getName());
    }
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> vis, O bv) throws E 
    {        
        throw new UnsupportedOperationException("No app traversal runtime tables");
    }
    public List<Item> postProcess() throws TypecheckException 
    {        
        throw new UnsupportedOperationException("No app traversal runtime tables");
    }
    public App getOwnerApp() 
    {
        throw new UnsupportedOperationException("No owner app in runtime tables");
    }
    public TupleHandle getTupleHandle() 
    {
        return tupleHandle;
    }
    public Schema getVisibleSchema() 
    {
        return runtimeTable.getVisibleSchema();
    }
    public Schema getHiddenSchema() 
    {
        return runtimeTable.getHiddenSchema();
    }
    
    public RuntimePlannableTable(RuntimeTable runtimeTable)
    {
        // Must be assigned before the index loop below, because getSchema() reads through this
        // field.
        this.runtimeTable = runtimeTable;
        this.tupleHandle = runtimeTable.getTupleHandle(); 
        // A fresh handle owned by this view, unlike tupleHandle, which is taken from the runtime
        // table.
        this.metadataHandle = new TupleHandle("RuntimePlannableTable.metadataHandle");
        this.oldTupleItem = TupleItemFactory.create(runtimeTable.getOldTupleHandle(), runtimeTable.getVisibleSchema());
        List<TableIndex> indexList = new ArrayList<TableIndex>();
        for ( RuntimeIndex rti : runtimeTable.getIndexes() ) {
            final IndexType type = rti.getType();
            final Schema keySchema = rti.getKeySchema();
            // Used only to identify the index in the constant-index error message.
            int indexNum = rti.getIndexNum();
            
            // If field names are present, the index is rebuilt and typechecked against the visible
            // schema. Otherwise an IndexImpl is made from the key schema alone and numbered by its
            // position in indexList, not by rti's index number.
            if ( rti.getIndexFields() != null ) {
                List<LocatedString> indexFields = LocUtil.mapWrap(rti.getIndexFields(), Location.NOWHERE); 
                try {
                    // Typechecking happens here, so a field name that does not resolve against the
                    // visible schema surfaces as a TypecheckException.
                    TableIndex ti = TableSchema.makeIndex(getSchema(), indexFields, type, rti.getIndexNum(), true, null);
                    indexList.add(ti);
                    // When assertions are enabled, this checks that the rebuilt key schema matches
                    // the runtime index's own key schema.
                    assert ti.getKeySchema().equals(keySchema);
                } catch (TypecheckException e) {
                    // An index that uses a constant fails here with an ExprException whose
                    // message quotes the constant; report that case with a clearer error.
                    Throwable cause = e.getCause();
                    
                    if (cause != null && cause instanceof ExprException) {
                        String message = cause.getMessage();
                        /*
                         * Split on the quotes; a message with exactly one quoted
                         * part yields the constant as the middle element.
                         */
                        String[] split = message.split("\"");
                        // For example, the message ab"c"d splits into ab, c and d, giving c.
                        // String.split drops trailing empty strings, so a message ending in the
                        // closing quote yields two parts and goes to the generic wrap below.
                        if(split.length == 3) {
                            throw new RuntimeException(
                                Msg.format("We do not support runtime tables with indices that use constants. The index \"{0}\" {1} in table \"{2}\" seems to use constant \"{3}\"",
                                    indexNum, rti.getIndexFields(),this.runtimeTable.getPath(),split[1]), e);
                        }
                    }
                    
                    // Any other typecheck failure also aborts construction, wrapped as unchecked.
                    throw new RuntimeException(e);
                }
            } else {
                /*
                 * Without index field names, build the index from the key schema alone.
                 */
                indexList.add(new IndexImpl(indexList.size(), keySchema, type, true, Location.NOWHERE));
            }
        }
        // getIndexes hands out this wrapper directly, so callers cannot add or remove indexes.
        this.indexList = Collections.unmodifiableList(indexList);
    }

    public List<MetaDataEntry> getApplicableMetaData(int operations) 
    {
        // Selects the subset of table metadata entries that apply to the given operations value.
        return MetaDataEntry.filterEntries(MetaDataEntry.TABLE_METADATA, operations);
    }

    public QueryDataParamsIr.PreloadedData getPreloadedData() {
        // Runtime tables never report preloaded data to the planner; this is always an empty
        // instance.
        return QueryDataParamsIr.PreloadedData.createEmpty();
    }

    public TupleItem getMetaDataTupleItem(int operations) 
    { 
        // Repeated calls with the same operations value return the same TupleItem instance.
        TupleItem ti = this.metaDataTupleItems.get(operations);
        if(ti == null) {
            try {
                List<Schema.Field> fields = new ArrayList<Schema.Field>(); 
                for(MetaDataEntry entry : this.getApplicableMetaData(operations)) {
                    // Each applicable entry becomes one field, named by its alias and typed by its
                    // type, in the order the filter returns them.
                    Schema.Field field = entry.getCType().toField(entry.getAlias()); 
                    fields.add(field); 
                }
                Schema etd = new Schema(null,fields); 
                // Every cached item shares metadataHandle and differs only in its schema.
                ti = TupleItemFactory.create(metadataHandle,etd); 

                // Only successful builds are cached; after a wrapped failure, the next call with
                // the same value tries again.
                this.metaDataTupleItems.put(operations, ti);
            } catch (StreamBaseIllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (ApplicationValidationException e) {
                throw new RuntimeException(e);
            }
        }
        return ti;
    }

    /**
     * The first index is treated as primary; a table with no indexes makes this throw
     * IndexOutOfBoundsException.
     */
    public TableIndex getPrimaryIndex() { return this.getIndexes().get(0); }

    public List<TableIndex> getIndexes() { return indexList; }

    public TupleItem getOldTupleItem() { return this.oldTupleItem; }

    public String getReadFilter() { return null; }

    public Path getFullyQualifiedPath() 
    { 
        // getName returns the last component of this path.
        return this.runtimeTable.getPath(); 
    }    
}
