/*
 * Typechecks one Java operator APPLY clause and keeps what later code generation needs.
 * createTypecheckInfo loads the operator class and builds a TypecheckCaretaker that hosts an
 * operator instance with stubbed runtime services. processPropertyValues then sorts each property
 * into a string literal, a folded expression or an expression parameter bound to an input port,
 * and fills three maps. The caretaker receives the string forms through setParameters, and the
 * operator's output schemas are copied out. Most failures are recorded in the TypecheckErrors
 * collector instead of being thrown, and the object is still built with whatever was gathered,
 * including an empty schema array.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.adapter.JavaOperatorTypes;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.op.CallJavaUtil;
import com.melnodor.sb.expr.type.CBuiltinType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.ClusterAwareIr;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.internal.PropertyAssignmentException;
import com.melnodor.sb.operator.internal.SBIntrospector;
import com.melnodor.sb.operator.parameter.SBBeanInfo;
import com.melnodor.sb.operator.parameter.SBExpressionPropertyType;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operators.JavaGenerator;
import com.melnodor.sb.qt.runtime.TypecheckTableAccessor;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.OperatorCaretakerImpl;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.AdapterException;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class containing typecheck information necessary to create a java instance of an operator.
 */
public class JavaTypecheckInfo extends TypecheckInfo implements OperatorWithQueue, OperatorWithData {

    /**
     * An extension of the {@link OperatorCaretakerImpl} which stubs out the methods which
     * need to be overridden for the Java Operator class to work and provides just enough information
     * to successfully create output Schemas during typecheck.
     */
    public static class TypecheckCaretaker extends OperatorCaretakerImpl {

        /**
         * Resolves named schemas, operator resources and table accessors while typechecking.
         */
        private final TypecheckEnv env;
        /**
         * Supplies the module-level storage method, isolation level and dynamic-variable schema,
         * and is the root for table lookups.
         */
        private final App app;
        /**
         * Resolved in the constructor, so a NONE value is replaced before it is stored here.
         */
        private final StorageMethod dataStorageMethod;
        private final StorageMethod queueStorageMethod;


        /** Calls the super constructor to set the basic variables for this caretaker.
         */
        TypecheckCaretaker(Path path, Class<? extends Operator> clazz,
                           boolean startsWithApp,
                           ClusterAwareIr.ClusterAwareType clusterAwareType,
                           boolean clusterAwareQuorumLost,
                           String clusterAwareActiveAvailabilityZone,
                           long clusterAwareActiveNodes,
                           String[] clusterAwareActivePartitions,
                           ByteOrder initTupleByteOrderOrNull,
                           TypecheckEnv env,
                           App app,
                           StorageMethod dataStorageMethod,
                           StorageMethod queueStorageMethod,
                           Location errorLoc) throws StreamBaseException {
            // The parse context and the input and output file arguments are null because typecheck
            // needs neither. The operator instance comes from this super call, so getOperator()
            // works only after it returns.
            super(null,  // We don't use AppParseContext
                  path,
                  null, // We don't use infile/ourfile
                  clazz,
                  startsWithApp,
                  clusterAwareType,
                  clusterAwareQuorumLost,
                  clusterAwareActiveAvailabilityZone,
                  clusterAwareActiveNodes,
                  clusterAwareActivePartitions,
                  initTupleByteOrderOrNull
                  );

            // Only env, app and the queue method are stored as given; the data storage method is
            // resolved first, below.
            this.env = env;
            this.app = app;
            this.queueStorageMethod = queueStorageMethod;
            // Asks the operator instance whether it supports transactional memory; the same answer
            // decides the NONE fallback below.
            boolean supported = getOperator().supportsTransactionalMemory();
            // An explicit transactional-memory setting on an operator that cannot support it fails
            // the whole caretaker at errorLoc.
            if (!supported  && dataStorageMethod.isTransactionalMemory()){
                String message = "Operator " + getOperatorClassName() + " data storage set to transactional memory but operator does not support transactional memory";
                throw new StreamBaseException( errorLoc, message);
            }
            // NONE means unspecified. For example, a supporting operator inherits
            // app.getModuleStorageMethod(), while any other operator gets HEAP.
            if (StorageMethod.NONE.equals(dataStorageMethod)){
                if (supported)
                    dataStorageMethod = app.getModuleStorageMethod();
                else
                    dataStorageMethod = StorageMethod.HEAP;
            }
            this.dataStorageMethod = dataStorageMethod;
        }

        /*
         * Don't try to use the application's transaction id context here.
         * Just return the module's transaction isolation level.
         */
        @Override
        public TransactionIsolationLevel getTransactionIsolationLevel() {
            // Reads the level from the module settings, not from a live transaction.
            return this.app.getModuleTransactionIsolationLevel();
        }

        @Override
        public StorageMethod getStorageMethod() {
            // Returns the same resolved value as getDataStorageMethod.
            return this.dataStorageMethod;
        }

        @Override
        public final StorageMethod getDataStorageMethod() {
            return this.dataStorageMethod;
        }

        @Override
        public StorageMethod getQueueStorageMethod() {
            // Passed through as declared, with no NONE resolution.
            return this.queueStorageMethod;
        }

        /**
         * Use the typecheck env for this
         * {@inheritDoc}
         */
        @Override
        public Schema getNamedSchema(String name) {
            // Named schemas come from the typecheck env, not from the app.
            return this.env.getNamedSchema(name);
        }

