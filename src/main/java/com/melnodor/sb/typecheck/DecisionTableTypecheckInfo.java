/*
 * Builds the typecheck information for a composite decision-table operator, which is expanded into
 * a reference to a separately loaded module instead of being generated as code. Callers configure
 * it through chained setters, most of which record one module parameter as a "NAME=value" string,
 * and then call finish(). finish() checks that the schemas, expression context and monitor are
 * present, loads the module once to read its RuleSchema, and derives the operator's output schema
 * and a null-valued default action tuple. expand() depends on that finished state: it creates a
 * disabled side stream carrying the output schema, wires the operator's first input and output
 * plus that stream to the module's Input, Schemas and Output streams, and adds the module
 * reference to the application. The module is located either through the class loader or in the
 * file system, depending on compiler properties.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.eventflow.TypecheckingContext;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.ClassLoaderModuleResolver;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.Port;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Setters return this so configuration can be chained; finish() must be called after the setters
 * and before expand(), and a later setter call is not reflected in the output schema or action
 * default already computed by finish().
 */
public class DecisionTableTypecheckInfo extends TypecheckInfo {
    /**
     * Top-level field names of the output schema: the incoming tuple, the action tuple and, unless
     * excluded, the matched rule.
     */
    private static final String INPUT_SCHEMA_FIELD = "in";
    private static final String ACTION_SCHEMA_FIELD = "action";
    private static final String RULE_FIELD = "rule";

    private static final String DT_MODULE_PREFIX = "";
    private static final String DT_MODULE_SUFFIX = "";
    /**
     * Stream names inside the decision-table module that preparePortDispatch and
     * prepareSchemaOverrides bind the operator's streams to.
     */
    private static final LocatedString DT_MODULE_DATAOUT_STREAM_NAME =
                    LocatedString.wrap("Output", Location.NOWHERE);
    private static final LocatedString DT_MODULE_DATAIN_STREAM_NAME =
            LocatedString.wrap("Input", Location.NOWHERE);
    private static final LocatedString DT_MODULE_SCHEMAS_STREAM_NAME =
            LocatedString.wrap("Schemas", Location.NOWHERE);
    /**
     * Appended after the module name and a colon to name the side stream that expand() creates, so
     * each operator instance gets its own stream.
     */
    private static final String DT_OP_SCHEMAS_STREAM_NAME = "DTSchemas";

    private static final int DATAIN_PORT_NUMBER = 0;
    private static final int DATAOUT_PORT_NUMBER = 0;

    /**
     * Parameter names used as the left-hand side of the "NAME=value" strings passed to the module.
     */
    private static final String LOAD_FROM_AMS_PARAM_NAME = "LOAD_FROM_AMS";
    private static final String USE_ADS_PARAM_NAME = "USE_ADS";
    private static final String ADS_REQUIRED_ON_STARTUP_PARAM_NAME = "ADS_REQUIRED_ON_STARTUP";

    private static final String AMS_SERVER_HOST_NAME_PARAM_NAME = "AMS_SERVER_HOST_NAME";
    private static final String AMS_SERVER_PORT_NUMBER_PARAM_NAME = "AMS_SERVER_PORT_NUMBER";
    private static final String AMS_SERVER_SECURE_CHANNEL_PARAM_NAME =
                    "AMS_SERVER_SECURE_CHANNEL";
    private static final String AMS_SERVER_USERNAME_PARAM_NAME = "AMS_SERVER_USERNAME";
    private static final String AMS_SERVER_PASSWORD_PARAM_NAME = "AMS_SERVER_PASSWORD";
    private static final String AMS_PROJECT_NAME_PARAM_NAME = "AMS_PROJECT_NAME";
    private static final String AMS_DECISION_TABLE_PATH_PARAM_NAME = "AMS_DECISION_TABLE_PATH";
    private static final String AMS_DECISION_TABLE_VERSION_PARAM_NAME =
            "AMS_DECISION_TABLE_VERSION";

