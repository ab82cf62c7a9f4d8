/*
 * AppIr is the root of an app's intermediate representation. Its constructor creates every
 * section: named lists, schema and constant containers, metadata, an error-input-stream pointer
 * and a version attribute. getChildren exposes the sections in one fixed order, and setImpl relies
 * on that order to copy one app into another slot by slot. The lookup methods search several lists
 * in a set precedence and return the first match. getOrderedBoxes runs a DependencyVisitorIr over
 * the whole app and then sorts the boxes topologically. boxLoadOrder is kept apart from the
 * children and filled only through addBoxToLoadOrder.
 */
package com.melnodor.sb.ir;

import com.google.common.collect.Iterables;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.parameters.BaseOpParamsIr;
import com.melnodor.sb.ir.parameters.JdbcDataParamsIr;
import com.melnodor.sb.ir.util.SchemaIrUtil;
import com.melnodor.sb.ir.visitor.DependencyVisitorIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Contains intermediate representation for an entire app; this is the top level owner of all
 * IR objects.
 * 
 */
public class AppIr extends BaseIr implements SchemaTableSchemaIrProvider {

    /**
     * Descriptors for each named list, passed to the matching NamedListIr constructor below; each
     * one ties a list to the element class it holds.
     */
    private static final ListDesc<InputStreamIr> INPUT_STREAMS =               ListDesc.create(InputStreamIr.class);
    private static final ListDesc<OutputStreamIr> OUTPUT_STREAMS =             ListDesc.create(OutputStreamIr.class);
    private static final ListDesc<ExtensionPointIr> EXTENSION_POINTS =         ListDesc.create(ExtensionPointIr.class);
    private static final ListDesc<ModuleRefIr> MODULE_REFS =                   ListDesc.create(ModuleRefIr.class);
    private static final ListDesc<OperatorIr> OPS =                            ListDesc.create(OperatorIr.class);
    private static final ListDesc<DataConstructIr> DATA_CONSTRUCTS =           ListDesc.create(DataConstructIr.class);
    private static final ListDesc<SchemaIr> SCHEMAS =                          ListDesc.create(SchemaIr.class);
    private static final ListDesc<ImplementsInterfaceIr> INTERFACES =          ListDesc.create(ImplementsInterfaceIr.class);
    private static final ListDesc<ErrorOutputStreamIr> ERROR_OUTPUT_STREAMS = ListDesc.create(ErrorOutputStreamIr.class);
    private static final ListDesc<WindowIr> WINDOWS =                          ListDesc.create(WindowIr.class);
    private static final ListDesc<NoteIr> NOTES =                              ListDesc.create(NoteIr.class);
    private static final ListDesc<GroupIr> GROUPS =                            ListDesc.create(GroupIr.class);
    private static final ListDesc<ModuleIr> MODULES =                          ListDesc.create(ModuleIr.class);

    /**
     * Descriptor for the app's version string; xmlAttr marks it as an XML attribute, not a child
     * element.
     */
    private static final Desc<String> VERSION =                                new  Desc<String>("version", "").xmlAttr();


    private final ModuleMetadataIr metadata;
    private final MemoryModelSettingsIr memModelSettings;
    private final AnnotationsIr annotations;
    private final NamedListIr<ImplementsInterfaceIr> interfaces;
    private final ImportsIr imports;
    private final NamedListIr<ExtensionPointIr> extPts;
    private final NamedListIr<ModuleRefIr> moduleRefs;
    private final NamedSchemasIr namedSchemas;
    private final ConstantsIr constants;
    private final ModuleParameterDefsIr moduleParams;
    private final ModuleDynamicVariablesIr moduleDynVars;
    private final NamedListIr<SchemaIr> schemas;
    private final TableSchemaIrs tableSchemas;
    private final TypeMetaDataIr typeMetaDataIr;
    private final NamedListIr<DataConstructIr> dataConstructs;
    private final NamedListIr<InputStreamIr> inputStreams;
    private final ObjPtrIr<ErrorInputStreamIr> errorInputStream;
    private final NamedListIr<WindowIr> windows;
    private final NamedListIr<OperatorIr> ops;
    private final NamedListIr<ErrorOutputStreamIr> errorOutputStreams;
    private final NamedListIr<OutputStreamIr> outputStreams;
    private final NamedListIr<NoteIr> notes;
    private final NamedListIr<GroupIr> groups;
    private final NamedListIr<ModuleIr> subModules;

    private final AttrString version;

    // not a child IrObj; records the order in which boxes were added for loading
    private List<BoxIr> boxLoadOrder; 