        /**
         * Use the app for this
         * {@inheritDoc}
         */
        @Override
        public Schema getDynvarsSchema(){
            // Module-level schema of dynamic variables, read from the app.
            return app.getModuleDynamicVariablesSchema();
        }

        @Override
        public void sendOutputTupleImpl(boolean shutdownOutputOperator, int portNum, Tuple tuple) throws StreamBaseException {
            // Operators must not emit tuples during typecheck, so any attempt raises
            // IllegalStateException.
            throw createIllegalState("sendOutput");
        }

        @Override
        public InputStream getResourceContents(String backslashPath) throws StreamBaseException {
            // Delegates to the env's resolver, which takes a backslash-separated path.
            return this.env.getOperatorResourceResolver().getResourceContents(backslashPath);
        }
        
        @Override
        public File getResourceFile(String slashPath) throws ResourceNotFoundException {
            // Same resolver as getResourceContents, but this one takes a slash-separated path.
            return this.env.getOperatorResourceResolver().getResourceFile(slashPath); 
        }
        
        /**
         * Errors emitted by the Java Operator during typecheck are only logged.
         */        
        @Override
        public void emitError(boolean shutdown, String message) {
            // Only logged, so a fatal flag does not stop typechecking.
            Msg.error("emitError called by typecheckCaretaker; fatal:"+shutdown+"; message:"+message);
        }

        @Override
        public void emitError(boolean shutdown, Throwable t, int portNum, Tuple inputTupleOrNull) {
            // The input tuple and the throwable are logged on separate lines, each only when
            // non-null.
            Msg.error("emitError called by typecheckCaretaker; fatal:"+shutdown+"; port:"+portNum+"throwable and tuple follow:");
            if (inputTupleOrNull != null) Msg.error(inputTupleOrNull.toString());
            if (t != null) Msg.error(t);
        }

        @Override
        public void emitError(boolean fatal, AdapterException e) {
            // Logged only, like the other emitError overloads.
            Msg.error("emitError called by typecheckCaretaker; fatal:"+fatal+"; message:"+e);
        }
        
        @Override
        public Operator.RuntimeEnvironment getRuntimeEnvironment() {
            // No runtime environment exists during typecheck.
            throw createIllegalState("getRuntimeEnvironment");
        }

        @Override
        public Operator.ConfigurationAccessor getOperatorConfigurationAccessor() {
            // Reached through the app's parse context, not through the env field.
            return this.app.getAppParseContext().getTypecheckEnv().getOperatorConfigurationAccessor();
        }

        @Override
        protected List<Schema> getParamSchemas() {
            // Reports no parameter schemas during typecheck.
            return Collections.emptyList();
        }

        @Override
        protected Schema getGeneratedOutputSchema(int portNum) {
            // There is no generated output schema for any port at typecheck time.
            return null;
        }

        /**
         * createOutputTuple should not be called during typecheck, so this only warns and returns null.
         */
        @Override
        public Tuple createOutputTuple(int portNum) {
            // Builds the exception only when debug logging is on, so the caller's stack trace gets
            // logged.
            if (Msg.debug()) {
                Msg.debug(createIllegalState("createOutputTuple"));
            }

            Msg.warn("createOutputTuple should be called at init() time or later to create fully optimized tuples.");
            // Callers that reach this during typecheck get null and must cope with it.
            return null;
        }

        @Override
        public TableAccessor getTableAccessor(String tablePath) throws StreamBaseException {
            // Every component except the last names a module reference. For a path with components
            // a, b and t, the code looks up a in this app, then b in a's sub-app, then table t in
            // b's sub-app.
            Path p = new Path(tablePath);
            // Collects the module components walked so far, so the error message names the exact
            // reference that was missing.
            Path mPath = Path.EMPTY_PATH;
            App appForTable = this.app; // in which module we look for the table
            for(String s : p.getAllButLastComponent().getComponents()) {
                mPath = mPath.child(s);
                ModuleReference m = appForTable.getModuleReference(s);
                if(m == null) {
                    throw new StreamBaseException(Msg.format("No such module reference {0} when finding table {1}",
                                                             mPath, tablePath));
                }
                // Moves down into the referenced module before the next component is looked up.
                appForTable = m.getSubApp();
            }
            // The last path component is the table name, looked up in whichever module the walk
            // ended in.
            AppQueryTable table = appForTable.getTable(p.getLastComponent());
            if (table == null) {
                throw new StreamBaseException(Msg.format("No such table {0}", tablePath));
            }
            // Rejects tables that are not original items; the message calls them materialized
            // windows.
            if(!table.isOriginalItem()) {
                throw new StreamBaseException(Msg.format("Java operators cannot access materialized windows"));
            }
            // The returned accessor works against the typecheck env, not against live table data.
            return new TypecheckTableAccessor(this.env, table);
        }
        
        /** Intentionally blank: nothing to initialize at typecheck time. */
        @Override
        public void initImplModules() throws Exception {
        }

        /** Intentionally blank: nothing to initialize at typecheck time. */
        @Override
        public void initImplMetaData() throws Exception {
        }
        
        /** Intentionally blank: nothing to initialize at typecheck time. */
        @Override
        public void initImplStreams() throws Exception {
        }

        /** Intentionally blank: nothing to initialize at typecheck time. */
        @Override
        public void initImplOperators() throws Exception {
        }

        @Override
        public Schema getSchemaForCapture(String captureName, int captureDepth) {
            // Capture field bindings are unavailable here, so any call fails at once.
            throw new IllegalStateException("Java operators should not depend on their capture field bindings at typecheck time");
        }