    private static final String DECISION_TABLE_FILE_PARAM_NAME = "DECISION_TABLE_FILE";
    private static final String DOMAIN_MODEL_FILE_PARAM_NAME = "DOMAIN_MODEL_FILE";
    private static final String EMIT_NON_MATCHING_TUPLES_PARAM_NAME =
            "EMIT_NON_MATCHING_TUPLES";
    private static final String EXCLUDE_RULE_FROM_OUTPUT_TUPLE_PARAM_NAME =
            "EXCLUDE_RULE_FROM_OUTPUT_TUPLE";

    private static final String LOG_LEVEL_PARAM_NAME = "LOG_LEVEL";
    private static final String ACTION_SCHEMA_PARAM_NAME = "ACTION_SCHEMA";


    /**
     * Receives the errors from finish(), which reports problems here instead of throwing.
     */
    private final TypecheckErrors errors;
    private final TypecheckingContext ctx;

    /**
     * Schema of the operator's input tuples; must be set before finish().
     */
    private Schema predicateSchema;
    private Schema actionSchema;
    private ExprContext exprContext;
    private IProgressMonitor monitor;
    private LocatedString logLevel;

    /**
     * Set by finish() only when every required field is present and the output schema and action
     * default were built without a StreamBaseException; expand() refuses to run while it is false.
     */
    private boolean validated = false;

    /**
     * Optional parameters: each stays null until its setter runs, and null ones are left out of
     * the module parameters, so the module's own defaults apply.
     */
    private LocatedString loadFromAMS;
    private LocatedString useADS;
    private LocatedString adsRequiredOnStartup;

    private LocatedString decisionTableFile;
    private LocatedString domainModelFile;

    private LocatedString amsServerHostName;
    private LocatedString amsServerPortNumber;
    private LocatedString amsServerSecureChannel;
    private LocatedString amsServerUsername;
    private LocatedString amsServerPassword;
    private LocatedString amsProjectName;
    private LocatedString amsDecisionTablePath;
    private LocatedString amsDecisionTableVersion;

    private LocatedString emitNonMatchingTuples;
    private LocatedString excludeRuleFromOutputTuple;



    /**
     * Computed by finish(); used both as this operator's output schema and as the schema of the
     * side stream fed into the module's Schemas stream.
     */
    private Schema outputSchema;
    /**
     * "ACTION_SCHEMA=<null tuple expression>" built by finish(); always sent as a module
     * parameter.
     */
    private LocatedString actionSchemaDef;

    /**
     * Filled in by expand() before the dispatch and schema overrides are built, since those
     * helpers read them.
     */
    private Port dataIn;
    private Port dataOut;
    private App app;
    private Stream outputStream;


    /**
     * The composite is realised through expand(), which returns module-reference items, so no
     * direct generator exists.
     */
    @Override
    public OpGenerator createGenerator() {
        // since DecisionTable is composite - this should never be called.
        throw new RuntimeException("DecisionTable is composite operator, it cannot be generated directly.");
    }

    protected DecisionTableTypecheckInfo(TypecheckingContext ctx, TypecheckErrors errors) {
        this.errors = errors;
        this.ctx = ctx;
    }

    /**
     * Static factory over the protected constructor; the new object is unusable for expand() until
     * finish() succeeds.
     */
    public static DecisionTableTypecheckInfo createDecisionTableTypecheckInfo(TypecheckingContext ctx, TypecheckErrors errors){
        return new DecisionTableTypecheckInfo(ctx, errors);
    }


    public DecisionTableTypecheckInfo setPredicateSchema(Schema predicateSchema){
        this.predicateSchema = predicateSchema;
        return this;
    }

    /**
     * A null action schema is replaced by a schema with no fields, so finish()'s null check passes
     * and the output's "action" field becomes an empty tuple.
     */
    public DecisionTableTypecheckInfo setActionSchema(Schema actionSchema){
        if(actionSchema == null){
            this.actionSchema = new Schema(null, new Schema.Field[0]);
        }
        else{
            this.actionSchema = actionSchema;
        }
        return this;
    }

