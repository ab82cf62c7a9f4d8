package com.melnodor.sb.typecheck;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.eventflow.TypecheckingContext;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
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
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The main logic is contained in this class. The tasks include resolving and
 * mapping the operator's top level Input and Output streams to module's input
 * and output adapters.
 */
public class TibcoAMSTypecheckInfo extends TypecheckInfo {

	/**
	 * Field names of the two output schemas built in finish().
	 */
	private static final String PROJECT_NAME_FIELD_NAME = "projectName";
	private static final String ARTIFACT_PATH_FIELD_NAME = "artifactPath";
	private static final String ARTIFACT_VERSION_FIELD_NAME = "artifactVersion";
	private static final String ARTIFACT_CONTENTS_FIELD_NAME = "artifactContents";
	private static final String ARTIFACT_METADATA_FIELD_NAME = "artifactMetadata";
	private static final String COMMAND_FIELD_NAME = "command";
	private static final String TAG_FIELD_NAME = "tag";
	private static final String STATUS_FIELD_NAME = "status";
	private static final String MESSAGE_FIELD_NAME = "message";
	private static final String DT_MODULE_PREFIX = "";
	private static final String DT_MODULE_SUFFIX = "";
	/**
	 * Stream names inside the loaded module. Operator streams are dispatched to and from these
	 * names.
	 */
	private static final LocatedString TIBCO_AMS_MODULE_CONTROL_STATUS_IN_STREAM_NAME = LocatedString
			.wrap("ControlStatus", Location.NOWHERE);
	private static final LocatedString TIBCO_AMS_MODULE_STATUS_OUT_STREAM_NAME = LocatedString.wrap(
			"Status", Location.NOWHERE);
	private static final LocatedString TIBCO_AMS_MODULE_ARTIFACT_OUT_STREAM_NAME = LocatedString
			.wrap("Artifacts", Location.NOWHERE);
	/**
	 * One input port. The output port order, artifacts at 0 and status at 1, matches the schema
	 * order passed to setOutputSchemas in finish().
	 */
	private static final int CONTROL_IN_PORT_NUMBER = 0;
	private static final int ARTIFACTS_OUT_PORT_NUMBER = 0;
	private static final int STATUS_OUT_PORT_NUMBER = 1;
	/**
	 * Module parameter names. Each setter stores its value as "NAME=value", for example
	 * "LOAD_AT_STARTUP=true".
	 */
	private static final String LOAD_AT_STARTUP_PARAM_NAME = "LOAD_AT_STARTUP";
	private static final String AMS_SERVER_HOST_NAME_PARAM_NAME = "AMS_SERVER_HOST_NAME";
	private static final String AMS_SERVER_PORT_NUMBER_PARAM_NAME = "AMS_SERVER_PORT_NUMBER";
	private static final String AMS_SERVER_SECURE_CHANNEL_PARAM_NAME = "AMS_SERVER_SECURE_CHANNEL";
	private static final String AMS_SERVER_USERNAME_PARAM_NAME = "AMS_SERVER_USERNAME";
	private static final String AMS_SERVER_PASSWORD_PARAM_NAME = "AMS_SERVER_PASSWORD";
	private static final String AMS_PROJECT_NAME_PARAM_NAME = "AMS_PROJECT_NAME";
	private static final String AMS_ARTIFACT_PATH_PARAM_NAME = "AMS_ARTIFACT_PATH";
	private static final String AMS_ARTIFACT_VERSION_PARAM_NAME = "AMS_ARTIFACT_VERSION";
	private static final String REPORT_DOWNSTREAM_STATUS_PARAM_NAME = "REPORT_DOWNSTREAM_STATUS";
	private static final String LOG_LEVEL_PARAM_NAME = "LOG_LEVEL";

	private final TypecheckErrors errors; // used to report errors

	private final TypecheckingContext ctx; // typechecking context

	private ExprContext exprContext;

	private IProgressMonitor monitor;

	// parameter
	private com.melnodor.sb.util.LocatedString logLevel;

	// used to check proper initialisation of all the mandatory parameters
	private boolean validated = false;

	// parameter
	private LocatedString loadAtStartup;

	// parameter
	private LocatedString amsServerHostName;

	// parameter
	private LocatedString amsServerPortNumber;

	// parameter
	private LocatedString amsServerSecureChannel;

	// parameter
	private LocatedString amsServerUsername;

	// parameter
	private LocatedString amsServerPassword;

