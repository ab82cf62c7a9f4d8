/*
 * Holds the runtime state shared by every node in a tree of modules: metadata registries, stream
 * connections and output queues, tables, Java operator caretakers, child modules and
 * high-availability placement. Path lookups walk down from a module through its children with
 * getModule. Schema and field-transformer conversions walk up through each ancestor's capture
 * manager. Streams are registered once per capture transform strategy, so most stream maps are
 * keyed by name plus strategy. Errors go to the parent directly when the parallel root's lock is
 * held, and are otherwise scheduled on the parallel root. Deadlocks are stashed per thread and
 * rethrown by checkExceptions.
 */
package com.melnodor.sb.runtime;

import com.lanbeto.ktvm.transaction.DeadlockError;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.Transaction;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionManager;
import org.apache.commons.io.IOUtils;
import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SemanticValidationException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.TimeService;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.appgen.TupleStringGen;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.codegen.artifact.ArtifactTaskManager;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.collections.OrderedHashSet;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.TraceOptions;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operators.JavaGenerator;
import com.melnodor.sb.qt.gen.SimpleExprsCalculatorGen;
import com.melnodor.sb.qt.runtime.MappingProxyRuntimeTable;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.qt.runtime.SimpleExpressionCalculatorFactory;
import com.melnodor.sb.qt.runtime.SimpleExprsCalculator;
import com.melnodor.sb.runtime.dtm.DtmDataMapper;
import com.melnodor.sb.runtime.dtm.OperatorState;
import com.melnodor.sb.runtime.dtm.TransactionalMemory;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.filtersub.FSPredicateManager;
import com.melnodor.sb.runtime.tablestream.TableOutputQueue;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.sbd.Errors;
import com.melnodor.sb.sbd.OutputQueue;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Converter;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Pair;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.tibco.ep.dtm.ha.AvailabilityZone;
import com.tibco.ep.dtm.ha.DataDistributionPolicy;
import com.tibco.ep.dtm.ha.HighAvailabilityException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class for modules.  Contains code and
 * data common to all types of modules
 */
public abstract class Module implements ErrorReporter, Serializable, StreamTargetProvider, CallQueueTarget, InitLevels {

    /**
     * A placeholder built with the private no-argument constructor, so main, parent, parallelRoot,
     * profileState and hasErr are all null. Only the methods overridden here give answers that do
     * not go through those fields. getEnv is overridden because the base version asserts main is
     * non-null and then asks main for its environment.
     */
    public static final Module DUMMY_MODULE = new Module() {
        private static final long serialVersionUID = -2791015135894395649L;

        @Override
        public Tuple getDynamicVariables() throws TupleException {
            return null;
        }

        @Override
        public Tuple getConstants() throws TupleException {
            return null;
        }

        @Override
        protected void createStatSnapshotImpl(StatSnapshot snapshot) throws TupleException {
        }

        @Override
        public Schema getDynvarsSchema() {
            return null;
        }

        @Override
        public Schema getConstantsSchema() {
            return null;
        }

        @Override
        public DataClassBase getConstantsAsDCB() {
            return null;
        }

        @Override
        public RuntimeEnv getEnv() {
            return RuntimeEnv.DEFAULT_STATIC;
        }

        @Override
        public TransactionIsolationLevel getTransactionIsolationLevel() {
            return null;
        }

        @Override
        public StorageMethod getStorageMethod() {
            return null;
        }

        @Override
        public InternalTimer getDtmTimer() {
            return null;
        }
    };

    /**
     * Matches the name of the static getClassTransactionIsolationLevel method declared in this
     * class.
     */
    public static final String CLASS_TXN_GETTER_NAME = "getClassTransactionIsolationLevel";
    /**
     * Returned by the shutdown, restart, suspend and resume operator methods when the state
     * changes. It is also returned when getCaretaker skips a non-Java, non-adapter operator, so a
     * skipped operator reads as a success.
     */
    public static final String STATE_CHANGE_SUCCESS = "state change success";
    private static final long serialVersionUID = -3943759353923992180L;

    private static final Logger _LOGGER = LoggerFactory.getLogger(Module.class);

    /**
     * Place to store constants generation and runtime.
     */
    private static final ConcurrentMap<String, String> CONSTS_SCHEMA_REPRESENTATIONS = new ConcurrentHashMap<String, String>();
    /**
     * Shared by every module and keyed by a schema's human-readable text. computeIfAbsent gives
     * equal dynamic-variable schemas one tuple-handle name, which the context populator below
     * uses. CONSTS_SCHEMA_REPRESENTATIONS does the same for constants schemas.
     */
    private static final ConcurrentMap<String, String> DYNVAR_SCHEMA_REPRESENTATIONS = new ConcurrentHashMap<String, String>();

    /**
     * The first two templates use MessageFormat placeholders such as {0}. The backup messages that
     * follow use the logger's {} placeholders and are passed straight to _LOGGER.warn or debug.
     */
    private static final String EXPECT_JAVA_OR_ADAPTER_OPERATOR = "Operator {0} should be a java operator or embedded adapter.";
    private static final String COMMAND_DOES_NOTHING = "Operator {0} already in state {1}, state unchanged";
    private static final String _NO_DATA_DISTRIBUTION_POLICY = "Data distribution policy {} not configured.  No backup for {} will be enabled.";
    private static final String _NO_AVAILABILITY_ZONE = "Node {} not found in any configured availability zones.  No backup for {} will be enabled.";
    private static final String _NO_PARTITIONS = "{} data distribution policy has no partitions defined. No backup for {} will be enabled.";
    private static final String _NO_ACTIVE_PARTITIONS = "{} data distribution policy has no partitions active on node {}, or they have no replicas.  No backup for {} will be enabled.";
    private static final String _BACKUP_SUMMARY = "{} using data distribution policy {}, availability zone {}, partition {}, backup node {}";

    /**
     * Pairs an operator's full path with its declared type string. hashCode and toString come from
     * the path alone.
     */
    public static class OperatorInfo implements Serializable {
        private static final long serialVersionUID = 1170950866451661418L;
        private static final String TYPE_JAVA = "java";
        private static final String TYPE_INPUT_ADAPTER = "input-adapter";
        private static final String TYPE_OUTPUT_ADAPTER = "output-adapter";

        /**
         * Compares exactly with "java". isJava below accepts any type that merely contains it, so
         * the two checks can disagree for a type such as "java-something".
         */
        public static boolean isCustomJavaOperatorType(String type) {
            return type.equals(TYPE_JAVA);
        }

        /**
         * True only for the two adapter type strings, "input-adapter" and "output-adapter".
         */
        public static boolean isAdapterType(String type) {
            return type.equals(TYPE_INPUT_ADAPTER) || type.equals(TYPE_OUTPUT_ADAPTER);
        }
        public OperatorInfo(Path path, String type) {
            this.path = path;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            return path.equals(o);
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }

        @Override
        public String toString() {
            return path.toString();
        }

        public Path getPath() {
            return path;
        }

        public String getType() {
            return type;
        }

        /**
         * Uses contains, so any type string that includes "java" counts as Java here.
         * MetaData.isJava relies on this check.
         */
        public boolean isJava() {
            return type.contains(TYPE_JAVA);
        }

        public boolean isAdapter() {
            return type.equals(TYPE_INPUT_ADAPTER) || type.equals(TYPE_OUTPUT_ADAPTER);
        }

        private final Path path;
        private final String type;
    }

    /**
     * A non-static inner class, so every registry below belongs to one module, and lookups can use
     * that module's path, children and tables. Every collection is wrapped with
     * Collections.synchronized*. The methods that iterate those collections lock the matching
     * field while they do so.
     */
    public class MetaData implements SchemaUtil.SchemaProvider {

        /**
         * Registers one stream variant for each capture transform strategy whose schema the
         * capture manager can inflate. Every variant gets a StreamConnections. Only dequeueable,
         * input, output or traced streams also enter the streams and hash registries, get
         * descriptions and have their enqueuer initialised.
         */
        public void addStream(String name, String schemaName, Schema baseSchema, boolean isInputStream,
                boolean isOutputStream, boolean isDequeueable, boolean isInternallyGenerated, boolean hasMultipleTargets, Scope scope,
                Class<? extends Enqueuer> enqueuerClass, String connection, String connectionWhere,
                Class<? extends StreamTarget> targetClass)
                throws StreamBaseException {

        	// A strategy whose inflateSchema call throws is skipped without logging. A stream can
        	// therefore end up with connections for only some strategies.
        	for(CaptureTransformStrategy cts: CaptureTransformStrategy.values()) {
        		String qualifiedStreamName = getPath().child(name).toString();
        		// The schema is wrapped under schemaName. Because baseSchema is reassigned, each
        		// later iteration wraps the result of the one before it.
        		baseSchema = new Schema(schemaName, baseSchema);

        		Schema inflatedSchema = null;
        		try {
        		    inflatedSchema = CaptureManager.findCaptureManager(Module.this).inflateSchema(cts,baseSchema);
        		} catch (StreamBaseException ex) {
        		    continue; // skip strategies the schema cannot be inflated for
        		}

        		// A non-static inner class would need an enclosing instance as a hidden first
        		// constructor argument. newInstanceForClass is given only the module, the stream
        		// name and the strategy, so that class could not be built this way.
        		assert enqueuerClass == null || enqueuerClass.getEnclosingClass() == null ||
                    Modifier.isStatic(enqueuerClass.getModifiers()) :
                    "sub-class of Enqueuer MUST NOT be a non-static inner class";

        		// An enqueuer is created for every inflatable strategy. init() runs only for the
        		// variants kept in the public registries below.
        		final Enqueuer enqueuer = enqueuerClass != null ?
        				Util.<Enqueuer>newInstanceForClass(enqueuerClass,
                            Module.this, name, cts) : null;


        		StreamProperties props = new StreamProperties(
        				new Path(qualifiedStreamName),
        				inflatedSchema,
        				isInputStream,
        				isOutputStream,
        				cts);
        		StreamInfo info = new StreamInfo(Module.this, props, isDequeueable, isInternallyGenerated, hasMultipleTargets, scope,
        				enqueuer, connection, connectionWhere);
        		// Connections are stored for every strategy, even for internal streams that are
        		// not kept in streams. This lets the generated code still wire targets to private
        		// pass-through streams.
        		StreamConnections connections = new StreamConnections(info, targetClass);
        		Pair<String, CaptureTransformStrategy> pair = Pair.create(name, cts);
        		streamConnections.put(pair, connections);
                // Otherwise the stream is internal/private, just feeds through to the connections
                // somewhere else and traceoptions are not enabled
                if (isDequeueable || isInputStream || isOutputStream || TraceOptions.shouldGenerate()) {
                    // The same (name, strategy) pair keys both streams and streamConnections, so
                    // getStream and getStreamConnections agree on naming.
                    streams.put(pair, info);
                    // The hash is cloned so the TreeMap key does not share the array held by
                    // props. A TreeMap with ByteArrayComparator is used because byte[] has
                    // identity equals and hashCode.
                    streamsByHash.put(props.getHash().clone(), info);
                    // Passing a null name registers the inflated schema by hash and hex
                    // description only. It is not added under a name, and the typecheck
                    // environment is not updated.
                    addSchema(null, inflatedSchema);

                    final StreamProperties theprops = props;
                    // Serialising the stream XML is put off until the description is first read by
                    // getDescription or dumpMetaData. DeferredToString then caches the text.
                    DeferredToString description = new DeferredToString() {
                        @Override
                        public String asString() {
                            return Xml.serialize(theprops.as_xml(true), true);
                        }
                    };

                    // Store the XML under the stream name only for the first non-raw stream type
                    if (cts != CaptureTransformStrategy.RAW && !descriptions.containsKey(Util.forceValidIdentifier(name))) {
                        // Only the first non-RAW strategy claims the plain identifier key. RAW
                        // never claims it, and later strategies do not overwrite it.
                        addDescription(Util.forceValidIdentifier(name), description);
                    }
                    // Each strategy variant is also reachable under the hex form of its own stream
                    // hash. getDescription unwraps this form.
                    addDescription(Util.toHexString(props.getHash()), description);

                    // Note: this is up in here because we don't want to init the enqueuers of streams unless they're really used.
                    if (enqueuer != null) {
                        enqueuer.init();
                    }
                }
            }
        }

        /**
         * Named schemas go into schemas and the typecheck environment. Every schema, named or not,
         * goes into schemasByHash and gets a description under the hex of its hash.
         */
        public void addSchema(String name, Schema baseSchema)
        {
            Schema s = new Schema(name, baseSchema);
            if (!Util.isEmpty(name)) {
                schemas.put(name, s);
                // updateEnv adds the schema only if the environment has no schema of that name
                // yet. The environment therefore keeps the first registration, while the schemas
                // map keeps the latest.
                updateEnv(name, s);
            }
            schemasByHash.put(s.getHash().clone(), s);

            final Schema theSchema = s;
            DeferredToString description = new DeferredToString() {
                @Override
                public String asString() {
                    return Xml.serialize(theSchema.as_xml(true), true);
                }
            };
            // The test uses the wrapped schema's name, but the key is built from the name argument
            // in identifier form.
            if (!Util.isEmpty(s.getName())) {
                addDescription(Util.forceValidIdentifier(name), description);
            }
            addDescription(Util.toHexString(s.getHash()), description);

        }