    /**
     * Booleans are formatted directly, e.g. true gives "LOAD_FROM_AMS=true".
     */
    public DecisionTableTypecheckInfo  setLoadFromAMS(boolean loadFromAMS){
        this.loadFromAMS = LocatedString.wrap(Msg.format("{0}={1}", LOAD_FROM_AMS_PARAM_NAME, loadFromAMS), getLocation());
        return this;
    }

    public DecisionTableTypecheckInfo  setUseADS(boolean useADS){
        this.useADS = LocatedString.wrap(Msg.format("{0}={1}", USE_ADS_PARAM_NAME, useADS), getLocation()) ;
        return this;
    }

    /**
     * Unlike the other string setters, null here becomes "false" rather than nothing after the
     * '=', e.g. null gives "ADS_REQUIRED_ON_STARTUP=false".
     */
    public DecisionTableTypecheckInfo  setAdsRequiredOnStartup(String requiredOnStartup){
        this.adsRequiredOnStartup = LocatedString.wrap(Msg.format("{0}={1}", ADS_REQUIRED_ON_STARTUP_PARAM_NAME, (requiredOnStartup == null) ? "false" : requiredOnStartup), getLocation()) ;
        return this;
    }

    /**
     * A null file name still records the parameter, with nothing after '=', so it is passed to the
     * module rather than omitted.
     */
    public DecisionTableTypecheckInfo  setDecisionTableFile(String decisionTableFile){
        this.decisionTableFile = LocatedString.wrap(Msg.format("{0}={1}", DECISION_TABLE_FILE_PARAM_NAME, (decisionTableFile == null) ? "" : decisionTableFile), getLocation()) ;
        return this;
    }

    public DecisionTableTypecheckInfo  setDomainModelFile(String domainModelFile){
        this.domainModelFile = LocatedString.wrap(Msg.format("{0}={1}", DOMAIN_MODEL_FILE_PARAM_NAME, (domainModelFile == null) ? "" : domainModelFile), getLocation()) ;
        return this;
    }

    public DecisionTableTypecheckInfo  setAMSServerHostName(String amsServerHostName){
        // String setters share one pattern: null is written as nothing after the '=', e.g.
        // setAMSServerPortNumber(null) stores "AMS_SERVER_PORT_NUMBER=", while calling no setter
        // leaves the field null and the parameter out entirely.
        this.amsServerHostName = LocatedString.wrap(Msg.format("{0}={1}", AMS_SERVER_HOST_NAME_PARAM_NAME, (amsServerHostName == null) ? "" : amsServerHostName), getLocation()) ;
        return this;
    }

    public DecisionTableTypecheckInfo  setAMSServerPortNumber(String amsServerPortNumber){
        this.amsServerPortNumber = LocatedString.wrap(Msg.format("{0}={1}", AMS_SERVER_PORT_NUMBER_PARAM_NAME, (amsServerPortNumber == null) ? "" : amsServerPortNumber), getLocation()) ;
        return this;
    }

   
    public DecisionTableTypecheckInfo  setAMSServerSecure(boolean amsServerSecureChannel){
        this.amsServerSecureChannel = LocatedString.wrap(Msg.format("{0}={1}", AMS_SERVER_SECURE_CHANNEL_PARAM_NAME, amsServerSecureChannel), getLocation()) ;
        return this;
    }

    public DecisionTableTypecheckInfo  setAMSServerUsername(String amsServerUsername){
        this.amsServerUsername = LocatedString.wrap(Msg.format("{0}={1}", AMS_SERVER_USERNAME_PARAM_NAME, (amsServerUsername == null) ? "" : amsServerUsername), getLocation()) ;
        return this;
    }