        private IllegalStateException createIllegalState(String method){
            // Gives messages such as "getRuntimeEnvironment called during typecheck of the Java
            // Operator <class>".
            return new IllegalStateException(MessageFormat.format("{0} called during typecheck of the Java Operator {1}", method, getOperatorClassName()));
        }

        /**
         * sendOutput is illegal during typecheck.
         * {@inheritDoc}
         */
        @Override
        protected void incrementOutputStats(int portNum) {
            // Reports the failure as sendOutput, because stats are counted only while tuples are
            // being sent.
            throw createIllegalState("sendOutput");
        }

        /** {@inheritDoc} */
        @Override
        public final boolean supportsTransactionalMemory() {
            // Forwards to the operator itself; final so subclasses cannot change the answer.
            return getOperator().supportsTransactionalMemory();
        }
    }

    /**
     * Holds what is needed to set one expression property: the input port its fields come from,
     * the Java property type, the expression already coerced to that type, and the setter to call.
     */
    public static class ParamExpressionInfo {
        public final int port;
        public final Class<?> type;
        public final CExpr expr;
        public final Method writeMethod;
        
        public ParamExpressionInfo(int port, Class<?> type, CExpr expr, Method writeMethod) {
            this.port = port;
            this.type = type;
            this.expr = expr;
            this.writeMethod = writeMethod;
        }
    }

    /**
     * A union of the possible types for an operator
     * property value i.e. String-literal or StreamBase expression ({@link CExpr})
     */
    public static class PropertyValue {
        /**
         * Records which of the two allowed kinds value holds, so the typed getters can reject the
         * wrong one.
         */
        private boolean isString;
        private Object value;

        /**
         * Accepts only a String or a CExpr; any other object raises IllegalArgumentException.
         */
        private PropertyValue(Object value) {
            if (value instanceof String)
                this.isString = true;
            else if (value instanceof CExpr)
                this.isString = false;
            else
                throw new IllegalArgumentException("Invalid property value type: " + value.getClass().getName());
            this.value = value;
        }

        /**
         * @return <code>true</code> if this property value contains a string literal
         */
        public boolean isString() {
            return this.isString;
        }

        /**
         * @return The string value. Will throw RuntimeException if this property
         *         value does not contain a string literal.
         */
        public String getStringValue() {
            // Guarding on the flag turns a wrong-kind read into a clear error instead of a
            // ClassCastException.
            if (!this.isString)
                throw new RuntimeException("PropertyValue does not contain string value");
            return (String) this.value;
        }

        /**
         * @return The {@link CExpr} representing this property value . Will throw
         *         RuntimeException if this property value does not contain a
         *         composite expression value.
         */
        public CExpr getCExprValue() {
            // Mirrors getStringValue: reading the expression form of a string literal throws.
            if (this.isString)
                throw new RuntimeException("PropertyValue does not contain a composite expression value");
            return (CExpr) this.value;
        }

        @Override
        public String toString() {
            // Prints either the literal text or the expression's own string form.
            return this.value.toString();
        }
    }

    /**
     * Kept located so the name can be printed in StreamSQL and reported in errors.
     */
    private final LocatedString name;
    private final Class<? extends Operator> clazz; // Operator class to use, if
                                                      // this Apply is a Java
                                                      // operator
    private final StorageMethod storageMethod;
    private final StorageMethod queueStorageMethod;
    private final TypecheckCaretaker caretaker;
    /**
     * Keeps its source location alongside the boolean.
     */
    private final Loc<Boolean> startWithApp;
    private final ClusterAwareIr.ClusterAwareType clusterAwareType;
    private final boolean clusterAwareQuorumLost;
    private final String clusterAwareActiveAvailabilityZone;
    private final long clusterAwareActiveNodes;
    private final String[] clusterAwareActivePartitions;
    /**
     * Keyed by property name. Expression properties are kept here as raw strings; other properties
     * are kept as literals or folded expressions.
     */
    private final Map<String, PropertyValue> params;
    /**
     * Filled as a TreeMap, so iteration follows property name order.
     */
    private final Map<String,ParamExpressionInfo> paramExpressions;
    private final JavaOperatorTypes javaOperatorType;
    /**
     * Every schema the SchemaProvider resolved while the operator's properties were set, in lookup
     * order.
     */
    private final List<Schema> schemaParameters;
    /**
     * Computed once in the constructor from the operator kind and the CaptureStrategy property.
     */
    private final boolean checkForCaptureFieldConflict;