        /**
         * When a description is supplied it is returned as-is. Otherwise the XML is built on first
         * request from the table's FLATTEN view, which makes listing data costly because each
         * table has to be looked up.
         */
        public void addTable(final String name, final String description)
        {
            addDescription(name, new DeferredToString() {
                @Override
                public String asString() {
                    if (description != null) {
                        return description;
                    }

                    // There is no way to get this up front, so
                    // this will make "show data" a bit expensive (because we have to
                    // get each table)
                    String str = null;
                    try {
                        // The output is a <data name="..."> element holding the visible schema,
                        // labelled "table-schema", and the primary index key schema, labelled
                        // "primary-key".
                        RuntimeTable table = getTable(name, CaptureTransformStrategy.FLATTEN);
                        Document doc = Xml.newDocument();
                        Element dataElement = doc.createElement("data");
                        dataElement.setAttribute("name", name);
                        Schema schema = table.getVisibleSchema();
                        schema.setDescription("table-schema");
                        schema.as_xml(dataElement);
                        TableIndex primaryIndex = table.getPlannableTable().getPrimaryIndex();
                        Schema keySchema = primaryIndex.getKeySchema();
                        keySchema.setDescription("primary-key");
                        keySchema.as_xml(dataElement);

                        str = Xml.serialize(dataElement, true);

                    } catch (StreamBaseException e) {
                        // already set to null default, need to log the exception
                        _LOGGER.debug(e.getLocalizedMessage());
                    }

                    // If the lookup threw, the description falls back to the minimal form. For a
                    // table named T it becomes <data name="T"/>.
                    if (str == null) {
                        str = MessageFormat.format(MINIMUM_DESCRIPTION, "data", name);
                    }

                    return str;
                }
            });
        }

        /**
         * The name is added to windowSpecs for getWindowSpecPaths and contains. Its description is
         * the minimal <window name="..."/> element.
         */
        public void addWindow(final String name) {
            windowSpecs.add(name);
            addDescription("window", name, null);
        }

        public void addOperator(String name, String type) {
            addOperator(name, type, "");
        }

        /**
         * The OperatorInfo is stored under the raw name. The description key is the escaped name
         * in identifier form. An explanation that already parses as XML is embedded verbatim;
         * anything else is XML-escaped first so the <operator> element stays well formed.
         */
        public void addOperator(String name, String type, String explanation ) {
        	Path p = getPath().child(name);
            operators.put(name, new OperatorInfo(p, type));
            name = Xml.xmlEscape(name);
            if(!Xml.isXml(IOUtils.toInputStream(explanation)))
            {
               explanation = Xml.xmlEscape(explanation);
            }
            addDescription("operator", Util.forceValidIdentifier(name),
                MessageFormat.format("<operator name=\"{0}\" type=\"{1}\">{2}</operator>", name, type,explanation));
        }

        /**
         * The description is kept lazily. With a null description the text falls back to the
         * minimal element: ("window", "w", null) yields <window name="w"/>.
         */
        public void addDescription(final String type, final String name, final String description) {
            addDescription(name, new DeferredToString() {
                @Override
                public String asString() {
                    return description == null ?
                        MessageFormat.format(MINIMUM_DESCRIPTION, type, name) : description;
                }
            });
        }

        public void addModuleScopeParameter(String key, String value) {
            moduleScopeParameters.put(key, value);
        }

        public void addContainerScopeParameter(String key, String value) {
            containerScopeParameters.put(key, value);
        }

        /**
         * A single name is checked in this module. A dotted path is resolved to the module holding
         * all but its last component, and that module is asked about the last component in
         * identifier form.
         */
        public boolean containsOperator(String name) {
            if (Path.isSingleComponent(name)) {
                return operators.containsKey(name);
            } else {
                Path p = new Path(name);
                Module m = getContainingModule(p);
                return m != null && m.getMetaData().containsOperator(Util.forceValidIdentifier(p.getLastComponent()));
            }
        }

        public StreamInfo getStream(final String streamName, final CaptureTransformStrategy strategy) {
            // Streams are registered under their name as given (addStream); generated names such as
            // "gen:seqIdSetter" are not identifiers, so the exact name is tried before the
            // identifier form.
            StreamInfo exact = streams.get(Pair.create(streamName, strategy));
            if (exact != null) {
                return exact;
            }
            // When no stream is registered under the exact name, the name is converted to an
            // identifier and looked up as a one-component path. That path ends in
            // getStreamInternal, which also falls back to tables.
            return getStream(new Path(Util.forceValidIdentifier(streamName)), strategy);
        }

        /**
         * A multi-component path is handed to the module owning all but the last component. If
         * that module does not exist, the result is null.
         */
        public StreamInfo getStream(Path streamPath, CaptureTransformStrategy strategy) {
            if (streamPath.getNumComponents() == 1) {
                String streamPathStr = streamPath.toString();
                StreamInfo streamInfo = getStreamInternal(streamPathStr, strategy);
                return streamInfo;
            } else {
                Module m = getContainingModule(streamPath);
                return m == null ? null : m.getMetaData().getStreamInternal(streamPath.getLastComponent(), strategy);
            }
        }

        /**
         * If no stream variant is registered under this name, a table of the same name is wrapped
         * as a TableStreamInfo. A new wrapper is made on each call and is not cached.
         */
        private StreamInfo getStreamInternal(String streamPathStr, CaptureTransformStrategy strategy) {
            final StreamInfo streamInfo = streams.get(Pair.create(Util.forceValidIdentifier(streamPathStr), strategy));
            if (streamInfo == null) {
                try {
                    RuntimeTable table = getTable(streamPathStr, strategy);
                    if (table != null) {
                        return new TableOutputQueue.TableStreamInfo(Module.this, table);
                    }
                } catch (StreamBaseException e) {
                    e.printStackTrace();
                }
            }
            return streamInfo;
        }

        /**
         * Searches this module first, then each child in insertion order, recursively. The first
         * match wins.
         */
        public StreamInfo getStreamByHash(byte[] hash) {
            StreamInfo info = streamsByHash.get(hash);
            if (info == null) {
                for (Module m : modules.values()) {
                    info = m.getMetaData().getStreamByHash(hash);
                    if (info != null) {
                        break;
                    }
                }
            }
            return info;
        }

        /**
         * Query this MetaData for a Schema having a specific name.
         * @param name the schema's name to lookup.  Note it does not
         * necessarily match s.getName()
         * @return the known schema or null
         */
        @Override
        public Schema getNamedSchema(String name) {
            return getSchema(name);
        }

        /**
         * A null name yields null. A single component is looked up locally. A dotted path is
         * resolved through getContainingModule, and the last component is converted to an
         * identifier.
         */
        public Schema getSchema(String name) {
            if (name == null) {
                return null;
            } else if (Path.isSingleComponent(name)) {
                return schemas.get(name);
            } else {
                Path p = new Path(name);
                Module m = getContainingModule(p);
                return m == null ? null : m.getMetaData().getSchema(Util.forceValidIdentifier(p.getLastComponent()));
            }
        }

        /**
         * Like getStreamByHash, this checks the local map first and then searches the children
         * depth-first.
         */
        @Override
        public Schema getSchemaByHash(byte[] hash) {
            Schema s = schemasByHash.get(hash);
            if (s == null) {
                for (Module m : modules.values()) {
                    s = m.getMetaData().getSchemaByHash(hash);
                    if (s != null) {
                        break;
                    }
                }
            }
            return s;
        }

        /**
         * With deep set, the result is the shallow list of every module from getAllModules,
         * starting with this one. This module's schemas lock is held while the other modules are
         * read. A shallow call maps each local schema to a child path of this module.
         */
        public Collection<Path> getSchemaPaths(boolean deep) {
            synchronized (schemas) {
                if (deep) {
                    ArrayList<Path> ret = new ArrayList<Path>();
                    Module[] modules = Module.this.getAllModules();
                    for (Module m : modules) {
                        ret.addAll(m.getMetaData().getSchemaPaths(false));
                    }
                    return ret;
                } else {
                    return Util.transform(schemas.values(),
                        new Converter<Path, Schema>() {
                            @Override
                            public Path convert(Schema input) {
                                return Module.this.getPath().child(input.getName());
                            }
                        });
                }
            }
        }

        public Collection<StreamInfo> getStreams(boolean deep) {
            return getStreams(deep, null);
        }

        /**
         * Both branches walk every module from getAllModules. deep keeps every registered variant;
         * shallow keeps only PUBLIC ones. A null strategy matches all strategies.
         */
        public Collection<StreamInfo> getStreams(boolean deep, CaptureTransformStrategy transformStrategy) {
            synchronized (streams) {
                ArrayList<StreamInfo> ret = new ArrayList<StreamInfo>();
                Module[] modules = Module.this.getAllModules();
                if (deep) {
                    for (Module m : modules) {
                        for (StreamInfo s : m.getMetaData().streams.values()) {
                            if (transformStrategy == null || transformStrategy == s.getProps().getCaptureTransformStrategy()) {
                                ret.add(s);
                            }
                        }
                    }
                } else {
                    for (Module m : modules) {
                        for (StreamInfo s : m.getMetaData().streams.values()) {
                            if (s.getScope() == Scope.PUBLIC &&
                                (transformStrategy == null || transformStrategy == s.getProps().getCaptureTransformStrategy())) {
                                ret.add(s);
                            }
                        }
                    }
                }
                return ret;
            }
        }

        /**
         * Returns operator paths without their container component, each mapped to [type, state,
         * cluster-aware, display name]. The last three entries are empty strings when no matching
         * caretaker exists. A null or empty type matches all types. The two flags are ORed: with
         * both false every operator passes, while adaptersOnly=true keeps both adapter types. A
         * deep call merges each module's shallow map.
         */
        public Map<String, List<String>> getOperatorInfo(String type, boolean deep, boolean adaptersOnly, boolean customJavaOperatorsOnly) {
            synchronized (operators) {
                Map<String, List<String>> out = new HashMap<String, List<String>>();
                if (deep) {
                    Module[] modules = Module.this.getAllModules();
                    for (Module m : modules) {
                        out.putAll(m.getMetaData().getOperatorInfo(type, false, adaptersOnly, customJavaOperatorsOnly));
                    }
                } else {
                    for (OperatorInfo opInfo : operators.values()) {
                        if (((!adaptersOnly && !customJavaOperatorsOnly) ||
                                (adaptersOnly && OperatorInfo.isAdapterType(opInfo.getType())) ||
                                (customJavaOperatorsOnly && OperatorInfo.isCustomJavaOperatorType(opInfo.getType())))
                                && (Util.isEmpty(type) || type.equals(opInfo.getType()))) {
                            List<String> operatorInfo = new ArrayList<String>();
                            operatorInfo.add(opInfo.getType());
                            String operatorName = opInfo.path.getLastComponent();
                            OperatorCaretakerImpl operatorCaretaker = javaOperators.get(operatorName);
                            // Caretakers are keyed by bare name, so the path comparison makes sure
                            // the caretaker belongs to this exact operator before its state is
                            // reported.
                            if (operatorCaretaker != null && operatorCaretaker.getOperatorPath().equals(opInfo.path)) {
                                operatorInfo.add(operatorCaretaker.getOperator().getStateAsString());
                                operatorInfo.add(operatorCaretaker.getClusterAwareAsString());
                                operatorInfo.add(operatorCaretaker.getOperator().getDisplayName());
                            } else {
                                operatorInfo.add("");
                                operatorInfo.add("");
                                operatorInfo.add("");
                            }
                            out.put(opInfo.getPath().getAllButFirstComponent().toString(), operatorInfo);
                        }
                    }
                }
                return out;
            }
        }

        /**
         * A null or empty type returns every operator. A deep call joins the shallow lists of this
         * module and all descendants.
         */
        public Collection<OperatorInfo> getOperatorInfoForType(String type, boolean deep) {
            synchronized (operators) {
                if (deep) {
                    ArrayList<OperatorInfo> ret = new ArrayList<OperatorInfo>();
                    Module[] modules = Module.this.getAllModules();
                    for (Module m : modules) {
                        ret.addAll(m.getMetaData().getOperatorInfoForType(type, false));
                    }
                    return ret;
                } else {
                    Collection<OperatorInfo> ret = new ArrayList<OperatorInfo>();
                    for (OperatorInfo opInfo : operators.values()) {
                        if (!Util.isEmpty(type) && !type.equals(opInfo.getType())) {
                            continue;
                        }
                        ret.add(opInfo);
                    }
                    return ret;
                }
            }
        }

        /**
         * Window names are sorted by the TreeSet and turned into child paths of this module.
         */
        public Collection<Path> getWindowSpecPaths(boolean deep) {
            synchronized (windowSpecs) {
                if (deep) {
                    ArrayList<Path> ret = new ArrayList<Path>();
                    Module[] modules = Module.this.getAllModules();
                    for (Module m : modules) {
                        ret.addAll(m.getMetaData().getWindowSpecPaths(false));
                    }
                    return ret;
                } else {
                    return Util.transform(windowSpecs,
                        new Converter<Path, String>() {
                            @Override
                            public Path convert(String input) {
                                return Module.this.getPath().child(input);
                            }
                        });
                }
            }
        }

		/**
		 * concreteOnly keeps only tables whose isConcrete() is true. A deep call gathers the
		 * shallow paths of this module and every descendant.
		 */
		public Collection<Path> getTablePaths(boolean deep, boolean concreteOnly) {
		    ArrayList<Path> ret = new ArrayList<Path>();
		    if (deep) {
		        for (Module m : getAllModules()) {
	                ret.addAll(m.getMetaData().getTablePaths(false, concreteOnly));
	            }
		    } else {
		        for (String name : getTableNames(concreteOnly)) {
		            ret.add(getPath().child(name));
		        }
		    }
            return ret;
        }

        public Collection<Path> getTablePaths(boolean deep) {
            return getTablePaths(deep, false);
        }