    /**
     * Every child is built with the same location as the app, except ConstantsIr, which takes
     * none. The error input stream is held through an ObjPtrIr pointer, so it can be empty.
     */
    public AppIr(LocatedItem location) {
        super(location);
        metadata = new ModuleMetadataIr(location);
        memModelSettings = new MemoryModelSettingsIr(location);
        annotations = new AnnotationsIr(location);
        interfaces = new NamedListIr<ImplementsInterfaceIr>(INTERFACES, location);
        imports = new ImportsIr(location);
        extPts = new NamedListIr<ExtensionPointIr>(this.EXTENSION_POINTS, location);
        moduleRefs = new NamedListIr<ModuleRefIr>(this.MODULE_REFS, location);
        namedSchemas = new NamedSchemasIr(location);
        constants = new ConstantsIr();
        moduleParams = new ModuleParameterDefsIr(location);
        moduleDynVars = new ModuleDynamicVariablesIr(location);
        schemas = new NamedListIr<SchemaIr>(this.SCHEMAS, location);
        tableSchemas = new TableSchemaIrs(location);
        typeMetaDataIr = new TypeMetaDataIr(location);
        dataConstructs = new NamedListIr<DataConstructIr>(this.DATA_CONSTRUCTS, location);
        inputStreams = new NamedListIr<InputStreamIr>(this.INPUT_STREAMS, location);
        errorInputStream = ObjPtrIr.create(location, ErrorInputStreamIr.class);
        ops = new NamedListIr<OperatorIr>(this.OPS, location);
        windows = new NamedListIr<WindowIr>(this.WINDOWS, location);
        errorOutputStreams = new NamedListIr<ErrorOutputStreamIr>(this.ERROR_OUTPUT_STREAMS, location);
        outputStreams = new NamedListIr<OutputStreamIr>(this.OUTPUT_STREAMS, location);
        notes = new NamedListIr<NoteIr>(this.NOTES, location);
        groups = new NamedListIr<GroupIr>(this.GROUPS, location);
        subModules = new NamedListIr<ModuleIr>(this.MODULES, location);

        version = new AttrString(VERSION, location);
    }

    @Override
    public List<? extends IrObj> getChildren() {
        // The order here is what setImpl pairs by index, so two AppIr instances always line up
        // slot for slot. Reordering or adding entries changes that pairing for every copy. version
        // is not a child and is copied separately.
        return children(metadata, annotations, memModelSettings, interfaces, imports, namedSchemas,
                constants, moduleParams, moduleDynVars, schemas, tableSchemas, typeMetaDataIr,
                inputStreams, errorInputStream, extPts, moduleRefs, dataConstructs,
                windows, ops, errorOutputStreams, outputStreams, notes, groups, subModules);
    }

    @Override
    protected void setImpl(IrObj other, LocatedItem location, DeepOrShallowCopy deepOrShallow)
            throws CloneNotSupportedException {
        // The cast throws ClassCastException if other is not an AppIr.
        AppIr rhs = (AppIr) other;
        List<? extends IrObj> lhsChildren = getChildren();
        List<? extends IrObj> rhsChildren = rhs.getChildren();
        // version is copied first because it is not among the children and the loop below would
        // miss it.
        version().set(rhs.version());
        // Both lists come from the same getChildren, so their sizes match for any two AppIr
        // objects; the exception only fires if that invariant is broken.
        if (lhsChildren.size() == rhsChildren.size()) {
            for (int i = 0; i < lhsChildren.size(); ++i) {
                IrObj lhsChild = lhsChildren.get(i);
                IrObj rhsChild = rhsChildren.get(i);
                // A deep copy clones each source child at the given location before set, so this
                // app ends up sharing no child objects with rhs. A shallow copy passes rhs's own
                // child to set.
                if (deepOrShallow == DeepOrShallowCopy.DEEP) {
                    rhsChild = rhsChild.clone(location);
                }
                lhsChild.set(rhsChild);
            }
        } else {
            throw new RuntimeException( "Could not set from other, number of children are different");
        }
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptApp(this);
    }
    
    /**
     * Sorts the child containers one by one. For module dynamic variables only the variables list
     * is sorted. Calling this before output gives a stable order regardless of insertion order.
     */
    public void sort() {
        metadata().sort();
        memoryModelSettings().sort();
        typeMetaDataIr.sort();
        annotations().sort();
        interfaces().sort();
        imports().sort();
        namedSchemas().sort();
        constants().sort();
        moduleDynVars().variables().sort();
        tableSchemas().sort();
        inputStreams().sort();
        extPts().sort();
        moduleRefs().sort();
        dataConstructs().sort();
        windows().sort();
        operators().sort();
        errorOutputStreams().sort();
        outputStreams().sort();
        notes().sort();
        groups().sort();
        subModules().sort();
    }