    private JavaTypecheckInfo(LocatedString name,
                                          Class<? extends Operator> clazz,
                                          TypecheckCaretaker caretaker,
                                          Schema[] outputSchemas,
                                          Loc<Boolean> startWithApp,
                                          ClusterAwareIr.ClusterAwareType clusterAwareType,
                                          boolean clusterAwareQuorumLost,
                                          String clusterAwareActiveAvailabilityZone,
                                          long clusterAwareActiveNodes,
                                          String[] clusterAwareActivePartitions,
                                          StorageMethod storageMethod,
                                          StorageMethod queueStorageMethod,
                                          Map<String, PropertyValue> params,
                                          Map<String,ParamExpressionInfo> paramExpressions,
                                          List<Schema> schemaParameters) {
        // The output schemas passed here are empty when typecheck failed to obtain them.
        super(outputSchemas);
        assert !"".equals(name);
        this.name = name;
        this.clazz = clazz;
        this.caretaker = caretaker;
        this.startWithApp = startWithApp;
        this.params = params;
        this.paramExpressions = paramExpressions;
        this.schemaParameters = schemaParameters;
        this.storageMethod = storageMethod;
        this.queueStorageMethod = queueStorageMethod;
        this.clusterAwareType = clusterAwareType;
        this.clusterAwareQuorumLost = clusterAwareQuorumLost;
        this.clusterAwareActiveAvailabilityZone = clusterAwareActiveAvailabilityZone;
        this.clusterAwareActiveNodes = clusterAwareActiveNodes;
        this.clusterAwareActivePartitions = clusterAwareActivePartitions;
        

        // An operator whose class failed to load is classed as plain JAVA; otherwise adapter
        // interfaces are checked, input adapters first.
        if (clazz == null) {
            javaOperatorType = JavaOperatorTypes.JAVA;
        } else if (InputAdapter.class.isAssignableFrom(getClazz())) {
            javaOperatorType = JavaOperatorTypes.INPUT_ADAPTER;
        } else if (OutputAdapter.class.isAssignableFrom(getClazz())) {
            javaOperatorType = JavaOperatorTypes.OUTPUT_ADAPTER;
        } else {
            javaOperatorType = JavaOperatorTypes.JAVA;
        }
        // Needs javaOperatorType and params to be set first; params must be non-null because
        // doCheck reads from it directly.
        this.checkForCaptureFieldConflict = doCheck(javaOperatorType, params);
    }

    /** The operator name. */
    public String getName() {
        // Strips the location from the stored name.
        return Loc.unwrap(this.name);
    }
    
    /** The java class which implements the operator */
    public Class<?> getClazz() {
        return clazz;
    }
    
    /** Permission to start with application  */
    public Loc<Boolean> getStartWithApp(){
        // Returns the located flag, not a bare boolean.
        return this.startWithApp;
    }

    /**
     * Returns this operator's cluster aware type.
     */
    public ClusterAwareIr.ClusterAwareType getClusterAwareType() {
        // Stored as passed to the factory method; the caretaker received the same value.
        return clusterAwareType;
    }
    
    /**
     * Whether quorum is lost, as passed to the factory method.
     */
    public boolean getClusterAwareQuorumLost() {
        return clusterAwareQuorumLost;
    }
    
    /** Gets the operator's active availability zone for cluster aware. */
    public String getClusterAwareActiveAvailabilityZone() {
        // Stored as passed to the factory method.
        return clusterAwareActiveAvailabilityZone;
    }
    
    /** Gets the operator's active nodes for cluster aware. */
    public long getClusterAwareActiveNodes() {
        // Stored as passed to the factory method.
        return clusterAwareActiveNodes;
    }
    
    /** Gets the operator's list of partitions for cluster aware. */
    public String[] getClusterAwareActivePartitions() {
        // The same array that was passed in; it is not copied.
        return clusterAwareActivePartitions;
    }

    /** The caretaker used during typecheck to sandbox the operator from the application. */
    public TypecheckCaretaker getCaretaker() {
        // Null when the class could not be loaded or the caretaker could not be built.
        return caretaker;
    }

    /** The map of parameters keyed by property name */
    public Map<String, PropertyValue> getParams() {
        // Values of expression properties appear here as raw strings, not as parsed expressions.
        return params;
    }

    public Map<String, ParamExpressionInfo> getParamExpressions() {
        // Holds only expression properties whose value was non-empty and parsed without an
        // ExprException.
        return paramExpressions;
    }

    public List<Schema> getSchemaParameters() {
        // Schemas in the order the provider returned them; a schema looked up twice appears twice.
        return schemaParameters;
    }

    /** @inheritDoc */
    @Override
    public boolean isConcurrentByDefault() {
        // A missing caretaker means no operator instance exists, so the answer is false.
        return getCaretaker() ==null ? false : getCaretaker().isConcurrentByDefault();
    }