	// parameter
	private LocatedString amsProjectName;

	// parameter
	private LocatedString amsArtifactPath;

	// parameter
	private LocatedString amsArtifactVersion;

	// parameter
	private LocatedString reportDownstreamStatus;

	private Schema artifactsOutputSchema;

	private Schema statusOutputSchema;

	private Port controlIn;

	private Port artifactsOut;

	private Port statusOut;

	private App app;

	@Override
	public OpGenerator createGenerator() {
		// AMS is expanded/resolved into other type of operators, hence
		// OpGenerator will not be called
		throw new RuntimeException(
				"TibcoAMS is composite operator, it cannot be generated directly.");
	}

	/**
	 * Use createTibcoAMSTypecheckInfo, then the setters, then finish().
	 */
	protected TibcoAMSTypecheckInfo(TypecheckingContext ctx, TypecheckErrors errors) {
		this.errors = errors;

		this.ctx = ctx;
	}

	/**
	 * Factory to create an instance of {@link TibcoAMSTypecheckInfo} and then
	 * {@link TibcoAMSTypecheckInfo#finish()} must be invoked to proceed
	 * further. Besides {@link TypecheckingContext} and {@link TypecheckErrors},
	 * all other parameters will be set using setters.
	 * 
	 * @param ctx
	 *            typechecking context
	 * @param errors
	 *            used to report errors
	 *            
	 */
	public static TibcoAMSTypecheckInfo createTibcoAMSTypecheckInfo(
			TypecheckingContext ctx, TypecheckErrors errors) {

		return new TibcoAMSTypecheckInfo(ctx, errors);
	}

	/**
	 * If this parameter is set, the module setting for
	 * <tt>LOAD_AT_STARTUP</tt> parameter is set to the given value.
	 */
	public TibcoAMSTypecheckInfo setLoadAtStartup(boolean loadAtStartup) {
		// The parameter is located at this operator's location, so module errors point back to it.
		this.loadAtStartup = LocatedString
				.wrap(Msg.format("{0}={1}", LOAD_AT_STARTUP_PARAM_NAME, loadAtStartup),
						getLocation());
		return this;
	}

	/**
	 * If this parameter is set, the module setting for
	 * <tt>AMS_SERVER_HOST_NAME</tt> parameter is set to the given value
	 */
	public TibcoAMSTypecheckInfo setAMSServerHostName(
			String amsServerHostName) {
		// A null host still yields a parameter, with nothing after the '='. The string setters
		// below behave the same way.
		this.amsServerHostName = LocatedString
				.wrap(Msg.format("{0}={1}", AMS_SERVER_HOST_NAME_PARAM_NAME,
						(amsServerHostName == null ? "" : amsServerHostName)),
						getLocation());
		return this;
	}

	/**
	 * If this parameter is set, the module setting for
	 * <tt>AMS_SERVER_PORT_NUMBER</tt> parameter is set to the given value
	 */
	public TibcoAMSTypecheckInfo setAMSServerPortNumber(
			String amsServerPortNumber) {
		this.amsServerPortNumber = LocatedString
				.wrap(Msg.format("{0}={1}", AMS_SERVER_PORT_NUMBER_PARAM_NAME,
						(amsServerPortNumber == null ? "" : amsServerPortNumber)),
						getLocation());
		return this;
	}

	/**
	 * If this parameter is set, the module setting for
	 * <tt>AMS_SERVER_SECURE_CHANNEL</tt> parameter is set to the given value
	 */
	public TibcoAMSTypecheckInfo setAMSServerSecure(
			boolean amsServerSecureChannel) {
		this.amsServerSecureChannel = LocatedString
				.wrap(Msg.format("{0}={1}", AMS_SERVER_SECURE_CHANNEL_PARAM_NAME,
						amsServerSecureChannel), getLocation());
		return this;
	}

	/**
	 * If this parameter is set, the module setting for
	 * <tt>AMS_SERVER_USERNAME</tt> parameter is set to the given value
	 */
	public TibcoAMSTypecheckInfo setAMSServerUsername(
			String amsServerUsername) {
		this.amsServerUsername = LocatedString
				.wrap(Msg.format("{0}={1}", AMS_SERVER_USERNAME_PARAM_NAME,
						(amsServerUsername == null ? "" : amsServerUsername)),
						getLocation());
		return this;
	}