    /**
     * Returns the operator's declared type, except that a "query" operator backed by JDBC is
     * reported as "jdbc". Example: type "query" with exactly one data ref naming a data construct
     * whose dataParams is a JdbcDataParamsIr yields "jdbc". The same operator whose construct has
     * other params stays "query". A null type is returned unchanged.
     */
    public LocatedString getOperatorType(OperatorIr operatorIr) {
        LocatedString type = operatorIr.type().getLocated();
        if (type != null && "query".equals(type.getString())) {
            boolean foundDataRef = false;
            // Only a single data ref is considered; with zero or several refs foundDataRef stays
            // false and the legacy-parameter check below decides.
            if (operatorIr.dataRefs().size() == 1) {
                DataRefIr dataRef = operatorIr.dataRefs().get(0);
                if (dataRef != null) {
                    String dataRefName = dataRef.name().get();
                    DataConstructIr construct = dataConstructs().getByName(dataRefName);
                    // A matching construct sets foundDataRef even when it is not JDBC, which skips
                    // the legacy-parameter check.
                    if (construct != null) {
                        foundDataRef = true;
                        if (construct.dataParams().get() instanceof JdbcDataParamsIr) {
                            // wrap builds the result from the original located value rather than
                            // from a bare string.
                            type = LocatedString.wrap("jdbc", type);
                        }
                    }
                }
            }
            // Fallback for a query with no resolvable data construct. If the legacy params contain
            // any of these keys, the type becomes "jdbc"; for example, a legacy "sql" entry alone
            // is enough. The loop stops at the first key found.
            if (!foundDataRef && operatorIr.opParams().get() instanceof BaseOpParamsIr) {
                Map<String, LocatedString> params = 
                    ((BaseOpParamsIr) operatorIr.opParams().get()).getLegacyParams();
                String[] jdbcParams = {"sql", "jdbc-output-column", "send-null-tuple", "use-callable-statements", "result-set"};
                for (String param : jdbcParams) {
                    if (params.containsKey(param)) {
                        type = LocatedString.wrap("jdbc", type);
                        break;
                    }
                }
            }
        }
        return type;
    }
    
    public ErrorInputStreamIr getErrorInputStream() {
        return errorInputStream.get();
    }