    @Override
    protected void printStreamSQLImpl(SQLRep rep, com.melnodor.sb.runtime.Operator operator) throws NoSQLRepException {
        // Prints APPLY [PARALLEL] JAVA "<class name>" AS <name> and then the property and
        // FROM/INTO clauses. clazz must be non-null for this to work.
        rep.print("APPLY ");
        if (operator.isParallel()) rep.print("PARALLEL ");
        rep.print("JAVA ").printStringLiteral(this.clazz.getName());
        rep.print(" AS ").print(this.name);
        rep.printPropertyValueParams(this.params);
        rep.printFromInto(operator);
    }

    
    /**
     * Create the TypecheckInfo object by typechecking the given Java Operator.
     * @param name The operator name
     * @param ctxt The expression context with scope information for expressions
     * @param inputs The input TupleItem's
     * @param javaclass The java class who's operator will be called
     * @param params The property name and value pairs from the APPLY clause
     * @param loc The location of the Java Operator APPLY clause
     * @param errors The collector used to store errors that occur
     * @return The TypecheckInfo for the Java operator 
     */
    public static JavaTypecheckInfo createTypecheckInfo(LocatedString name, ExprContext ctxt, 
                                                        final App app, TupleItem[] inputs,     
                                                        LocatedString javaclass, Loc<Boolean> startWithApp,
                                                        ClusterAwareIr.ClusterAwareType clusterAwareType,
                                                        boolean clusterAwareQuorumLost,
                                                        String clusterAwareActiveAvailabilityZone,
                                                        long clusterAwareActiveNodes,
                                                        String[] clusterAwareActivePartitions,
                                                        StorageMethod methodFromDecl,
                                                        StorageMethod queueMethodFromDecl,
                                                        Map<LocatedString,LocatedString> params, 
                                                        LocatedItem loc, TypecheckErrors errors) {
        // Without an explicit location, the class name, the start flag and the property values
        // together supply a span for error reporting.
        Location location;
        if (loc == null) {
            
            location = Location.superSet(javaclass, startWithApp,
                       params != null ? Location.superSet(params
                               .values()) : null);
        } else
            location = loc.getLocation();

        // Stays null when javaclass is null or loading fails; the later steps check for that.
        Class<? extends Operator> clazz = null;
        try {
            if (javaclass != null) {
                clazz = ctxt.getTypecheckEnv().loadJavaOperatorClass(javaclass.getString());
            }
        } catch (ClassNotFoundException e) {
            // A missing class is reported against the class-name token and processing continues.
            errors.error(javaclass,
                         Msg.format(
                                    com.melnodor.sb.operators.Messages.getString("JavaGenerator.UnableToFindOperatorClassException"), //$NON-NLS-1$
                                    javaclass));
        }

        // Built only when the class loaded; a failure is recorded and leaves the caretaker null.
        TypecheckCaretaker typecheckCaretaker = null;
        try {
            if (clazz != null) {
                typecheckCaretaker = new TypecheckCaretaker(new Path("default", name.getString()),
                                                            clazz,
                                                            Loc.unwrap(startWithApp).booleanValue(),
                                                            clusterAwareType,
                                                            clusterAwareQuorumLost,
                                                            clusterAwareActiveAvailabilityZone,
                                                            clusterAwareActiveNodes,
                                                            clusterAwareActivePartitions,
                                                            null,
                                                            ctxt.getTypecheckEnv(), app, methodFromDecl, queueMethodFromDecl, location);
                // Input schemas are added in port order, so index i here becomes input port i.
                for (int i = 0; i < inputs.length; ++i) {
                    typecheckCaretaker.addInputSchema(inputs[i].getSchema());
                }
            }
        } catch (StreamBaseException e) {
            // The message names javaclass, which is non-null whenever this branch is reached.
            errors.error(Msg.format(
                                    com.melnodor.sb.operators.Messages.getString("JavaGenerator.UnableToInstantiateOperatorClassException"), //$NON-NLS-1$
                                    javaclass.getString()),
                         e);
        }

        // Stays null until the operator reports its ports; the finally block replaces null with an
        // empty array.
        Schema[] outputSchemas = null;
        // exprMap keeps each property's PropertyValue, strMap the string handed to the operator,
        // and paramExprMap the expression parameters.
        Map<String, PropertyValue> exprMap = new HashMap<String, PropertyValue>();
        Map<String, String> strMap = new HashMap<String, String>();
        TreeMap<String,ParamExpressionInfo> paramExprMap = new TreeMap<String,ParamExpressionInfo>();
        
        // Runs even when clazz is null; in that case every property is treated as a plain
        // expression or literal.
        processPropertyValues(name, ctxt, clazz, params, inputs, loc, errors, exprMap, 
                              strMap, paramExprMap);
        
        // Final so the anonymous provider can append to it; it becomes the schemaParameters of the
        // result.
        final List<Schema> schemaParameters = new ArrayList<Schema>();
        try {
            // Wraps the app's schema lookups and records every schema found, so later stages know
            // which schemas the operator's properties named.
            SchemaUtil.SchemaProvider provider = new SchemaUtil.SchemaProvider() {
               public Schema getNamedSchema(String s) {
                   Schema s1 = app.getNamedSchema(s);
                   if (s1 != null)
                       addSchema(s1);
                   return s1;
               }
               public Schema getSchemaByHash(byte[] hash) throws StreamBaseException{
                   Schema s = app.getSchemaByHash(hash);
                   if (s != null)
                       addSchema(s);
                   return s;
               }
               private void addSchema(Schema s) {
                   schemaParameters.add(s);
               }
            };

            if (typecheckCaretaker != null) {
                // Properties are applied first, and only then are the port count and output
                // schemas read from the operator.
                typecheckCaretaker.setParameters(location, strMap, provider);
                int outputPortCount = typecheckCaretaker.getOutputPortCount();
                outputSchemas = new Schema[outputPortCount];
                for (int i = 0; i < outputPortCount; ++i) {
                    Schema outputSchema = typecheckCaretaker.getOutputSchema(i);
                    // Each output schema is rebuilt under the same name from its field list, so
                    // the result holds a new Schema object.
                    outputSchemas[i] = new Schema(outputSchema.getName(), Arrays.asList(outputSchema.getFields()));
                }
            }
            
        } catch (PropertyAssignmentException e) {
            // Re-wrapped so the message starts with "Operator <name>:" and points at the APPLY
            // location.
            Msg.debug("PropertyAssignmentException error in Java operator {0}:", name);
            PropertyAssignmentException propException = new PropertyAssignmentException(Msg.format("Operator {0}: {1}", name, e.getMessage()), e);
            propException.setLocation(loc);
            errors.error(propException);
        } catch( TypecheckException e ) {
            // A TypecheckException from the operator already carries its own message and is
            // reported unchanged.
            Msg.debug("Typecheck error in Java operator {0}: {1}", name, ErrorFormatter.format(e));
            Msg.debug(e);
            errors.error(e); 
        } catch( Exception e ) {
            Msg.debug("Exception in Java operator {0} during typecheck: {1}", name, ErrorFormatter.format(e));
            Msg.debug(e);
            // Any other exception is reported with the top frame of its stack trace and the phase
            // name "typecheck".
            errors.error(location,
                         Msg.format(
                                    com.melnodor.sb.operators.Messages.getString("JavaGenerator.ExceptionInPluginOperatorException"), //$NON-NLS-1$
                                    javaclass,
                                    "typecheck", //$NON-NLS-1$
                                    e.getStackTrace()[0].toString()));
        } finally {
            // Even if we fail to properly set the list of output schemas,
            // create an empty one. 
            if (outputSchemas == null) {
                // This also runs when clazz or the caretaker is null, giving the result zero
                // output ports.
                outputSchemas = new Schema[0];
            }
        }
        
        // The declared storage methods are stored unresolved, while the caretaker holds the
        // resolved data method.
        return new JavaTypecheckInfo(name, clazz, typecheckCaretaker,
                                             outputSchemas, startWithApp,
                                             clusterAwareType,
                                             clusterAwareQuorumLost,
                                             clusterAwareActiveAvailabilityZone,
                                             clusterAwareActiveNodes,
                                             clusterAwareActivePartitions,
                                             methodFromDecl, queueMethodFromDecl,
                                             exprMap, paramExprMap, schemaParameters);
        
    }
    
    
    /**
     * Process the property value assignments
     */
    private static void processPropertyValues(LocatedString name, ExprContext ctxt, Class<?> clazz,
                                              Map<LocatedString,LocatedString> params,
                                              TupleItem[] inputs, LocatedItem loc, 
                                              TypecheckErrors errors, 
                                              final Map<String, PropertyValue> exprMap,
                                              final Map<String,String> strValues,
                                              TreeMap<String,ParamExpressionInfo> paramExprs) {
        
        
        // With no class there is no introspection to drive the split between expression and
        // ordinary properties.
        if (clazz == null) {
            // Without an operator class there are no property descriptors,
            // so only plain expression processing is possible.
            evaluatePropExprs(params, ctxt, name, loc, errors, exprMap, strValues);
            return;
        }

        try {
            // Introspection failures go to the catch at the end, skipping all property processing.
            SBBeanInfo beanInfo = SBIntrospector.getBeanInfo(clazz);
            PropertyDescriptor[] props = beanInfo.getPropertyDescriptorsChecked();
            // A null descriptor array also falls back to plain evaluation of every given property.
            boolean noPropsPresent = props == null;
            if(noPropsPresent) {
                // No property descriptors: just plain expression processing
                evaluatePropExprs(params, ctxt, name, loc, errors, exprMap, strValues);
                return;
            }
            
            // key is property name; value is property descriptor
            Map<String,PropertyDescriptor> propsMap = new HashMap<String,PropertyDescriptor>();
            // First pass: indexes every descriptor by name for the second pass, and flags required
            // expression properties that were left empty.
            for (int i = 0; i < props.length; i++) {
                // Need to cache the descriptors in case value has an expression parameter
                propsMap.put(props[i].getName(), props[i]);
                if (props[i] instanceof SBPropertyDescriptor) {
                    SBPropertyDescriptor sbPD = (SBPropertyDescriptor) props[i];

                    String propValue = null;
                    LocatedString propLValue = params.get(LocatedString.wrap(props[i].getName()));
                    if (propLValue != null) {
                        propValue = propLValue.getString();
                    }

                    // Ensure that required parameters were specified
                    if (Util.isEmpty(propValue) &&
                        (sbPD.getExpressionInputPort() !=-1) &&
                        sbPD.isRequired()) {
                        
                        errors.error(loc, Msg.format("Operator {0}: missing value for property: {1}",name, sbPD.getName()));
                    }
                }
            }
            

            // Second pass: each supplied property is sorted into an expression parameter or an
            // ordinary value. Names with no matching descriptor are still processed as ordinary
            // values.
            for (LocatedString maybLKey : params.keySet()) {
                String key = maybLKey.getString();
                String propValue = params.get(maybLKey).getString();

                PropertyDescriptor pd = propsMap.get(key);
                if (pd != null &&
                    pd instanceof SBPropertyDescriptor &&
                    ((SBPropertyDescriptor)pd).getExpressionInputPort() != -1) {
                    
                    SBPropertyDescriptor sbPD = (SBPropertyDescriptor)pd;
            
                    // An expression property is kept as its raw text in both maps; its parsed form
                    // goes only into paramExprs.
                    exprMap.put(key, new PropertyValue(propValue));
                    strValues.put(key, propValue);
                    // A null result means the value was empty or failed to parse, so no entry is
                    // added.
                    ParamExpressionInfo paramExpr = buildParamExpr(propValue, sbPD, name, ctxt, inputs, loc, errors);
                    if (paramExpr != null)
                        paramExprs.put(key, paramExpr);
                } else {
                    try {
                        // A value starting with '=' is parsed; anything else stays a literal
                        // string.
                        PropertyValue maybeExpr = getPropertyValue(propValue, key, ctxt);
                        exprMap.put(key, maybeExpr);
                        if (!maybeExpr.isString) {
                            if (maybeExpr.getCExprValue().getType() instanceof CBuiltinType) {
                                // Writing =f with no argument list yields the function object
                                // itself. That is rejected, and continue leaves the property out
                                // of strValues while it stays in exprMap.
                                errors.error(loc, Msg.format("Function object {0} is not allowed for this property. If you meant to invoke the function, please supply its parameter-list (Eg., {0}(...))", maybeExpr));
                                continue;
                            }
                            // A non-literal expression, such as one using constants, is evaluated
                            // now, and its string form is what the operator receives; a null
                            // result is passed on as null.
                            Object value = maybeExpr.getCExprValue()
                                    .getCurrentValue(RuntimeEnv.createForUseDuringTypecheck(ctxt, false));
                            strValues.put(key, value == null ? null : value.toString());
                        } else {
                            strValues.put(key, maybeExpr.getStringValue());
                        }
                    } catch (ExprException e) {
                        // Each failure is reported for this property alone, and the loop goes on
                        // with the next one.
                        errors.error(createErrorForExprError(e, propValue, key, name, loc));
                    } catch (EvalException e) {
                        errors.error(createErrorForExprError(e, propValue, key, name, loc));
                    } catch (StreamBaseException e) {
                        errors.error(createErrorForExprError(e, propValue, key, name, loc));
                    }
                }
            }
            
        } catch (IntrospectionException e) {
            // Reported without the operator name or location.
            errors.error(e);
        }
    }