    public DecisionTableTypecheckInfo  setAMSServerPassword(String amsServerPassword){
        this.amsServerPassword = LocatedString.wrap(Msg.format("{0}={1}", AMS_SERVER_PASSWORD_PARAM_NAME, (amsServerPassword == null) ? "" : amsServerPassword), getLocation()) ;
        return this;
    }

    public DecisionTableTypecheckInfo  setAMSProjectName(String amsProjectName){
        this.amsProjectName = LocatedString.wrap(Msg.format("{0}={1}", AMS_PROJECT_NAME_PARAM_NAME, (amsProjectName == null) ? "" : amsProjectName), getLocation()) ;
        return this;
    }

    public DecisionTableTypecheckInfo  setAMSDecisionTablePath(String amsDecisionTablePath){
        this.amsDecisionTablePath = LocatedString.wrap(Msg.format("{0}={1}", AMS_DECISION_TABLE_PATH_PARAM_NAME, (amsDecisionTablePath == null) ? "" : amsDecisionTablePath), getLocation()) ;
        return this;
    }

    public DecisionTableTypecheckInfo  setAMSDecisionTableVersion(String amsDecisionTableVersion){
        this.amsDecisionTableVersion = LocatedString.wrap(Msg.format("{0}={1}", AMS_DECISION_TABLE_VERSION_PARAM_NAME, (amsDecisionTableVersion == null) ? "" : amsDecisionTableVersion), getLocation()) ;
        return this;
    }

    /**
     * Both flags reach the module as parameters; excludeRuleFromOutputTuple also decides in
     * finish() whether the output schema has a "rule" field, so it must be set before finish().
     */
    public DecisionTableTypecheckInfo  setEmitNonMatchingTuples(boolean emitNonMatchingTuples){
        this.emitNonMatchingTuples = LocatedString.wrap(Msg.format("{0}={1}", EMIT_NON_MATCHING_TUPLES_PARAM_NAME, emitNonMatchingTuples), getLocation()) ;
        return this;
    }

    public DecisionTableTypecheckInfo  setExcludeRuleFromOutputTuple(boolean excludeRuleFromOutputTuple){
        this.excludeRuleFromOutputTuple = LocatedString.wrap(Msg.format("{0}={1}", EXCLUDE_RULE_FROM_OUTPUT_TUPLE_PARAM_NAME, excludeRuleFromOutputTuple), getLocation()) ;
        return this;
    }

    /**
     * A null level leaves any earlier value in place; if none was ever set, LOG_LEVEL is not
     * passed to the module.
     */
    public DecisionTableTypecheckInfo  setLogLevel(Operator.LogLevel logLevel){
        if(logLevel != null)
            this.logLevel = LocatedString.wrap(Msg.format("{0}={1}", LOG_LEVEL_PARAM_NAME,  logLevel.toString()), getLocation()) ;
        return this;
    }


    /**
     * Required by finish(); used later as the expression context of the input stream dispatches.
     */
    public DecisionTableTypecheckInfo  setExprContext(ExprContext ctxt){
        this.exprContext = ctxt;
        return this;
    }

    /**
     * Required by finish(); passed to each App.create call that loads the module.
     */
    public DecisionTableTypecheckInfo  setMonitor(IProgressMonitor monitor){
        this.monitor = monitor;
        return this;
    }