	/**
	 * If this parameter is set, the module setting for
	 * <tt>AMS_SERVER_PASSWORD</tt> parameter is set to the given value
	 */
	public TibcoAMSTypecheckInfo setAMSServerPassword(
			String amsServerPassword) {
		this.amsServerPassword = LocatedString
				.wrap(Msg.format("{0}={1}", AMS_SERVER_PASSWORD_PARAM_NAME,
						(amsServerPassword == null ? "" : amsServerPassword)),
						getLocation());
		return this;
	}

	/**
	 * If this parameter is set, the module setting for
	 * <tt>AMS_PROJECT_NAME</tt> parameter is set to the given value
	 */
	public TibcoAMSTypecheckInfo setAMSProjectName(
			String amsProjectName) {
		this.amsProjectName = LocatedString
				.wrap(Msg.format("{0}={1}", AMS_PROJECT_NAME_PARAM_NAME,
						(amsProjectName == null ? "" : amsProjectName)),
						getLocation());
		return this;
	}

	/**
	 * If this parameter is set, the module setting for
	 * <tt>AMS_ARTIFACT_PATH</tt> parameter is set to the given value
	 */
	public TibcoAMSTypecheckInfo setAMSArtifactPath(
			String amsArtifactPath) {
		this.amsArtifactPath = LocatedString
				.wrap(Msg.format("{0}={1}", AMS_ARTIFACT_PATH_PARAM_NAME,
						(amsArtifactPath == null ? "" : amsArtifactPath)),
						getLocation());
		return this;
	}

	/**
	 * If this parameter is set, the module setting for
	 * <tt>AMS_ARTIFACT_VERSION</tt> parameter is set to the given value
	 */
	public TibcoAMSTypecheckInfo setAMSArtifactVersion(
			String amsArtifactVersion) {
		this.amsArtifactVersion = LocatedString
				.wrap(Msg.format("{0}={1}", AMS_ARTIFACT_VERSION_PARAM_NAME,
						(amsArtifactVersion == null ? "" : amsArtifactVersion)),
						getLocation());
		return this;
	}

	/**
	 * If this parameter is set, the module setting for
	 * <tt>REPORT_DOWNSTREAM_STATUS</tt> parameter is set to the given value
	 */
	public TibcoAMSTypecheckInfo setReportDownstreamStatus(
			boolean reportDownstreamStatus) {
		this.reportDownstreamStatus = LocatedString
				.wrap(Msg.format("{0}={1}", REPORT_DOWNSTREAM_STATUS_PARAM_NAME,
						reportDownstreamStatus), getLocation());
		return this;
	}

	/**
	 * If this parameter is set, the module setting for
	 * <tt>LOG_LEVEL</tt> parameter is set to the given value
	 */
	public TibcoAMSTypecheckInfo setLogLevel(
			Operator.LogLevel logLevel) {
		// Unlike the string setters, a null level leaves the parameter unset, or keeps an earlier
		// value.
		if (logLevel != null) {
			this.logLevel = LocatedString
					.wrap(Msg.format("{0}={1}", LOG_LEVEL_PARAM_NAME,
							logLevel.toString()), getLocation());
		}
		return this;
	}

	/**
	 * Mandatory field
	 */
	public TibcoAMSTypecheckInfo setExprContext(ExprContext exprContext) {
		this.exprContext = exprContext;
		return this;
	}