    /** Evaluate property value expressions without context of an expression property */
    private static void evaluatePropExprs(Map<LocatedString,LocatedString> params, ExprContext exprCtxt, 
                                          LocatedString name, LocatedItem loc, TypecheckErrors errors, 
                                          Map<String, PropertyValue> exprMap, Map<String, String> strValues) {
        // A null or empty map leaves both output maps untouched.
        if (params == null || params.size() == 0) {
            return;
        }
        
        for (LocatedString maybLKey : params.keySet()) {
            String stringValue = params.get(maybLKey).getString();
            try {
                // Same parsing as in processPropertyValues, with no expression-port or
                // function-object checks.
                PropertyValue maybeExpr = getPropertyValue(stringValue, maybLKey.getValue(), exprCtxt);
                exprMap.put(maybLKey.getValue(), maybeExpr);
                if (!maybeExpr.isString) {
                    // Evaluated with the default static environment, not with the typecheck
                    // runtime env used in processPropertyValues.
                    strValues.put(maybLKey.getValue(),
                            maybeExpr.getCExprValue().getCurrentValue(RuntimeEnv.DEFAULT_STATIC).toString());
                } else {
                    strValues.put(maybLKey.getValue(), maybeExpr.getStringValue());
                }
            } catch (ExprException e) {
                // Errors are reported per property, and the loop continues.
                errors.error(createErrorForExprError(e, stringValue, maybLKey.getString(), name, loc));
            } catch (EvalException e) {
                errors.error(createErrorForExprError(e, stringValue, maybLKey.getString(), name, loc));
            }
        }
    }         
    