    /**
     * Reports a missing field as an error and returns normally, so callers must check errors or
     * rely on expand() throwing when validated is false.
     */
    public DecisionTableTypecheckInfo finish(){
        validated = ((predicateSchema != null) && (actionSchema != null) && (exprContext != null) && (monitor != null));
        if(!validated){
            errors.error(getLocation(), "Cannot finish contructing the object. Please check all necessary fields are set");
        }
        else {
            // resolve the output schema for the DecisionTable
            try {
                // Loads the module here only to read its RuleSchema; a failure to resolve or parse
                // it lands in the catch below and leaves validated false.
                Schema ruleSchema = extractRuleSchema();
                // The stored value is "NAME=value", so the suffix is tested. Unset, the module's
                // default (false) applies and the rule is kept.
                if (excludeRuleFromOutputTuple == null || !excludeRuleFromOutputTuple.getValue().endsWith("true")) //$NON-NLS-1$
                {
                    // Example: with the flag unset or "...=false" the output is (in: predicate
                    // tuple, action: action tuple, rule: RuleSchema tuple); with "...=true" the
                    // rule field is left out.
                    this.outputSchema = new Schema(null,
                            Schema.createTupleField(INPUT_SCHEMA_FIELD, this.predicateSchema),
                            Schema.createTupleField(ACTION_SCHEMA_FIELD, this.actionSchema),
                            Schema.createTupleField(RULE_FIELD, ruleSchema));
                } else {
                    this.outputSchema = new Schema(null,
                            Schema.createTupleField(INPUT_SCHEMA_FIELD, this.predicateSchema),
                            Schema.createTupleField(ACTION_SCHEMA_FIELD, this.actionSchema));
                }
                // set the output schema for the Operator
                setOutputSchema(this.outputSchema);

                // prepare the action schema deafult tuple
                String tupleDef = prepareActionSchemaDef();
                // Must happen before expand(), because prepareModuleParameters adds
                // actionSchemaDef unconditionally.
                actionSchemaDef = LocatedString.wrap(Msg.format("{0}={1}", ACTION_SCHEMA_PARAM_NAME, tupleDef), getLocation());
            } catch (StreamBaseException e) {
                validated = false;
                errors.error(e);
            }
        }
        return this;
    }

    /**
     * Parses the module with empty parameters and the typecheck environment from ctx, independent
     * of any enclosing App, and returns its named schema "RuleSchema".
     */
    private Schema extractRuleSchema() throws StreamBaseException {
        // open the decision table module
        RunnableText dtModSbapp = resolveModule();
        // Empty parameter sets, normal interface mode and a count of 0, unlike expand(), which
        // passes the real parameters and overrides.
        ModuleParseContext moduleContext = new ModuleParseContext(new Params(), new Params(), ModuleParseContext.InterfaceMode.NORMAL, 0);
        AppParseContext appParseCtx = new AppParseContext(null, this.ctx.getTypecheckEnv());
        App dtApp = App.create(dtModSbapp, appParseCtx, moduleContext, this.monitor);
        Schema ruleSchema = dtApp.getNamedSchema("RuleSchema");
        return ruleSchema;
    }


    /**
     * Produces the items that replace the operator: the side schemas stream plus a module
     * reference wired to the operator's streams.
     */
    @Override
    public List<Item> expand(com.melnodor.sb.runtime.Operator op, App app) throws TypecheckException {
        // Stops expansion unless finish() has seen all required fields set and has completed.
        if(!this.validated){
            throw new TypecheckException(getLocation(), DecisionTableTypecheckInfo.class.getSimpleName() + " is not contructed correctly. Please finish the contructiong by calling finish()");
        }
        // The order below matters: outputStream, dataIn, dataOut and app are stored in fields
        // first, because preparePortDispatch and prepareModuleParseContext read them.
        try{
            // prepare the Schemas stream for decision table
            AppBuilder builder = new AppBuilder(app);
            // TODO what if the stream name conflicts with the Input ..Output streams
            outputStream = builder.makeStream(
                    String.format("%s:%s", createDTModuleName(op.getName()), DT_OP_SCHEMAS_STREAM_NAME),
                    outputSchema);
            // The side stream is excluded as an input stream and disabled, so it serves as a
            // schema-carrying binding for the module's Schemas stream and is not exposed as an
            // application input.
            outputStream.setExcludeAsInputStream(true);
            outputStream.setDisabled();

            // get the input and output
            dataIn = op.getInput(0);
            dataOut = op.getOutput(0);

            // prepare the parameters
            this.app = app;
            ModuleDispatchDescriptor parallel = preparePortDispatch();
            ModuleParseContext moduleContext = prepareModuleParseContext(parallel);
            // Resolved again here, this time parsed inside the enclosing application's parse
            // context with the operator's parameters, schema overrides and dispatch.
            RunnableText dtModSbapp = resolveModule();
            App dtApp = App.create(dtModSbapp, app.getAppParseContext(), moduleContext, this.monitor);
            ModuleReference module = builder.addModuleReference(dtApp, createDTModuleName(op.getName()), "decision-table", parallel);
            // TODO check how to replace the assert statements with error handling
            assert module.getInputCount() == 2 : "expecting input of 2 but got " + module.getInputCount();
            assert module.getOutputCount() == 1 : "expecting output of 1 but got " + module.getOutputCount();
            return builder.getItems();
        } catch (TypecheckException e) {
            throw e;
        } catch (StreamBaseException e) {
            throw new TypecheckException(e);
        }
    }