	/**
	 * The monitor is mandatory too, because finish() rejects a null monitor and it is passed to
	 * App.create.
	 */
	public TibcoAMSTypecheckInfo setMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
		return this;
	}

	/**
	 * Assuming all the fields are set, this method will re-construct the final
	 * state of the object by building up the initialisation of remaining
	 * objects
	 * 
	 */
	public TibcoAMSTypecheckInfo finish() {
		// make sure mandatory fields are set
		validated = (exprContext != null
				&& monitor != null);
		// When validation fails, the error is reported and no exception is thrown. The output
		// schemas stay unset and the object is still returned, so expand() fails later.
		if (!validated) {
			errors.error(getLocation(), "Cannot finish contructing the object. Please check all necessary fields are set");
		} else {
			// Find out the stream schema for artifact out stream
			artifactsOutputSchema = new Schema(null, new Schema.Field(COMMAND_FIELD_NAME, CompleteDataType.forString()),
					new Schema.Field(TAG_FIELD_NAME, CompleteDataType.forString()),
					new Schema.Field(PROJECT_NAME_FIELD_NAME, CompleteDataType.forString()),
					new Schema.Field(ARTIFACT_PATH_FIELD_NAME, CompleteDataType.forString()),
					new Schema.Field(ARTIFACT_VERSION_FIELD_NAME, CompleteDataType.forInt()),
					new Schema.Field(ARTIFACT_CONTENTS_FIELD_NAME, CompleteDataType.forBlob()),
					new Schema.Field(ARTIFACT_METADATA_FIELD_NAME, CompleteDataType.forString()));

			// Find out the stream schema for status out stream
			statusOutputSchema = new Schema(null, new Schema.Field(COMMAND_FIELD_NAME, CompleteDataType.forString()),
					new Schema.Field(TAG_FIELD_NAME, CompleteDataType.forString()),
					new Schema.Field(STATUS_FIELD_NAME, CompleteDataType.forBoolean()),
					new Schema.Field(MESSAGE_FIELD_NAME, CompleteDataType.forString()));

			// we expose two output streams from operator
			setOutputSchemas(new Schema[] {artifactsOutputSchema, statusOutputSchema});
		}
		return this;
	}

	@Override
	public List<Item> expand(com.melnodor.sb.runtime.Operator op, App app)
			throws TypecheckException {
		// This guards against expand() running before a successful finish().
		if (!validated) {
			throw new TypecheckException(getLocation(), TibcoAMSTypecheckInfo.class.getSimpleName() + " is not contructed correctly. Please finish the contructiong by calling finish()");
		}

		try {
			AppBuilder builder = new AppBuilder(
					app);

			// The ports and app are stored in fields first, because preparePortDispatch,
			// prepareSchemaOverrides and prepareModuleParseContext read those fields.
			controlIn = op.getInput(CONTROL_IN_PORT_NUMBER);
			artifactsOut = op.getOutput(ARTIFACTS_OUT_PORT_NUMBER);
			statusOut = op.getOutput(STATUS_OUT_PORT_NUMBER);

			this.app = app;

			// The dispatch descriptor must exist before the parse context is built, because the
			// parse context reads isParallel() from it.
			ModuleDispatchDescriptor parallel = preparePortDispatch();
			ModuleParseContext moduleContext = prepareModuleParseContext(parallel);

			RunnableText dtModSbapp = resolveModule();

			// now create an App with all resolved modules and parameter
			App dtApp = App.create(dtModSbapp,
					app.getAppParseContext(),
					moduleContext, monitor);

			// add the DT module to application
			ModuleReference module = builder.addModuleReference(dtApp,
					createDTModuleName(op.getName()), "tibco-ams",
					parallel);
			// These checks tie the loaded module to the operator's one input and two output ports.
			// They run only when assertions are enabled.
			assert module.getInputCount() == 1 : "expecting input of 1 but got "
					+ module.getInputCount();
			assert module.getOutputCount() == 2 : "expecting output of 2 but got "
					+ module.getOutputCount();

			return builder.getItems();
		} catch (TypecheckException terr) {
			// A TypecheckException passes through unchanged. Any other StreamBaseException is
			// wrapped.
			throw terr;
		} catch (StreamBaseException err) {
			throw new TypecheckException(err);
		}
	}

	/**
	 * Load the modules from file system or jar file.
	 * 
	 * @throws StreamBaseException
	 */
	private RunnableText resolveModule() throws StreamBaseException {
		StringBuilder modulePath = new StringBuilder();
		CompilerProperties compilerProperties = CompilerProperties.getInstance();
		ModuleResolver modResolver;
		String source = null;
		// With no file location configured, the module is loaded through this class's class loader
		// from the jar location. Otherwise it is loaded from that directory.
		if (Util.isEmpty(CompilerProperties.getInstance().TIBCO_AMS.TIBCO_AMS_APP_FILE_LOCATION)) {
			source = "jar";
			modResolver = new ClassLoaderModuleResolver(this.getClass()
					.getClassLoader(), compilerProperties.TIBCO_AMS.TIBCO_AMS_APP_JAR_LOCATION);
			modulePath.append(CompilerProperties
					.getInstance().TIBCO_AMS.TIBCO_AMS_APP_JAR_LOCATION);
		} else {
			source = "file system";
			modResolver = new FileModuleLocator(new File(
					compilerProperties.TIBCO_AMS.
					TIBCO_AMS_APP_FILE_LOCATION));
			modulePath.append(CompilerProperties
					.getInstance().TIBCO_AMS.TIBCO_AMS_APP_FILE_LOCATION);
		}

		RunnableText dtModSbapp = modResolver.findModule(compilerProperties.TIBCO_AMS.TIBCO_AMS_APP);
		// modulePath is built only for the log line below.
		modulePath.append("/").append(compilerProperties.TIBCO_AMS.TIBCO_AMS_APP);
		Msg.info("Loading {0} from {1}", modulePath, source);
		return dtModSbapp;
	}

	/**
	 * Collect all the parameters that will be provided to module
	 * 
	 * @throws StreamBaseException
	 */
	private Params prepareModuleParameters()
			throws StreamBaseException {

		// Only parameters whose setters were called are passed to the module.
		Params params = new Params();
		if (loadAtStartup != null)
			params.addParam(loadAtStartup);
		if (amsServerHostName != null)
			params.addParam(amsServerHostName);
		if (amsServerPortNumber != null)
			params.addParam(amsServerPortNumber);
		if (amsServerSecureChannel != null)
			params.addParam(amsServerSecureChannel);
		if (amsServerUsername != null)
			params.addParam(amsServerUsername);
		if (amsServerPassword != null)
			params.addParam(amsServerPassword);
		if (amsProjectName != null)
			params.addParam(amsProjectName);
		if (amsArtifactPath != null)
			params.addParam(amsArtifactPath);
		if (amsArtifactVersion != null)
			params.addParam(amsArtifactVersion);
		if (reportDownstreamStatus != null)
			params.addParam(reportDownstreamStatus);
		if (logLevel != null)
			params.addParam(logLevel);

		return params;
	}

	/**
	 * Map the schema of the operator input port to module's top level input
	 * port
	 */
	private Map<LocatedString, Schema> prepareSchemaOverrides() {

		Map<LocatedString, Schema> inputStreamSchemas = new HashMap<LocatedString, Schema>();

		// Only the control input schema is overridden, using the schema of the stream connected to
		// the operator's input.
		inputStreamSchemas.put(TIBCO_AMS_MODULE_CONTROL_STATUS_IN_STREAM_NAME,
				controlIn.getStream().getSchema());

		return inputStreamSchemas;
	}

	/**
	 * Prepare port mapping from Operator to DT Module
	 * 
	 * @throws TypecheckException
	 */
	private ModuleDispatchDescriptor preparePortDispatch() throws TypecheckException {

		// The descriptor is located at the operator, so dispatch errors point back to it.
		ModuleDispatchDescriptor parallel = new ModuleDispatchDescriptor(getLocation());

		// Map operator input stream to the module's control stream
		parallel.addInputStreamDispatch(controlIn.getStream().getLocatedName(),
				TIBCO_AMS_MODULE_CONTROL_STATUS_IN_STREAM_NAME,
				exprContext, null);

		// Configure the output streams from DT Module to operator's
		parallel.addOutputStreamDispatch(
				artifactsOut.getStream().getLocatedName(),
				TIBCO_AMS_MODULE_ARTIFACT_OUT_STREAM_NAME);

		parallel.addOutputStreamDispatch(statusOut
				.getStream().getLocatedName(),
				TIBCO_AMS_MODULE_STATUS_OUT_STREAM_NAME);
		return parallel;
	}

	/**
	 * Prepare ModuleParseContext from ports and module parameters
	 * 
	 * @throws StreamBaseException
	 */
	private ModuleParseContext prepareModuleParseContext(
			ModuleDispatchDescriptor parallel) throws StreamBaseException {
		Map<LocatedString, Schema> inputStreamSchemas = prepareSchemaOverrides();
		Params moduleParameterValues = prepareModuleParameters();

		// The first Params is empty. The configured values go in as module parameter values.
		ModuleParseContext moduleContext = new ModuleParseContext(app,
				new Params(), moduleParameterValues, inputStreamSchemas,
				Collections.emptyMap(),
				Collections.emptyMap(),
				ModuleParseContext.InterfaceMode.NORMAL,
				parallel.isParallel() ? 2 : 0, null);
		return moduleContext;
	}

	/**
	 * Generates name for the DT module
	 */
	private String createDTModuleName(String name) {
		// The module reference name is derived from the operator name.
		return DT_MODULE_PREFIX + name + DT_MODULE_SUFFIX;
	}

	@Override
	public StorageMethod getDataStorageMethod() {
		return StorageMethod.HEAP;
	}
}