    private static Exception createErrorForExprError(Exception e, String exprStr, String propName, LocatedString name, LocatedItem loc) {
        // For example: "[bad token]. Error evaluating expression '=x+' for property Limit in Java
        // operator op1".
        String msg = String.format("[%s]. Error evaluating expression '%s' for property %s in Java operator %s", 
                                    e.getMessage(), 
                                    exprStr,
                                    propName, 
                                    name);
        Msg.debug(msg);
        // Carries the property name and the APPLY location so the error can point at the property.
        PropertyAssignmentException propException = new PropertyAssignmentException(msg,e, propName);
        propException.setLocation(loc);
        return propException;
    }
    
    private static PropertyValue getPropertyValue(String propValue, String propName, ExprContext ctxt)
       throws ExprException, EvalException {
        
        // Only a leading '=' marks an expression, and it is stripped before parsing. For example,
        // "=5" folds to the string "5", while "5" is kept as-is without being parsed.
        if (propValue != null && propValue.startsWith("=")) {
            CExpr expr = ctxt.parse(propValue.substring(1));
            // Literal expressions are folded into their static value's string form, so callers see
            // them as plain strings.
            if (expr.isLiteral())
                return new PropertyValue(expr.getStaticValue().toString());
            else
                return new PropertyValue(expr);
        } else {
            return new PropertyValue(propValue);
        }
    }
    