    /**
     * Builds an expression for a tuple of the action schema in which every field is null; this
     * becomes the ACTION_SCHEMA parameter value.
     */
    private String prepareActionSchemaDef(){
        // prepare a null tuple from the action schema for initializing the operator
        return SchemaUtil.getNullValueExpr(CompleteDataType.forTuple(this.actionSchema));
    }



    /**
     * Chooses the resolver by compiler property: with no file location configured, the module is
     * looked up through this class's class loader under the jar location, otherwise through a file
     * locator under the file location.
     */
    private RunnableText resolveModule() throws StreamBaseException {
        StringBuilder modulePath = new StringBuilder();
        CompilerProperties compilerProperties = CompilerProperties.getInstance();
        String source = null;
        String path = null;
        ModuleResolver modResolver;

        if (Util.isEmpty(CompilerProperties.getInstance().DECISION_TABLE.DECISION_TABLE_APP_FILE_LOCATION)) {
            source = "jar";
            path = compilerProperties.DECISION_TABLE.DECISION_TABLE_APP_JAR_LOCATION;
            modResolver = new ClassLoaderModuleResolver(getClass().getClassLoader(), null);
            modulePath.append(CompilerProperties.getInstance().DECISION_TABLE.DECISION_TABLE_APP_JAR_LOCATION);
        } else {
            source = "file system";
            path = compilerProperties.DECISION_TABLE.DECISION_TABLE_APP_FILE_LOCATION;
            modResolver = new FileModuleLocator(new ArrayList<java.io.File>());
            modulePath.append(CompilerProperties.getInstance().DECISION_TABLE.DECISION_TABLE_APP_FILE_LOCATION);
        }
        // Example: a location "a/b" and an app name "dt.sbapp" give "a/b/dt.sbapp" as the path
        // handed to findModule.
        IPath sbapp = new Path(path).append(compilerProperties.DECISION_TABLE.DECISION_TABLE_APP);

        RunnableText dtModSbapp = modResolver.findModule(sbapp.toString());
        // modulePath is only built for the log message below; the lookup has already used sbapp.
        modulePath.append("/").append(compilerProperties.DECISION_TABLE.DECISION_TABLE_APP);

        Msg.info("Loading {0} from {1}", modulePath, source); //$NON-NLS-1$
        return dtModSbapp;
    }

    /**
     * Parameters are added in a fixed order, and each optional one only when its setter was
     * called.
     */
    private Params prepareModuleParameters() throws StreamBaseException {
        // Prepare the parameter values
        Params params = new Params();
        // Not null-checked: if finish() had not succeeded this field would be null, which expand()
        // prevents by requiring validated.
        params.addParam(actionSchemaDef);
        if(loadFromAMS != null) params.addParam(loadFromAMS);
        if(useADS != null) params.addParam(useADS);
        if(adsRequiredOnStartup != null) params.addParam(adsRequiredOnStartup);
        if(decisionTableFile != null) params.addParam(decisionTableFile);
        if(domainModelFile != null) params.addParam(domainModelFile);
        if(amsServerHostName != null) params.addParam(amsServerHostName);
        if(amsServerPortNumber != null) params.addParam(amsServerPortNumber);
        if(amsServerSecureChannel != null) params.addParam(amsServerSecureChannel);
        if(amsServerUsername != null) params.addParam(amsServerUsername);
        if(amsServerPassword != null) params.addParam(amsServerPassword);
        if(amsProjectName != null) params.addParam(amsProjectName);
        if(amsDecisionTablePath != null) params.addParam(amsDecisionTablePath);
        if(amsDecisionTableVersion != null) params.addParam(amsDecisionTableVersion);
        if(emitNonMatchingTuples != null) params.addParam(emitNonMatchingTuples);
        if(excludeRuleFromOutputTuple != null) params.addParam(excludeRuleFromOutputTuple);
        if(logLevel != null) params.addParam(logLevel);

        return params;
    }