        /**
         * A single name is tried directly. If that fails and the name, once unwrapped from its
         * exotic-identifier form, is hex, the unwrapped key is tried, because stream and schema
         * hashes are stored as raw hex strings. The cached rendered text is returned.
         */
        public String getDescription(String name) {
            if (Path.isSingleComponent(name)) {
                DeferredToString d = descriptions.get(name);
                if (d == null && Util.isHexString(Util.unwrapExoticIdentifier(name))) {
                    d = descriptions.get(Util.unwrapExoticIdentifier(name));
                }
                return d == null ? null : d.toString();
            } else {
                Path p = new Path(name);
                Module m = getContainingModule(p);
                return m == null ? null : m.getMetaData().getDescription(Util.forceValidIdentifier(p.getLastComponent()));
            }
        }

        /**
         * The live synchronized map is returned, not a copy, so callers see later additions.
         */
        public Map<String, String> getModuleScopeParameters() {
            return moduleScopeParameters;
        }

        public Map<String, String> getContainerScopeParameters() {
            return containerScopeParameters;
        }

        /**
         * Precondition: the operator must have been registered through addOperator. The assertion
         * reports otherwise when assertions are enabled.
         */
        public String getOperatorType(String operatorName) {
            OperatorInfo info = operators .get(operatorName);
            assert info != null :
                MessageFormat.format("cannot find operator info for operator {0}", operatorName);
            return info.getType();
        }

        /**
         * Checks in this order: RAW stream names, schemas, operators, window specs, then the name
         * read as a hex hash of a stream or schema. A name that is not hex makes fromHexString
         * throw IllegalArgumentException, which is logged at debug level and gives null.
         */
        public EntityType contains(String name) {
            if (streams.containsKey(Pair.create(name, CaptureTransformStrategy.RAW))) {
                return EntityType.STREAM;
            } else if (schemas.containsKey(name)) {
                return EntityType.SCHEMA;
            } else if (operators.containsKey(name)) {
                return EntityType.OPERATOR;
            } else if (windowSpecs.contains(name)) {
            	return EntityType.WINDOW_SPEC;
            } else {
                try {
                    byte[] hex = Util.fromHexString(name);
                    if (streamsByHash.containsKey(hex)) {
                        return EntityType.STREAM;
                    } else if (schemasByHash.containsKey(hex)) {
                        return EntityType.SCHEMA;
                    } else {
                        return null;
                    }
                } catch (IllegalArgumentException e) {
                    _LOGGER.debug(e.getLocalizedMessage());
                    return null;
                }
            }
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        // An unknown name answers true, so getCaretaker reports it as not found.
        public boolean isJava(String operatorName) {
            OperatorInfo info = operators.get(operatorName);
            return info == null || info.isJava();
        }

        /**
         * Like isJava, an unknown name answers true.
         */
        public boolean isAdapter(String operatorName) {
            OperatorInfo info = operators.get(operatorName);
            return info == null || info.isAdapter();
        }

        /**
         * Mapping of schema name to Schema if a schema name was declared
         */
        protected final Map<String, Schema> schemas = Collections.synchronizedMap(new HashMap<String, Schema>());
        /**
         * Holds only the kept stream variants, keyed by (name, strategy). Internal streams appear
         * only in the module's streamConnections.
         */
        private final Map<Pair<String, CaptureTransformStrategy>, StreamInfo> streams = Collections.synchronizedMap(new HashMap<Pair<String, CaptureTransformStrategy>, StreamInfo>());
        /**
         * Keyed by the cloned stream hash and compared by content through ByteArrayComparator.
         */
        private final Map<byte[], StreamInfo> streamsByHash = Collections.synchronizedMap(new TreeMap<byte[], StreamInfo>(new Util.ByteArrayComparator()));
        private final Map<byte[], Schema> schemasByHash = Collections.synchronizedMap(SchemaUtil.newSchemaMap());
        /**
         * A TreeMap, so operators are iterated in name order.
         */
        private final Map<String, OperatorInfo> operators = Collections.synchronizedMap(new TreeMap<String, OperatorInfo>());
        private final Set<String> windowSpecs = Collections.synchronizedSet(new TreeSet<String>());
        /**
         * Keyed by identifier names and by hex hashes, so one DeferredToString can sit under two
         * keys. dumpMetaData removes the duplicates by rendered text.
         */
        private final Map<String,DeferredToString> descriptions = Collections.synchronizedMap(new HashMap<String,DeferredToString>());
        private final Map<String,String> moduleScopeParameters = Collections.synchronizedMap(new HashMap<String,String>());
        private final Map<String, String> containerScopeParameters = Collections.synchronizedMap(new HashMap<String,String>());

        private String appName;

        /**
         * MessageFormat template, for example ("operator", "x") gives <operator name="x"/>.
         */
        private static final String MINIMUM_DESCRIPTION = "<{0} name=\"{1}\"/>";

        private void addDescription(String name, DeferredToString description) {
            descriptions.put(name, description);
        }
    }

    /**
     * Base class for a String that is only generated if it is (1) rarely added, and (2) only when toString() is first set.
     */
    private abstract static class DeferredToString {
        private String description = null;
        abstract public String asString();

        @Override
        public String toString() {
            // The first asString result is cached. A null result is not cached, so asString would
            // run again on the next call.
            if (description == null) {
                description = asString();
            }
            return description;
        }
    }

    /**
     * Records only the most recent error reported through error(). checkExceptions turns it into
     * an InvocationRunException and clears it.
     */
    static class HasErrorListener implements RuntimeEnv.ErrorListener {

        /**
         * Chooses the action by precedence: an explicit action on the exception, then its error
         * type's action, then the default for its class. It is used only inside the assertion in
         * checkExceptions.
         */
        private static Errors.Action getAction(EvalException e) {
            Errors.Action action;
            if (e.getAction() != null) {
                action = Errors.getAction(e.getAction());
            } else if (e.getType() != null) {
                action = Errors.getType(e.getType()).getAction();
            } else {
                action = Errors.forClass(e.getClass()).getAction();
            }
            return action;
        }

        @Override
        public void error(EvalException e) {
            // An earlier error that has not been checked yet is overwritten.
            lastSeen = e;
        }

        private void checkExceptions() throws Transaction.InvocationRunException {
            if (lastSeen != null) {
                assert !Errors.Action.IGNORE.equals(getAction(lastSeen)) :
                    " did not expect IGNORE as action";
                _LOGGER.debug("throw InvocationRunException: {}", lastSeen.getLocalizedMessage());
                Transaction.InvocationRunException toThrow =
                    new Transaction.InvocationRunException(lastSeen.getLocalizedMessage(), lastSeen);
                // The error is cleared before the throw so the next checkExceptions call does not
                // raise the same error again.
                lastSeen = null;
                throw toThrow;
            }
        }
        private EvalException lastSeen = null;
    }

    /**
     * Shared with every descendant below the same parallel root. A new one is made only for a
     * ParallelModule or for a module without a parent.
     */
    public final ProfileState profileState;
    public final MetaData metaData = new MetaData();
    protected final HasErrorListener hasErr;
    /**
     * Used by DUMMY_MODULE. Each field that needs a parent or main module is left null, and the
     * capture manager has no inputs.
     */
    private Module() {
        name = "<UNKNOWN>";
        fullyQualifiedTypeName = "<UNKNOWN>";
        parent = null;
        captureManager = new CaptureManager(null, null);
        path = new Path(name);
        parallelRoot = null;
        profileState = null;
        main = null;
        hasErr = null;
    }

    /**
     * Derives the path from the parent. The parallel root and profile state are inherited unless
     * this is a ParallelModule. The main module is this object if it is a MainModule, and
     * otherwise the parent's. Any module other than a MainModule must have a parent, or the
     * constructor throws.
     */
    protected Module(String name, String fullyQualifiedTypeName, Module parent,  CaptureManager captureManager) {
        this.name = name;
        this.fullyQualifiedTypeName = fullyQualifiedTypeName;
        this.parent = parent;
        this.captureManager = captureManager;

        if (parent == null) {
            path = new Path(name);
        } else {
            path = parent.getPath().childPath(name);
        }
        _LOGGER.debug("module: path: {}", path);

        // instanceof sees the runtime subclass even inside the base constructor, so ParallelModule
        // and MainModule subclasses are recognised before their own constructors run.
        if (this instanceof ParallelModule) {
            parallelRoot = (ParallelModule) this;
            profileState = new ProfileState(path);
        } else if (parent != null) {
            parallelRoot = parent.getParallelRoot();
            profileState = parent.profileState;
        } else {
            profileState = new ProfileState(path);
            parallelRoot = null;
        }
        if (this instanceof MainModule) {
            main = (MainModule) this;
        } else {
            if (parent == null) {
                throw new IllegalArgumentException("No parent specified for non-MainModule");
            }
            main = parent.getMainModule();
        }

        hasErr = new HasErrorListener();
    }

    public static TransactionIsolationLevel getClassTransactionIsolationLevel() {
        return TransactionIsolationLevel.getDefaultValue();
    }

    /**
     * One step outward: the schema, renamed to schemaName, is converted to this module's external
     * FLATTEN form. A module without a capture manager passes the schema through unchanged.
     */
    private Schema getSchemaForParent(String schemaName, Schema s) throws StreamBaseException {
        if (captureManager != null) {
            return captureManager.findExternalSchema(CaptureTransformStrategy.FLATTEN, new Schema(schemaName, s));
        } else {
            return s;
        }
    }

    private FieldTransformer getTransformerToExternalForParent(String name, Schema internal) throws StreamBaseException {
        assert captureManager != null;
        return captureManager.getStepTransformerFromInternal(CaptureTransformStrategy.FLATTEN,internal);
    }

    /**
     * Walks from this module to the root and collects each level's step transformer from its
     * internal form, in inner-to-outer order. The schema is converted at each level so the next
     * level receives its own input schema. For C inside B inside A, the list is [C, B, A] before
     * it is combined.
     */
    protected FieldTransformer getTransformerToExternalForServer(String name, Schema internal) throws StreamBaseException {
        List<FieldTransformer> transformers = new ArrayList<FieldTransformer>();

        // method is walking upwards so we can no longer cache the external schemas at init time
        Schema scm = internal;
        for (Module mod = this; mod != null; mod = mod.getParent()) {
            transformers.add(mod.getTransformerToExternalForParent(name, scm));
            if (mod.getCaptureManager() != null) {
                scm = mod.getCaptureManager().findExternalSchema(CaptureTransformStrategy.FLATTEN, scm);
            }
            // Only the first level receives the caller's name; every level above it gets null.
            name = null;
        }

        return IDataClassBase.combineTransformers(transformers);
    }

    private FieldTransformer getTransformerToInternalForParent(Schema internal) throws StreamBaseException {
        assert captureManager != null;
        return captureManager.getStepTransformerToInternal(CaptureTransformStrategy.FLATTEN,internal);
    }

    /**
     * The inverse of the method above. Each level's step is inserted at the front, so the
     * outermost conversion runs first. For C inside B inside A, the list becomes [A, B, C]. A
     * LinkedList keeps front insertion cheap.
     */
    protected FieldTransformer getTransformerToInternalForServer(String name, Schema internal) throws StreamBaseException {
        List<FieldTransformer> transformers = new LinkedList<FieldTransformer>();

        // method is walking upwards so we can no longer cache the external schemas at init time
        Schema scm = internal;
        for (Module mod = this; mod != null; mod = mod.getParent()) {
            transformers.add(0, mod.getTransformerToInternalForParent(scm));
            if (mod.getCaptureManager() != null) {
                scm = mod.getCaptureManager().findExternalSchema(CaptureTransformStrategy.FLATTEN, scm);
            }
            name = null;
        }

        return IDataClassBase.combineTransformers(transformers);
    }

    /**
     * Returns an object that is checkpointed with this application.
     * @param key key of object
     * @return object or null if none existed with key.
     */
    public final Serializable getManagedState(String key){
        // Reads from transactional memory under a read lock, keyed only by the given key. If
        // nothing is stored, the result is null.
        Optional<OperatorState> state = TransactionalMemory.getMemory(OperatorState.class, key, LockMode.READLOCK );
        if (state.isPresent()) {
            return state.get().getValue();
        } else {
            return null;
        }
    }

    /**
     * Adds an item to the checkpointed portion of this application.
     * @param key - Key for retrieval
     * @param value value to store. Must be serializable.
     */
    public final void setManagedState(String key, Serializable value) {
        // New state is created in this module's partition, or in "__none_" when no partition was
        // assigned by updateBackupInformation.
        OperatorState state = TransactionalMemory.getOrCreateMemory(OperatorState.class, key, getPartition().orElse("__none_"));
        state.setValue(value);
    }

    /**
     * Applies getSchemaForParent at every level from this module up to the root. The result is the
     * schema as the outermost module exposes it.
     */
    public Schema getSchemaForServer(String schemaName, Schema s) throws StreamBaseException {
        // Schema can vary so we need to walk the modules when this is called to get the correct
        // names, nesting and ordering correct
        Schema ret = s;
        for (Module mod = this; mod != null; mod = mod.getParent()) {
            ret = mod.getSchemaForParent(schemaName, ret);
        }
        return ret;
    }

    public String getPathString() {
        return path.toString();
    }

    /**
     * A pending deadlock is rethrown before any stored evaluation error. hasErr is null only on
     * DUMMY_MODULE.
     */
    public void checkExceptions() throws EvalException {
        checkPendingDeadlock();
        if(hasErr != null) {
            hasErr.checkExceptions();
        }
    }

    /**
     * remove makes the stash one-shot: each stashed deadlock is rethrown once on the thread that
     * stashed it.
     */
    public void checkPendingDeadlock() {
        final Long threadId = Thread.currentThread().getId();
        final DeadlockError deadlockError = PENDING_DEADLOCKS.remove(threadId);
        if (deadlockError != null) {
            throw deadlockError;
        }
    }