    /**
     * Build expression parameter
     */
    private static ParamExpressionInfo buildParamExpr(String propValue, 
                                                      SBPropertyDescriptor sbPD, 
                                                      LocatedString name, 
                                                      ExprContext parentCtxt,
                                                      TupleItem[] inputs,
                                                      LocatedItem loc, TypecheckErrors errors) {
        
        try {
            // An empty value yields null; a missing required value was already reported by
            // processPropertyValues.
            if (Util.isEmpty(propValue)) {
                // Do nothing, a required parameter problem was seen by caller
                return null;
            }

            // A child context, so the input field bindings added here do not leak into the parent
            // scope.
            ExprContext exprContext = new ExprContext(parentCtxt);
            exprContext.copyDynamicVariables(parentCtxt);
            exprContext.copyConstants(parentCtxt);
            // Valid ports run from 0 to inputs.length - 1; with two inputs, port 2 is rejected.
            // Fields of the chosen input are reachable as input and as input1.
            if (errors.errorIfTrue(sbPD.getExpressionInputPort() <= -1 || sbPD.getExpressionInputPort() >= inputs.length,
                                   loc,
                                   Msg.format("Operator {0}: property {1}: Invalid expression port: {2}, valid values are between 0 and {3}",
                                              name,
                                              sbPD.getName(),
                                              sbPD.getExpressionInputPort(),
                                              inputs.length))) {
                exprContext.addFieldReferences("input", "input1", inputs[sbPD.getExpressionInputPort()]);
            }
            // The property name is passed along with the text being parsed.
            CExpr expr = exprContext.parse(propValue, sbPD.getName());
            // Validate the expression type
            CType type = null;
            try {
                // A TypecheckException or a null type is recorded, and the code carries on to the
                // write-method checks.
                type = getCType(sbPD);
                
                errors.errorIfTrue(type == null, loc, Msg.format("Operator {0}: property {1}: Unable to map property type: {1} into StreamBase type",
                                                                 name,
                                                                 sbPD.getName(),
                                                                 sbPD.getPropertyType().getName()));
            } catch (TypecheckException e) {
                errors.error(e);
            }
            
            // The setter must exist and take exactly one parameter, because it is used to assign
            // the evaluated value.
            Method writeMethod = sbPD.getWriteMethod();
            if (errors.errorIfTrue(writeMethod == null, loc, Msg.format("Operator {0}: There is no write method defined for property: {1}", name, sbPD.getName()))) {
                errors.errorIfTrue(writeMethod.getParameterTypes().length != 1, loc, Msg.format(
                                                                                                "Operator {0}: property {1}: expected write method {2} to have just one parameter, it has {3}.",
                                                                                                name,
                                                                                                sbPD.getName(),
                                                                                                writeMethod.getName(),
                                                                                                writeMethod.getParameterTypes().length));
            }

            // Widen or coerce the expression to match the property type.
            try {
                // Widens or converts the parsed expression to the property's StreamBase type; an
                // IllegalArgumentException is recorded.
                expr = Coercer.coerce(expr, type);
            } catch (IllegalArgumentException iae) {
                errors.error(loc, Msg.format(
                                             "Operator {0}: property {1}: Unable to coerce value: \"{2}\" into appropriate StreamBase type: {3}",
                                             name,
                                             sbPD.getName(),
                                             propValue,
                                             type.getDataType().toString()));

            }

            // Returned even when checks above recorded errors; only an ExprException makes the
            // result null.
            return new ParamExpressionInfo(sbPD.getExpressionInputPort(),
                                           sbPD.getPropertyType(), expr,
                                           writeMethod);

        } catch (ExprException e) {
            errors.error(e);
            // Treat this as a bailout error
            return null;
        }
    }

    /**
     * Used only to name the annotation in error messages.
     */
    private static final String ANNOTATION_NAME = SBExpressionPropertyType.class.getName(); 
    
    private static CType getCType(PropertyDescriptor prop) throws TypecheckException {
        
        // Property types with an unwrapper whose type is simple map directly; all others need an
        // SBExpressionPropertyType annotation on the read method.
        CallJavaUtil.UnwrapperInfo unwrapper = CallJavaUtil.getUnwrapper(prop.getPropertyType());
        if (unwrapper != null) {
            CType type = unwrapper.getUnwrappedType();
            
            if (CompleteDataType.isSimpleType(type.getDataType())) {
                return type;
            }
        }
        
        // The annotation is read from the getter, not from the setter.
        Method method = prop.getReadMethod();
        
        SBExpressionPropertyType typeAnnotation = method.getAnnotation(SBExpressionPropertyType.class);
        if (typeAnnotation == null) {
            throw new TypecheckException(Msg.format("Expression property method {0} returns a non-simple type and is missing a required a {1} annotation",
                                                    method.getName(), ANNOTATION_NAME));
        }
        // The annotation's string is parsed as a StreamBase type name.
        String typeString = typeAnnotation.value();
        // Should never happen, annotation requires use set this
        if (typeString == null) {
            throw new TypecheckException(Msg.format("The {0} annotation on method {1} must specify a StreamBase type", ANNOTATION_NAME, method.getName()));
        }
        try {
            // A parse failure becomes a TypecheckException that names the method and the
            // annotation.
            CompleteDataType completeType= ExprUtil.parseCompleteType(Location.NOWHERE, typeString, null);
            return CUtil.toCType(completeType);
        } catch (StreamBaseException e) {
            throw new TypecheckException(Msg.format("Invalid type specified on method {0}: {1}",
                                                    method.getName(),
                                                    typeAnnotation.toString()));
        }
        
    }

    public JavaOperatorTypes getJavaOperatorType() {
        // Set once in the constructor from the class's adapter interfaces.
        return javaOperatorType;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        // The storage method as declared, possibly NONE; the caretaker's getDataStorageMethod
        // returns the resolved one.
        return this.storageMethod;
    }

    @Override
    public StorageMethod getQueueStorageMethod() {
        // The queue storage method as declared.
        return this.queueStorageMethod;
    }

    @Override
    public boolean checkForCaptureFieldConflict() {
        // Fixed at construction by doCheck.
        return checkForCaptureFieldConflict;
    }

    @Override
    public OpGenerator createGenerator() {
        // A new generator is created on every call.
        return new JavaGenerator();
    }
    
    private static boolean doCheck(JavaOperatorTypes type, Map<String, PropertyValue> params) {
        // An explicit CaptureStrategy decides on its own; only when it is absent does the operator
        // kind set the default.
        PropertyValue captureStrat = params.get("CaptureStrategy");
        boolean doCheck;
        if (captureStrat != null) {
            // The comparison is exact and case-sensitive. A literal expression such as ="FLATTEN"
            // also matches, because getPropertyValue has already folded it into a string.
            // A non-literal expression in CaptureStrategy does not match.
            doCheck = captureStrat.isString() && "FLATTEN".equals(captureStrat.getStringValue());
        } else {
            // With no CaptureStrategy, only output adapters check for conflicts; input adapters
            // and plain Java operators do not.
            switch(type) {
                case OUTPUT_ADAPTER:
                    doCheck = true;
                    break;
                default:
                    doCheck = false;
            }
        }
        return doCheck;
    }
}