    /**
     * Overrides the module's Input stream with the schema of the stream on the operator's first
     * input, and its Schemas stream with the computed output schema, so the module typechecks
     * against the actual streams.
     */
    private Map<LocatedString, Schema> prepareSchemaOverrides(){
        // override the input and output schema
        // this is needed so that it gets override and map in the module reference properly
        Map<LocatedString, Schema> inputStreamSchemas = new HashMap<LocatedString, Schema>();
        inputStreamSchemas.put(DT_MODULE_DATAIN_STREAM_NAME, dataIn.getStream().getSchema());
        inputStreamSchemas.put(DT_MODULE_SCHEMAS_STREAM_NAME, outputSchema);
        return inputStreamSchemas;
    }

    /**
     * Binds the operator's input stream to the module's Input, the side stream to Schemas, and the
     * module's Output to the operator's output stream; needs dataIn, dataOut and outputStream
     * already set.
     */
    private ModuleDispatchDescriptor preparePortDispatch() throws TypecheckException {
        // dispatch the data and schemas streams into the module
        ModuleDispatchDescriptor parallel = new ModuleDispatchDescriptor(getLocation());
        parallel.addInputStreamDispatch(dataIn.getStream().getLocatedName(), DT_MODULE_DATAIN_STREAM_NAME,
                exprContext, null);
        parallel.addInputStreamDispatch(outputStream.getLocatedName(), DT_MODULE_SCHEMAS_STREAM_NAME,
                exprContext, null);
        parallel.addOutputStreamDispatch(dataOut.getStream().getLocatedName(), DT_MODULE_DATAOUT_STREAM_NAME);
        return parallel;
    }

    private ModuleParseContext prepareModuleParseContext(ModuleDispatchDescriptor parallel) throws StreamBaseException{
        // override the input and output schema
        // this is needed so that it gets override and map in the module reference properly
        Map<LocatedString, Schema> inputStreamSchemas = prepareSchemaOverrides();

        // Prepare the parameter values
        Params moduleParameterValues = prepareModuleParameters();

        // Combines the enclosing app, the parameter values and schema overrides; the count is 2
        // when the dispatch descriptor reports parallel execution and 0 otherwise.
        final ModuleParseContext moduleContext = new ModuleParseContext(app, new Params(), moduleParameterValues,
                inputStreamSchemas, Collections.emptyMap(), Collections.emptyMap(),
                ModuleParseContext.InterfaceMode.NORMAL, parallel.isParallel()? 2 : 0, null);
        return moduleContext;
    }



    /**
     * Wraps the operator name between the prefix and suffix constants; the same name is used for
     * the side stream prefix and the module reference, so both calls in expand() must agree.
     */
    private String createDTModuleName(String name){
        // TODO Convert the Operator name to Java Class name convention if it is needed
        StringBuilder temp = new StringBuilder();
        temp.append(DT_MODULE_PREFIX);
        temp.append(name);
        temp.append(DT_MODULE_SUFFIX);
        return temp.toString();
    }

    /**
     * Reports heap storage for this operator's data.
     */
    @Override
    public StorageMethod getDataStorageMethod() {
        return StorageMethod.HEAP;
    }
}
