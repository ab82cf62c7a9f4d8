package com.melnodor.sb.runtime;

import com.melnodor.sb.ControlStream;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaMismatchException;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.codegen.CGUtil;
import com.melnodor.sb.eventflow.EventFlowApplication;
import com.melnodor.sb.eventflow.ExprContextFactory;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.DeltaStreamPortIr;
import com.melnodor.sb.ir.TypeMetaDataIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.AuditError;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.ProgressMonitorWithWarnings;
import com.melnodor.sb.util.TextLocation;
import com.melnodor.sb.util.UnusedImportWarning;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

// The StreamBase Application.
// Note that an application may only be a portion of a complete
// StreamBase container application. Such unassembled application source
// may have unbound input streams and output streams.
public abstract class App implements SchemaUtil.SchemaProvider, WarningCollector, AuditErrorCollector,
        ExprContextFactory, LocatedItem {

    /**
     * Used by the constructor to tell an ordinary "<name>.<suffix>" file name from a fully scoped
     * type name.
     */
    public static final String[] STANDARD_APP_SUFFIXES = new String[] { ".sbapp", ".ssql", ".sbint", ".sbdt", };

    @Override
    public void addWarning(Warning.WarningKind kind, LocatedItem loc, String msg) {
        errors.addWarning(kind, loc, msg);
    }

    public void addWarning(Warning warning) {
        errors.addWarning(warning);
    }

    @Override
    public boolean clearWarnings() {
        return errors.clearWarnings();
    }

    @Override
    public void addAuditError(ErrorKind kind, LocatedItem location, String message) {
        errors.addAuditError(kind, location, message);
    }

    @Override
    public List<AuditError> getAuditErrors() {
        // Includes this module's errors plus, recursively, those of every sub-app of every module
        // reference.
        List<AuditError> result = new ArrayList<AuditError>(errors.getAuditErrors());
        for (ModuleReference ref : moduleReferences()) {
            for (App subApp : ref.getAllSubApps()) {
                result.addAll(subApp.getAuditErrors());
            }
        }
        return result;
    }

    @Override
    public void clearAuditErrors() {
        errors.clearAuditErrors();
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public List<Warning> getWarnings() {
        List<Warning> result = new ArrayList<Warning>(errors.getWarnings());
        for (ModuleReference ref : moduleReferences()) {
            for (App subApp : ref.getAllSubApps()) {
                // only preamble warnings are propagated from sub-apps
                result.addAll(Warning.WarningKind.newFilteredList(subApp.getWarnings(),
                        Warning.WarningKind.PREAMBLE_WARNINGS));
            }
        }
        return result;
    }

    public Object getProperty(Key key) {
        return data.get(key);
    }

    public Object setProperty(Key key, Object value) {
        return data.put(key, value);
    }

    public static final ModuleDispatchDescriptor NO_PARALLELISM = new ModuleDispatchDescriptor(Location.NOWHERE);

    private static final boolean DOT_DEBUG = true;

    /**
     * Kept in TreeMap key order, so Key needs a natural ordering. reset() clears this map.
     */
    private final Map<Key, Object> data = new TreeMap<Key, Object>();
    private InterfaceRequirements interfaceRequirements = new InterfaceRequirements();

    private final TypecheckErrors errors;

    /**
     * Always true, so doCreate throws the first recorded typecheck error at both of its checks.
     */
    private final boolean throwFirstTypecheckError = true;

    /**
     * Element i of the result is the tuple handle of streams[i]. An empty array gives an empty
     * array.
     */
    static TupleHandle[] tupleHandlesForStreams(Stream[] streams) {
        TupleHandle[] ret = new TupleHandle[streams.length];

        for (int i = 0; i < ret.length; i++) {
            ret[i] = streams[i].getTupleHandle();
        }
        return ret;
    }

    private String description;

    // This is the name of the app file (usually foo.sbapp) or empty if
    // this is an ad-hoc application.
    private final Path filename;

    /**
     * True unless the file name is exactly "<name>.<standard suffix>". For example, "foo.sbapp"
     * gives false, while "x.y.sbapp" and "a.b.Foo" give true.
     */
    private final boolean isFileNameFullyScopedTypeName;

    private StorageMethod storageMethod = CompilerProperties.getInstance().CODEGEN.DEFAULT_STORAGE_METHOD;
    private StorageMethod defaultStorageMethod = CompilerProperties.getInstance().CODEGEN.DEFAULT_STORAGE_METHOD;

    private TransactionIsolationLevel txnIsolationLevel = TransactionIsolationLevel.getDefaultValue();

    private String dataDistributionPolicy = "";

    private Optional<String> fullyQualifiedTypeName = Optional.empty();

    private TypeMetaDataIr.Type type = TypeMetaDataIr.Type.MODULE;

    // All items of this module, keyed by name, in insertion order
    protected LinkedHashMap<String, Item> items = new LinkedHashMap<String, Item>();

    // name-constant maps
    private final HashMap<String, TupleFieldRef> constants = new HashMap<String, TupleFieldRef>();

    /**
     * Used to store information about imports.
     */
    private final List<Import> imports = new ArrayList<Import>();

    /**
     * Used to store items imported from other apps for later post processing
     */
    private final List<PortableItem> importedItems = new ArrayList<PortableItem>();

    private final AppParseContext ctxt;

    private final TypecheckEnv typecheckEnv;

    // The stream from which all unconnected input ports will read.
    // Set to null if there is no such stream.
    private Stream errorInputStream = null;
    // The stream to which error ports will write.
    // Set to null if there is no such stream.
    private Stream errorOutputStream = null;

    private ModuleReference modRef = null;
    private final EnumSet<AppAnnotation> annotations = EnumSet.noneOf(AppAnnotation.class);

    /**
     * Constructs an App for the given file.
     * @param ctxt
     *            parser configuration and dependency resolution context.
     * @param filename
     *            The filename with ".sbapp" or ".ssql" extension or an empty string or null if this is an ad-hoc app.
     */
    public App(final AppParseContext ctxt, String filename, ModuleParseContext moduleParseContext)
            throws StreamBaseException {
        assert ctxt != null;
        // A null or empty filename becomes the empty path, so getFilename() never returns null.
        this.filename = Util.isEmpty(filename) ? Paths.get("") : Paths.get(filename);
        this.ctxt = ctxt;
        // filename must be assigned first. For example, "foo.sbapp" gives the handle name
        // "ModuleDynVarsfoo.sbapp".
        this.moduleDynamicVariableHandle = new TupleHandle("ModuleDynVars" + getFilename());
        this.typecheckEnv = new TypecheckEnv(ctxt.getTypecheckEnv());
        this.moduleParseContext = moduleParseContext;
        this.errors = new TypecheckErrors();

        // "foo.sbapp" splits into ["foo", "sbapp"]. Two parts and a listed suffix make it an
        // ordinary file name.
        String[] parts = this.filename.getFileName().toString().split("[.]");
        this.isFileNameFullyScopedTypeName = parts.length != 2
                || !Arrays.asList(STANDARD_APP_SUFFIXES).contains("." + parts[1]);

        // System streams exist only when the system module is parsed as the main module.
        // addInternalStream fails if any of these names is already taken.
        if (isSystemModule() && this.ctxt.isParsingMainModule()) {
            // The error stream is the implicit output stream for the error port
            this.addInternalStream(LocatedString.wrap(SystemApp.ERROR_STREAM), SystemApp.getErrorSchema());
            this.addInternalStream(LocatedString.wrap(SystemApp.CONTROL_STREAM), ControlStream.SCHEMA);
            this.addInternalStream(LocatedString.wrap(SystemApp.CONNECTIONS_STREAM), SystemApp.CONNECTIONS_SCHEMA);
            this.addInternalStream(LocatedString.wrap(SystemApp.SUBSCRIPTIONS_STREAM), SystemApp.SUBSCRIPTIONS_SCHEMA);
            this.addInternalStream(LocatedString.wrap(SystemApp.STAT_STREAM), SystemApp.STAT_SCHEMA);
        }
    }

    public App resolveModule(LocatedString name, ModuleParseContext moduleCtxt, IProgressMonitor monitor)
            throws ModuleNotFoundException, StreamBaseException {
        return getAppParseContext().resolveModule(name, moduleCtxt, monitor);
    }

    public void addOperator(final Operator op) throws StreamBaseException {
        if (items.containsKey(op.getName())) {
            throw new StreamBaseException(op, MessageFormat.format(
                    Messages.getString("App.Operator.DuplicateOperatorException"), //$NON-NLS-1$
                    op.getName()));
        }
        addItem(op);
    }

    /**
     * Returns statistics on the current application. This is defined as the
     * total of the statistics accumulated from all the app items.
     */
    public AppStats getStats() {
        AppStats stats = new AppStats();
        stats.accumulate(AppStats.getLocalStats(this));
        // Module References
        for (ModuleReference ref : moduleReferences()) {
            for (App app : ref.getAllSubApps()) {
                stats.accumulate(app.getStats());
            }
        }
        return stats;
    }

    public void addModuleReference(ModuleReference ref) throws StreamBaseException {
        // Only a ModuleReference of the same name produces this message. Other items with that
        // name are still rejected by addItem.
        if (getModuleReference(ref.getName()) != null) {
            throw new TypecheckException(ref, MessageFormat.format(
                    Messages.getString("App.ModuleRef.DuplicateModuleReferenceException"), //$NON-NLS-1$
                    ref.getName()));
        }
        addItem(ref);
    }

    /**
     * Adds a dynamic variable to the module.
     *
     * @param fieldRef
     *            the field reference of the variable.
     * @param initialValueExpression
     *            expression used to initialize the variable at load time.
     * @param storageMethod
     *            the storage method of the variable.
     * @return the dynamic variable.
     */
    public ModuleDynamicVariable addModuleDynamicVariable(TupleFieldRef fieldRef, CExpr initialValueExpression,
            StorageMethod storageMethod) throws StreamBaseException {
        return addModuleDynamicVariable(fieldRef, initialValueExpression, false, storageMethod);
    }

    /**
     * Adds a dynamic variable to the module.
     *
     * @param fieldRef
     *            the field reference of the variable.
     * @param initialValueExpression
     *            expression used to initialize the variable at load
     *            time.
     * @param createdByOperator
     *            true iff the dynamic variable is implicitly created by an
     *            operator, rather than expressly defined in source code.
     * @param storageMethod
     *            the storage method of the variable.
     * @return the dynamic variable.
     */
    public ModuleDynamicVariable addModuleDynamicVariable(
            TupleFieldRef fieldRef,
            CExpr initialValueExpression,
            boolean createdByOperator,
            StorageMethod storageMethod)
            throws StreamBaseException {

        // Check assignability of initial exp to field ref
        if (!Coercer.canCoerce(initialValueExpression.getType(), fieldRef.getType()))
            throw new TypecheckException(initialValueExpression, MessageFormat.format(
                    "Unable to assign default value {0} to variable {1} of type {2}",
                    initialValueExpression.getStringRep(),
                    fieldRef.getNameString(),
                    fieldRef.getType()));
        // Check duplicate names

        ModuleDynamicVariable dynVar =
                new ModuleDynamicVariable(
                        this,
                        fieldRef,
                        initialValueExpression,
                        createdByOperator,
                        storageMethod);
        // The name is checked only after construction because it comes from the variable object.
        if (items.containsKey(dynVar.getName())) {
            throw new StreamBaseException(MessageFormat.format(
                    Messages.getString("App.OperatorDynamicVariable.DuplicateDynamicVariableException"), //$NON-NLS-1$
                    dynVar.getName()));
        }
        addItem(dynVar);
        return dynVar;
    }

    /**
     *
     * @return the default storage method to use for tables and variables.
     */
    public StorageMethod getModuleStorageMethod() {
        return storageMethod;
    }

    public TransactionIsolationLevel getModuleTransactionIsolationLevel() {
        return txnIsolationLevel;
    }

    public String getDataDistributionPolicy() {
        return dataDistributionPolicy;
    }

    /**
     * Adds a stream with the given name to this container application.
     *
     * @param name
     *            the name of the stream to add. May not be {@code null} .
     * @param description
     *            the description the stream to add. May be {@code null} .
     */
    public Stream addStream(final LocatedString name, String description) {
        final Stream stream = new Stream(this, name, description);
        addStream(stream);
        return stream;
    }

    public enum AppAnnotation {
        HYGIENIC,
        PUBLIC_STATE
    }

    public Set<AppAnnotation> getAnnotations() {
        return annotations;
    }

    public boolean hasAnnotation(AppAnnotation anno) {
        return annotations.contains(anno);
    }

    /**
     * Add a new annotation to the annotation list, unless it's already there.
     */
    public void addAnnotation(AppAnnotation anno) {
        assert anno != null;
        annotations.add(anno);
    }

    /**
     *
     * @param storageMethod
     * the default storage method for tables and variables of this module.
     */
    protected void setModuleStorageMethod(StorageMethod storageMethod) {
        assert storageMethod != null : "null is not acceptable";
        this.storageMethod = storageMethod;
    }

    protected void setDefaultModuleStorage(StorageMethod value) {
        assert (value != null) : this;
        this.defaultStorageMethod = value;
    }

    public StorageMethod getDefaultModuleStorageMethod() {
        return defaultStorageMethod;
    }

    protected void setDataDistributionPolicy(String value) {
        // null is stored as "", so getDataDistributionPolicy never returns null.
        this.dataDistributionPolicy = (value == null) ? "" : value; //$NON-NLS-1$
    }

    /**
     *
     * @param txnIsolationLevel
     * the transaction isolation level for this module. Note that sub-modules get the transaction isolation level of their containing application.
     */
    protected void setModuleTransactionIsolationLevel(final TransactionIsolationLevel txnIsolationLevel) {
        assert txnIsolationLevel != null : "null is not acceptable";
        // A sub-module with a containing application takes that application's level, and the
        // argument is then ignored. moduleParseContext must be non-null here.
        App app = this.moduleParseContext.getContainingApplication();
        if (!isMainModule() && app != null) {
            this.txnIsolationLevel = app.getModuleTransactionIsolationLevel();
        } else {
            this.txnIsolationLevel = txnIsolationLevel;
        }
    }

    /**
     * Adds a stream with the given name and schema to this container application.
     */
    public Stream addStream(final LocatedString name, final Schema schema) throws StreamBaseException {
        return addStream(name, schema, null);
    }

    /**
     * Adds a stream with the given name, schema and description to this container application.
     */
    public Stream addStream(final LocatedString name, final Schema schema, String description)
            throws StreamBaseException {
        final Stream stream = addStream(name, description);
        stream.setSchema(name, schema);
        return stream;
    }

    public Window addWindow(LocatedString name, Loc<WindowTypes> type, LocatedString size, LocatedString advance)
            throws StreamBaseException {
        final Window spec = new Window(this, name, type, size, advance);
        if (items.containsKey(spec.getName())) {
            throw new StreamBaseException(MessageFormat.format(
                    Messages.getString("App.Window.DuplicateWindowException"), spec.getName())); //$NON-NLS-1$
        }
        addItem(spec);
        return spec;
    }

    /**
     * Adds a system defined (internal) stream to this application. The stream
     * will be flagged as internally generated. The stream will
     * also be tagged as an explicit output stream so that it is accessible at
     * runtime via normal mechanisms.
     */
    private Stream addInternalStream(LocatedString name, Schema schema) throws StreamBaseException {
        // Internal streams are flagged as explicit output, so getOutputStreams(true) lists them.
        // The schema is registered before the stream.
        Stream stream = new Stream(this, name);
        stream.setSchema(schema);
        stream.setInternallyGenerated(true);
        stream.setExplicitOutputStream(true);
        addSchema(schema, name);
        addStream(stream);
        return stream;
    }

    protected void addStream(final Stream stream) {
        // A duplicate is recorded as an error instead of thrown. The stream is added only when
        // errorIfTrue reports no error.
        if (getErrors().errorIfTrue(items.containsKey(stream.getName()), stream,
                MessageFormat.format(Messages.getString("App.Stream.DuplicateStreamException"), stream.getName()))) {
            try {
                addItem(stream);
            } catch (StreamBaseException e) {
                // not a duplicate, since that was checked above
                getErrors().error(e);
            }
        }
    }

    /**
     * Add a schema to this application. Fails if an item with the schema's
     * name already exists.
     */
    public void addSchema(final Schema schema, LocatedItem loc) throws StreamBaseException {
        // Fails with the given location when any item, of any kind, already uses the schema's
        // name.
        final SchemaItem sc = new SchemaItem(this, schema, loc);

        if (items.containsKey(schema.getName())) {
            throw new StreamBaseException(loc, MessageFormat.format(
                    Messages.getString("App.Schema.DuplicateSchemaException"), //$NON-NLS-1$
                    schema.getName()));
        }
        typecheckEnv.addAnonSchema(schema);
        addItem(sc);
    }

    public NamedSchemaItem addNamedSchema(final Schema schema, LocatedItem loc) throws StreamBaseException {
        return addNamedSchema(schema, loc, null);
    }

    public NamedSchemaItem addNamedSchema(final Schema schema, LocatedItem loc, TupleHandle handle) throws StreamBaseException {
        // check for duplicate named schema
        if (schema.getName() == null) {
            throw new StreamBaseException(loc, "Named-schemas must have a name but got none");
        }
        if (DataType.forName(schema.getName()) != null) {
            throw new StreamBaseException(loc, MessageFormat.format("Illegal schema name: {0}", schema.getName())); //$NON-NLS-1$
        }
        if (items.containsKey(schema.getName())) {
            throw new StreamBaseException(MessageFormat.format(
                    Messages.getString("App.Schema.DuplicateSchemaException"), //$NON-NLS-1$
                    schema.getName()));
        }
        final NamedSchemaItem sc = new NamedSchemaItem(this, schema, loc, handle);
        // A named schema is also registered as a constant so that expressions can refer to it by
        // name.
        typecheckEnv.addNamedSchema(schema.getName(), schema);
        constants.put(schema.getName(), sc.getReference());
        addItem(sc);
        return sc;
    }

    /**
     * Add a TableSchemaItem to this application. This is the central point for
     * adding new TableSchemas.
     */
    public TableSchemaItem addTableSchema(final LocatedString name, final TableSchema scm, String description)
            throws TypecheckException {
        TableSchemaItem it = new TableSchemaItem(this, name, scm, description);
        addItem(it);
        return it;
    }

    /**
     * Checks run in order: identifier validity, duplicate name, dependence on a running module
     * instance (an error), then non-static evaluation (only a warning). A null handle leaves the
     * tuple handle to the ConstantItem default.
     */
    public ConstantNamedSchemaItem addConstant(LocatedString name, CExpr expr, TupleHandle handle)
            throws StreamBaseException {
        if (!Util.isValidIdentifier(name)) {
            throw new StreamBaseException(name.getLocation(), MessageFormat.format("Illegal constant name: {0}",
                    Util.quote(name))); //$NON-NLS-1$
        }
        if (items.containsKey(Loc.unwrap(name))) {
            throw new StreamBaseException(name.getLocation(), MessageFormat.format("Duplicate constant name: {0}",
                    name)); //$NON-NLS-1$
        }

        if (expr.isModuleInstanceRequired()) {
            throw new TypecheckException(expr.getLocation(), MessageFormat
                    .format(
                            "Expression {0} may not be used for a constant because it relies on information" +
                                    " in an active StreamBase module.  Try using a dynamic variable instead.", //$NON-NLS-1$
                            expr));
        }

        if (!expr.isStaticallyEvaluatable()) {
            addWarning(Warning.WarningKind.CONSTANT_NOT_STATIC, expr.getLocation(), MessageFormat
                    .format(
                            "Expression {0} may have unpredictable behavior when used as a constant because its" +
                                    " value cannot be calculated at compile time."
                                    + "  It will be evaluated when the container is started.", //$NON-NLS-1$
                            expr));
        }
        ConstantItem it;
        if (handle != null) {
            it = new ConstantItem(this, name, expr, handle);
        } else {
            it = new ConstantItem(this, name, expr);
        }
        addItem(it);
        constants.put(Loc.unwrap(name), it.getReference());
        return it;
    }

    /**
     * Replaces an existing item of the same name with a new constant. A replacement must keep the
     * declared type of the old constant. When no handle is given, the old constant's tuple handle
     * is reused, and a fresh default handle is used only when nothing was replaced.
     */
    public void overrideConstant(LocatedString name, CExpr expr, TupleHandle handle) throws TypecheckException {
        if (!Util.isValidIdentifier(name)) {
            throw new TypecheckException(name.getLocation(), MessageFormat.format("Illegal constant name: {0}",
                    Util.quote(name))); //$NON-NLS-1$
        }

        // The old item is taken out of the map before the checks below.
        String unwrappedName = Loc.unwrap(name);
        Item old = null;
        if (items.containsKey(unwrappedName)) {
            old = items.remove(unwrappedName);
        }

        if (expr.isModuleInstanceRequired()) {
            throw new TypecheckException(expr.getLocation(), MessageFormat
                    .format(
                            "Expression {0} may not be used for a constant because it relies on information" +
                                    " in an active StreamBase module.  Try using a dynamic variable instead.", //$NON-NLS-1$
                            expr));
        }
        if (!expr.isStaticallyEvaluatable()) {
            addWarning(Warning.WarningKind.CONSTANT_NOT_STATIC, expr.getLocation(), MessageFormat
                    .format(
                            "Expression {0} may have unpredictable behavior when used as a constant because its" +
                                    " value cannot be calculated at compile time."
                                    + "  It will be evaluated when the container is started.", //$NON-NLS-1$
                            expr));
        }

        ConstantItem origConst = (ConstantItem) old;
        if (old != null && !origConst.expr.getType().equals(expr.getType())) {
            throw new TypecheckException(expr.getLocation(),
                    MessageFormat.format("Constant named {0}, which was declared with type {1},"
                            + " cannot be overriden with expression {2} of type {3}.",
                            name, origConst.expr.getType(), expr.getStringRep(), expr.getType()));
        }
        ConstantItem it;
        if (handle != null) {
            it = new ConstantItem(this, name, expr, handle);
        }
        else if (old != null) {
            it = new ConstantItem(this, name, expr, origConst.handle);
        }
        else {
            it = new ConstantItem(this, name, expr);
        }
        addItem(it);
        constants.put(unwrappedName, it.getReference());
    }

    public boolean hasConstant(String name) {
        return constants.containsKey(name);
    }

    public void addData(final Data data) throws StreamBaseException {
        if (items.containsKey(data.getName())) {
            throw new StreamBaseException(
                    MessageFormat.format(Messages.getString("App.DuplicateDataConstructException"), data.getName()));
        }
        addItem(data);
    }

    // Moves an already added item to the front of the item order
    protected void moveItemToFrontBecauseIKnowBest(Item item) {
        // Asserts that the item was registered under its own name. A LinkedHashMap cannot insert
        // at the front, so the map is rebuilt with the item first and all others after it in their
        // old order. The cost is linear in the item count.
        Item oldItem = items.remove(item.getName());
        assert oldItem == item;

        LinkedHashMap<String, Item> oldItems = items;
        items = new LinkedHashMap<String, Item>();
        items.put(item.getName(), item);
        items.putAll(oldItems);
    }

    /**
     * Central registration point. An item without a location takes the innermost pushed location,
     * a name already present is rejected, and an item whose expand() returns a list is never
     * stored itself: each expanded item is tagged with it as original and added recursively in its
     * place. An operator is wired to its input and output streams, and a SchemaItem's schema is
     * registered with the typecheck environment.
     */
    public void addItem(final Item item) throws TypecheckException {

        // The call-stack location, if any, is the last option
        if (!this.locations.isEmpty() && item.getLocation() == null) {
            item.setLocation(this.locations.peek());
        }

        // Checked before expand() so that the expansions of a duplicate item are never added.
        if (items.containsKey(item.getName())) {
            throw new TypecheckException(item.getLocation(),
                    MessageFormat
                            .format("An element named \"{0}\" already exists", item.getName())); //$NON-NLS-1$
        }

        if (item instanceof Operator) {
            Operator op = (Operator) item;
            assert op.getTypecheckInfo() != null;
        }

        List<Item> expandedItems = item.expand(this);
        // A null result means no expansion. An empty list means the item contributes nothing to
        // the map at all.
        if (expandedItems != null) {
            for (Item expandedItem : expandedItems) {
                expandedItem.setOriginalItem(item);
                addItem(expandedItem);
            }
        } else {
            // Checked again because expand() was handed this App and may have added items itself.
            // By the time put() reports an old mapping, the new item has already replaced it.
            if (items.put(item.getName(), item) != null) {
                throw new TypecheckException(
                        item.getLocatedName(),
                        MessageFormat
                                .format("An element named {0} already exists", item.getName())); //$NON-NLS-1$
            }

            if (item instanceof Operator) {
                Operator op = (Operator) item;

                assert op.getTypecheckInfo() != null;

                // update streams with new targets
                for (int i = 0; i < op.getInputCount(); i++) {
                    Stream stream = op.getInput(i).getStream();
                    if (stream != null) {
                        stream.addTarget(op.getInput(i));
                    }
                }

                // update streams with new sources, with sanity check for
                // multiply-driven streams
                TypecheckInfo ti = op.getTypecheckInfo();
                for (int i = 0; i < op.getOutputCount(); i++) {
                    Stream stream = op.getOutput(i).getStream();
                    if (stream != null) {
                        // The schema is captured before setSchema, because a mismatch is fatal
                        // only when the stream had no schema yet.
                        Schema oldSchema = stream.getSchema();
                        Schema newSchema = ti.getOutputSchema(i);
                        try {
                            stream.setSchema(op, newSchema);
                        } catch (SchemaMismatchException ex) {
                            // A stream without a previous schema is rethrown; a stream that already
                            // had a schema gets a recorded error instead, so the operator is still added.
                            if (oldSchema == null) {
                                throw ex;
                            } else {
                                errors.error(item, "Output schema does not match the schema of the arc attached to that port", ex);
                            }
                        }

                        // A stream may have only one source, so a second operator writing to the
                        // same stream is rejected here, after its schema was applied.
                        if (stream.getSource() != null) {
                            throw new TypecheckException(
                                    item.getLocation(),
                                    MessageFormat.format(
                                            Messages.getString("App.Operator.RedefinesStreamException"), //$NON-NLS-1$
                                            item.getUserVisibleItem().getName(),
                                            stream.getName()));
                        }
                        stream.setSource(op.getOutput(i));
                    }
                }
            } else if (item instanceof SchemaItem) {
                Schema schema = ((SchemaItem) item).getSchema();
                typecheckEnv.addAnonSchema(schema);
            }
        }
    }

    @SuppressWarnings("unchecked")
    // The cast is safe because we check type before casting
    private <T extends Item> T getItem(CharSequence name, Class<T> c) {
        if (name == null) {
            return null;
        }
        Item i = items.get(name.toString());

        if (i instanceof PortableItem) {
            ((PortableItem) i).markUsed();
        }
        if (c.isInstance(i)) {
            return (T) i;
        } else {
            return null;
        }
    }

    public Data getData(CharSequence name) {
        return getItem(name, Data.class);
    }

    public Relation getRelation(CharSequence name) {
        return getItem(name, Relation.class);
    }

    public Operator getOperator(CharSequence name) {
        return getItem(name, Operator.class);
    }

    public ModuleReference getModuleReference(CharSequence name) {
        return getItem(name, ModuleReference.class);
    }

    public Box getBox(String name) {
        return getItem(name, Box.class);
    }

    /**
     * Gets the named schema associated with the provided name.
     * @param name
     *            the schema name being checked.
     * @return the schema associated with such a name; {@code null} if none could
     *         be found.
     */
    public Schema getNamedSchema(CharSequence name) {
        if (name == null)
            return null;
        NamedSchemaItem nsc = getItem(name, NamedSchemaItem.class);
        if (nsc != null)
            return nsc.schema;
        return null;
    }

    public Schema getSchema(CharSequence name) {
        if (Util.isEmpty(name))
            return null;
        SchemaItem sc = getItem(name, SchemaItem.class);
        if (sc != null) {
            return sc.getSchema();
        } else {
            return getNamedSchema(name);
        }
    }

    public List<Schema> getNamedSchemas() {
        List<NamedSchemaItem> items = items(NamedSchemaItem.class);
        List<Schema> res = new ArrayList<Schema>(items.size());
        for (NamedSchemaItem i : items) {
            res.add(i.schema);
        }
        return res;
    }

    public Schema getSchemaByHash(ByteString hash) {
        return typecheckEnv.getSchemaByHash(hash.getBytes());
    }

    /**
     * Gets the stream with the given name.
     * @param name
     *            the name of the stream to lookup.
     * @return the {@link Stream} instance with such a name; null if none could
     *         be found.
     */
    public Stream getStream(CharSequence name) {
        return getItem(name, Stream.class);
    }

    /**
     * @return a list of all constants. This list includes both constants that are scoped to
     * this App instance and also those imported from other modules.
     */
    public List<ConstantItem> getConstants() {
        return items(ConstantItem.class);
    }

    /**
     * @return a list of all implements declarations included in the module.
     */
    public List<ImplementsItem> getImplements() {
        return items(ImplementsItem.class);
    }
    /**
     * @return dynamic variable with the given name.  Note that this does not do a deep
     * search into nested modules; it only finds dynamic variables immediately in the current
     * module.
     */
    public ModuleDynamicVariable getModuleDynamicVariable(String name) {
        return getItem(name, ModuleDynamicVariable.class);
    }

    /**
     * @return list of all dynamic variables in the module.  Note that this does not do a deep
     * search into nested modules; it only finds dynamic variables immediately in the current
     * module.
     */
    public List<ModuleDynamicVariable> getModuleDynamicVariables() {
        return items(ModuleDynamicVariable.class);
    }

    /**
     * Variables created by operators are left out. Fields follow item insertion order in a schema
     * named "dynvars".
     */
    public Schema getModuleDynamicVariablesSchema() {
        List<ModuleDynamicVariable> vars = items(ModuleDynamicVariable.class);
        List<com.melnodor.sb.Schema.Field> fields = new ArrayList<Schema.Field>(vars.size());
        for (ModuleDynamicVariable var : vars) {
            if (!var.isCreatedByOperator()) {
                fields.add(new Schema.Field(var.getName(), var.getType().createCompleteDataType()));
            }
        }
        return new Schema("dynvars", fields);
    }

    /**
     * @return the specified window definition in the module.
     */
    public Window getWindow(CharSequence name) {
        return getItem(name, Window.class);
    }

    /**
     * @return an immutable collection of all elements in the module.
     */
    public Collection<Item> items() {
        // This is a read-only view, so later additions show through it.
        return Collections.unmodifiableCollection(items.values());
    }

    /**
     * @return all unique original items; each expanded item is replaced by the item it
     * was expanded from.
     */
    public Collection<Item> originalItems() {
        // Each item is replaced by the root of its original-item chain. First-seen order is kept,
        // so an item expanded into A1 and A2 appears once, where A1 was.
        LinkedHashSet<Item> ret = new LinkedHashSet<Item>();
        Iterator iterator = items().iterator();
        while (iterator.hasNext()) {
            Item i = (Item) iterator.next();
            while (i.getOriginalItem() != null) {
                i = i.getOriginalItem();
            }
            if (!ret.contains(i)) {
                ret.add(i);
            }
        }
        return ret;
    }

    /**
     * @return a list of all elements in the application that are instances of
     *         the specified class.
     */
    public <T extends Item> List<T> items(Class<T> itemClass) {
        List<T> ret = new ArrayList<T>();
        for (Item i : items.values()) {
            if (itemClass.isInstance(i)) {
                ret.add(itemClass.cast(i));
            }
        }
        // This is a snapshot taken at call time and cannot be modified.
        return Collections.unmodifiableList(ret);
    }

    public List<Operator> operators() {
        return items(Operator.class);
    }

    public List<SchemaItem> schemas() {
        return items(SchemaItem.class);
    }

    public List<ModuleDynamicVariable> moduleDynamicVariables() {
        return items(ModuleDynamicVariable.class);
    }

    public List<Stream> streams() {
        return items(Stream.class);
    }

    public List<AppQueryTable> tables() {
        return items(AppQueryTable.class);
    }

    public List<Box> boxes() {
        return items(Box.class);
    }

    public List<ModuleReference> moduleReferences() {
        return items(ModuleReference.class);
    }

    public List<Data> datas() {
        return items(Data.class);
    }

    public boolean intermediateStreamDequeueEnabled() {
        return ctxt.isIntermediateStreamDequeueEnabled() ||
                CompilerProperties.getInstance().CODEGEN.INTERMEDIATE_STREAM_DEQUEUE;
    }

    /**
     * Used by addItem to supply default locations. Every pushLocation must be matched by a
     * popLocation.
     */
    private final Stack<Location> locations = new Stack<Location>();
    /**
     * Finds an item with the specified name, which may be a dotted path.
     */
    public Item getItem(CharSequence name) {
        return getItem(new com.melnodor.sb.util.Path(name.toString()));
    }

    /**
     * Every component before the last must name a ModuleReference, each looked up in the sub-app
     * of the previous one. For "a.b.c", "a" is found here, "b" in a's sub-app, and "c" in b's
     * sub-app. A missing intermediate reference yields null.
     */
    public Item getItem(final com.melnodor.sb.util.Path path) {
        if (path == null) {
            return null;
        } else if (path.isSingleComponent()) {
            return getItem(path.toString(), Item.class);
        } else {
            // Implement getItem path semantics... For example, for
            // motinoToMp3.transcodeToMp3.calculateBitRate
            // ... where the intermediate paths "motionToMp3" and
            // "transcodeToMp3" must be references to modules.
            ModuleReference mref = getModuleReference(path.getFirstComponent());

            return mref == null ? null : mref.getSubApp().getItem(path.getAllButFirstComponent());
        }
    }

    /**
     * @return true if the source is in XML format.
     */
    public static boolean isXML(final CharSequence sbapp) {
        // Leading whitespace is skipped, and only a first visible '<' counts as XML. Empty or
        // all-whitespace text returns false, so doCreate treats it as StreamSQL.
        int i = 0;
        while (i < sbapp.length() && Character.isWhitespace(sbapp.charAt(i)))
            i++;

        if (i < sbapp.length() && sbapp.charAt(i) == '<')
            return true;
        else
            return false;
    }

    /**
     * Constructs test App; Intended for co-located test use only, not for lib
     * or external test.
     */
    public static App createForTest(CharSequence sbapp, String topLevelFileName) throws StreamBaseException {
        return create(
                new RunnableText(sbapp, topLevelFileName),
                new AppParseContext(null, TypecheckEnv.createTestTypecheckEnv()),
                new ModuleParseContext(14),
                ProgressMonitorWithWarnings.nullMonitor(),
                true);
    }

    /**
     * Constructs App object for given source
     * @param sbapp
     *            the application source to be loaded and typechecked.
     * @param sbappFilename
     *            the filename with ".sbapp" or ".ssql" extension or an empty string or {@code null} if this is an ad-hoc app.
     */
    public static App create(CharSequence sbapp, CharSequence sbappFilename, final AppParseContext ctxt,
            ModuleParseContext moduleCtxt, IProgressMonitor monitor) throws StreamBaseException {
        // A null filename is passed through as null to RunnableText.
        return create(new RunnableText(sbapp, sbappFilename != null ? sbappFilename.toString() : null), ctxt,
                moduleCtxt, monitor, true);
    }

    public static App create(CharSequence sbapp, CharSequence sbappFilename, final AppParseContext ctxt,
            ModuleParseContext moduleCtxt, IProgressMonitor monitor, boolean validateInterfaceRequirements)
            throws StreamBaseException {
        return create(new RunnableText(sbapp, sbappFilename != null ? sbappFilename.toString() : null), ctxt,
                moduleCtxt, monitor, validateInterfaceRequirements);
    }

    /**
     * Without the flag, interface requirements are validated.
     */
    public static App create(RunnableText sbapp, final AppParseContext ctxt, ModuleParseContext moduleCtxt,
            IProgressMonitor monitor) throws StreamBaseException {
        return doCreate(sbapp, ctxt, moduleCtxt, false, monitor, true);
    }
    public static App create(RunnableText sbapp, final AppParseContext ctxt, ModuleParseContext moduleCtxt,
            IProgressMonitor monitor, boolean validateInterfaceRequirements) throws StreamBaseException {
        return doCreate(sbapp, ctxt, moduleCtxt, false, monitor, validateInterfaceRequirements);
    }

    static App doCreate(RunnableText sbapp,
            final AppParseContext ctxt,
            ModuleParseContext moduleCtxt,
            boolean justExtractParameterDefinitions,
            IProgressMonitor monitor)
            throws StreamBaseException {
        return doCreate(sbapp, ctxt, moduleCtxt, justExtractParameterDefinitions, monitor, true);
    }

    /**
     * Parses text as EventFlow XML or as StreamSQL, then post-processes and validates it. The
     * thread's context class loader is switched to the typecheck environment's loader for the
     * whole parse, and the finally block restores it on normal return, early return and exceptions
     * alike.
     */
    private static App doCreate(RunnableText sbapp,
            final AppParseContext ctxt,
            ModuleParseContext moduleCtxt,
            boolean justExtractParameterDefinitions,
            IProgressMonitor monitor, boolean validateInterfaceRequirements)
            throws StreamBaseException {

        // Progress is split 10 to 90 out of 100. setWorkRemaining still reserves the 90 when
        // substitution is skipped.
        final int PARAM_SUBST_WORK = 10;
        final int APP_CONSTRUCTION_WORK = 90;
        final int TOTAL_PROGRESS = PARAM_SUBST_WORK + APP_CONSTRUCTION_WORK;

        final ClassLoader initialContextClassLoader = Thread.currentThread().getContextClassLoader();
        App app;
        final SubMonitor progress = SubMonitor.convert(monitor, TOTAL_PROGRESS);
        // Parameter references stay unexpanded when only parameter definitions are extracted,
        // since the values may not be known yet.
        if (!justExtractParameterDefinitions) {
            // If we are not only extracting parameter definitions, perform substitution at this point.
            sbapp = new ModuleParameterSubstitution(sbapp,
                    moduleCtxt.getContainerScopeParameterValues(),
                    moduleCtxt.getModuleScopeParameterValues(),
                    ctxt).expandModuleParameterReferences(progress.newChild(PARAM_SUBST_WORK));
        }
        progress.setWorkRemaining(APP_CONSTRUCTION_WORK);
        try {
            Thread.currentThread().setContextClassLoader(ctxt.getTypecheckEnv().getClassLoader());

            if (isXML(sbapp.getText())) {
                Document doc = Xml.parseString(sbapp.getText());
                Element appElement = doc.getDocumentElement();
                // A modification document must be <modify> whose element returned by Xml.onlyTag
                // is <add>. That <add> element then stands in for <application> below.
                if (appElement.getTagName().equals("modify")) {
                    // This "application" is really an app modification XML
                    // document.
                    Xml.expectTag(appElement, "modify");
                    appElement = Xml.onlyTag(appElement);
                    Xml.expectTag(appElement, "add");
                } else {
                    Xml.expectTag(appElement, "application");
                }
                String type = appElement.getAttribute("type");
                // A missing type attribute reads as "" in the DOM and means EventFlow. "streamsql"
                // reparses the element's text content recursively as StreamSQL under the same
                // filename, with its own substitution and checks. Any other value fails.
                if (!type.equals("")) {
                    if (type.equals("streamsql")) {
                        return doCreate(new RunnableText(Xml.getText(appElement), sbapp.getFilename()),
                                ctxt, moduleCtxt, justExtractParameterDefinitions, progress.newChild(APP_CONSTRUCTION_WORK),
                                validateInterfaceRequirements);
                    } else
                        throw new StreamBaseException(MessageFormat.format(
                                "Unknown type attribute \"{0}\" in <add> element", type)); //$NON-NLS-1$
                }
                doc.setDocumentURI(sbapp.getFilename());

                app = new EventFlowApplication(doc, sbapp.getFilename(), ctxt, moduleCtxt, justExtractParameterDefinitions, progress.newChild(APP_CONSTRUCTION_WORK));
            } else {
                if (justExtractParameterDefinitions)
                    app = SSQLApplication.parseModuleParameters(sbapp, ctxt, moduleCtxt, progress.newChild(APP_CONSTRUCTION_WORK));
                else
                    app = SSQLApplication.parse(sbapp, ctxt, moduleCtxt, progress.newChild(APP_CONSTRUCTION_WORK));
            }
            // Recorded errors are thrown before post-processing, so doPostProcess and validate
            // only run on an app that typechecked so far.
            if (!justExtractParameterDefinitions) {
                if (app.shouldThrowFirstTypecheckError()) {
                    app.getErrors().throwFirstError();
                }
                app.doPostProcess(validateInterfaceRequirements);
                app.validate();
            }
            // Raises errors recorded during post-processing or validation, and is the only error
            // check on the parameter-extraction path.
            if (app.shouldThrowFirstTypecheckError()) {
                app.getErrors().throwFirstError();
            }

        } finally {
            Thread.currentThread().setContextClassLoader(initialContextClassLoader);
        }

        return app;
    }

    /**
     * Interface requirements are fulfilled before items are post-processed. Passing true as the
     * second argument happens only in NORMAL interface mode.
     */
    private void doPostProcess(boolean validateInterfaceRequirements) throws TypecheckException {
        if (validateInterfaceRequirements) {
            interfaceRequirements.fulfill(this,
                    moduleParseContext.getInterfaceMode() == ModuleParseContext.InterfaceMode.NORMAL);
        }
        postProcess(items.values());
    }

    private void postProcess(Collection<Item> items) throws TypecheckException {

        // Iterates over a copy because addItem below inserts into the live map during the loop.
        // Items returned by postProcess are added and then post-processed recursively, depth
        // first, before the next original item. Expansions of those items are stored but not
        // revisited by this call.
        for (Item item : new ArrayList<Item>(items)) {
            List<Item> additionalItems = item.postProcess();
            if (additionalItems != null) {

                for (Item addItem : additionalItems) {
                    addItem(addItem);
                }
                postProcess(additionalItems);
            }
        }
    }
    /**
     * Invoked after this App has been entirely loaded and typechecked. App
     * transformers may override this method to make their own integrity checks.
     * Note that this method should only be used to implement assertions, and
     * should not perform any mutations of this App.
     */
    protected void validate() throws TypecheckException {

    }

    /**
     * @return a list of all the input streams of the application; this list
     *         includes system streams.
     */
    public Stream[] getInputStreams() {
        return getInputStreams(true);
    }

    /**
     * @param includeSystemStreams
     *            whether or not to include system streams in the list.
     * @return a list of all the input streams of the application. This list
     *         also contains system streams if {@code includeSystemStreams} is
     *         {@code true}.
     */
    public Stream[] getInputStreams(boolean includeSystemStreams) {
        List<Stream> ret = new ArrayList<Stream>();
        for (Stream s : streams()) {
            if (s.isInputStream() && (includeSystemStreams || !Util.isSystemEntity(s.getName())))
                ret.add(s);
        }
        return ret.toArray(new Stream[ret.size()]);
    }

    /**
     * @return a list of all the output streams of the container application;
     *         this list includes system streams.
     */
    public Stream[] getOutputStreams() {
        return getOutputStreams(true);
    }

    /**
     * @param includeSystemStreams
     *            whether or not to include system streams in the list.
     * @return a list of all the output streams of the container application.
     *         This list also contains system streams if {@code
     *         includeSystemStreams} is {@code true}.
     */
    public Stream[] getOutputStreams(boolean includeSystemStreams) {
        List<Stream> ret = new ArrayList<Stream>();
        for (Stream s : streams()) {
            if (s.isExplicitOutputStream() && (includeSystemStreams || !Util.isSystemEntity(s.getName())))
                ret.add(s);
        }
        return ret.toArray(new Stream[ret.size()]);
    }

    public List<Relation> getInputTables() {
        List<Relation> ret = new ArrayList<Relation>();
        for (Data d : datas()) {
            if (d instanceof Relation) {
                Relation r = (Relation) d;
                if (r.isInput())
                    ret.add(r);
            }
        }
        return ret;
    }

    public List<Relation> getOutputTables() {
        List<Relation> ret = new ArrayList<Relation>();
        for (Data d : datas()) {
            if (d instanceof Relation) {
                Relation r = (Relation) d;
                if (r.getVisibility().isSharedOutput()) {
                    ret.add(r);
                }
            }
        }
        return ret;
    }

    /**
     * Resets the App to a state just after creation. This method should only be called when no references are outstanding to the App, other than those returned by {@link #items()}.
     */
    public void reset() {
        // Items stay registered and are only reset; the property map is emptied.
        for (Item item : items()) {
            item.reset();
        }
        data.clear();
    }

    /**
     * Declares that parsing of the given element is about to occur; items
     * added without a location get the provided location. It is the
     * caller's responsibility to ensure that popLocation() is called.
     */
    public void pushLocation(final Location location) {
        this.locations.push(location);
    }

    /**
     * Declares that parsing of the most recently pushed element is now finished.
     */
    public void popLocation() {
        this.locations.pop();
    }

    /**
     * Returns a base name constructed from the provided description and,
     * for text locations, the line and column.
     */
    public static String genNameBase(String description, Location location) {
        String base;
        if (location instanceof TextLocation) {
            // Name includes line and column of the source text
            TextLocation tl = (TextLocation) location;
            base = "sql:L" + tl.getLine() + "_C" + tl.getColumn() + "_" + description; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        } else {
            base = "gen:" + description; //$NON-NLS-1$ //$NON-NLS-2$
        }
        return base;
    }

    public TypecheckEnv getTypecheckEnv() {
        return typecheckEnv;
    }

    public AppParseContext getAppParseContext() {
        return this.ctxt;
    }

    /**
     * @return a new ExprContext for this App.
     */
    @Override
    public ExprContext newExprContext() {
        // This module's constants go in first so that inherited ones cannot override them.
        ExprContext ret = new ExprContext(typecheckEnv);
        defineConstants(ret);
        defineConstantsFromParents(ret);
        // Set the warning collector last, so it doesn't collect the warnings from the fake default parameters.
        ret.setWarningCollector(this);
        return ret;
    }

    public void defineModuleVariables(ExprContext exprContext) {
        for (ModuleDynamicVariable dynVar : moduleDynamicVariables()) {
            exprContext.addDynamicVariable(dynVar.getName(), dynVar.getTupleFieldRef());
        }
        defineModuleVariablesFromParents(exprContext);
    }

    /**
     * Defines module variables from all ancestors that are annotated with "public
     * state."  Note that these only take effect if there is no name conflict in the
     * existing environment, as we do not know who tried to name the variable first;
     * the recommended behavior is for users to refer directly to the ModuleDynamicVariable
     * in ambiguous cases.
     */
    private void defineModuleVariablesFromParents(ExprContext ret) {
        // Walks up the containing applications only while each parent carries PUBLIC_STATE, and
        // stops at the first parent without it. Names already defined closer to this module win.
        if (moduleParseContext != null && isSubModule()) {
            App parent = moduleParseContext.getContainingApplication();
            if (parent != null && parent.hasAnnotation(AppAnnotation.PUBLIC_STATE)) {
                for (ModuleDynamicVariable dynvar : parent.moduleDynamicVariables()) {
                    if (!ret.hasVariable(dynvar.getName())) {
                        ret.addDynamicVariable(dynvar.getName(), dynvar.getTupleFieldRef());
                    }
                }
                parent.defineModuleVariablesFromParents(ret);
            }
        }
    }

    /**
     * Defines constants from all ancestors that are annotated with "public state."  Note that
     * these only take effect if there is no name conflict in the existing environment, as we do
     * not know who tried to name the constant first; the recommended behvior is for users to refer
     * directly to the ConstantItem reference in ambiguous cases.
     */
    private void defineConstantsFromParents(ExprContext ret) {
        if (moduleParseContext != null && isSubModule()) {
            App parent = moduleParseContext.getContainingApplication();
            if (parent != null && parent.hasAnnotation(AppAnnotation.PUBLIC_STATE)) {
                for (String key : parent.constants.keySet()) {
                    // A parent constant is skipped when its name is a named schema in this
                    // environment or is already defined, so this module's own constants take
                    // precedence.
                    if (!typecheckEnv.hasNamedSchema(key) && !ret.hasConstant(key)) {
                        ret.addConstant(key, parent.constants.get(key));
                    }
                }
                parent.defineConstantsFromParents(ret);
            }
        }
    }

    public void defineConstants(ExprContext ctxt) {
        for (String key : constants.keySet()) {
            ctxt.addConstant(key, constants.get(key));
        }
    }
    /**
     * @return true iff this application represents a sub-module
     */
    public boolean isSubModule() {
        return this.moduleParseContext.isSubModule();
    }

    /**
     * @return true iff this application represents the system module
     */
    public boolean isSystemModule() {
        return this.moduleParseContext.isSystemModule();
    }

    public boolean isMainModule() {
        return this.moduleParseContext.isMainModule();
    }

    public boolean isParallelModule() {
        return this.moduleParseContext.isParallelModule();
    }

    private final TupleHandle moduleDynamicVariableHandle;
    // The context under which this application is loaded
    final protected ModuleParseContext moduleParseContext;

    private ModuleParameters parameterDefinitions = null;

    public boolean hasParameterDefinitions() {
        return parameterDefinitions != null;
    }

    public ModuleParameters getParameterDefinitions() {
        // When nothing is set, a new empty instance is returned on each call, and changes to it
        // are not kept.
        return parameterDefinitions == null ? new ModuleParameters() : parameterDefinitions;
    }

    public void setParameterDefinitions(ModuleParameters defs) throws StreamBaseException {
        assert defs != null;
        // Validation happens before assignment, so invalid definitions leave the previous value in
        // place.
        defs.validate();
        parameterDefinitions = defs;
    }

    public ModuleParseContext getModuleParseContext() {
        return this.moduleParseContext;
    }

    /**
     * Gets the table with the given name in this module.
     * @param name
     *            the name of the table.
     * @return the {@link AppQueryTable} instance with such a name if found; null
     *         otherwise.
     * @throws StreamBaseException
     *             if a data construct with this name is found but is not a
     *             table.
     */
    public AppQueryTable getTable(CharSequence name) throws StreamBaseException {
        // Get a like-named data, if any
        Data d = getData(name);
        if (d == null) {
            // Nothing
            return null;
        } else if (d instanceof Relation) {
            // A table
            return ((Relation) d).getDelegateAppQueryTable();
        } else {
            // A non-table data; fail
            throw new StreamBaseException(MessageFormat.format(
                    "Data construct {0} is not a table, it is a {1}", name, d.describeType()));
        }
    }

    /**
     *
     * @param name
     *            the name of the item to retrieve; may contain "." for
     *            referencing symbols defined in other modules
     * @return And exported PortableItem, with the given name from the current
     *         application
     * @throws TypecheckException
     *             if item doesn't exist or is not exported
     */
    public PortableItem getExportedItem(final CharSequence name) throws TypecheckException {
        Item it = getItem(name);
        if (it == null) {
            throw new TypecheckException(
                    LocUtil.fromCharSequence(name),
                    MessageFormat.format(
                            "No item named {0} exists in the application", name));
        } else {
            if (it.isExported()) {
                return (PortableItem) it; // ASSUME this is true
            } else {
                String reason = ""; //$NON-NLS-1$
                if (!(it instanceof PortableItem)) {
                    reason = " because it is not a named schema, table schema, or constant"; //$NON-NLS-1$
                } else if (it.isImported()) {
                    reason =
                            MessageFormat
                                    .format(
                                            "; try importing it from its original source in {0}",
                                            ((PortableItem) it)
                                                    .getImportedFrom()); //$NON-NLS-1$
                }
                // Every item that is not exported must be either non-portable or imported, so that
                // a reason is always given.
                assert !Util.isEmpty(reason);
                throw new TypecheckException(
                        LocUtil.fromCharSequence(name),
                        MessageFormat
                                .format(
                                        "Item {0} exists, but is not available for import{1}",
                                        name, reason)); //$NON-NLS-1$
            }
        }
    }

    /**
     * @param recursive
     *            if true, includes imported items as well as locally defined
     *            exported items
     * @return PortableItems exported by this app; only PortableItems are
     *         exportable
     */
    public Collection<PortableItem> getExportedItems(boolean recursive) {
        List<PortableItem> expItems = new ArrayList<PortableItem>();
        for (Item it : items.values()) {
            // && binds tighter than ||, so this is "exported, or recursive and imported".
            if (it.isExported() || recursive && it.isImported()) {
                expItems.add((PortableItem) it); // ASSUME
            }
        }
        return expItems;
    }

    /**
     * @return the Stream which all unconnected input ports will read
     */
    public Stream getErrorInputStream() {
        return this.errorInputStream;
    }

    /**
     * Declares the stream which will used for all unconnected input ports.
     * @param errorStream
     *            the Stream to use for unconnected input errors ... may be
     *            null.
     */
    public void setErrorInputStream(final Stream errorStream) throws TypecheckException {
        // The flag is set before the stream is assigned. Passing null clears the stream without
        // touching the flag of the previous stream.
        if (errorStream != null) {
            // set the stream's "isErrorStream()" flag
            errorStream.setErrorStream(true);
        }
        // assign it
        this.errorInputStream = errorStream;
    }

    public Stream createAnonymousStream(String description, Location location) {
        // The stream is left unnamed, so renameStream can give it a real name once.
        Stream stream = addStream(this.genName(description, location), description);
        stream.setLocation(location);
        stream.setNamed(false);
        stream.setInternallyGenerated(true);
        return stream;
    }

    /**
     * @return the Stream which will used for all error ports
     */
    public Stream getErrorOutputStream() {
        return this.errorOutputStream;
    }

    /**
     * Declares the stream which will used for all error output ports.
     * @param errorStream
     *            the Stream to use for error output ... may be null.
     */
    public void setErrorOutputStream(final Stream errorStream) throws TypecheckException {
        if (errorStream != null) {
            // set the stream's "isErrorStream()" flag
            errorStream.setErrorStream(true);
        }
        // assign it
        this.errorOutputStream = errorStream;
    }

    /**
     * Returns a new unique name which is guaranteed not to collide with any
     * names in use.
     * @param description
     *            Description, typically operator name, to use in identifier
     * @param location
     *            Location in source text which created need for name
     * @return generated name wrapped in a LocatedString
     */
    public LocatedString genName(final String description, final Location location) {
        // A name counts as taken once it is in generatedNames; items are not consulted. For
        // example, three calls with "filter" and a non-text location yield "gen:filter",
        // "gen:filter2" and "gen:filter3".
        String base = genNameBase(description, location);

        // Try base
        if (this.generatedNames.add(base))
            return LocatedString.wrap(base, location);

        // Try successively larger postfixes to uniqufy
        int i = 2;
        while (true) {
            String newName = base + i;
            if (this.generatedNames.add(newName))
                return LocatedString.wrap(newName, location);
            i++;
        }
    }

    // Used by genName()
    private final Set<String> generatedNames = new HashSet<String>();

    /**
     * @return the TupleHandle to use for module dynamic variables for this
     *         application.
     */
    public TupleHandle getModuleDynamicVariableHandle() {
        return moduleDynamicVariableHandle;
    }

    /**
     * Creates a delta stream schema given a table schema.
     *
     * @param tableName
     *            The name of the table.
     * @param tableSchema
     *            The schema of the table.
     *
     * @return The delta stream schema.
     */
    public static Schema createDeltaStreamSchema(String tableName, Schema tableSchema) {
        // Field order is operation, modifyCount, old, new, with old and new both carrying the
        // table schema.
        Schema.Field operationField = Schema.createField(DataType.STRING, "operation");
        Schema.Field modifyCountField = Schema.createField(DataType.LONG, "modifyCount");
        Schema.Field oldField = Schema.createTupleField("old", tableSchema);
        Schema.Field newField = Schema.createTupleField("new", tableSchema);

        Schema deltaStreamSchema = new Schema(createName(tableName), operationField, modifyCountField, oldField, newField);
        return deltaStreamSchema;
    }

    /**
     * Determines whether the compilation unit represented by this app is an
     * interface module.
     */
    public boolean isInterface() {
        return moduleParseContext.getInterfaceMode() == ModuleParseContext.InterfaceMode.FOR_IMPLEMENTS;
    }

    private static String createName(String tableName) {
        // A name starting with '#' is unwrapped, given the prefix and suffix, and wrapped again,
        // so the result stays in the same exotic form. For example, "T" gives "_SB_delta_TSchema".
        if (tableName.startsWith("#"))
            return Util.wrapExoticIdentifier("_SB_delta_" + Util.unwrapExoticIdentifier(tableName) + "Schema");
        else
            return "_SB_delta_" + tableName + "Schema";
    }

    /**
     * Creates a 7.1 delta stream schema given a table schema.
     *
     * @param tableName
     *            The name of the table.
     * @param tableSchema
     *            The schema of the table.
     *
     * @return The delta stream schema.
     */
    public static Schema create71DeltaStreamSchema(String tableName, Schema tableSchema) {
        // This layout carries a single "data" tuple in place of the separate old and new tuples.
        Schema.Field operationField = Schema.createField(DataType.STRING, "operation");
        Schema.Field modifyCountField = Schema.createField(DataType.LONG, "modifyCount");
        Schema.Field dataField = Schema.createTupleField("data", tableSchema);

        Schema deltaStreamSchema = new Schema(createName(tableName), operationField, modifyCountField, dataField);
        return deltaStreamSchema;
    }

    /**
    * Returns the name of the delta stream for the table name.
    *
    * @param tableName
    *           The table name.
    *
    * @return The delta stream name.
    */
    public static String createDeltaStreamName(String tableName) {
        // The stream name has no "Schema" suffix, unlike the schema name from createName.
        return Util.concatenateIdentifiers("_SB_delta_", tableName);
    }

    /**
    * Returns true if is part of delta stream name or false.
    *
    * @param streamName
    *           The name of the stream.
    *
    * @return If the stream is a delta stream name or not.
    */
    public static boolean isDeltaStreamName(String streamName) {
        // Exotic identifiers are unwrapped first, so wrapped delta names are also recognised.
        return Util.unwrapExoticIdentifier(streamName).startsWith("_SB_delta_");
    }

    /**
    * Extract the table name from the delta stream name.
    *
    * @param streamName
    *           The name of delta stream.
    *
    * @return The table name.
    */
    public static String extractTableNameFromDeltaStreamName(String streamName) {
        // Strips the 10-character prefix after unwrapping, then coerces the remainder into a valid
        // identifier.
        return Util.forceValidIdentifier(Util.unwrapExoticIdentifier(streamName).substring("_SB_delta_".length()));
    }

    protected static final String SPLIT_DOT_REGEX = "[.]";

    /**
     * The item must exist and be exported in fromApp. The desired name keeps the location of the
     * source name. The Import is recorded before importImpl runs, so it stays listed even if
     * importImpl throws.
     */
    public void importOneThing(App fromApp,
            LocatedString whatToImportNameAsSeenOnlyInOtherApp,
            LocatedString whatToImportNameAsDesired,
            LocatedString sourceNameAsSeenByThisApp) throws StreamBaseException {
        PortableItem it = fromApp.getExportedItem(whatToImportNameAsSeenOnlyInOtherApp);

        // Name to use for the newly imported object; used in subsiquent
        // references
        LocatedString useName;
        if (Util.isEmpty(whatToImportNameAsDesired)) {
            useName = whatToImportNameAsSeenOnlyInOtherApp;
        } else {
            useName =
                    LocatedString.wrap(
                            whatToImportNameAsDesired.getString(),
                            whatToImportNameAsSeenOnlyInOtherApp.getLocation());
        }
        Import imp = new Import(sourceNameAsSeenByThisApp, whatToImportNameAsSeenOnlyInOtherApp, whatToImportNameAsDesired, null, null);
        imports.add(imp);
        importImpl(it, useName, imp);
    }

    /**
     * Import a specific PortableItem from an external source App into this
     * target App. If this method succeeds (throws no exception), the
     * PortableItem in source App will exist in the target App.
     *
     * @param it
     *            the PortableItem to import, may not be null.
     * @param useName
     *            name to use for the imported item
     * @param sourceName
     *            the import declaration the item comes from
     */
    private void importImpl(final PortableItem it,
            final LocatedString useName,
            final Import sourceName) throws StreamBaseException {
        // Hack to generate results and move them out of closure
        final PortableItem[] myItem = new PortableItem[1];

        // This visitor will import the provided external element
        final AppItemVisitor<StreamBaseException, Object> importVisitor =
                new NoopAppItemVisitor<StreamBaseException, Object>() {
                    // Only named schemas, table schemas and constants can be
                    // imported; any other item is rejected
                    @Override
                    public void visitNamedSchema(final com.melnodor.sb.runtime.NamedSchemaItem it, Object visitContext)
                            throws StreamBaseException {
                        Schema scm = it.getSchema();
                        if (scm == null) {
                            throw new StreamBaseException(MessageFormat.format("Cannot find {0} to import it", it.getName()));
                        }
                        // The named schema is copied under the import name, and the copy is
                        // registered like a locally declared named schema, keeping the source's
                        // tuple handle as an imported constant does.
                        myItem[0] = addNamedSchema(new Schema(useName.getString(), scm), useName, it.getTupleHandle());
                    }

                    @Override
                    public void visitConstant(ConstantItem it, Object visitContext) throws StreamBaseException {
                        CExpr expr = it.getExpr();
                        assert expr.getStringRep() != null;
                        // The imported constant keeps the source constant's tuple handle.
                        myItem[0] = addConstant(useName, expr, it.getTupleHandle());
                    }

                    @Override
                    public void visitTableSchema(TableSchemaItem it, Object visitContext) throws TypecheckException {
                        myItem[0] = addTableSchema(useName, it.getTableSchema(), it.describe());
                    }

                    @Override
                    public void visitDefault(Item it, Object visitContext) {
                        // Any other item kind throws, so myItem[0] is set whenever visit()
                        // returns.
                        throw new RuntimeException("That is not in the PortableItems I know about");
                    }
                };
        it.visit(importVisitor, null);

        // Finish the item's import-trail
        myItem[0].setImportInformation(sourceName, it.getName());

        // register the item for subsequent post-processing
        importedItems.add(myItem[0]);
    }

    /**
     * Import everything exported by the Application provided into this Module.
     *
     * @param fromApp
     *            the application to import element from, may not be null.
     * @param namePrefix
     *            a prefix, if any, to put before all the element names; may be
     *            null.
     * @param namePostfix
     *            a postfix, if any, to put after all element names. May be
     *            null.
     * @param sourceName
     *            name to document the source of the imported item.
     * @param recursive
     *            if true, items that the source application imported itself are
     *            imported as well as its own exported items.
     */
    public void importEverything(App fromApp,
            LocatedString namePrefix,
            LocatedString namePostfix,
            LocatedString sourceName,
            boolean recursive) throws StreamBaseException {

        Import imp = new Import(sourceName, null, null, namePrefix, namePostfix);
        imports.add(imp);
        // For example, prefix "p_", postfix "_x" and item "S" import as "p_S_x". A null prefix or
        // postfix counts as "".
        for (PortableItem it : fromApp.getExportedItems(recursive)) {
            String prefixText = namePrefix == null ? "" : namePrefix.getString();
            String postfixText = namePostfix == null ? "" : namePostfix.getString();
            LocatedString useName =
                    LocatedString.wrap(prefixText + it.getName() + postfixText, Location.superSet(namePrefix, namePostfix));
            importImpl(it, useName, imp);
        }
    }

    /**
     * Used only for extension points. Streams and query tables are added, the listed schema,
     * constant and implements kinds are skipped, and any other item kind fails.
     */
    private final AppItemVisitor<StreamBaseException, Object> addStreamsAndTables =
            new NoopAppItemVisitor<StreamBaseException, Object>() {
                @Override
                public void visitDefault(Item item, Object visitContext) throws StreamBaseException {
                    throw new StreamBaseException(item, MessageFormat.format(
                            "Items of type {0} are not allowed in interfaces", item.describeType()));
                }

                @Override
                public void visitQueryTable(AppQueryTable item, Object visitContext) throws StreamBaseException {
                    addItem(item);
                }

                @Override
                public void visitStream(Stream item, Object visitContext) throws StreamBaseException {
                    addItem(item);
                }

                @Override
                public void visitUnnamedSchema(SchemaItem item, Object visitContext) {
                    // ignore
                }

                @Override
                public void visitNamedSchema(NamedSchemaItem item, Object visitContext) {
                    // ignore
                }

                @Override
                public void visitConstant(ConstantItem item, Object visitContext) {
                    // ignore
                }

                @Override
                public void visitTableSchema(TableSchemaItem item, Object visitContext) {
                    // ignore
                }

                @Override
                public void visitImplements(ImplementsItem item, Object visitContext) {
                    // ignore
                }
            };

    /**
     * Registers the interface as a requirement and adds an ImplementsItem under the mangled
     * interface name. For an extension point, the interface's own stream and query table objects
     * that are not already present here are added into this App.
     */
    public void implementsInterface(App inter, LocatedString explicitInterfaceName, ModuleParseContext parseContext)
            throws TypecheckException, StreamBaseException {
        interfaceRequirements.addAsInterface(inter, explicitInterfaceName);
        addItem(new ImplementsItem(this, AppGenUtil.mangleLegiblyLoc(explicitInterfaceName), explicitInterfaceName, inter));
        if (parseContext.getInterfaceMode() == ModuleParseContext.InterfaceMode.FOR_EXTENSION_POINT) {
            for (final Item it : inter.items()) {
                if (getItem(it.getName()) == null)
                    it.visit(addStreamsAndTables, null);
            }
        }
    }

    public List<PortableItem> getImportedItems() {
        return importedItems;
    }

    public List<Import> getImports() {
        return Collections.unmodifiableList(imports);
    }

    /**
     * Renaming the stream to its current name is a no-op. Only streams not yet named may be
     * renamed, and a rename marks the stream named, so each stream can be renamed at most once.
     * Re-inserting under the new key moves the stream to the end of the insertion order.
     */
    public void renameStream(Stream toRename, String newName) throws TypecheckException {
        if (toRename.getName().equals(newName)) {
            return;
        }
        if (toRename.named) {
            throw new TypecheckException(MessageFormat.format("Unable to rebind stream \"{0}\" to name \"{1}\"", toRename.getName(), newName));
        }
        Stream stream  = (Stream) items.remove(toRename.getName());
        assert stream == toRename;
        toRename.named = true;
        toRename.internalRename(newName);
        items.put(newName, toRename);
    }

    @Override
    public Schema getNamedSchema(String name) {
        return getNamedSchema((CharSequence) name);
    }

    public Params getModuleScopeParams() {
        return moduleParseContext == null ? new Params() : moduleParseContext.getModuleScopeParameterValues();
    }

    public Params getContainerScopeParams() {
        return moduleParseContext == null ? new Params() : moduleParseContext.getContainerScopeParameterValues();
    }

    public InterfaceRequirements getInterfaceRequirements() {
        return interfaceRequirements;
    }

    @Override
    public Schema getSchemaByHash(byte[] hash) {
        return getSchemaByHash(new ByteString(hash));
    }

    @Override
    public String toString() {
        // DOT_DEBUG is a constant true, so toString always returns the DOT rendering of the app.
        if (DOT_DEBUG) {
            return DotAppItemVisitor.appToDot(this);
        } else {
            return super.toString();
        }
    }

    @Deprecated
    public ModuleReference getModuleReference() {
        return modRef;
    }

    @Deprecated
    public void setModuleReference(ModuleReference modRef) {
        this.modRef = modRef;
    }

    public String getFilename() {
        return filename.toString();
    }

    /**
     * For example, "foo.sbapp" gives "sbapp". A fully scoped name gives "", so
     * setDerivedTypeInformation leaves the type unchanged.
     */
    protected final String getFileSuffix() {
        if (isFileNameFullyScopedTypeName) {
            return "";
        } else {
            String[] parts = filename.getFileName().toString().split("[.]");
            return parts.length > 1 ? parts[parts.length - 1] : "";
        }
    }

    /**
     * A fully scoped name yields its last dotted part, so "a.b.Foo" gives "Foo". Otherwise
     * everything before the last dot is kept, so "foo.sbapp" gives "foo".
     */
    protected final String getFilePrefix() {
        String[] parts = filename.getFileName().toString().split("[.]");
        if (isFileNameFullyScopedTypeName) {
            return parts[parts.length - 1];
        } else {
            assert parts.length >= 2 : filename+":"+Arrays.toString (parts);
            StringBuilder builder = new StringBuilder();
            boolean first = true;
            for (int i = 0; i < parts.length - 1; i++) {
                if (first)
                    first = false;
                else
                    builder.append('.');
                builder.append(parts[i]);
            }
            return builder.toString();
        }
    }

    /**
     * Returns the directory where this compilation unit resides under.
     *
     * @return java.file.Path representing this app's directory.
     */
    protected final Path getDirectory() {
        // A fully scoped name maps its leading dotted parts to directories joined with
        // File.separator, and a single part gives null. Otherwise the path's parent is returned,
        // which is null for a bare file name.
        if (isFileNameFullyScopedTypeName) {
            com.melnodor.sb.util.Path path = (new com.melnodor.sb.util.Path(filename.toString())).getAllButLastComponent();
            if (path.equals(com.melnodor.sb.util.Path.EMPTY_PATH)) {
                return null;
            } else {
                StringBuilder builder = new StringBuilder();
                boolean first = true;
                for (String p: path.getComponents()) {
                    if (first)
                        first = false;
                    else
                        builder.append(File.separator);
                    builder.append(p);
                }
                return Paths.get(builder.toString());
            }
        } else {
            return filename.getParent();
        }
    }

    protected final void setFullyQualifiedTypeName(String fullyQualifiedTypeName) {
        assert fullyQualifiedTypeName != null : this;
        this.fullyQualifiedTypeName = Optional.of(fullyQualifiedTypeName);
    }

    /**
     * Sets the type and type name derived from the file name. Intentionally, this is a separate step after constructor.
     */
    protected final void setDerivedTypeInformation() {
        // "sbdt" and an empty suffix keep the current type, which defaults to MODULE.
        String fileSuffix = getFileSuffix();
        switch (fileSuffix) {
            case "sbapp": setType(TypeMetaDataIr.Type.MODULE); break;
            case "ssql":  setType(TypeMetaDataIr.Type.MODULE); break;
            case "sbint": setType(TypeMetaDataIr.Type.INTERFACE); break;
            default: /* no change */
        }
        setFullyQualifiedTypeName(getFilePrefix());
    }

    /**
     * In the context of this app, what is its type name. Without an explicit type name,
     * a name is derived from a hash of {@link #describe()}.
     * @return in the context of this app, what is its type name.
     */
    public final String getFullyQualifiedTypeName() {
        String value;
        if (fullyQualifiedTypeName.isPresent()) {
            value = fullyQualifiedTypeName.get();
        } else {
            value = "sbd_" + CGUtil.getMD5(describe());
        }
        return value;
    }

    public final String getTypeName() {
        // Returns the last component of the explicit type name, or "" when none was set.
        return new com.melnodor.sb.util.Path(fullyQualifiedTypeName.orElse("")).getLastComponent();
    }

    public final String getPackage() {
        return (new com.melnodor.sb.util.Path(fullyQualifiedTypeName.orElse(""))).getAllButLastComponent().toString();
    }

    protected final void setType(TypeMetaDataIr.Type type) {
        this.type = type;
    }
    public final TypeMetaDataIr.Type getType() {
        return type;
    }

    /**
     * Returns the first component of the filename read as a dotted path.
     */
    public String getName() {
        String fileName = getFilename();
        assert fileName != null : this;
        com.melnodor.sb.util.Path path = new com.melnodor.sb.util.Path(fileName);
        return path.getFirstComponent();
    }

    /**
     * @return fully qualified path of the module reference, or the empty path if there is none
     */
    @Deprecated
    public com.melnodor.sb.util.Path getFullyQualifiedPath() {
        if (modRef == null) {
            return com.melnodor.sb.util.Path.EMPTY_PATH;
        } else {
            return modRef.getFullyQualifiedPath();
        }
    }

    public final String describe() {
        if (isMainModule()) {
            return "mainModule@" + getFilename();
        } else if (isParallelModule()) {
            return "parallelModule@" + getFilename();
        } else {
            return "module@" + getFilename();
        }
    }

    @Override
    abstract public Location getLocation();

    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitApp(this, visitContext);
    }

    /**
     * An import is unused when no imported item that came from it was looked up. One warning is
     * added per unused import, in declaration order.
     */
    protected void checkForUnusedImports() {
        // Remove the imports whose items were used from the list of all
        // defined imports; the rest are unused imports.
        Set<Import> unusedImports = new LinkedHashSet<Import>(getImports());
        for (PortableItem imported: getImportedItems()) {
            if(imported.isUsed()) {
                unusedImports.remove(imported.getImport());
            }
        }
        for (Import imp: unusedImports) {
            errors.addWarning(new UnusedImportWarning(imp));
        }
    }

    public String getFullSemanticHash() {
        SemanticHashAppVisitor visitor = new SemanticHashAppVisitor();
        visitor.visitApp(this, null);
        return visitor.getHashString();
    }

    public String getImportSemanticHash() {
        SemanticHashInterfaceVisitor visitor = new SemanticHashInterfaceVisitor();
        visitor.visitApp(this, null);
        return visitor.getHashString();
    }

    public String getModuleReferenceName() {
        return modRef == null ? null : modRef.getName();
    }

    public TypecheckErrors getErrors() {
        return errors;
    }

    public Schema getSchemaOverride(LocatedString inputStreamName, Schema originalSchema) {
        // The override is not applied to hygienic apps, without a parse context, or outside NORMAL
        // interface mode.
        if (hasAnnotation(AppAnnotation.HYGIENIC) || moduleParseContext == null || moduleParseContext.getInterfaceMode() != ModuleParseContext.InterfaceMode.NORMAL) {
            return originalSchema;
        } else {
            return moduleParseContext.getSchemaOverride(inputStreamName, originalSchema);
        }
    }

    public ImportQueryTable makeInputTable(
            LocatedString name,
            TableSchema ts,
            StorageMethod storageMethod,
            TableVisibility visibility,
            Location loc,
            TypecheckErrors errors,
            DeltaStreamPortIr delta) {
        // In a sub-module, a missing table override is recorded as an error and processing
        // continues.
        Relation overridingTable = moduleParseContext.getTableOverride(name);
        errors.errorIfTrue(overridingTable == null && moduleParseContext.isSubModule(), loc, "Input table is required for {0}", name);

        TableSourceDefinition inputSource = new TableSourceDefinition(TableSourceType.INPUT, new com.melnodor.sb.util.Path(name.getString()));

        ImportQueryTable importQueryTable;

        // A fresh input table is built for hygienic apps, in FOR_IMPLEMENTS mode, or when no
        // override exists. Any override is still checked against it. Otherwise the table delegates
        // to the overriding table.
        if (hasAnnotation(AppAnnotation.HYGIENIC)
                || moduleParseContext.getInterfaceMode() == ModuleParseContext.InterfaceMode.FOR_IMPLEMENTS
                || overridingTable == null) {
            importQueryTable =  ImportQueryTable.createHygenicInputTable(
                    name, this, ts.getSchema(), ts.getIndexes(), storageMethod, visibility, inputSource, errors, delta);
            if (overridingTable != null) {
                importQueryTable.checkOverridingTable(overridingTable, errors);
            }
        } else {
            importQueryTable = ImportQueryTable.createOverriddenTable(
                    name, overridingTable.getDelegateAppQueryTable(), this, storageMethod, visibility, inputSource, errors, delta);
        }

        return importQueryTable;
    }

    private boolean shouldThrowFirstTypecheckError() {
        return throwFirstTypecheckError;
    }
}