    /**
     * Stores the given stream in the pointer slot, replacing any stream already held there.
     */
    public void setErrorInputStream(ErrorInputStreamIr errorInputStream) {
        this.errorInputStream.setReference(errorInputStream);
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.ir.SchemaTableSchemaIrProvider#getTableSchema(java.lang.CharSequence)
     */
    @Override
    public TableSchemaIr getTableSchema(CharSequence tableSchemaName) {
        return tableSchemas().getTableSchema(tableSchemaName);
    }

    /* (non-Javadoc)
     * @see com.melnodor.sb.ir.SchemaTableSchemaIrProvider#getSchemaIr(java.lang.CharSequence)
     */
    @Override
    public SchemaIr getSchemaIr(CharSequence schemaName) {
        // Named schemas take precedence: if both containers hold a schema with this name, the one
        // in namedSchemas is returned. The private schemas list is searched only on a miss.
        SchemaIr schema = namedSchemas().getSchemaIr(schemaName);
        if (schema == null) {
            schema = schemas.getByName(schemaName);
        }
        return schema;
    }

    /**
     * Gets the BoxIr which contains the given boxName; this is case sensitive.
     * @param boxName name of box to search for
     * @return the BoxIr containing the given name, or null if not found
     */
    public BoxIr getBoxByName(String boxName) {

        // Lists are searched in this order and the first match wins, so a duplicate name across
        // lists resolves to the earlier list. Windows, notes, groups and submodules are not
        // searched here.
        @SuppressWarnings("unchecked")
        NamedListIr<? extends BoxIr>[] lists = new NamedListIr[] {inputStreams(), outputStreams(),
            operators(), extPts(), moduleRefs(), dataConstructs(), errorOutputStreams() };

        for (NamedListIr<?> list : lists) {
            IrObj ret = list.getByName(boxName);
            if (ret != null)
                return (BoxIr) ret;
        }

        // The error input stream is a pointer, not a list, so it is checked last. isEmpty is
        // tested first so get() is called only when a stream is held.
        if (!errorInputStream.isEmpty() && boxName.equals(errorInputStream.get().getName())) 
            return errorInputStream.get();
        
        return null;
    }

    /**
     * Gets the containing BoxIr or WindowIr which contains the given name; this is case sensitive.
     * @param dataRef name of data construct, module reference or window to search for
     * @return the containing BoxIr or WindowIr, or null if not found
     */
    public IrObj getDataRefByName(String dataRef) {
        // Same first-match rule as getBoxByName, with precedence data constructs, then module
        // references, then windows.
        @SuppressWarnings("unchecked")
        NamedListIr<? extends IrObj>[] lists = new NamedListIr[] { dataConstructs(), moduleRefs(), windows() };
        for (NamedListIr<?> list : lists) {
            IrObj ret = list.getByName(dataRef);
            if (ret != null)
                return ret;
        }
        return null;
    }
    
    /**
     * Looks the name up in table schemas, then constants, then named schemas, taking the first
     * hit. When bindToThisApp is true, SchemaIrUtil.bind is called with whatever was found,
     * including the case where all three lookups failed.
     */
    public IrObj getExportedItem(CharSequence name, boolean bindToThisApp) {
        IrObj it = tableSchemas().getTableSchema(name);
        if (it == null)
            it = constants().getByName(name);
        if (it == null)
            it = namedSchemas().getByName(name);
        if (bindToThisApp)
            SchemaIrUtil.bind(it, this);
        return it;
    }

    // GETTERS / SETTERS BELOW -------------------------------------

    public TypeMetaDataIr typeMetaData() {
        return typeMetaDataIr;
    }

    public MemoryModelSettingsIr memoryModelSettings() {
        return memModelSettings;
    }
    
    public AnnotationsIr annotations() {
        return annotations;
    }

    public NamedListIr<ImplementsInterfaceIr> interfaces() {
        return interfaces;
    }

    public ImportsIr imports() {
        return imports;
    }

    public NamedListIr<ExtensionPointIr> extPts() {
        return extPts;
    }

    public NamedListIr<ModuleRefIr> moduleRefs() {
        return moduleRefs;
    }

    public NamedSchemasIr namedSchemas() {
        return namedSchemas;
    }
    
    public ConstantsIr constants() {
        return constants;
    }

    public ModuleParameterDefsIr moduleParams() {
        return moduleParams;
    }

    public ModuleDynamicVariablesIr moduleDynVars() {
        return moduleDynVars;
    }

    public NamedListIr<SchemaIr> schemas() {
        return schemas;
    }

    public TableSchemaIrs tableSchemas() {
        return tableSchemas;
    }

    public NamedListIr<DataConstructIr> dataConstructs() {
        return dataConstructs;
    }

    public NamedListIr<InputStreamIr> inputStreams() {
        return inputStreams;
    }

    public NamedListIr<WindowIr> windows() {
        return windows;
    }

    public NamedListIr<OperatorIr> operators() {
        return ops;
    }
    
    public ObjPtrIr<ErrorInputStreamIr> errorInputStream() {
        return errorInputStream;
    }
    
    public NamedListIr<ErrorOutputStreamIr> errorOutputStreams() {
        return errorOutputStreams;
    }

    public NamedListIr<OutputStreamIr> outputStreams() {
        return outputStreams;
    }

    public NamedListIr<NoteIr> notes() {
        return notes;
    }

    public NamedListIr<GroupIr> groups() {
        return groups;
    }

    public NamedListIr<ModuleIr> subModules() {
        return subModules;
    }

    public ModuleMetadataIr metadata() {
        return metadata;
    }

    public AttrString version() {
        return version;
    }

    /**
     * A live concatenated view over the lists, not a copy, so later list changes show through.
     * Unlike getBoxByName, it includes windows and leaves out the error input stream.
     */
    public Iterable<BoxIr> boxes() {
        return Iterables.concat(inputStreams(), extPts(), moduleRefs(), dataConstructs(),
                         windows(), operators(), outputStreams(), errorOutputStreams());
    }
    
    /**
     * Copies all boxes into a new list, then runs the dependency visitor over the whole app before
     * sorting. The dependsOn callback below queries the visitor's results, so the visit must come
     * first. Items with no dependency between them are ordered by the comparator.
     */
    public List<IrObj> getOrderedBoxes() {
        List<IrObj> ordered = new ArrayList<IrObj>();
        Iterables.addAll(ordered, boxes());
        final DependencyVisitorIr visitor = new DependencyVisitorIr(this);
        visit(visitor);
        // The analyzer answers "does dependent need dependency", which the topological sort uses
        // so that each dependency lands before the boxes that rely on it.
        Util.sortTopologically(ordered, new Util.IDependencyAnalyzer<IrObj>() {
            @Override public boolean dependsOn(IrObj dependent, IrObj dependency) {
                return visitor.doesItemDependOn(dependent, dependency);
            } }, 
            new Comparator<IrObj>() {
            @Override public int compare(IrObj lhs, IrObj rhs) {
                int ret = 0;
                // Tie-break is sort priority first, then the names compared with
                // Util.compareIgnoreCase. Each item here comes from boxes(), so both type checks
                // pass for every pair in this method.
                if (lhs instanceof BoxIr && rhs instanceof BoxIr) {
                    BoxIr lhsBox = (BoxIr)lhs;
                    BoxIr rhsBox = (BoxIr)rhs;
                    ret = lhsBox.getSortPriority().compareTo(rhsBox.getSortPriority());
                }
                if (ret == 0 && lhs instanceof NamedIrObj && rhs instanceof NamedIrObj) {
                    NamedIrObj lhsNamed = (NamedIrObj)lhs;
                    NamedIrObj rhsNamed = (NamedIrObj)rhs;
                    ret = Util.compareIgnoreCase(lhsNamed.getName(), rhsNamed.getName());
                }
                return ret;
            } });
        return ordered;
    }

    /**
     * Null until the first addBoxToLoadOrder call, so callers must handle a null result. The
     * returned list is the live field, not a copy.
     */
    public List<BoxIr> getBoxLoadOrder() {
        return boxLoadOrder;
    }

    /**
     * Creates the list on first use and appends in call order. The same box can be added more than
     * once.
     */
    public void addBoxToLoadOrder(BoxIr box) {
        if (boxLoadOrder == null)
            boxLoadOrder = new ArrayList<BoxIr>();
        boxLoadOrder.add(box);
    }

    @Override
    public String toString() {
        // Builds a labelled text dump of the sections in an order that differs from getChildren.
        // Operators appear early, and version is not included.
        StringBuilder sb = new StringBuilder();
        toStringAppend(sb, "Metadata:", metadata.properties());
        toStringAppendWithLabel(sb, "Type:", typeMetaDataIr.type());
        toStringAppendWithLabel(sb, "Fully Qualified Name:", typeMetaDataIr.fullyQualifiedName());
        
        // The three memory model settings are printed individually, each with its own label,
        // rather than as one section.
        toStringAppendWithLabel(sb, "Memory model settings-storage method: ",memModelSettings.storageMethod());
        toStringAppendWithLabel(sb, "Memory model settings-transaction isolation level: ",memModelSettings.transactionIsolationLevel());
        toStringAppendWithLabel(sb, "Memory model settings-data distribution policy: ",memModelSettings.dataDistributionPolicy());
        
        toStringAppend(sb, "Annotations:", annotations.annotations());
        toStringAppend(sb, "Suppressed Warnings:", annotations.suppressWarnings());
        
        toStringAppend(sb, "Operators:", ops);
        toStringAppend(sb, "Interfaces:", interfaces);

        toStringAppend(sb, "Imports:", imports);
        toStringAppend(sb, "Extension Points:", extPts);
        toStringAppend(sb, "Module Refs:", moduleRefs);
        toStringAppend(sb, "Named Schemas:", namedSchemas);
        toStringAppend(sb, "Constants:", constants);
        toStringAppend(sb, "Module Params:", moduleParams);
        // Only the dynamic variables themselves are printed, not the whole container.
        toStringAppend(sb, "Module Dynamic Variables:", moduleDynVars.getDynamicVariables());
        toStringAppend(sb, "Private Schemas:", schemas);
        toStringAppend(sb, "Table Schemas:", tableSchemas);
        toStringAppend(sb, "Data Constructs:", dataConstructs);
        toStringAppend(sb, "Input Streams:", inputStreams);
        // Prints the pointer holding the error input stream, not the stream obtained through
        // get().
        toStringAppend(sb, "Error Input Streams:", errorInputStream);
        toStringAppend(sb, "Windows:", windows);
        toStringAppend(sb, "Error Output Streams:", errorOutputStreams);
        toStringAppend(sb, "Output Streams:", outputStreams);
        toStringAppend(sb, "Notes:", notes);
        toStringAppend(sb, "Groups:", groups);
        toStringAppend(sb, "Submodules:", subModules);
        return sb.toString();
    }
}