    public boolean pendingDeadlock() {
        return PENDING_DEADLOCKS.containsKey(Thread.currentThread().getId());
    }

    /**
     * Drops the container component. For the components [c, a, b] it returns the path a.b. A path
     * with one component gives "".
     */
    public String getPathStringNoContainer() {
        String value;
        if (path.getNumComponents() == 1) {
            value = "";
        } else {
            value = path.getAllButFirstComponent().toString();
        }
        return value;
    }

    public String getContainerString() {
        return path.getFirstComponent().toString();
    }

    public MainModule getMainModule() {
        return main;
    }

    @Override
    public ParallelModule getParallelRoot() {
        return parallelRoot;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public StreamConnections getStreamConnections(String streamName, CaptureTransformStrategy cts) {
        // as in getStream: generated names such as "gen:seqIdSetter" are registered as they are
        StreamConnections exact = streamConnections.get(Pair.create(streamName, cts));
        return exact != null ? exact : streamConnections.get(Pair.create(Util.forceValidIdentifier(streamName), cts));
    }

    /**
     * A multi-component path is resolved to its containing module, and the last component is
     * looked up in identifier form.
     */
    public StreamConnections getStreamConnections(Path streamPath, CaptureTransformStrategy cts) {
        if (streamPath.getNumComponents() == 1) {
            return getStreamConnections(streamPath.toString(), cts);
        } else {
            Module m = getContainingModule(streamPath);
            return m == null ? null : m.getStreamConnections(Util.forceValidIdentifier(streamPath.getLastComponent()), cts);
        }
    }

    public String getName() {
        return name;
    }

    public RuntimeEnv getEnv() {
        assert main != null : this;
        return main.getEnv();
    }

    public OperatorResourceResolver getOperatorResourceResolver() {
        return main.getOperatorResourceResolver();
    }

    /**
     * Precondition: the schema carries a name. The environment keeps the first schema registered
     * under a name and ignores later ones.
     */
    void updateEnv(String name, Schema scm) {
        assert scm.getName() != null :  "expected " +
            scm.toHumanString() + " to have name " + name + " but got none";
        TypecheckEnv typecheckEnv = getEnv().getTypecheckEnv();
        if (!typecheckEnv.hasNamedSchema(name)) {
            typecheckEnv.addNamedSchema(name, scm);
        }
    }

    public Module getParent() {
        return parent;
    }

    protected void addDynamicVariableSetter(String name, DynvarSetter setter) {
        dynamicVariableSetters.put(name, setter);
    }

    protected DynvarSetter getDynamicVariableSetter(String name) {
        return dynamicVariableSetters.get(name);
    }

    /**
     * Runs the registered setter. Transactional-memory storage needs an active transaction, so one
     * is opened only when none is running. An unknown name throws EvalException.
     */
    public final void setDynamicVariable(String dynvarName, Object dynvarValue)
    throws StreamBaseException {
        DynvarSetter setter = getDynamicVariableSetter(dynvarName);
        if (setter != null) {
            if (getStorageMethod().isTransactionalMemory() && !Transaction.isActive()) {
                // transactional memory needs a transaction, so run the setter in its own one
                new SetDynamicVariablesTransaction(setter, dynvarValue).executeTask();
            } else {
                setter.setVariable(dynvarValue);
            }
        } else {
            throw new EvalException(MessageFormat.format(
                "Could not find module-scoped dynamic variable {0}", dynvarName));
        }
    }


    public abstract StorageMethod getStorageMethod();

    public abstract TransactionIsolationLevel getTransactionIsolationLevel();

    /**
     * Picks the timer from the storage method: the parallel root's transactional-memory timer, or
     * its heap timer.
     */
    public InternalTimer getDefaultTimer(){
        if(getStorageMethod().isTransactionalMemory()){
            return getDtmTimer();
        }  else {
            return getHeapTimer();
        }
    }

    public InternalTimer getHeapTimer() {
        return getParallelRoot().getHeapTimer();
    }

    /**
     * The assertion stops the parallel root from reaching this base version; otherwise the
     * delegation would call itself without end.
     */
    public InternalTimer getDtmTimer() {
        assert !getParallelRoot().equals(this) :  this;
        return getParallelRoot().getDtmTimer();
    }

    public abstract Tuple getDynamicVariables() throws TupleException;

    public abstract Tuple getConstants() throws TupleException;

    public abstract Schema getDynvarsSchema();

    public abstract Schema getConstantsSchema();

    public abstract DataClassBase getConstantsAsDCB();

    /**
     * The data class is created once per module from the dynamic-variable schema. On every call it
     * is refilled from the current variables inside its own transaction. The same instance is
     * returned each time, so callers share it. A module without such a schema returns null.
     */
    public final DataClassBase getDynvarsAsDCB() throws StreamBaseException {
        Schema dynvarScm = getDynvarsSchema();
        if (dynvarScm == null) {
            return null;
        } else {
            if (dynvarDCB == null) {
                dynvarDCB = DataClassFactories.getDataClass(dynvarScm);
            }
            new AbstractTransaction(getPathString() + "_getDynvarsAsDCB", getTransactionIsolationLevel()) {
                @Override
                public void executeTaskImpl() throws StreamBaseException {
                    dynvarDCB.populateFromTuple(null, getDynamicVariables(), getEnv());
                }
            }.executeTask();
            return dynvarDCB;
        }
    }
    /**
     * Returns the path of an entity (stream, schema, operator or window spec) known to this module.
     * @param entity the entity's name
     * @return the path to this entity
     * @throws NoSuchComponentException if the entity is not known to this module
     */
    public Path getPath(String entity) throws NoSuchComponentException {
        // Succeeds only for names that MetaData.contains recognises: streams registered under RAW,
        // schemas, operators, window specs or hex hashes. Other names throw.
        if (metaData.contains(entity) != null) {
            return path.child(entity);
        }

        throw new NoSuchComponentException(entity);
    }

    public Path getPathUnchecked(String entity) {
        return path.child(entity);
    }

    public String getPathUncheckedString(String entity) {
        return path.child(entity).toString();
    }

    @Override
    public Path getPath() {
        return path;
    }

    public String getSBMonitorPath(String operator) {
        return path.childString(operator);
    }

    @Override
    public String toString() {
        return getPath().toString();
    }

    public void addModule(Module subModule) {
        modules.put(subModule.getName(), subModule);
    }

    public Module[] getChildren() {
        return modules.values().toArray(new Module[modules.size()]);
    }

    public Module getChild(String name) {
        return modules.get(name);
    }

    public Module[] getAllModules() {
        return getAllModules(true);
    }

    /**
     * Pre-order traversal: this module comes first, then each child subtree in insertion order.
     * With traverseParallel false, ParallelModule children and everything under them are left out.
     */
    public Module[] getAllModules(boolean traverseParallel) {
        ArrayList<Module> ret = new ArrayList<Module>();
        addAllModules(ret, traverseParallel);
        return ret.toArray(new Module[ret.size()]);
    }

    /**
     * Tries, in order, a module at the full path, a Java operator in this module named by the last
     * component, and the module containing the path.
     */
    CallQueueTarget getCallQueueTarget(Path path) {
        CallQueueTarget result = null;
        result = getMainModule().getModule(path);
        if (result == null) {
            result = getJavaOperator(path.getLastComponent());
        }
        if (result == null) {
            result = getMainModule().getContainingModule(path);
        }
        assert result != null :
            MessageFormat.format("Couldn''t find callqueuetarget: {0} in module {1}", path, getPath());
        return result;
    }

    public Module getModule(String name) {
        return getModule(new Path(name));
    }

    /**
     * Steps over a leading component equal to this module's container, then one equal to this
     * module's name, then descends through the children. For "c.main.a.b" seen from module "main"
     * in container "c", the descent starts at "a". A null, empty or equal path returns this
     * module.
     */
    public Module getModule(Path p) {
        if (p == null || p.isEmpty() || p.equals(getPath())) {
            return this;
        }

        List<String> components = p.getComponents();
        Module module = this;

        int start = p.getFirstComponent().equals(getContainerString()) ? 1 : 0;
        start = (module.getName().equals(components.get(start))) ? start + 1 : start;

        for (int i = start; i < components.size(); ++i) {
            Module child = module.modules.get(components.get(i));
            if (child == null) {
                // try names which can contain a "."
                if (i < components.size() - 1) {
                    // Child names containing one dot are split across two path components, so the
                    // two components are joined and retried. Names with more dots are not matched
                    // this way.
                    child = module.modules.get(Util.join(".", Arrays.asList(components.get(i), components.get(i + 1))));
                    ++i;
                }
                if (child == null) {
                    return null;
                }
            }
            module = child;
        }
        return module;
    }

    /**
     * Returns the module owning the entity, found by dropping the entity's own last component.
     */
    public Module getContainingModule(Path entity) {
        return getModule(entity.getAllButLastComponent());
    }

    public final String getFullyQualifiedTypeName() {
        return fullyQualifiedTypeName;
    }

    /**
     * Children are visited in the insertion order of the LinkedHashMap.
     */
    private void addAllModules(List<Module> mods, boolean traverseParallel) {
        mods.add(this);
        for (Module m : modules.values()) {
            if (!traverseParallel && m instanceof ParallelModule) {
                continue;
            }
            m.addAllModules(mods, traverseParallel);
        }
    }

    /**
     * The state-change timeout starts at the operator default. If a configuration file exists, the
     * value at server / operator-state-change-timeout-ms is used instead. The caretaker is then
     * registered by name, replacing any caretaker with the same name.
     */
    public void configureOperator(OperatorCaretakerImpl caretaker) throws StreamBaseException {
        int stateChangeTimeout = com.melnodor.sb.operator.Operator.DEFAULT_STATE_CHANGE_TIMEOUT;

        final ConfFile confFile = getEnv().getConfFile();
        if (confFile != null) {
            stateChangeTimeout =
                confFile.getIntParameter(com.melnodor.sb.operator.Operator.DEFAULT_STATE_CHANGE_TIMEOUT, new String[] {"server", "operator-state-change-timeout-ms"});
        }
        caretaker.setStateChangeTimeout(stateChangeTimeout);
        javaOperators.put(caretaker.getName(), caretaker);
    }

    protected OperatorCaretakerImpl getJavaOperator(String name) {
        return javaOperators.get(name);
    }

    /**
     * Create a statistics snapshot for this module, and its children.
     * Subclasses must override createStatSnapshotImpl to contribute
     * their data to the statistics snapshot.
     */
    public final StatSnapshot createStatSnapshot(long time, StatsThread.StatTupleManager stm, int cycle)
    throws TupleException {
        StatSnapshot snapshot = StatSnapshot.createStatSnapshot(getName(), time, stm, cycle);
        createStatSnapshot( snapshot );
        return snapshot;
    }

    /**
     * Add the stats of this module and its children to a StatSnapshot.
     * @param snapshot
     * @throws TupleException
     */
    @Override
    public void createStatSnapshot(StatSnapshot snapshot) throws TupleException {
        createStatSnapshotImpl(snapshot);

        for (StreamInfo info : metaData.streams.values()) {
            if (info.isDequeueable() && (this == getMainModule() || info.getScope() == Scope.PUBLIC ||
                    getEnv().intermediateStreamDequeueEnabled())) {
                snapshot.addStreamStat("stup", info.getProps().getHashObject().toString(),
                        info.getNextTupleId() - 1);
            }
        }

        for (Module m : modules.values()) {
            m.createStatSnapshot(snapshot);
        }
    }

    protected abstract void createStatSnapshotImpl(StatSnapshot snapshot) throws TupleException;

    // Called from shutdown() with the parallel root lock held
    protected void shutdownImpl() {

    }

    @Override
    public void initImplModules() throws Exception { }

    @Override
    public void initImplMetaData() throws Exception {}

    @Override
    public void initImplStreams() throws Exception {}

    @Override
    public void initImplOperators() throws Exception {}

    /**
     * Returns the registered caretaker if there is one. Otherwise an operator that is Java or an
     * adapter, including an unknown name because isJava answers true for it, throws "not found".
     * Any other operator type is skipped and gives empty when skipInvalidOperator is set, and
     * otherwise throws the expect-Java message.
     */
    private Optional<OperatorCaretakerImpl> getCaretaker(String operatorName, boolean skipInvalidOperator) throws StreamBaseException {
        OperatorCaretakerImpl caretaker =  javaOperators.get(operatorName);
        if (caretaker != null) {
            return Optional.of(caretaker);
        }
        _LOGGER.debug("Can''t find operator {} in module {} in javaops {}", operatorName, getPath(),
                javaOperators.keySet());

        boolean isJavaOrAdapter = metaData.isJava(operatorName) || metaData.isAdapter(operatorName);

        if (!isJavaOrAdapter && skipInvalidOperator) {
            // get the type and log
            final String type = metaData.getOperatorType(operatorName);
            _LOGGER.debug("Skipping operator {} of type {} in module {} in javaops {}", operatorName, type, getPath(),
                    javaOperators.keySet());
            return Optional.empty();
        }

        String diagnostic =
                isJavaOrAdapter ?
                        MessageFormat.format("Operator {0} was not found.", getPath().child(operatorName)) :
                            MessageFormat.format(EXPECT_JAVA_OR_ADAPTER_OPERATOR, getPath().child(operatorName));
                _LOGGER.error(diagnostic);
                throw new StreamBaseException(diagnostic);
    }

    /**
     * A skipped operator yields an empty array.
     */
    public String[] getOperatorProperties(String operatorName, boolean skipInvalidOperator) throws StreamBaseException {
        Optional<OperatorCaretakerImpl> caretaker = getCaretaker(operatorName, skipInvalidOperator);
        return caretaker.isPresent() ? caretaker.get().getParameters(): new String[] {};
    }

    public String getOperatorProperty(String operatorName, String propertyName, boolean skipInvalidOperator) throws StreamBaseException {
        // A skipped operator has no caretaker, so its property reads as empty.
        Optional<OperatorCaretakerImpl> caretaker = getCaretaker(operatorName, skipInvalidOperator);
        Object value = caretaker.isPresent() ? caretaker.get().getParameter(propertyName) : null;
        // A null or missing value reads as "". A String[] is joined with commas, each element
        // written through CSV.writeField. Any other value uses toString.
        if (value == null) {
            return "";
        } else if (value instanceof String[]) {
            StringBuilder buf = new StringBuilder();
            for (String v: (String[]) value) {
                if (buf.length() > 0) {
                    buf.append(',');
                }
                CSV.writeField(buf, CSV.DEFAULT_FORMAT, false, v, true);
            }
            return buf.toString();
        } else {
            return value.toString();
        }
    }

    /**
     * The display name is mapped to the caretaker's parameter name before the value is set. If
     * setParameter throws, the value is not recorded in javaOperatorParams.
     */
    public void setOperatorProperty(String operatorName, String displayName, String value, boolean skipInvalidOperator)
            throws StreamBaseException {
        Optional<OperatorCaretakerImpl> caretakerOption = getCaretaker(operatorName, skipInvalidOperator);
        if (!caretakerOption.isPresent()) {
            return;
        }

        OperatorCaretakerImpl caretaker = caretakerOption.get();

        // Keep track of all the values set by client "set" calls under the caretaker's parameter name
        Map<String, String> opParams = getOperatorParams(operatorName);
        String paramName = caretaker.getParameterName(displayName);
        caretaker.setParameter(paramName, value);
        opParams.put(paramName, value);
    }

    /**
     * Creates the map on first request and fills it by reflectively calling the generated method
     * for this operator on the runtime class. The empty map is stored before that call, so it
     * stays cached even if the call fails. Any reflective failure is rethrown as RuntimeException.
     */
    Map<String, String> getOperatorParams(String operatorName) {
        synchronized (javaOperatorParams) {
            Map<String, String> opParams = javaOperatorParams.get(operatorName);
            if (opParams == null) {
                opParams = new LinkedHashMap<String, String>();
                javaOperatorParams.put(operatorName, opParams);

                // The params are filled in by the generated method at the first getOperatorParams call.
                try {
                    Method opParamsMethod =
                        getClass().getMethod(JavaGenerator.genCreateOperatorParamsName(operatorName), Map.class);
                    opParamsMethod.invoke(this, opParams);
                } catch (SecurityException e) {
                    throw new RuntimeException("Unable to invoke operator params method", e);
                } catch (IllegalArgumentException e) {
                    throw new RuntimeException("Unable to invoke operator params method", e);
                } catch (NoSuchMethodException e) {
                    throw new RuntimeException("Unable to invoke operator params method", e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Unable to invoke operator params method", e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException("Unable to invoke operator params method", e);
                }
            }

            return opParams;
        }
    }

    /**
     * A skipped operator reports success. An operator that is already shut down gets the
     * unchanged-state message, for example "Operator op already in state X, state unchanged".
     * Otherwise the caretaker is shut down.
     */
    public Optional<String> shutdownOperator(String operatorName, boolean skipInvalidOperator) throws StreamBaseException  {
        Optional<OperatorCaretakerImpl> caretakerOption = getCaretaker(operatorName, skipInvalidOperator);
        if (!caretakerOption.isPresent()) {
            return Optional.of(STATE_CHANGE_SUCCESS);
        }

        OperatorCaretakerImpl caretaker = caretakerOption.get();
        if (caretaker != null) {
            if (caretaker.getOperator().isShutdown()) {
                return Optional.of(MessageFormat.format(
                        COMMAND_DOES_NOTHING, operatorName, caretaker.getOperator().getStateAsString()));
            } else {
                caretaker.shutdown();
                return Optional.of(STATE_CHANGE_SUCCESS);
            }
        }
        return Optional.empty();
    }

    /**
     * Allowed only from the shutdown or not-yet-started state. It calls the generated init method
     * with false, then the init method of every Blocks value in declaration order, then resumes
     * the operator and marks it to start with the application. A running operator gets the
     * unchanged-state message. Any other state throws.
     */
    public Optional<String> restartOperator(String operatorName, boolean skipInvalidOperator) throws StreamBaseException  {
        Optional<OperatorCaretakerImpl> caretakerOption = getCaretaker(operatorName, skipInvalidOperator);
        if (!caretakerOption.isPresent()) {
            return Optional.of(STATE_CHANGE_SUCCESS);
        }

        // init also puts the operator into the javaOperators map
        OperatorCaretakerImpl caretaker = caretakerOption.get();
        if (caretaker.getOperator().isShutdown() || caretaker.getOperator().hasNotYetStarted()) {
            try {
                final Method initMethod = getClass().getMethod(JavaGenerator.genInitOperatorName(operatorName), boolean.class);
                initMethod.invoke(this, false);
            } catch (SecurityException e) {
                throw new RuntimeException("Unable to invoke init method on operator: " + getPath().child(operatorName), e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException("Unable to invoke init method on operator: " + getPath().child(operatorName), e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Unable to invoke init method on operator: " + getPath().child(operatorName), e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Unable to invoke init method on operator: " + getPath().child(operatorName), e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Unable to invoke init method on operator: " + getPath().child(operatorName), e);
            }

            // The caretaker is looked up again because the generated init has put a new caretaker
            // in javaOperators.
            caretaker = javaOperators.get(operatorName);

            try {
                for(Blocks b: Blocks.values()) {
                    Util.invokeMethod(caretaker, b.getInitMethod());
                }
            } catch (Exception e) {
                throw new RuntimeException("Unable to invoke init method on operator: " + getPath().child(operatorName), e);
            }
            caretaker.resume(true);
            caretaker.getOperator().setStartWithApp(true);
            return Optional.of(STATE_CHANGE_SUCCESS);
        } else if (caretaker.getOperator().isRunning()) {
            return Optional.of(MessageFormat.format(
                        COMMAND_DOES_NOTHING, operatorName, caretaker.getOperator().getStateAsString()));
        } else {
                throw new StreamBaseException(MessageFormat.format(
                        "Operator {0} cannot be started because it is not initialized or shutdown. Current state is {1}.",
                        caretaker.getOperatorPath(),caretaker.getOperator().getStateAsString()));
        }
    }

    /**
     * Only a running operator can be suspended. An operator that is already suspended gets the
     * unchanged-state message, and any other state throws.
     */
    public Optional<String> suspendOperator(String operatorName, boolean skipInvalidOperator) throws StreamBaseException {
        Optional<OperatorCaretakerImpl> caretakerOption = getCaretaker(operatorName, skipInvalidOperator);
        if (!caretakerOption.isPresent()) {
            return Optional.of(STATE_CHANGE_SUCCESS);
        }

        OperatorCaretakerImpl caretaker = caretakerOption.get();
        if (caretaker != null) {
            if (caretaker.getOperator().isSuspended()) {
               return Optional.of(MessageFormat.format(
                       COMMAND_DOES_NOTHING, operatorName, caretaker.getOperator().getStateAsString()));
            } else if (caretaker.getOperator().isRunning()) {
                caretaker.suspend(true);
                return Optional.of(STATE_CHANGE_SUCCESS);
            } else {
                throw new StreamBaseException(MessageFormat.format(
                        "Operator {0} cannot be suspended because it is not running. Current state is {1}.",
                        caretaker.getOperatorPath(),caretaker.getOperator().getStateAsString()));
            }
        }
        return Optional.empty();
    }

    /**
     * Only a suspended operator can be resumed, and it is then marked to start with the
     * application. An operator that is already running gets the unchanged-state message, and any
     * other state throws.
     */
    public Optional<String> resumeOperator(String operatorName, boolean skipInvalidOperator) throws StreamBaseException {
        Optional<OperatorCaretakerImpl> caretakerOption = getCaretaker(operatorName, skipInvalidOperator);
        if (!caretakerOption.isPresent()) {
            return Optional.of(STATE_CHANGE_SUCCESS);
        }

        OperatorCaretakerImpl caretaker = caretakerOption.get();
        if (caretaker != null) {
            if (caretaker.getOperator().isRunning()) {
                return Optional.of(MessageFormat.format(
                        COMMAND_DOES_NOTHING, operatorName, caretaker.getOperator().getStateAsString()));
            }
            else if (caretaker.getOperator().isSuspended()) {
                final com.melnodor.sb.operator.Operator operator = caretaker.getOperator();
                caretaker.resume(true);
                // mark the operator to start with the application
                operator.setStartWithApp(true);
                return Optional.of(STATE_CHANGE_SUCCESS);
            }
            else {
                throw new StreamBaseException(MessageFormat.format(
                        "Operator {0} cannot be resumed because it is not suspended. Current state is {1}.",
                        caretaker.getOperatorPath(),caretaker.getOperator().getStateAsString()));
            }
        }
        return Optional.empty();
    }

    /**
     * Output stream processors are closed before the lock is taken. Only shutdownImpl runs under
     * the parallel root's lock, and the finally block releases the lock even if shutdownImpl
     * throws.
     */
    protected void shutdown() {
        for (OutputStreamProcessor processor : outputStreamProcessors) {
            processor.close();
        }

        getParallelRoot().getLock().lock();
        try {
            shutdownImpl();
        } finally {
            getParallelRoot().getLock().unlock();
        }
    }

    /**
     * Children are reported before this module's own operators, so entries come out depth-first as
     * "path=state". The two methods that follow use the same order for cluster-aware flags and
     * display names.
     */
    public void operatorStatus(List<String> opStatuses) {
        _LOGGER.debug("{}: operatorStatus", getPath());

        for (Module m: getChildren()) {
            m.operatorStatus(opStatuses);
        }

        for (OperatorCaretakerImpl caretaker: javaOperators.values()) {
            opStatuses.add(MessageFormat.format("{0}={1}",
                caretaker.getOperatorPath(), caretaker.getOperator().getStateAsString()));
        }
    }

    public void operatorClusterAware(List<String> opClusterAware) {
        _LOGGER.debug("{}: operatorClusterAware", getPath());

        for (Module m: getChildren()) {
            m.operatorClusterAware(opClusterAware);
        }

        for (OperatorCaretakerImpl caretaker: javaOperators.values()) {
            opClusterAware.add(MessageFormat.format("{0}={1}",
                caretaker.getOperatorPath(), caretaker.getClusterAwareAsString()));
        }
    }

    public void operatorDisplayName(List<String> opDisplayName) {
        _LOGGER.debug("{}: opDisplayName", getPath());

        for (Module m: getChildren()) {
            m.operatorDisplayName(opDisplayName);
        }

        for (OperatorCaretakerImpl caretaker: javaOperators.values()) {
            opDisplayName.add(MessageFormat.format("{0}={1}",
                caretaker.getOperatorPath(), caretaker.getOperator().getDisplayName()));
        }
    }

    /**
     * Starts the children inside one transaction named after this module's path. A failure is
     * rethrown unchecked.
     */
    protected void start() {
        try {
            new AbstractTransaction(getPathString() + "starting", getTransactionIsolationLevel()) {
                @Override
                public void executeTaskImpl() throws StreamBaseException {
                    Module[] modules = getChildren();
                    for (int i=0; i < modules.length; i++) {
                        modules[i].start();
                    }
                }
            }.executeTask();
        } catch (StreamBaseException e) {
            throw new StreamBaseRuntimeException("error starting modules", e);
        }
    }

    /**
     * This module's queues are closed before the children stop. Call queues and stream connections
     * are then cleared, so later getStreamConnections calls return null.
     */
    protected void stop() {
        closeQueues();

        Module[] modules = getChildren();
        for (int i = 0; i < modules.length; i++) {
            modules[i].stop();
        }
        callQueues.clear();
        streamConnections.clear();
    }

    protected void suspend() {
        Module[] modules = getChildren();
        for (int i = 0; i < modules.length; i++) {
            modules[i].suspend();
        }
    }

    protected void resume() {
        Module[] modules = getChildren();
        for (int i = 0; i < modules.length; i++) {
            modules[i].resume();
        }
    }

    /**
     * Forwards to this module's own caretakers only; children are not visited here. The quorum and
     * partition notifications below work the same way.
     */
    void remoteNodeActive( String remoteNodeName ) {
        for( OperatorCaretakerImpl caretaker : javaOperators.values() ) {
            caretaker.remoteNodeActive( remoteNodeName );
        }
    }

    void remoteNodeUnavailable( String remoteNodeName ) {
        for( OperatorCaretakerImpl caretaker : javaOperators.values() ) {
            caretaker.remoteNodeUnavailable( remoteNodeName );
        }
    }

    void remoteQuorumLost(String availabilityZoneName,  String reason) {
        javaOperators.values().forEach(
                (careTaker) ->
                          careTaker.remoteQuorumLost(
                                  availabilityZoneName,
                                  reason));
    }

    public void partitionActive(String name) {
        javaOperators.values().forEach((opInfo) -> opInfo.partitionActive(name));
    }

    public void partitionNotActive(String name) {
        javaOperators.values().forEach((opInfo) -> opInfo.partitionNotActive(name));
    }

    /**
     * Queues are stored in the module that owns the stream, keyed by the stream's full path and
     * strategy. If there is no queue, a table of that name is wrapped in a new TableOutputQueue,
     * which is not cached.
     */
    public final OutputQueue getOutputQueue(Path stream, CaptureTransformStrategy strategy)
    throws StreamBaseException {
    	Module module = getContainingModule(stream);
    	OutputQueue result = null;
        if (module != null) {
            result = module.queues.get(Pair.<Path, CaptureTransformStrategy>create(stream,strategy));
            if (result == null) {
                RuntimeTable table = module.getTable(stream.getLastComponent(), strategy);
                if (table != null) {
                    result = new TableOutputQueue(module, table, getEnv());
                }
            }
        }
        return result;
    }

    /**
     * @return paths to all streams that are either public (main)
     * or public or private (depending on config)
     */
    public final Set<Path> getOutputQueueNames() {
        // Sorted and de-duplicated across strategies. With intermediate dequeue enabled every
        // module's queue paths are listed. Otherwise the main module lists all its queues and
        // other modules list only public ones.
        TreeSet<Path> ret = new TreeSet<Path>();
        Module[] modules = getAllModules();
        if (getEnv().intermediateStreamDequeueEnabled()) {
            for (Module m : modules) {
                for (Pair<Path, CaptureTransformStrategy> p: m.queues.keySet()) {
                    ret.add(p.getFirst());
                }
            }
        } else {
            for (Module m : modules) {
                if (m == getMainModule()) {
                    // we only send paths up
                    for (Pair<Path, CaptureTransformStrategy> p: m.queues.keySet()) {
                        ret.add(p.getFirst());
                    }
                } else {
                    for (OutputQueue q : m.queues.values()) {
                        if (q.getStreamInfo().getScope() == Scope.PUBLIC) {
                            ret.add(q.getPath());
                        }
                    }
                }
            }
        }
        return ret;
    }

    public final Collection<OutputQueue> getOutputQueues() {
        // The queues of all modules are merged into a TreeMap, so the result is ordered by (path,
        // strategy).
        Map<Pair<Path, CaptureTransformStrategy>,OutputQueue> allQueues =
            new TreeMap<Pair<Path,CaptureTransformStrategy>, OutputQueue>();
        Module[] modules = getAllModules();
        for (Module m : modules) {
            allQueues.putAll(m.queues);
        }
        return allQueues.values();
    }

    /**
     * Creates an output stream processor for each capture transform strategy the stream has connections for.
     *
     * @param streamName
     * @param outputStreamProcessorClass
     * @return the processors, indexed in the order of the strategies found
     */
    public OutputStreamProcessor[] registerOutputStreamProcessor(String streamName,
            Class<?> outputStreamProcessorClass, FSPredicateManager predManager)
    throws StreamBaseException {
    	// Each processor also gets the whole array, so it can see all the other processors
        OutputStreamProcessor[] ret =
            new OutputStreamProcessor[CaptureTransformStrategy.values().length];

        // i counts only strategies that have connections, so processors fill the lowest slots. If
        // only two strategies have connections, slots 0 and 1 are filled and the rest stay null.
        int i = 0;
        ArtifactTaskManager artifactTaskManager = MainModule.getArtifactTaskManager();
        for (final CaptureTransformStrategy cts: CaptureTransformStrategy.values()) {
        	StreamConnections connections = getStreamConnections(streamName, cts);
        	if (connections != null) {

        		// For a dequeueable stream using the base processor class, transformer artifact
        		// tasks are queued first. Building the processor is deferred to a completion task,
        		// so its slot stays null until that task runs. current saves i for the lambda
        		// because i keeps changing.
        		if (connections.streamInfo.isDequeueable() && OutputStreamProcessor.class.equals(outputStreamProcessorClass)) {
        			final CaptureManager captureManager = CaptureManager.findCaptureManager(Module.this);
        			final Schema schema = connections.streamInfo.getProps().getSchema();

        			artifactTaskManager.makeFullTransformerToInternalTasks(captureManager, cts, schema);
        			artifactTaskManager.makeFullTransformerFromInternalTasks(captureManager, cts, schema);
        			final int current = i;
        			artifactTaskManager.addCompletionTask(
        					() -> {
        						OutputStreamProcessor proc = connections.newOutputStreamProcessor(cts, Module.this, outputStreamProcessorClass,predManager,ret);
        						ret[current] = proc;});
        		} else {
        			OutputStreamProcessor proc = connections.newOutputStreamProcessor(cts, Module.this, outputStreamProcessorClass,predManager,ret);
        			ret[i] = proc;
        		}
        		i++;
            }
        }

        return ret;
    }


    private void closeQueues() {
        // The loop runs over a copy, so closing a queue cannot disturb the iteration.
        List<OutputQueue> qs = new ArrayList<OutputQueue>(queues.values());
        for (OutputQueue q : qs) {
            q.close();
        }
    }

    /**
     * Records the operator path, input port and tuple text on the exception before routing it like
     * any other error.
     */
    public final void reportError(EvalException e, Path operator, int inputPort, String tupleString) {
        e.setOperatorPath(operator);
        e.setInputPort(inputPort);
        e.setTupleString(tupleString);
        reportError(e);
    }

    /**
     * Static, so it is shared by every module. It is keyed by thread id and holds at most one
     * pending deadlock per thread.
     */
    private static final Map<Long, DeadlockError> PENDING_DEADLOCKS =
        new ConcurrentHashMap<Long, DeadlockError>();

    /**
     * The assertion rejects a second stash on the same thread before the first has been rethrown
     * by checkPendingDeadlock.
     */
    public final void stashDeadlock(DeadlockError deadlockError) {
        final Long threadId = Thread.currentThread().getId();
        assert ! PENDING_DEADLOCKS.containsKey(threadId)
            : "nested deadlocks seen, original: " + PENDING_DEADLOCKS.get(threadId)
                + ". nested: " + deadlockError;
        PENDING_DEADLOCKS.put(threadId, deadlockError);

    }

    /**
     * Reported synchronously when this thread holds the parallel root's lock, and otherwise
     * scheduled on the parallel root.
     */
    @Override
    public final void reportError(EvalException e) {
        if (getParallelRoot().getLock().isHeldByCurrentThread()) {
            reportErrorImpl(e);
        } else {
            reportErrorAsync(e);
        }
    }

    /**
     * By default the error goes upward. reportErrorToParent asserts that a parent exists.
     */
    protected void reportErrorImpl(EvalException e) {
        assert getParallelRoot().getLock().isHeldByCurrentThread();
        reportErrorToParent(e);
    }

    protected void reportErrorAsync(final EvalException e) {
        getParallelRoot().schedule(new ModuleRunnable() {
            // If run() is invoked more than once, the error is passed on only the first time. The
            // error was already handled where it was raised, so once reported here its rollback
            // (thrown, or left pending for this SyncThread task) is dropped, not rethrown.
            private volatile boolean reported = false;
            @Override
            public void run() throws EvalException {
                if (reported) {
                    return;
                }
                try {
                    reportError(e);
                    getParallelRoot().checkExceptions();
                } catch (Transaction.InvocationRunException handled) {
                }
                // reported is set only after the try, so an exception other than
                // InvocationRunException leaves it false and a later run tries again.
                reported = true;
            }
        });
    }

    public void reportErrorToParent(EvalException e) {
        assert getParent() != null;
        getParent().reportError(e);
    }

    /**
     * Each queue in this module, not its children, is told to notify its subscriptions.
     */
    protected void notifyOutputQueues() {
        for (OutputQueue q : queues.values()) {
            q.notifyAllSubscriptions();
        }
    }

    /**
     * Precedence: a configured value under the operator's full path plus parameter key, then one
     * under the bare key, then the generated default. For operator op with key k, "mod.op.k" wins
     * over "k". A configured null, or a value equal to the default, stores the default.
     */
    public void addOperatorParameter(String operatorName, Map<String, String> opParameters, String paramKey,
            String defaultValue) {
        LocatedStringMap confParamValues = getEnv().getTypecheckEnv().getOperatorParameters();

        // Test for configured operator by fully qualified path
        final LocatedString fullPathKey = LocatedString.wrap(getPath().child(operatorName, paramKey));
        final String confFileValue;
        if (confParamValues.containsKey(fullPathKey)) {
            confFileValue = LocatedString.unwrap(confParamValues.get(fullPathKey));
        } else if (confParamValues.containsKey(LocatedString.wrap(paramKey))) {
            // Test for non-fully-qualified key name, not specific to operator
            confFileValue = LocatedString.unwrap(confParamValues.get(LocatedString.wrap(paramKey)));
        } else  {
            // Not configured: use the generated value
            opParameters.put(paramKey, defaultValue);
            return;
        }

        if (confFileValue != null && !confFileValue.equals(defaultValue)) {
            _LOGGER.debug(
                    "Operator {}: The parameter: {} was generated with a value of: {}.  " +
                    "The runtime config file has: {}.  The runtime config file is being used",
                    operatorName, paramKey, defaultValue, confFileValue);
            opParameters.put(paramKey,confFileValue);
        } else {
            opParameters.put(paramKey,defaultValue);
        }

    }

    /**
     * Returns the module's single shared builder after clearing it. A caller must finish with it
     * before the next call, or its text is lost.
     */
    protected StringBuilder getTupleStringBuilder() {
        tupleStringBuilder.setLength(0);
        return tupleStringBuilder;
    }

    public Container.StreamStatus getEnqueueStatus () {
        return getMainModule().getEnqueueStatus();
    }

    public Container.StreamStatus getDequeueStatus () {
        return getMainModule().getDequeueStatus();
    }

    /**
     * Returns a new map, so the caller can change it without touching the registry.
     */
    public Map<String, RuntimeTable> getTables(boolean concreteOnly) {
        final Map<String, RuntimeTable> values = new HashMap<>(tables.size());

        if (! concreteOnly) {
            values.putAll(tables);
        } else {
            for (final Map.Entry<String, RuntimeTable> t : tables.entrySet()) {
                if (! t.getValue().isConcrete()) {
                    continue;
                }
                values.put(t.getKey(), t.getValue());
            }
        }

        return values;
    }

    /**
     * Without concreteOnly, the full key set is copied into the array.
     */
    public String[] getTableNames(boolean concreteOnly) {
        final Set<String> keySet;

        if (concreteOnly) {
            keySet = new HashSet<>();
            for (final Map.Entry<String, RuntimeTable> entry : tables.entrySet()) {
                final RuntimeTable table = entry.getValue();
                if (table.isConcrete()) {
                    keySet.add(entry.getKey());
                }
            }
        } else {
            keySet = tables.keySet();
        }

        return keySet.toArray(new String[keySet.size()]);
    }

    /**
     * @return The list of fully qualified table names.
     */
    public String[] getFullyQualifiedTableNames() {
        List<String> results = new ArrayList<>();
        for (RuntimeTable table : tables.values()) {
            results.add(table.getPath().toString());
        }
        return results.toArray(new String[results.size()]);
    }

    /**
     * An unknown name gives null. RAW returns the registered table. FLATTEN and NEST return it
     * unchanged when its visible schema has no capture fields. Otherwise they return a
     * MappingProxyRuntimeTable built once per (name, strategy) with the converted schemas, heap
     * storage and a generated unique path, and cached for later calls.
     */
    public RuntimeTable getTable(String name, CaptureTransformStrategy strategy) throws SemanticValidationException{
        final RuntimeTable t = tables.get(name);
        if(t==null){
            return t;
        }
        switch(strategy){
            case RAW:
                return t;
            case FLATTEN:
            case NEST:
                if(!SchemaUtil.hasCapture(t.getVisibleSchema())){
                    return t;
                }
                Pair<String,CaptureTransformStrategy> lookup = new Pair<String,CaptureTransformStrategy>(name,strategy);
                if(cachedMappedTables.containsKey(lookup)){
                    return cachedMappedTables.get(lookup);
                } else {
                    Schema visible = captureManager.getSchemaOfTop(strategy, null, t.getVisibleSchema());
                    Schema hidden = captureManager.getSchemaOfTop(strategy, null, t.getHiddenSchema());
                    Module mainModule = t.getContainingModule().getMainModule();
                    Path generatedPath = uniqueTablePath(t.getPath());
                    RuntimeTable tt =
                        new MappingProxyRuntimeTable(generatedPath, hidden, visible, StorageMethod.HEAP, mainModule, t.getPath(), strategy);
                    cachedMappedTables.put(lookup, tt);
                    return tt;
                }
            default:
                 throw new RuntimeException("Invalid capture transform strategy " + strategy);
        }
    }

    /**
     * Keeps the container component and replaces the rest with "ExternalMap_" plus the table's
     * last component, made unique by CG.unique.
     */
    private Path uniqueTablePath( Path tablePath) {
        Path generatedPath = new Path(tablePath.getFirstComponent(),
                CG.unique("ExternalMap_"+tablePath.getLastComponent()));
        return generatedPath;
    }

    public void registerTable(String tableName, RuntimeTable table) {
        assert table != null;
        tables.put(tableName, table);
    }

    /**
     * A path in this module's container is resolved inside it: one remaining component names a
     * table of the container's top module. Paths in other containers go through the container
     * manager. The RAW table is returned, and a missing table throws.
     */
    public RuntimeTable getTableByFullPath( Path tablePath ) throws StreamBaseException {
        final Container thisContainer = getMainModule().getContainer();
        final Module source;
        if (thisContainer.getName().equals(tablePath.getFirstComponent())) {
            final Path inThisContainer = tablePath.getAllButFirstComponent();
            if (inThisContainer.isSingleComponent()) {
                source = thisContainer.getModule();
            } else {
                source = thisContainer.getModule().getModule(inThisContainer.getAllButLastComponent());
            }
        } else {
            source = thisContainer.getContainerManager().getModule(tablePath.getAllButLastComponent());
        }
        RuntimeTable table = null;
        if (source != null) {
            table = source.getTable(tablePath.getLastComponent(), CaptureTransformStrategy.RAW);
        }
        if (table == null) {
            throw new StreamBaseException(
                MessageFormat.format("No table available at path {0}", Util.quote(tablePath)));
        }
        return table;
    }

    /**
     * Writes an XML header, then one <module> element per module from getAllModules, inside
     * <metadata path="...">. Both writers are closed in the finally block, even after an
     * IOException.
     */
    public void dumpMetaData(String filename, boolean traverseParallel) throws StreamBaseException {
        final Module[] allModules = getAllModules(traverseParallel);

        FileWriter dumpOut = null;
        BufferedWriter bufferOut = null;
        try {
            dumpOut = new FileWriter(filename);
            bufferOut = new BufferedWriter(dumpOut);
            bufferOut.write("<?xml version=\"1.0\"?>");
            bufferOut.write(Util.LINE_SEPARATOR);
            bufferOut.write("<!-- This file is for internal StreamBase use only -->");
            bufferOut.write(Util.LINE_SEPARATOR);
            bufferOut.write("<!-- The format of this file will change between releases -->");
            bufferOut.write(Util.LINE_SEPARATOR);
            bufferOut.write(MessageFormat.format("<metadata path=\"{0}\">{1}", getPath(), Util.LINE_SEPARATOR));

            for (Module m: allModules) {
                m.dumpMetaData(bufferOut);
            }

            bufferOut.write("</metadata>");
            bufferOut.write(Util.LINE_SEPARATOR);
        } catch (IOException e) {
           throw new StreamBaseException(MessageFormat.format(
               "Unable to create meta data dump file: {0}", filename), e);
        } finally {
            Util.close(bufferOut);
            Util.close(dumpOut);
        }
    }

    /**
     * The same DeferredToString can be stored under both a name and a hex key. Descriptions are
     * therefore de-duplicated by their rendered text before writing.
     */
    private void dumpMetaData(BufferedWriter bufferOut) throws IOException {
        bufferOut.write(MessageFormat.format("<module path=\"{0}\">{1}", getPath(), Util.LINE_SEPARATOR));

        // remove duplicates
        final Set<String> dumpedDescriptions = new HashSet<String>();
        for (DeferredToString description : metaData.descriptions.values()) {
            if (!dumpedDescriptions.contains(description.toString())) {
                bufferOut.write(description.toString());
                bufferOut.write(Util.LINE_SEPARATOR);
                dumpedDescriptions.add(description.toString());
            }
        }

        bufferOut.write("</module>");
        bufferOut.write(Util.LINE_SEPARATOR);
    }

    public void registerStatsReporter(final StatsReporter rep) {
        getParallelRoot().registerStatsReporter(rep);
    }

    /**
     * generates a string representation of a tuple,
     * according to the user's preference for tuple string generation
     *
     * @param dc        The tuple data to generate a tuple string for
     * @param scm       The schema of the tuple
     * @param format    The format to use for formatting the tuple string
     */
    public String createTupleString(DataClassBase dc, Schema scm,
            final TupleStringGen.Format format) {
        // The data and schema are converted to the NEST external form through this module's
        // capture manager before the parallel root formats them. A failure is rethrown unchecked.
        CaptureManager cm = getCaptureManager();
        try {
            FieldTransformer ft = cm.getFullTransformerFromInternal(CaptureTransformStrategy.NEST, scm);
            scm = cm.getSchemaOfTop(CaptureTransformStrategy.NEST, null, scm);
            if(ft!=null) {
                dc = ft.transform(dc);
            }
        } catch (StreamBaseException e) {
            throw new RuntimeException(e);
        }
        return getParallelRoot().createTupleStringImpl(dc, scm, format);
    }

    /**
     * Generates a string safely representation of a tuple, or produces an "<UNKNOWN>"
     * string if the original tuple string could not be created
     *
     * @param dc        The tuple data to generate a tuple string for
     * @param scm       The schema of the tuple
     * @param format    The format to use for formatting the tuple string
     */
    public String createTupleStringSafe(DataClassBase dc, Schema scm, final TupleStringGen.Format format) {
        // Catches any Throwable, logs it as a warning and returns "<UNKNOWN>", so formatting
        // errors never reach the caller.
        try {
            return createTupleString(dc, scm, format);
        } catch (Throwable t) {
            _LOGGER.warn("error while creating tuple string: {}", t);
            return "<UNKNOWN>";
        }
    }

    /**
     * The stream must have connections for the given strategy. When a transformer is given, the
     * new target is wrapped so each tuple is transformed before it is delivered.
     */
    @Override
    public StreamTarget newStreamTarget(String streamName, boolean callStreamOutputs, FieldTransformer fieldTransformer, CaptureTransformStrategy cts) {
        StreamConnections sc = getStreamConnections(streamName, cts);
        assert sc != null : MessageFormat.format("Cannot find stream {0} on module {1} in {2}",
            streamName, getPath(), streamConnections.keySet());

        StreamTarget target = sc.newStreamTarget(callStreamOutputs);
        if (fieldTransformer == null) {
            return target;
        }
        return new FieldTransformerStreamTarget(fieldTransformer, target);
    }

    @Override
    public Path registerQueuedStreamTarget(String destStream,
            boolean callOutputs, FieldTransformer fieldTransformer,
            CallQueueTarget sourceModule, String sourceStream) {
        // Queued targets are handled by the main module's handler, whatever module the call starts
        // in. The two newQueuedStreamTarget methods below delegate the same way.
        return getMainModule().getQueuedTargetHandler()
            .registerQueuedStreamTarget(this, destStream,
                callOutputs, fieldTransformer, sourceModule, sourceStream);
    }

    @Override
    public StreamTarget newQueuedStreamTarget(Path targetPath) {
        return getMainModule().getQueuedTargetHandler()
            .newQueuedStreamTarget(targetPath);
    }

    @Override
    public StreamTarget newQueuedStreamTarget(Path targetPath, final StorageMethod sm) {
        return getMainModule().getQueuedTargetHandler()
            .newQueuedStreamTarget(targetPath, sm );
    }

    void addCallQueue(StreamTarget callQueue) {
        callQueues.add(callQueue);
    }

    public CaptureManager getCaptureManager() {
        return captureManager;
    }

    /**
     * Returns this module and its ancestors, up to and including the parallel root,
     * for the debugger to query when stopped at a breakpoint.
     *
     * @return the modules, starting with this one
     */
    public Module[] getModuleInstancesForDebuggerStep() {
        List<Module> modules = new ArrayList<Module>();

        final ParallelModule root = getParallelRoot();
        Module tmp = this;
        // Collects this module and each ancestor, stopping after the parallel root. For a module
        // with no parallel root it runs up to the top module.
        while(true) {
            modules.add(tmp);

            if (tmp == root) {
                break;
            }

            tmp = tmp.getParent();
            if (tmp == null) {
                break;
            }
        }

        return modules.toArray(new Module[modules.size()]);
    }

    /**
     * A null result reads as false. Any value that is not Boolean throws EvalException.
     */
    public boolean evaluateBoolExprInContext(String expr, Tuple t)
    throws EvalException {
        final Object value = evaluateExprInContext(expr, t);
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        } else if (value == null) {
            return false;
        } else {
            throw new EvalException(
                MessageFormat.format(
                    "Could not convert the result of the expression {0} to a boolean", expr));
        }
    }

    /**
     * Sizes the FLATTEN view. A missing table and other EvalExceptions pass through unchanged; any
     * other failure is wrapped with the table name.
     */
    public int getTableSize(String name) throws EvalException {
        try {
            final RuntimeTable t = getTable(name, CaptureTransformStrategy.FLATTEN);
            if (t == null) {
                throw new EvalException("A table with name \"" + name + "\" does not exist.");
            } else {
                return t.size(true);
            }
        } catch (EvalException e) {
            throw e;
        } catch (Exception e) {
            throw new EvalException("Error retrieving size for table " + name, e);
        }
    }

    private SimpleExprsCalculator getEvaluator(String expr, Tuple t)
    throws EvalException, TupleException {
        // The cache key joins the expression text with the tuple schema's hash string. The same
        // expression applied to differently shaped tuples therefore gets separate calculators.
        final String key = expr + t.getSchema().getHashString();
        SimpleExprsCalculator calculator = exprEvaluators.get(key);
        if (calculator == null) {
            calculator =
                SimpleExpressionCalculatorFactory.createCacheCalculator(expr, t.getSchema(),
                    t.getSchema().getFieldCount(), pop, true, null);
            exprEvaluators.put(key, calculator);
        }
        return calculator;
    }

    /**
     * Returns field 0 of the calculator's result tuple. The dynamic variables are refreshed in a
     * transaction on every call through getDynvarsAsDCB.
     */
    public Object evaluateExprInContext(String expr, Tuple t) throws EvalException {
        try {
            return getEvaluator(expr, t)
                .calculateWithTuple(t, null, this, getDynvarsAsDCB(), getConstantsAsDCB())
                .getField(0);
        } catch (EvalException e) {
            throw e;
        } catch (Exception e) {
            throw new EvalException(
                MessageFormat.format(
                    "Unexpected error evaluating expression {0}: {1}",
                    expr, e.getMessage()), e);
        }
    }

    // at this stage, we're using main module time service.
    public TimeServiceInternal getTimeService() {
        return getMainModule().getTimeService();
    }

    public final void setTimeService(TimeService ts) {
        getMainModule().getContainer().getContainerManager().setTimeService( (TimeServiceInternal) ts );
    }

    public final long getTimeServiceTargetTime() {
        return getMainModule().getTimeService().getTargetTime();
    }

    public final Timestamp getTimeServiceTargetTimeAsTimestamp() {
        // Converts the target time in milliseconds into a Timestamp, and the next method into its
        // long form.
        return Timestamp.msecs(0L, getTimeServiceTargetTime());
    }

    public final long getTimeServiceTargetTimeAsTimestampLong() {
        return TimestampOps.Timestamp_msecs(0L, getTimeServiceTargetTime());
    }

    // marshalling
    public final boolean clearCachedExprEvaluators() {
        // Always returns true. Calculators are rebuilt lazily on their next use.
        this.exprEvaluators.clear();
        return true;
    }

    // marshalling
    public final String getCachedExprEvaluatorsStringRep() {
        return this.exprEvaluators.keySet().toString();
    }

    /**
     * The memory key is this module's path plus "." plus its type name. If memory already exists
     * under that key, it is reused and recovered is set. Otherwise it is created in this module's
     * partition, or in "" when there is none.
     */
    protected <T extends TransactionalMemory> T getTransactionalMemory(Class<T> klass) {
        final String modulePath = getPath().toString() +"." + getFullyQualifiedTypeName();
        Optional<T> value = TransactionalMemory.getMemory(klass,
            modulePath, LockMode.WRITELOCK);
        if  (value.isPresent()) {
            recovered = true;
            return value.get();
        }
        return TransactionalMemory.getOrCreateMemory(klass,modulePath, getPartition().orElse(""));
    }

    protected boolean wasRecovered(){
        return recovered;
    }

    /**
     * An empty or absent policy is inherited from the nearest ancestor that has one. A child with
     * Optional.of("") uses its parent's policy.
     */
    public Optional<String> getDataDistributionPolicy() {
        if (!dataDistributionPolicy.orElse("").isEmpty()) {
           return dataDistributionPolicy;
        }

        if (getParent() != null) {
            return getParent().getDataDistributionPolicy();
        }

        return dataDistributionPolicy;
    }

    public void setDataDistributionPolicy(Optional<String> value) {
        // Backup placement is recomputed each time the policy is set.
        dataDistributionPolicy = value;
        updateBackupInformation();
    }

    public Optional <String> getAvailabilityZone() {
        return availabilityZone;
    }

    public Optional <String> getPartition() {
        return partition;
    }

    public String getPartitionString() {
        return getPartition().orElse("");
    }

    public List<String> getBackupNodes() {
        return backupNode;
    }

    /**
     * Resolves the policy, finds this node's availability zone, then takes the first partition
     * that this node owns and that has replicas, recording its replicas as backup nodes. Each
     * failure logs a warning and stops, leaving earlier results in place, such as a zone already
     * set. DtmDataMapper is installed only when every step succeeds.
     */
    private void updateBackupInformation() {
        if (getDataDistributionPolicy().isPresent() && !getDataDistributionPolicy().get().isEmpty()) {
            DataDistributionPolicy policy;

            try {
                policy = DataDistributionPolicy.get(getDataDistributionPolicy().get());
            } catch (HighAvailabilityException e) {
                _LOGGER.warn(_NO_DATA_DISTRIBUTION_POLICY,
                        getDataDistributionPolicy().get(), getName());
                return;
            }

            boolean found = false;
            final String node = System.getProperty("com.lanbeto.platform.node.name");
            assert (node != null) :"com.lanbeto.platform.node.name";
            for (AvailabilityZone a : policy.getAvailabilityZones()) {
                for (String n:a.getNodes()) {
                    if (n.equals(node)) {
                        found = true;
                        availabilityZone = Optional.of(a.getName());
                        // This break leaves only the inner loop. Later zones are still scanned, so
                        // a node listed in several zones keeps the last match.
                        break;
                    }
                }
            }
            if (!found) {
                _LOGGER.warn(_NO_AVAILABILITY_ZONE, node, getName());
                return;
            }
            if(policy.getPartitions().isEmpty()) {
                _LOGGER.warn(_NO_PARTITIONS,getDataDistributionPolicy().get(), getName());
                return;
            }
            found = false;
            for (String s:policy.getPartitions()) {
                Partition p = PartitionManager.getPartition(s);
                if (p.getActiveNode().equals(node) && (p.getReplicaNodes().length > 0)) {
                    found = true;
                    partition = Optional.of(s);
                    backupNode.clear();
                    for (String r: p.getReplicaNodes()) {
                        backupNode.add(r);
                    }
                    break;
                }
            }
            if(!found) {
                _LOGGER.warn(_NO_ACTIVE_PARTITIONS, getDataDistributionPolicy().get(), node,getName());
                return;
            }

            DtmDataMapper.install();
            _LOGGER.debug(_BACKUP_SUMMARY,
                    getName(),
                    getDataDistributionPolicy().get(),
                    getAvailabilityZone().get(),
                    getPartition().get(),
                    Arrays.toString(getBackupNodes().toArray()));
        }
    }


    /**
     * Holds the connections of one (stream, strategy) variant: an ordered set of targets, a
     * reflective factory for base targets, and at most one output stream processor that owns a
     * queue.
     */
    public class StreamConnections {
        final StreamInfo streamInfo;
        private final Class<?> streamTargetClass;
        private final OrderedHashSet<StreamTarget> streamTargets =
            new OrderedHashSet<StreamTarget>();
        private final boolean needImplicitArg;
        private final Class<?>[] argType;
        private OutputStreamProcessor outputStreamProcessor;

        public StreamConnections(StreamInfo info, Class<?> targetClass) {
            streamInfo = info;
            streamTargetClass = targetClass;

            // A non-static inner target class needs the enclosing instance as its first
            // constructor argument. Module.this is passed ahead of the path and the flag.
            needImplicitArg = streamTargetClass.getEnclosingClass() != null &&
                !Modifier.isStatic(streamTargetClass.getModifiers());
            if (needImplicitArg) {
                argType = new Class[] { streamTargetClass.getEnclosingClass(), Path.class, boolean.class };
            } else {
                argType = null;
            }
        }

        public Schema getSchema() {
            return streamInfo.getProps().getSchema();
        }

        public StreamInfo getStreamInfo() {
            return streamInfo;
        }

        private StreamTarget newBaseTarget(boolean callStreamOutputs) {
            try {
                return needImplicitArg ?
                        Util.<StreamTarget>newInstanceForClass(streamTargetClass, argType,
                            new Object[] { Module.this, streamInfo.getProps().getPath(), callStreamOutputs }) :
                        Util.<StreamTarget>newInstanceForClass(streamTargetClass,
                                streamInfo.getProps().getPath(), callStreamOutputs);
            } catch (StreamBaseException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns the processor's target whenever a queued processor exists, whether or not the
         * stream is an input.
         */
        public StreamTarget newCCStreamTarget(){
            if (outputStreamProcessor != null) {
                return this.outputStreamProcessor.asStreamTarget();
            } else {
                return newBaseTarget(false);
            }
        }
        public StreamTarget newStreamTarget(boolean callStreamOutputs) {
            // The processor's target is used only for input streams. Every other stream gets a new
            // base target.
            if (outputStreamProcessor != null && streamInfo.isInputStream()) {
                return this.outputStreamProcessor.asStreamTarget();
            } else {
                return newBaseTarget(callStreamOutputs);
            }
        }

        public void addStreamTarget(StreamTarget target) {
            assert target != null;
            _LOGGER.debug("Adding target: {} -> {}: {}", getPath(), target.getPath(), target.getClass().getName());
            // OrderedHashSet keeps the targets in the order they were added
            streamTargets.add(target);
        }

        public void removeStreamTarget(StreamTarget target) {
            boolean result = streamTargets.remove(target);
            assert result : MessageFormat.format(
                "Could not remove target {0} it was not in the list for stream {1}",
                    target.getClass().getName(), streamInfo.getProps().getPath());
        }

        public OrderedHashSet<StreamTarget> getStreamTargets() {
            return streamTargets;
        }

        /**
         * A queue is created only for dequeueable streams. The processor class is built by
         * reflection with (module class, strategy, base target, connections, queue, all
         * processors). Every processor is added to outputStreamProcessors so shutdown closes it.
         * Only processors that have a queue become this connection's processor and register that
         * queue.
         */
        public OutputStreamProcessor newOutputStreamProcessor(CaptureTransformStrategy cts, Module module,
        		Class<?> outputStreamProcessorClass, FSPredicateManager predManager, OutputStreamProcessor[] allProcessors)
        throws StreamBaseException {
            OutputQueue outputQueue;
            if (streamInfo.isDequeueable()) {
                outputQueue = new OutputQueue(getEnv(), streamInfo, predManager);
            } else {
                outputQueue = null;
            }

            final Class<?>[] ctorClassArgs =
                new Class[] {
                module.getClass(),
                CaptureTransformStrategy.class,
                StreamTarget.class,
                StreamConnections.class,
                OutputQueue.class,
                OutputStreamProcessor[].class,
                };

            final Object[] ctorArgs =
                new Object[] {
                module,
                cts,
                newBaseTarget(false),
                this,
                outputQueue,
                allProcessors,
                };

            OutputStreamProcessor osp =
                Util.<OutputStreamProcessor>newInstanceForClass(outputStreamProcessorClass, ctorClassArgs, ctorArgs);
            outputStreamProcessors.add(osp);
            if (outputQueue != null) {
            	outputStreamProcessor = osp;
            	queues.put(Pair.create(outputQueue.getPath(), cts), outputQueue);
            }

            return osp;
        }

        @Override
        public String toString() {
            return streamInfo.getProps().getPath().toString();
        }
    }

    /**
     * Passes the enclosing module into OutputStreamProcessor's constructor, so generated code does
     * not have to supply it.
     */
    public class ModuleOutputStreamProcessor extends OutputStreamProcessor {
        public ModuleOutputStreamProcessor(CaptureTransformStrategy cts, StreamTarget target,
                StreamConnections connections, OutputQueue outputQueue,OutputStreamProcessor osps[])
            throws StreamBaseException {
            super(Module.this, cts, target, connections, outputQueue, osps);
        }
    }

    public enum Scope {PUBLIC, PRIVATE}

    /**
     * Sets one module-scoped dynamic variable. setDynamicVariable opens a transaction around this
     * call when transactional memory needs one.
     */
    public static interface DynvarSetter {
        public abstract void setVariable(Object value)
        throws TupleException, EvalException;
    }

    final String name;
    private final Module parent;
    private final ParallelModule parallelRoot;
    private final MainModule main;
    /**
     * Closed in order by shutdown.
     */
    private final List<OutputStreamProcessor> outputStreamProcessors =
        Collections.synchronizedList(new ArrayList<OutputStreamProcessor>());
    /**
     * Output queues owned by this module, in insertion order, keyed by the stream's full path and
     * strategy.
     */
    private final LinkedHashMap<Pair<Path, CaptureTransformStrategy>, OutputQueue> queues =
        new LinkedHashMap<Pair<Path, CaptureTransformStrategy>, OutputQueue>();
    private final Map<String, DynvarSetter> dynamicVariableSetters =
        new HashMap<String, Module.DynvarSetter>();
    /**
     * Every strategy variant of every stream, internal ones included. stop() clears it.
     */
    private final Map<Pair<String, CaptureTransformStrategy>, StreamConnections> streamConnections =
        Collections.synchronizedMap(new HashMap<Pair<String, CaptureTransformStrategy>, StreamConnections>());
    private final StringBuilder tupleStringBuilder = new StringBuilder();
    private final Path path;
    /**
     * Children by name, in insertion order, which getAllModules and getModule follow.
     */
    private final Map<String, Module> modules = new LinkedHashMap<String, Module>();
    private final CaptureManager captureManager;
    /**
     * Replica node names of the partition chosen by updateBackupInformation. It is cleared and
     * refilled each time a partition is chosen.
     */
    private final List<String> backupNode = new ArrayList<String>();

    /**
     * Map of operators.  Key is the operator name, value is the operator's caretaker
     */
    private final Map<String, OperatorCaretakerImpl> javaOperators = Collections.synchronizedMap(new LinkedHashMap<String, OperatorCaretakerImpl>());

    /**
     * Map of operator parameters: java op name -> parameter name -> parameter value
     */
    private final Map<String,Map<String,String>> javaOperatorParams = Collections.synchronizedMap(new HashMap<String,Map<String,String>>());
    /**
     * Cleared by stop().
     */
    private final List<StreamTarget> callQueues = new ArrayList<StreamTarget>();

    /**
     * Expression calculators cached by getEvaluator, keyed by expression text plus schema hash.
     */
    private final Map<String, SimpleExprsCalculator> exprEvaluators =
        new HashMap<String, SimpleExprsCalculator>();


    private final String fullyQualifiedTypeName;
    /**
     * This initializer runs during Module's field initialisation, before any subclass constructor.
     * The getDynvarsSchema and getConstantsSchema overrides it calls must not depend on subclass
     * fields. The hash key joins each schema's hash string, or "EMPTY_" for each missing schema,
     * so a module with neither gets "EMPTY_EMPTY_".
     */
    private final SimpleExprsCalculatorGen.ContextPopulator pop = new SimpleExprsCalculatorGen.ContextPopulator() {
        final DataClassGen dynvarArgsDC;
        final TupleHandle dynvarArgsTH;
        final DataClassGen constArgsDC;
        final TupleHandle constArgsTH;
        final String md5Hash;
        {
            Schema dynvar = getDynvarsSchema();
            StringBuilder bd = new StringBuilder();
            if (dynvar != null) {
                dynvarArgsDC = DataClassCache.createSharedDataClass(dynvar);
                dynvarArgsTH = new TupleHandle(
                    DYNVAR_SCHEMA_REPRESENTATIONS.computeIfAbsent(dynvar.toHumanString(),
                        (humanString) ->  "dynvars_ " + humanString));
                bd.append(dynvar.getHashString()).append('_');
            } else {
                dynvarArgsDC = null;
                dynvarArgsTH = null;
                bd.append("EMPTY_");
            }

            Schema consts = getConstantsSchema();
            if (consts != null) {
                constArgsDC = DataClassCache.createSharedDataClass(consts);
                constArgsTH = new TupleHandle(
                    CONSTS_SCHEMA_REPRESENTATIONS.computeIfAbsent(consts.toHumanString(),
                        (humanString) -> "consts_" + humanString));
                bd.append(consts.getHashString()).append('_');
            } else {
                constArgsDC = null;
                constArgsTH = null;
                bd.append("EMPTY_");
            }

            md5Hash = bd.toString();
        }

        // Declares a uniquely named local of the data-class row type, cast from the incoming
        // expression, then defines the tuple handle's fields on it.
        private void doDefine(GenerationContext genCtxt, TupleHandle argTH, DataClassGen argDC, Expr in) {
            if (argTH != null) {
                final Type rowType = argDC.getType();
                final VarDecl row = rowType.VarDecl(CG.unique("inputRow"), in.cast(rowType)).addTo(genCtxt);
                genCtxt.defineFields(argTH, argDC, row);
            }
        }

        @Override
        public String getMD5Hash() {
            return md5Hash;
        }

        @Override
        public void defineValues(GenerationContext genCtxt, Expr dynvarIns, Expr consIns) {
            if (dynvarArgsTH != null) {
                doDefine(genCtxt, dynvarArgsTH, dynvarArgsDC, dynvarIns);
            }
            if (constArgsTH != null) {
                doDefine(genCtxt, constArgsTH, constArgsDC, consIns);
            }
        }

        @Override
        public void populate(ExprContext ctxt) throws StreamBaseException {
            // Functions from named schemas are created for every module except the main module.
            // Dynamic variables and constants are then exposed under the names "dynvars" and
            // "consts".
            if (getMainModule() != Module.this) {
                ctxt.createFunctionsFromNamedSchema();
            }
            if (dynvarArgsTH != null) {
                ctxt.addFieldReferences(dynvarArgsTH, getDynvarsSchema(), "dynvars");
            }
            if (constArgsTH != null) {
                ctxt.addFieldReferences(constArgsTH, getConstantsSchema(), "consts");
            }
        }

        @Override
        public TypecheckEnv getTypecheckEnv() {
            return getEnv().getTypecheckEnv();
        }
    };
    /**
     * Empty until set. getDataDistributionPolicy falls back to ancestors when this is empty.
     */
    private Optional<String> dataDistributionPolicy = Optional.empty();
    /**
     * Filled by updateBackupInformation once this node is found in a zone of the policy, and kept
     * even if later steps fail.
     */
    private Optional<String> availabilityZone = Optional.empty();
    private Optional<String> partition = Optional.empty();
    /**
     * Tables registered under their bare names, used by every table lookup in this module.
     */
    private Map<String, RuntimeTable> tables = Collections.synchronizedMap(new HashMap<String, RuntimeTable>());
    /**
     * Caches the capture-mapping proxies built by getTable, one per (name, strategy).
     */
    private Map<Pair<String, CaptureTransformStrategy>,RuntimeTable> cachedMappedTables =
        Collections.synchronizedMap(new HashMap<Pair<String, CaptureTransformStrategy>, RuntimeTable>());
    /**
     * Set to true only when getTransactionalMemory finds memory that already exists.
     */
    private boolean recovered = false;

    /**
     * Created on the first getDynvarsAsDCB call and reused afterwards.
     */
    private DataClassBase dynvarDCB;
    /**
     * Transaction that sets a dynamic variable
     *
     */
    private class SetDynamicVariablesTransaction extends AbstractTransaction {
        final DynvarSetter setter;
        final Object obj;

        public SetDynamicVariablesTransaction(DynvarSetter setter, Object obj) {
            // The transaction is named after this module's path and uses the module's isolation
            // level.
            super("Dynvar setter from module: " + getPathString(), getTransactionIsolationLevel());
            this.setter = setter;
            this.obj = obj;
        }

        @Override
        public void executeTaskImpl() throws StreamBaseException {
            setter.setVariable(obj);
        }
    }
}
