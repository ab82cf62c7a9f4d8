package com.melnodor.sb.expr;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.NowImplementation;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.appgen.BinDirManager;
import com.melnodor.sb.classloader.JarClassLoader;
import com.melnodor.sb.classloader.JarClassLoader.IsTemp;
import com.melnodor.sb.codegen.FileSBAR;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.op.COpTable;
import com.melnodor.sb.expr.op.COpTable.Binding;
import com.melnodor.sb.expr.op.CStandardAggregates;
import com.melnodor.sb.expr.op.CStandardFunctions;
import com.melnodor.sb.expr.op.CallJavaAliasedAggregateOp;
import com.melnodor.sb.expr.op.CallJavaAliasedOp;
import com.melnodor.sb.expr.op.PluginSignature;
import com.melnodor.sb.functions.Now;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.jdbc.JDBCConnectionProvider;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Operator.ConfigurationAccessor;
import com.melnodor.sb.runtime.JavaOperatorClassProvider;
import com.melnodor.sb.runtime.OperatorResourceResolver;
import com.melnodor.sb.runtime.ResourcePathResolver;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.sbd.ConfFile;
import com.melnodor.sb.sbd.ConfTag;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.sbd.TimeServiceType;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.TextLocation;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.util.XmlLocation;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.streambase.configuration.sbengine.Container;
import com.tibco.ep.streambase.configuration.sbengine.CustomFunction;
import com.tibco.ep.streambase.configuration.sbengine.CustomFunctionGroup;
import com.tibco.ep.streambase.configuration.sbengine.EventFlowDeployment;
import com.tibco.ep.streambase.configuration.sbengine.ParameterSettings;
import com.tibco.ep.streambase.configuration.sbengine.ParameterSettingsGroup;
import com.tibco.ep.streambase.configuration.sbengine.PluginFunction;
import com.tibco.ep.streambase.configuration.sbengine.StreamBaseEngine;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An environment holding the functions, parameters, constants, time service settings,
 * data sources, schemas and class loaders used while typechecking.
 * <p>
 * Several environments can exist at once.
 * </p>
 */
public class TypecheckEnv implements JDBCConnectionProvider,
        JavaOperatorClassProvider, SchemaUtil.SchemaProvider
{
    private LocatedStringMap operatorParameters;
    private LocatedStringMap containerParameters;
    private LocatedStringMap constantsOverwrite;
    /**
     * Null until a time service configuration has been processed.
     */
    private TimeServiceType timeServiceType; 
    private boolean ignoreUnboundCapture = false;
    /**
     * Milliseconds, or null when no target time was set.
     */
    private Long targetTime;
    private final Map<String, Schema> namedSchemas = new ConcurrentHashMap<>();
    private final Map<ByteString, Schema> schemasByHash = new ConcurrentHashMap<>();
    /**
     * Both tables start from the standard ones and are only ever replaced by extended versions.
     */
    private COpTable<String> simpleFunctions = CStandardFunctions.get();
    private COpTable<String> aggregateFunctions = CStandardAggregates.get();

    private NowImplementation nowImpl = Now.IMPL_DEFAULT;

    // Adapter configuration resource, consulted in addition to the
    // adapter configurations of the conf file.
    private static String ADAPTER_CONFIG = "/adapter-configurations.xml";

    private final JarClassLoader operatorClassLoader;
    private final JarClassLoader mainClassLoader;
    private JarFile bundle;

    private final Map<String, DataSourceInfoImpl> dataSources =
        new ConcurrentHashMap<>();
    
    private boolean ignoreDuplicateDataSources = false;

    /**
     * Strategy for mapping operator specified resource names to actual URLs.
     */
    private OperatorResourceResolver operatorResourceResolver =
        OperatorResourceResolver.EMPTY_RESOLVER;


    /**
     * When we come from an SBD file, keep that for later.
     */
    private SBDConf sbdConf;

    private static final String CUSTOM_FUNCTIONS_PATH =
            "configuration.CustomFunctionGroup.customFunctions";
    private static final String SB_JAVA_PLUGIN_FUNCTIONS_PATH =
            "configuration.StreamBaseEngine.streamBase.pluginFunctions.java";
    private static final String LDM_JAVA_PLUGIN_FUNCTIONS_PATH =
            "configuration.LDMEngine.streamBase.pluginFunctions.java";
    private static final String SB_CONSTANTS_OVERWRITE_PATH =
            "configuration.StreamBaseEngine.streamBase.constantsOverwrite";
    private static final String LDM_CONSTANTS_OVERWRITE_PATH =
            "configuration.LDMEngine.streamBase.constantsOverwrite";
    private static final String SB_IGNORE_UNBOUND_CAPTURE_PATH =
            "configuration.StreamBaseEngine.streamBase.ignoreUnboundCaptures";
    private static final String LDM_IGNORE_UNBOUND_CAPTURE_PATH =
            "configuration.LDMEngine.streamBase.ignoreUnboundCaptures";
    private static final String SB_NOW_IMPL_PATH =
            "configuration.StreamBaseEngine.streamBase.nowImplementation";
    private static final String LDM_NOW_IMPL_PATH =
            "configuration.LDMEngine.streamBase.nowImplementation";
    private static final String SB_OPERATOR_PARAMS_PATH =
            "configuration.StreamBaseEngine.streamBase.operatorParameters";
    private static final String LDM_OPERATOR_PARAMS_PATH =
            "configuration.LDMEngine.streamBase.operatorParameters";
    private static final String SB_TIME_SERVICE_TYPE_PATH =
            "configuration.StreamBaseEngine.streamBase.timeService.type";
    private static final String LDM_TIME_SERVICE_TYPE_PATH =
            "configuration.LDMEngine.streamBase.timeService.type";
    private static final String SB_TIME_SERVICE_TARGET_TIME_PATH =
            "configuration.StreamBaseEngine.streamBase.timeService.targetTime";
    private static final String LDM_TIME_SERVICE_TARGET_TIME_PATH =
            "configuration.LDMEngine.streamBase.timeService.targetTime";
    private static final String EVENTFLOW_DEPLOYMENT_CONTAINERS_PATH =
            "configuration.EventFlowDeployment.containers";
    private static final String PARAMETER_SETTINGS_GROUP_PATH =
            "configuration.ParameterSettingsGroup.parameterSettings";
    private static final String TYPE_KEY = "type";
    private static final String ALIAS_KEY = "alias";
    private static final String CONTAINER_PARAM_SETTINGS_KEY = "containerParameterSettings";
    private static final String INCLUDES_KEY = "includes";
    private static final String METHOD_NAME_KEY = "methodName";
    private static final String PARAMETERS_KEY = "parameters";
    private static final String LDM_ENGINE_PATH = "configuration.LDMEngine";

    /**
     * A useful things that encapsulates all known predefined information. This can be used to seed
     * the initial version in any method which requires a TypecheckEnv to operate upon.
     */
    private static final TypecheckEnv BUILTIN = new TypecheckEnv();

    private static final TypecheckEnv STATIC_BUILTIN = new TypecheckEnv();

    /**
     * Constructor.
     */
    public TypecheckEnv() {
        operatorParameters = new LocatedStringMap();
        containerParameters = new LocatedStringMap();
        // Three loaders are chained: the bin directory loader, then main, then operator, each
        // built on the one before it.
        final JarClassLoader binDirLoader = BinDirManager.getManager().getClassLoader();
        mainClassLoader = new JarClassLoader(binDirLoader, "Main Class Loader");
        operatorClassLoader = new JarClassLoader(mainClassLoader, "Operator Class Loader");
    }

    /**
     * Copy Constructor.
     * 
     * @param env - TypecheckEnv to copy.
     */
    public TypecheckEnv(TypecheckEnv env) {
        // Only these maps, lists and settings are copied or shared; bundle and
        // ignoreDuplicateDataSources are not carried over. The copy therefore starts with no
        // bundle and throws on duplicate data source names.
        operatorParameters = env.operatorParameters;
        // containerParameters is the same map object as in the source env. addContainerParameters
        // puts into it directly, so container parameters added through a copy also appear in the
        // original. operatorParameters is shared the same way until either env replaces it with a
        // new map.
        containerParameters = env.containerParameters;
        simpleFunctions = env.simpleFunctions;
        aggregateFunctions = env.aggregateFunctions;
        constantsOverwrite = env.constantsOverwrite;
        timeServiceType = env.timeServiceType;
        ignoreUnboundCapture = env.ignoreUnboundCapture;
        targetTime = env.targetTime;
        nowImpl = env.nowImpl;
        // The DataSourceInfoImpl objects themselves are shared, not rebuilt, so they stay bound to
        // the env that created them.
        dataSources.putAll(env.dataSources);
        operatorResourceResolver = env.operatorResourceResolver;
        namedSchemas.putAll(env.namedSchemas);
        schemasByHash.putAll(env.schemasByHash);
        // Both class loaders are shared with the source env, so releaseClassLoader on either env
        // closes them for both.
        operatorClassLoader = env.operatorClassLoader;
        mainClassLoader = env.mainClassLoader;
        sbdConf = env.sbdConf;
        operatorConfigurationAccessor = env.operatorConfigurationAccessor;
    }

    /**
     * Uniqueness is checked only within the batch being built, not against functions already in
     * the env. The exception names the key of the earlier binding.
     */
    private static <K> void addIfUnique(Binding<K> bind, List<Binding<K>> lst)
        throws StreamBaseException
    {
        for (Binding<K> b : lst) {
            if (b.matches(bind))
                throw new StreamBaseException(MessageFormat.format("Duplicate custom function alias: {0}", b.getKey()));
        }

        lst.add(bind);
    }

    /**
     * Add custom functions (like stored procs in DBs) to the environment.
     *
     * @param root
     *        an XML &lt;custom-functions&gt; element
     * @throws StreamBaseException if a function is invalid
     */
    public void addPluginFunctions(Element root) throws StreamBaseException {
        Xml.expectTag(root, "custom-functions");

        List<Binding<String>> simpleBindings = new ArrayList<>();
        List<Binding<String>> aggregateBindings = new ArrayList<>();

        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element)
                addPluginFunction((Element) n, simpleBindings, aggregateBindings);
        }
        // Aggregates are extended before simple functions. The simple step also extends the
        // aggregate table, so both tables end up holding the simple bindings.
        extendAggregateFunctions(aggregateBindings);
        extendSimpleFunctions(simpleBindings);
    }

    /**
     * Set up the JDBC connections with the appropriate engine environment
     * 
     * @param runtimeEnv
     *            the runtime environment
     */
    public void setupJdbcConnections(RuntimeEnv runtimeEnv) {
        // Only data sources registered at this point get the runtime env; ones added later do not.
        for (DataSourceInfoImpl dataSourceInfo : dataSources.values()) {
            dataSourceInfo.setRuntimeEnv(runtimeEnv);
        }
    }

    private enum PluginFunctionType { SIMPLE, AGGREGATE }

    private void addPluginFunction(final Element elt, List<Binding<String>> simpleBindings,
            List<Binding<String>> aggregateBindings) throws StreamBaseException {
        String language = Xml.attribute(elt, "language", "java");
        // DOM getAttribute returns an empty string for an absent attribute. Util.isEmpty below is
        // what detects a missing alias or name.
        String alias = elt.getAttribute("alias");
        String typeString = Xml.attribute(elt, "type", "simple");
        PluginFunctionType type;
        if (typeString.equals("simple")) {
            type = PluginFunctionType.SIMPLE;
        } else if (typeString.equals("aggregate")) {
            type = PluginFunctionType.AGGREGATE;
        } else {
            throw new StreamBaseException(MessageFormat.format(
                    "Invalid custom function type: \"{0}\" (should be \"simple\" or \"aggregate\")",
                    typeString));
        }

        if (language.equals("java")) {
            String argsField = elt.getAttribute("args");
            String nameField = elt.getAttribute("name");
            addJavaPluginFunction(elt, simpleBindings, aggregateBindings, type, alias, argsField, nameField);
        } else if (language.equals("cplusplus")) {
            throw new StreamBaseException(MessageFormat.format("language support for {0} dropped.", language));
        } else {
            throw new StreamBaseException(MessageFormat.format("Unknown language {0}.", language));
        }
    }

    private void addJavaPluginFunction(final Element elt,
            List<Binding<String>> simpleBindings, List<Binding<String>> aggregateBindings,
            PluginFunctionType type, String alias, String argsField, String nameField)
            throws StreamBaseException {
        final String className = elt.getAttribute("class");
        final XmlLocation loc = XmlLocation.forNode(elt);
        Msg.debug("Adding Java function " + nameField + "(" + argsField + ")->"
                + type + " with alias " + alias + ":" + className);

        // The class is loaded before the alias is checked. A declaration that is then skipped for
        // lacking an alias must still name a loadable class.
        if (Util.isEmpty(className)) {
            throw new StreamBaseException(loc, "Java custom function declaration needs a \"class\" attribute");
        }

        final Class<?> clazz;
        try {
            clazz = loadClass(className);
        } catch (ClassNotFoundException ex) {
            throw new StreamBaseException(loc,
                    MessageFormat.format("Java custom function declaration refers to an unknown class {0}",
                                         className),
                    ex);
        }

        // The test is exact and case-sensitive. An absent args attribute yields "", which selects
        // the explicit signature read by PluginSignature.
        final boolean autoArgs = argsField.equals("auto");

        if (type == PluginFunctionType.SIMPLE) {
            // For simple functions a missing name is an error but a missing alias only a warning.
            // The name check comes first, so lacking both throws.
            if (Util.isEmpty(nameField)) {
                throw new StreamBaseException(loc,
                        MessageFormat.format("Java custom declaration in class {0} needs a \"name\" attribute",
                                             className));
            }

            if (Util.isEmpty(alias)) {
                Msg.warn("Java custom function declaration for {0}.{1} is missing the " +
                         "\"alias\" attribute and is being ignored", className, nameField);
                return;
            }

            if (autoArgs) {
                List<COp> operations = CallJavaAliasedOp.makeAllMatches(loc, clazz, nameField);
                for (COp op : operations) {
                    // With args="auto", every matching method overload gets its own binding under
                    // one alias. Those bindings must not match each other, or the batch is
                    // rejected.
                    addIfUnique(new Binding<String>(alias, op), simpleBindings);
                }
            } else {
                PluginSignature sig = new PluginSignature(elt);
                // In the explicit form the method name comes from the signature, not from
                // nameField.
                final COp operation = new CallJavaAliasedOp(loc, clazz, sig.getName(), sig.getArgArray(),
                                                            sig.getRetType(), sig.isVarargs());
                addIfUnique(new Binding<String>(alias, operation), simpleBindings);
            }
        } else if (type == PluginFunctionType.AGGREGATE) {
            // Aggregates need no name attribute; only the alias is required.
            if (Util.isEmpty(alias)) {
                Msg.warn("Java custom aggregate function declaration using class {0} is missing the " +
                        "\"alias\" attribute and is being ignored", className, nameField);
                return;
            }

            if (autoArgs) {
                List<COp> operations = CallJavaAliasedAggregateOp.makeAllMatches(alias, loc, clazz);
                for (COp op : operations) {
                    addIfUnique(new Binding<String>(alias, op), aggregateBindings);
                }
            } else {
                PluginSignature sig = new PluginSignature(elt);
                final COp operation = new CallJavaAliasedAggregateOp(alias, loc, clazz,
                                                                     sig.getArgArray(), sig.getRetType(), sig.isVarargs());
                addIfUnique(new Binding<String>(alias, operation), aggregateBindings);
            }
        } else {
            assert false : "Shouldn't be able to get here; unknown type: " + type;
        }
    }

    /**
     * Add a single simple function binding to this environment.
     *
     * @param binding
     *        the new binding
     */
    public void extendSimpleFunctions(Binding<String> binding) {
        extendSimpleFunctions(Arrays.asList(binding));
    }

    /**
     * Add several simple function bindings to this environment.
     *
     * @param bindings
     *        the new bindings
     */
    public void extendSimpleFunctions(List<Binding<String>> bindings) {
        // An empty list leaves both tables unchanged.
        if (bindings.size() == 0)
            return;

        simpleFunctions = simpleFunctions.extend(bindings);
        // Simple bindings also go into the aggregate table, so they can be found wherever
        // aggregates are looked up. Aggregate bindings never enter the simple table.
        aggregateFunctions = aggregateFunctions.extend(bindings);
    }

    /**
     * Add several aggregate function bindings to this environment.
     *
     * @param bindings
     *        the new bindings
     */
    public void extendAggregateFunctions(List<Binding<String>> bindings) {
        if (bindings.size() == 0)
            return;

        aggregateFunctions = aggregateFunctions.extend(bindings);
    }

    public void addIgnoreUnboundCaptureFlag(Element globalRoot) throws StreamBaseException {
        Xml.expectTag(globalRoot, "global");
        NodeList params = globalRoot.getElementsByTagName("ignore-unbound-captures");
        if (params != null && params.getLength() > 0) {
            // getElementsByTagName searches all descendants, so the tag counts anywhere under
            // global. The flag is only ever set true here, never cleared.
            ignoreUnboundCapture = true;
        }
    }

    /**
     * Add a map of operator parameters, which overwrite the operator's default parameters.
     *
     * @param root
     *        an XML &lt;operator-parameters&gt; element
     * @throws StreamBaseException if a function is invalid
     */
    public void addOperatorParameters(Element root) throws StreamBaseException {
        Xml.expectTag(root, "operator-parameters");

        LocatedStringMap confParams = new LocatedStringMap();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element elt = (Element) n;
                Xml.expectTag(elt, "operator-parameter");

                String name = Xml.attribute(elt, "name", Xml.REQUIRED);
                // The value may be null when the attribute is absent.
                String value = Xml.attributeOrNull(elt, "value");

                // Both name and value carry the location of the name attribute.
                Location loc = XmlLocation.forNode(elt, "name"); 
                confParams.put(LocatedString.wrap(name, loc),
                        LocatedString.wrap(value, loc));
                Msg.info("Adding operator parameter '" + name + "': '" + value + "'");
            }
        }

        // The whole map is replaced, not merged. Parameters from any earlier call are dropped.
        operatorParameters = confParams;
    }

    /**
     * Add a map of constants, which overwrite the constants defined in application source code.
     *
     * @param root
     *        an XML &lt;constants-overwrite&gt; element
     * @throws StreamBaseException if a function is invalid
     */
    public void addConstantsOverwrite(Element root) throws StreamBaseException {
        Xml.expectTag(root, "constants-overwrite");

        LocatedStringMap confParams = new LocatedStringMap();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element elt = (Element) n;
                Xml.expectTag(elt, "constant-overwrite");

                String name = Xml.attribute(elt, "name", Xml.REQUIRED);
                String value = Xml.attributeOrNull(elt, "value");

                Location loc = XmlLocation.forNode(elt, "name"); 
                confParams.put(LocatedString.wrap(name, loc),
                        LocatedString.wrap(value, loc));
                Msg.info("Adding constant overwrite '" + name + "': '" + value + "'");
            }
        }

        constantsOverwrite = confParams;
    }

    /**
     * Add a time-service-configuration, which govern how the timestamp is generated 
     *
     * @param root
     *        an XML &lt;time-service-configurations&gt; element
     * @throws StreamBaseException if a function is invalid
     */
    public void addTimeServiceConfig(Element root) throws StreamBaseException {
        Xml.expectTag(root, "time-service-configurations");

        // Type resets to WALLCLOCK on every call, but targetTime is not reset and keeps any
        // earlier value.
        timeServiceType = TimeServiceType.WALLCLOCK;

        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element elt = (Element) n;
                switch (elt.getTagName()) {
                case "type":
                    final String value = elt.getTextContent();
                    try {
                        // valueOf needs the exact enum constant name, so surrounding whitespace or
                        // a different case fails. Failure logs a warning and returns, leaving
                        // WALLCLOCK and skipping any later elements, target-time included.
                        timeServiceType = TimeServiceType.valueOf(value);
                    } catch (Exception ex) {
                        Msg.warn("Error setting time-service: " + ex.getMessage());
                        return;
                    }
                    break;

                case "target-time":
                    final String tmpVal = elt.getTextContent();
                    try {
                        // Stored in milliseconds. An unparsable value is skipped and the earlier
                        // targetTime is kept.
                        targetTime = Timestamp.fromString(tmpVal).toMsecs();
                    } catch (Exception e) {
                        // an unparsable target time is ignored
                    }
                    break;
                default:
                    Msg.debug("Unknown element {0}", elt.getTagName());
                    break;
                }
            }
        }
    }

    /**
     * Add any kind of data-source to this environment.
     * 
     * @param elt
     *            the configuration element
     * @throws StreamBaseException
     *             if the deta-source seems invalid
     */
    public void addDataSource(Element elt) throws StreamBaseException {
        Xml.expectTag(elt, "data-source");
        String typeAttr = elt.getAttribute("type");
        // Only "jdbc" is accepted. An absent type attribute reads as "" and is rejected.
        if ("jdbc".equals(typeAttr)) {
            addJDBCDataSource(elt);
        } else {
            throw new StreamBaseException("unexpected jdbc data-source type: " + typeAttr);
        }
    }
    
    /**
     * Suppresses {@link StreamBaseException}s from {@link #addDataSource(Element)}
     * Occurred due to duplicate data source names. Duplicate names are silently ignored.
     * @param ignoreDups True sets bypass duplicate error. False enables throwing for duplicates.
     */
    public void ignoreDuplicateDataSources(boolean ignoreDups) {
        this.ignoreDuplicateDataSources  = ignoreDups;
    }
   

    private void addJDBCDataSource(Element elt) throws StreamBaseException {
        DataSourceInfoImpl impl = new DataSourceInfoImpl(this, elt);
        if(dataSources.containsKey(impl.getDataSourceName())) {
            // With duplicates allowed, the first definition is kept and the new one is dropped.
            if (ignoreDuplicateDataSources) { return; }
            throw new StreamBaseException(MessageFormat.format("Data source name {0} is already defined.", Util.quote(impl
                    .getDataSourceName())));
        }
        this.dataSources.put(impl.getDataSourceName(), new DataSourceInfoImpl(this, elt));
    }

    /**
     * Returns the operator resource resolver.
     * 
     * @return the operator resource resolver
     */
    public OperatorResourceResolver getOperatorResourceResolver() {
        return operatorResourceResolver;
    }

    /**
     * Sets the operator resource resolver.
     * 
     * @param resolver
     *            the operator resource resolver
     */
    public void setOperatorResourceResolver(
            OperatorResourceResolver resolver) {
        this.operatorResourceResolver = resolver;
    }

    /**
     * Get configuration file data, if any has ever been loaded.
     *
     * @return the file data, or null
     */
    public SBDConf getSBDConf() {
        return sbdConf;
    }

    /**
     * Given an SBD file, setup this environment. An error can occur if
     * elements in the SBD file have irrparable errors. This variant will make
     * a new instance of the operator resource resolver regardless of whether
     * it is known or not.
     *
     * @param file
     *        the SBD file
     * @throws StreamBaseException if a function is invalid
     */
    public void setupFromConfFile(SBDConf file) throws StreamBaseException {
        setupFromConfFile(file, true);
    }

    /**
     * Given an HOCON Config Object holding the conf information, setup this
     * environment. An error can occur if elements in the Config Object have
     * irrparable errors. This variant will make a new instance of the
     * operator resource resolver.
     *
     * @param configInfo
     *        the HOCONConfigInfo object
     * @throws StreamBaseException if the object is invalid
     */
    public void setupFromConfigurations(HOCONConfigInfo configInfo)
            throws StreamBaseException {
        // The resolver is always replaced with a path resolver, even if a bundle is set. This path
        // sets no sbdConf, class path or adapter configuration.
        operatorResourceResolver = new ResourcePathResolver();
        addIgnoreUnboundCaptureFlag(configInfo);
        addOperatorParameters(configInfo);
        addContainerParameters(configInfo);
        addConstantsOverwrite(configInfo);
        addTimeServiceConfig(configInfo);
        addPluginFunctions(configInfo);
        addDataSources(configInfo);
        addNowImpl(configInfo);
    }

    /**
     * Add ignore-unbound-captures to the typecheckEnv if it is
     * configured in configInfo.
     * 
     * @param configInfo the HOCONConfigInfo object
     * @throws StreamBaseException
     */
    public void addIgnoreUnboundCaptureFlag(HOCONConfigInfo configInfo)
            throws StreamBaseException
    {
        if (configInfo.getStreamBaseEngine() != null) {
            // The LDM variant of every engine path is chosen whenever the engine config contains
            // configuration.LDMEngine. Otherwise the StreamBaseEngine variant is used; for example
            // "configuration.LDMEngine.streamBase.ignoreUnboundCaptures" against
            // "configuration.StreamBaseEngine.streamBase.ignoreUnboundCaptures".
            String ignoreUnboundCapturePath = configInfo.getStreamBaseEngine().hasPath(LDM_ENGINE_PATH)
                    ? LDM_IGNORE_UNBOUND_CAPTURE_PATH : SB_IGNORE_UNBOUND_CAPTURE_PATH;
            Boolean booleanValue;
            if((booleanValue = HOCONHelpers.getBoolean(configInfo.getStreamBaseEngine(),
                    StreamBaseEngine.class,
                    ignoreUnboundCapturePath)) != null) {
                // The HOCON setting can turn the flag off as well as on. The XML variant can only
                // turn it on.
                ignoreUnboundCapture = booleanValue;
            }
        }
    }

    /**
     * Add operator parameters if configured in configInfo.
     * 
     * @param configInfo the HOCONConfigInfo object
     * @throws StreamBaseException
     */
    public void addOperatorParameters(HOCONConfigInfo configInfo) throws StreamBaseException {
        if (configInfo.getStreamBaseEngine() != null) {
            Map<String, ConfigValue> mapValue;
            String operatorParamsPath = configInfo.getStreamBaseEngine().hasPath(LDM_ENGINE_PATH)
                    ? LDM_OPERATOR_PARAMS_PATH : SB_OPERATOR_PARAMS_PATH;
            if ((mapValue = HOCONHelpers.getMap(configInfo.getStreamBaseEngine(),
                    StreamBaseEngine.class, operatorParamsPath)) != null) {
                LocatedStringMap incomingParams = new LocatedStringMap();
                for (Entry<String, ConfigValue> ent : mapValue.entrySet()) {
                    // HOCON origins give only a line, so the column is always 1.
                    Location loc = new TextLocation(ent.getValue().origin().description(),
                            ent.getValue().origin().lineNumber(), 1);
                    String paramName = ent.getKey();
                    String paramValue = HOCONHelpers.asString(ent.getValue(),
                            operatorParamsPath + "." + ent.getKey());
                    incomingParams.put(LocatedString.wrap(paramName, loc),
                            LocatedString.wrap(paramValue, loc));
                    Msg.info("Adding operator parameter '" + paramName + "': '" + paramValue + "'");
                }
                // The map is replaced only when the path is present. Otherwise earlier operator
                // parameters are kept.
                operatorParameters = incomingParams;
            }
        }
    }

    /**
     * Add container parameters if configured in configInfo.
     * 
     * @param configInfo the HOCONConfigInfo object
     * @throws StreamBaseException
     */
    public void addContainerParameters(HOCONConfigInfo configInfo) throws StreamBaseException {

        // Collect the named parameter settings of all parameter settings groups, then
        // apply the settings referenced by each container of each EventFlow deployment.
        Map<LocatedString, Config> parameterSettingsGroups = new HashMap<>();
        for (Config parameterSettingsGroup : configInfo.getParameterSettingsGroups()) {
            Map<String, ConfigValue> mapValue;
            if ((mapValue = HOCONHelpers.getMap(parameterSettingsGroup,
                    ParameterSettingsGroup.class, PARAMETER_SETTINGS_GROUP_PATH )) != null) {
                for (Entry<String, ConfigValue> ent : mapValue.entrySet()) {
                    Location loc = new TextLocation(ent.getValue().origin().description(),
                            ent.getValue().origin().lineNumber(), 1);
                    String settingsName = ent.getKey();
                    final Config config = HOCONHelpers.asConfig(ent.getValue(),
                            ConfigUtils.appendToPath(PARAMETER_SETTINGS_GROUP_PATH, ent.getKey()));
                    // The same settings name defined in two groups is an error.
                    if(parameterSettingsGroups.put(LocatedString.wrap(settingsName, loc), config) != null) {
                        throw new StreamBaseException(
                                MessageFormat.format("Parameter settings \"{0}\" is already defined", settingsName));
                    }
                }
            }
        }
        for (Config eventFlowDeployment : configInfo.getEventFlowDeployments()) {
            Map<String, ConfigValue> mapValue;
            if ((mapValue = HOCONHelpers.getMap(eventFlowDeployment, EventFlowDeployment.class,
                    EVENTFLOW_DEPLOYMENT_CONTAINERS_PATH)) != null) {
                for (Entry<String, ConfigValue> entryKeyValue : mapValue.entrySet()) {
                    final Config config = HOCONHelpers.asConfig(entryKeyValue.getValue(),
                            ConfigUtils.appendToPath(EVENTFLOW_DEPLOYMENT_CONTAINERS_PATH,
                                    entryKeyValue.getKey()));
                    // A fresh set is used per container. Names are removed again once their
                    // include has been processed, so only a settings name already on the current
                    // include path counts as a cycle.
                    Set<String> includeCycleDetect = new HashSet<>();
                    addContainerParameters(
                            String.format("container \"%s\"", entryKeyValue.getKey()),
                            HOCONHelpers.getConfig(config, Container.class,
                            CONTAINER_PARAM_SETTINGS_KEY),
                            parameterSettingsGroups,
                            includeCycleDetect);
                }
            }
        }
    }

    /**
     * Process a parameter settings element: first its includes, then its own
     * parameters, which are added to the container parameters.
     * 
     * @param sourceDesc description of the source of the settings, used in error messages
     * @param parameterSettingsConfig the parameter settings configuration, may be null
     * @param parameterSettingsGroups the named parameter settings available for includes
     * @param includeCycleDetect Set of the includes on the current include path. 
     *          When an include is seen again on that path, an include cycle has been detected.
     * @throws StreamBaseException 
     */
    private void addContainerParameters(String sourceDesc,
            Config parameterSettingsConfig,
            Map<LocatedString, Config> parameterSettingsGroups,
            Set<String> includeCycleDetect) throws StreamBaseException {
        // containers with no params yield a null
        if (parameterSettingsConfig == null) {
            return;
        }

        // Includes are handled before this settings object's own parameters, so its own parameters
        // are put into containerParameters after the included ones. This order decides which value
        // stands when a name repeats.
        List<String> includes = HOCONHelpers.getStringList(parameterSettingsConfig, ParameterSettings.class, INCLUDES_KEY);
        if(includes != null) {
            for (String include : includes) {
                Config includeContents = parameterSettingsGroups.get(LocatedString.wrap(include));
                // An unknown include is reported before any cycle check.
                if (includeContents == null) {
                    throw new StreamBaseException(MessageFormat.format("Unknown parameter settings \"{0}\" included from {1}",
                            include,
                            sourceDesc));
                }
                if (includeCycleDetect.contains(include)) {
                    throw new StreamBaseException(MessageFormat.format(
                            "Parameter settings include cycle: {0}, from {1}",
                            include,
                            sourceDesc));
                }
                includeCycleDetect.add(include);
                addContainerParameters(
                        String.format("parameter settings \"%s\", from \"%s\"", include, sourceDesc),
                        includeContents,
                        parameterSettingsGroups, includeCycleDetect);
                includeCycleDetect.remove(include);
            }
        }
        Map<String, ConfigValue> mapValue;
        if ((mapValue = HOCONHelpers.getMap(parameterSettingsConfig, ParameterSettings.class,
                PARAMETERS_KEY)) != null) {
            for (Entry<String, ConfigValue> ent : mapValue.entrySet()) {
                Location loc = new TextLocation(ent.getValue().origin().description(),
                        ent.getValue().origin().lineNumber(), 1);
                String paramName = ent.getKey();
                String paramValue = HOCONHelpers.asString(ent.getValue(),
                        ConfigUtils.appendToPath(PARAMETERS_KEY, ent.getKey()));
                // Every container of every deployment writes into the one containerParameters map,
                // and nothing here clears it.
                containerParameters.put(LocatedString.wrap(paramName, loc),
                        LocatedString.wrap(paramValue, loc));
                Msg.info("Adding container-scope parameter '" + paramName + "': '" + paramValue + "'");
            }
        }
    }

    /**
     * Add a map of constants, which overwrite the constants defined in 
     * application source code if configured in configInfo.
     * 
     * @param configInfo the HOCONConfigInfo object
     * @throws StreamBaseException
     */
    public void addConstantsOverwrite(HOCONConfigInfo configInfo) throws StreamBaseException {
        if (configInfo.getStreamBaseEngine() != null) {
            Map<String, ConfigValue> mapValue;
            String constantsOverwritePath = configInfo.getStreamBaseEngine().hasPath(LDM_ENGINE_PATH) 
                    ? LDM_CONSTANTS_OVERWRITE_PATH : SB_CONSTANTS_OVERWRITE_PATH;
            if ((mapValue = HOCONHelpers.getMap(configInfo.getStreamBaseEngine(),
                    StreamBaseEngine.class, constantsOverwritePath)) != null) {
                LocatedStringMap incomingConstants = new LocatedStringMap();
                for (Entry<String, ConfigValue> ent : mapValue.entrySet()) {
                    Location loc = new TextLocation(ent.getValue().origin().description(),
                            ent.getValue().origin().lineNumber(), 1);
                    String constantName = ent.getKey();
                    String constantValue = HOCONHelpers.asString(ent.getValue(),
                            constantsOverwritePath + "." + ent.getKey());
                    incomingConstants.put(LocatedString.wrap(constantName, loc),
                            LocatedString.wrap(constantValue, loc));
                    Msg.info("Adding operator constanteter '" + constantName + "': '" + constantValue + "'");
                }
                constantsOverwrite = incomingConstants;
            }
        }
    }

    /**
     * Add a time-service-configuration, which govern how the timestamp is generated if
     * configured in configInfo.
     * 
     * @param configInfo the HOCONConfigInfo object
     * @throws StreamBaseException
     */
    public void addTimeServiceConfig(HOCONConfigInfo configInfo) throws StreamBaseException {
        String stringValue;
        // Resets to WALLCLOCK even when there is no engine config. targetTime is not reset.
        timeServiceType = TimeServiceType.WALLCLOCK;

        if (configInfo.getStreamBaseEngine() != null) {
            String timeServiceTypePath = configInfo.getStreamBaseEngine().hasPath(LDM_ENGINE_PATH)
                    ? LDM_TIME_SERVICE_TYPE_PATH : SB_TIME_SERVICE_TYPE_PATH;
            if ((stringValue = HOCONHelpers.getString(configInfo.getStreamBaseEngine(),
                    StreamBaseEngine.class, timeServiceTypePath)) != null) {
                StringBuilder errorText = new StringBuilder();
                TimeServiceType wantType = null;
                // The loop stops at a match, so the value list is complete only when nothing
                // matches, which is the only case where it is used. Matching uses toString().
                for (TimeServiceType currType : TimeServiceType.values()) {
                    errorText.append('"');
                    errorText.append(currType.toString());
                    errorText.append("\", ");
                    if (currType.toString().equals(stringValue)) {
                        wantType = currType;
                        break;
                    }
                }
                // Trims the trailing separator. For two values the text "\"X\", \"Y\", " becomes
                // "\"X\", \"Y\"".
                if (errorText.length() > 2) {
                    errorText.setLength(errorText.length() - 2);
                }
                if (wantType == null) {
                    throw new StreamBaseException(
                            MessageFormat.format("internal error: unrecognized value \"{0}\" for"
                                            + " engine configuration path {1},"
                                            + " expected one of {2}",
                                    stringValue, timeServiceTypePath, errorText.toString()));
                } else {
                    timeServiceType = wantType;
                }
            }
        }
        if (configInfo.getStreamBaseEngine() != null) {
            String timeServiceTargetTimePath =
                    configInfo.getStreamBaseEngine().hasPath(LDM_ENGINE_PATH)
                    ? LDM_TIME_SERVICE_TARGET_TIME_PATH : SB_TIME_SERVICE_TARGET_TIME_PATH;
            if ((stringValue = HOCONHelpers.getString(configInfo.getStreamBaseEngine(),
                    StreamBaseEngine.class, timeServiceTargetTimePath)) != null) {
                try {
                    // A bad target time throws here, whereas the XML variant ignores it.
                    targetTime = Timestamp.fromString(stringValue).toMsecs();
                } catch (Exception e) {
                    throw new StreamBaseException(MessageFormat.format(
                            "internal error converting target time \"{0}\" from engine"
                                    + " configuration path {1}",
                            stringValue, timeServiceTargetTimePath), e);
                }
            }
        }
    }

    /**
     * Add any plugin functions if configured in configInfo.
     * 
     * @param configInfo the HOCONConfigInfo object
     * @throws StreamBaseException
     */
    public void addPluginFunctions(HOCONConfigInfo configInfo) throws StreamBaseException {
        // Runs when there is an engine config or at least one custom function group. Groups are
        // read even without an engine config.
        if (configInfo.getStreamBaseEngine() != null || configInfo.getCustomFunctionGroups().size() > 0) {
            List<Binding<String>> simpleBindings = new ArrayList<>();
            List<Binding<String>> aggregateBindings = new ArrayList<>();
            
            if (configInfo.getStreamBaseEngine() != null) {
                Map<String, ConfigValue> mapValue;
                String javaFunctionsPath = configInfo.getStreamBaseEngine()
                        .hasPath(LDM_ENGINE_PATH)
                                ? LDM_JAVA_PLUGIN_FUNCTIONS_PATH : SB_JAVA_PLUGIN_FUNCTIONS_PATH;
                if ((mapValue = HOCONHelpers.getMap(configInfo.getStreamBaseEngine(),
                        StreamBaseEngine.class, javaFunctionsPath)) != null) {
                    for (Entry<String, ConfigValue> ent : mapValue.entrySet()) {
                        final Config config = HOCONHelpers.asConfig(ent.getValue(),
                                javaFunctionsPath + "." + ent.getKey());
                        // Engine plugin functions and custom function groups fill the same binding
                        // lists. An alias clash between them is caught by addIfUnique.
                        addJavaPluginFunction(ent.getKey(), config, simpleBindings,
                                aggregateBindings);
                    }
                }
            }
            Map<String, ConfigValue> mapValue;
            String customFunctionsPath = CUSTOM_FUNCTIONS_PATH;
            for (Config customFunctionGroup : configInfo.getCustomFunctionGroups()) {
                if ((mapValue = HOCONHelpers.getMap(customFunctionGroup,
                        CustomFunctionGroup.class, customFunctionsPath)) != null) {
                    for (Entry<String, ConfigValue> ent : mapValue.entrySet()) {
                        final Config config = HOCONHelpers.asConfig(ent.getValue(),
                                customFunctionsPath + "." + ent.getKey());
                        addJavaPluginFunction(ent.getKey(), config, simpleBindings,
                                aggregateBindings);
                    }
                }
            }
            extendAggregateFunctions(aggregateBindings);
            extendSimpleFunctions(simpleBindings);
        }
    }

    /**
     * HOCON entries are rewritten into the XML declaration form, so both sources pass through the
     * same validation. The alias and method name both default to the entry key, and a missing type
     * means simple.
     */
    private void addJavaPluginFunction(final String keyName, final Config config,
            List<Binding<String>> simpleBindings, List<Binding<String>> aggregateBindings)
            throws StreamBaseException {
        String alias;
        if(config.hasPath(ALIAS_KEY)) {
            alias = HOCONHelpers.getString(config,
                    PluginFunction.class,
                    ALIAS_KEY);
        } else {
            // pluginFunction objects key is used as an alias if not otherwise specified
            // in contrast to XML method where aliases can be missing
            alias = keyName;
        }
        String methodName;
        if(config.hasPath(METHOD_NAME_KEY)) {
            methodName = HOCONHelpers.getString(config,
                    CustomFunction.class,
                    METHOD_NAME_KEY);
        } else {
            methodName = keyName;
        }
        String typeStr = HOCONHelpers.getString(config,
                CustomFunction.class,
                TYPE_KEY);
        final PluginFunctionType type;
        if (typeStr == null) {
            type = PluginFunctionType.SIMPLE;
        } else if (typeStr.equals("simple")) {
            type = PluginFunctionType.SIMPLE;
        } else if (typeStr.equals("aggregate")) {
            type = PluginFunctionType.AGGREGATE;
        } else {
            throw new StreamBaseException(MessageFormat.format(
                    "Invalid custom function type: \"{0}\" (should be \"simple\" or \"aggregate\")",
                    typeStr));
        }
        final Element funcElement =
                HOCONHelpers.makeXMLJavaFunctionDeclarationFromHOCON(methodName, alias, config);
        String argsField = funcElement.getAttribute("args");
        addJavaPluginFunction(funcElement, simpleBindings, aggregateBindings,
                type, alias, argsField, methodName);
    }
    
    /**
     * Add any data sources if configured in configInfo. */
    public void addDataSources(HOCONConfigInfo configInfo) throws StreamBaseException {
        for (Config dataSource : configInfo.getJDBCDataSources()) {
            final List<DataSourceInfoImpl> dataSourceList = DataSourceInfoImpl.getDataSourcesFromConfig(this, dataSource);
            for (DataSourceInfoImpl impl : dataSourceList) {
                // With duplicates allowed, the later definition replaces the earlier one.
                // addJDBCDataSource instead keeps the first.
                if (dataSources.containsKey(impl.getDataSourceName()) && !ignoreDuplicateDataSources) {
                    throw new StreamBaseException(MessageFormat.format("Data source name {0} is already defined.",
                            Util.quote(impl.getDataSourceName())));
                }
                this.dataSources.put(impl.getDataSourceName(), impl);
            }
        }
    }

    /**
     * Add the nowImplementation if configured in configInfo
     * 
     * @param configInfo
     *            the HOCONConfigInfo object
     * @throws StreamBaseException,
     *             if nowImplementation is not one of the accepted values
     */
    public void addNowImpl(HOCONConfigInfo configInfo) throws StreamBaseException {
        if (configInfo.getStreamBaseEngine() != null) {
            String nowImplPath = configInfo.getStreamBaseEngine().hasPath(LDM_ENGINE_PATH)
                    ? LDM_NOW_IMPL_PATH : SB_NOW_IMPL_PATH;
            String strNowImpl;
            if ((strNowImpl = HOCONHelpers.getString(configInfo.getStreamBaseEngine(),
                    StreamBaseEngine.class, nowImplPath)) != null) {
                final StringBuilder errorText = new StringBuilder();
                NowImplementation wantNowImpl = null;
                // Matching is by legacy name through isLegacyNameEqual. The error list is built
                // the same way as for the time service type.
                for (NowImplementation curNowImpl : NowImplementation.values()) {
                    errorText.append('"');
                    errorText.append(curNowImpl.getLegacyName());
                    errorText.append("\", ");
                    if (curNowImpl.isLegacyNameEqual(strNowImpl)) {
                        wantNowImpl = curNowImpl;
                        break;
                    }
                }
                if (errorText.length() > 2) {
                    errorText.setLength(errorText.length() - 2);
                }
                if (wantNowImpl == null) {
                    throw new StreamBaseException(MessageFormat.format(
                            "Unrecognized value \"{0}\" for engine configuration path {1}," +
                                    " expected one of {2}",
                            strNowImpl, nowImplPath, errorText.toString()));
                } else {
                    this.nowImpl = wantNowImpl;
                }
            }
        }
    }

    /**
     * Given an SBD file, setup this environment. An error can occur if
     * elements in the SBD file have irrparable errors.
     *
     * @param file
     *        the SBD file
     * @param overwriteResourceResolver
     *        if true then discard any operator resource resolver already
     *        associated with this compiler context and create a new one.
     * @throws StreamBaseException if a function is invalid
     */
    public void setupFromConfFile(SBDConf file, boolean overwriteResourceResolver) throws StreamBaseException {
        // A null file leaves the env, sbdConf included, untouched.
        if (file == null)
            return;

        // The conf is recorded before any section is parsed, so it stays set even if a later step
        // throws.
        this.sbdConf = file;

        ConfTag element;

        ConfTag global = file.getModuleTag(Xml.NOT_REQUIRED, "global");
        if (global != null) {
            addIgnoreUnboundCaptureFlag(global.getClonedElement());
        }

        element = file.getModuleTag(Xml.NOT_REQUIRED, "operator-parameters");
        if (element != null) {
            addOperatorParameters(element.getClonedElement());
        }

        ConfTag constantsOverwrite = file.getModuleTag(Xml.NOT_REQUIRED, "constants-overwrite");
        if (constantsOverwrite != null) {
            addConstantsOverwrite(constantsOverwrite.getClonedElement());
        }

        ConfTag timeService = file.getModuleTag(Xml.NOT_REQUIRED, "time-service-configurations");
        if (timeService != null) {
            addTimeServiceConfig(timeService.getClonedElement());
        }

        // Without a bundle, resources resolve by path. With one, they resolve through the bundle
        // file opened as an SBAR, so setBundle must come before this call.
        if (operatorResourceResolver == null || overwriteResourceResolver) {
            if (bundle == null) {
                operatorResourceResolver = new ResourcePathResolver();
            } else {
                operatorResourceResolver = new FileSBAR(new File(bundle.getName()),
                        IsTemp.NOT_TEMPORARY).getResolver();
            }
        }

        // The default's legacy name is used when the conf gives no now-implementation.
        final String strNowImpl = file.getParameter(Now.IMPL_DEFAULT.getLegacyName() ,"runtime", "now-implementation");
        // There is no break, so the last matching constant wins.
        for (NowImplementation curNowImpl : NowImplementation.values()) {
            if (curNowImpl.isLegacyNameEqual(strNowImpl)) {
                nowImpl = curNowImpl;
            }
        }
        if (nowImpl == null) {
            throw new StreamBaseException(MessageFormat.format(
                    "Unrecognized value for now-implementation \"{0}\", expected system or thread",
                    strNowImpl));
        }

        // Add the jars and directories listed in the conf file to the class path
        addToClassPathFromConfFile(file);

        ConfTag customFunc = file.getModuleTag(Xml.NOT_REQUIRED, "custom-functions");
        if (customFunc != null) {
            addPluginFunctions(customFunc.getClonedElement());
        }

        ConfTag dataSource = file.getModuleTag(Xml.NOT_REQUIRED, "data-sources");
        if (dataSource != null) {
            // Each child is also checked for tag and type here, before addDataSource repeats those
            // checks.
            for (Element elt : Xml.elementsIter(dataSource.getClonedElement())) {
                Xml.expectTag(elt, "data-source");
                String type = elt.getAttribute("type");
                if ("jdbc".equals(type)) {
                    addDataSource(elt);
                } else {
                    throw new StreamBaseException(MessageFormat.format("Bad type \"{0}\" in data-source element", type));
                }
            }
        }

        // Adapter configuration is read last, after the data sources.
        checkAdapterConfiguration(file);
    }

    private void checkAdapterConfiguration(SBDConf file) throws StreamBaseException {
        // The leading '/' makes the lookup absolute on this class's loader. The context class
        // loader is the fallback.
        InputStream is = getClass().getResourceAsStream(ADAPTER_CONFIG);
        if (is == null) {
            is = Thread.currentThread().getContextClassLoader().getResourceAsStream(ADAPTER_CONFIG);
        }
        try {
            final Element operatorConfigRoot;
            final ConfTag operatorConfig = file.getModuleTag(Xml.NOT_REQUIRED,
                    "adapter-configurations");
            if (operatorConfig != null) {
                operatorConfigRoot = operatorConfig.getClonedElement();
            } else {
                operatorConfigRoot = null;
            }
            final Element adapterConfigRoot;
            if (is != null) {
                final Document doc;
                try {
                    doc = Xml.parse(is);
                } catch (IOException e) {
                    throw new StreamBaseException(e);
                }
                adapterConfigRoot = doc.getDocumentElement();
            } else {
                adapterConfigRoot = null;
            }
            if (operatorConfigRoot != null || adapterConfigRoot != null) {
                // The accessor is replaced only when at least one source exists. Otherwise
                // whatever accessor was already set stays, including one from
                // setupFromAdapterConfig or a copied env.
                operatorConfigurationAccessor = new ConfigurationAccessor() {

                    @Override
                    public NodeList getConfigurationBlocksAsXML(String xpath) throws XPathExpressionException {
                        // try to get the XML from the conf file - if we find
                        // it, use that.
                        if (operatorConfigRoot != null) {
                            // Conf-file blocks win. The bundled resource is consulted only when
                            // the conf-file query matches nothing and that resource was found.
                            // With no conf-file section, every query goes to the resource.
                            NodeList nl = (NodeList) Xml.getXPath().compile(xpath).evaluate(operatorConfigRoot, XPathConstants.NODESET);
                            if (adapterConfigRoot == null || nl.getLength() > 0)
                                return nl;
                        }
                        // check the adapter configuration
                        return (NodeList) Xml.getXPath().compile(xpath).evaluate(adapterConfigRoot, XPathConstants.NODESET);
                    }
                };
            }
        } finally {
            // The stream is closed here even when parsing throws.
            Util.close(is);
        }
    }

    /**
     * Setup an operator configuration accessor from an external adapter
     * configuration.
     * 
     * @param is
     *            the input stream from which the adapter configuration should
     *            be read.
     * @throws StreamBaseException
     *             if something in the stream is wrong.
     */
    public void setupFromAdapterConfig(InputStream is) throws StreamBaseException {
        // The stream is not closed here; the caller keeps ownership of it. Any accessor set
        // earlier, including one from a conf file, is replaced.
        final Document doc;
        try {
            doc = Xml.parse(is);
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
        final Element root = doc.getDocumentElement();
        operatorConfigurationAccessor = new ConfigurationAccessor() {

            @Override
            public NodeList getConfigurationBlocksAsXML(String xpath) throws XPathExpressionException {
                return (NodeList) Xml.getXPath().compile(xpath).evaluate(root, XPathConstants.NODESET);
            }
        };
    }

    /**
     * Default when no adapter configuration is available. Only checkAdapterConfiguration,
     * setupFromAdapterConfig and the copy constructor replace it.
     */
    private ConfigurationAccessor operatorConfigurationAccessor = Operator.OP_CONFIG_MGR_NO_CONF;

    static {
        // Static initializers run in textual order, so this runs after both shared envs are built.
        STATIC_BUILTIN.setNowImpl(NowImplementation.IMPL_SYSTEM);
    }

    /**
     * Allows retrieving configuration blocks with
     * {@link ConfigurationAccessor#getConfigurationBlocksAsXML(String)}.
     * @return The object to configurate this environment.
     */
    public ConfigurationAccessor getOperatorConfigurationAccessor() {
        return operatorConfigurationAccessor;
    }

    private void addToClassPathFromConfFile(ConfFile file) throws StreamBaseException {
        List<File> paths = getPluginPaths(file);
        addFilesToClassPath(paths, IsTemp.NOT_TEMPORARY);
    }

    /** Return a list of Files that represent the classpath loaded into this Typecheck environment */
    public List<File> getClassPath() {
        // Main loader entries come first, then operator loader entries, in a new list each call.
        List<File> ret = new ArrayList<>(mainClassLoader.getClassPath());
        ret.addAll(operatorClassLoader.getClassPath());
        return ret;
    }

    /** 
     * Add a bunch of files to the operator Class Loader, to support global adapters
     *
     * @param files
     *        the files to be added to the class path
     */
    public void addGlobalAdapters(List<File> files) {
        // Global adapters go to the operator loader, whereas addFilesToClassPath uses the main
        // loader. An IOException is logged, not thrown.
        try {
            operatorClassLoader.addToClassPath(files, IsTemp.NOT_TEMPORARY);
        } catch (IOException e) {
            Msg.warn("Typecheck environment exception while adding global adapter files {0} to class path: {1}", files, e);
            Msg.debug(ErrorFormatter.format(e));
        }
    }

    /**
     * Add a bunch of files to the main Class Loader.
     *
     * @param files
     *        the files to be added to the class path
     * @param isTemp
     *        the class path creation status (temporary or not).
     */
    public void addFilesToClassPath(List<File> files, IsTemp isTemp) {
        // A bundle entry whose path matches the file's unix-style path takes precedence over the
        // file system. An IOException ends the loop, so files after the failing one are not added;
        // the error is logged, not thrown.
        try {
            for (File f : files) {
                if (bundle != null && bundle.getJarEntry(Util.unixPath(f)) != null) {
                    mainClassLoader.addToClassPath(bundle, Util.unixPath(f));
                } else {
                    mainClassLoader.addToClassPath(f, isTemp);
                }
            }
        } catch (IOException e) {
            Msg.warn("Typecheck environment exception while adding files {0} to class path: {1}", files, e);
            Msg.debug(ErrorFormatter.format(e));
        }
    }

    /**
     * Must be set before setupFromConfFile, getPluginPaths or addFilesToClassPath for bundle
     * entries to be looked up.
     */
    public void setBundle(JarFile jar) {
        bundle = jar;
    }

    /**
     * Returns the operator class loader.
     */
    public ClassLoader getClassLoader() {
        return operatorClassLoader;
    }

    /**
     * The operator loader is tried first, then the thread's context class loader. A
     * ClassNotFoundException from the second attempt reaches the caller. Either way the class is
     * initialized.
     */
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        try {
            return Class.forName(name, true, getClassLoader());
        } catch (ClassNotFoundException e) {
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader(); 
            return Class.forName(name, true, contextClassLoader);
        }
    }
    
    /**
     * Closes both loaders and deregisters every data source. Copies sharing these loaders and data
     * sources are affected too.
     */
    public void releaseClassLoader() {
        if (operatorClassLoader != null) {
            operatorClassLoader.closeAll(false);
        }
        if (mainClassLoader != null) {
            mainClassLoader.closeAll(false);
        }
        for (Iterator<DataSourceInfoImpl> dsIter = dataSources.values().iterator(); dsIter.hasNext();) {
            DataSourceInfoImpl ds = dsIter.next();
            ds.deregister();
        }
        System.runFinalization();
        System.gc();
    }

    @Override
    public DataSourceInfo getDataSource(String dataSource) throws ApplicationValidationException {
        // The wrapped name has no location, so an unknown data source is reported without one.
        return getDataSource(LocatedString.wrap(dataSource));
    }
    
    public DataSourceInfo getDataSource(LocatedString dataSource) throws ApplicationValidationException {
        DataSourceInfoImpl dsi = dataSources.get(dataSource.getString());
        if (dsi == null) {
            throw new ApplicationValidationException(dataSource.getLocation(),
                    "Unknown data-source: " + dataSource);
        }
        return dsi;
    }

    public Collection<? extends DataSourceInfo> getAllDataSources() {
        // This is a live view of the env's map, not a snapshot.
        return dataSources.values();
    }

    // JavaOperatorClassProvider methods.
    @Override
    @SuppressWarnings("unchecked")
    public Class<? extends Operator> loadJavaOperatorClass(String name) throws ClassNotFoundException {
        // The cast is unchecked at run time; a class that is not an Operator is returned as is.
        return (Class<? extends Operator>) loadClass(name);
    }

    /**
     * Create a TypecheckEnv object for use by unit tests.
     *
     * @return a new empty TypecheckEnv for use by unit tests.
     */
    public static TypecheckEnv createTestTypecheckEnv() {
        return new TypecheckEnv();
    }

    public NowImplementation getNowImpl() {
        return nowImpl;
    }

    public void setNowImpl(NowImplementation nowImpl) {
        this.nowImpl = nowImpl;
    }

    public COpTable<String> getStandardFunctions() {
        return simpleFunctions;
    }

    public COpTable<String> getStandardAggregates() {
        return aggregateFunctions;
    }

    /**
     * Get the builtin env which has predefined functions and operators.
     * @return the builtin env.
     */
    public static TypecheckEnv getBuiltinTypecheckEnv() {
        // One shared instance; anything added to it through the public mutators is seen by every
        // caller.
        return BUILTIN;
    }

    /**
     * Get the static builtin env which has predefined functions and operators.
     * @return the static built-in env.
     */
    public static TypecheckEnv getStaticBuiltinTypecheckEnv() {
        return STATIC_BUILTIN;
    }


    /**
     * The returned maps are live and may be shared with copies of this env.
     */
    public LocatedStringMap getOperatorParameters() {
        return operatorParameters;
    }

    public LocatedStringMap getContainerParameters() {
        return containerParameters;
    }
    /** Collect the jar files and directories listed in the java-vm section of a conf file.
     * Each listed item may be either a file system path or an entry of the bundle, if one is set;
     * for a directory, the jars it contains are added as well.
     * 
     * @param conf - ConfFile to parse
     * @return The list of all jars and directories.
     * @throws StreamBaseException An item was not there or could not be read.
     */
    public List<File> getPluginPaths(ConfFile conf)  throws StreamBaseException {
        List<File> jars = new ArrayList<>();
        ConfTag javaVMElement = conf.getModuleTag(Xml.NOT_REQUIRED, "java-vm");
        if(javaVMElement != null) {

            NodeList children = javaVMElement.getClonedElement().getChildNodes();
            for(int i = 0; i < children.getLength(); i++) {

                if(children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element el = (Element) children.item(i);
                    ZipEntry entry = null;
                    if(el.getNodeName().equals("jar")) {
                        File f = new File(Xml.attribute(el, "file", Xml.REQUIRED));
                        // When the bundle holds the entry, the file-system checks are skipped; the
                        // path is later resolved against the bundle by addFilesToClassPath.
                        if (bundle != null) {
                            entry = bundle.getEntry(Util.unixPath(f));
                        }
                        if (entry == null) {
                            if(!f.canRead()) {
                                throw new StreamBaseException(MessageFormat.format("Unable to read jar file: \"{0}\", listed in config file",f));
                            }
                            if(!f.isFile()) {
                                throw new StreamBaseException(MessageFormat.format("Jar file: \"{0}\", listed in config file is not a file",f));
                            }
                        }
                        jars.add(f);
                    } else if (el.getNodeName().equals("dir")) {
                        File d = new File(Xml.attribute(el, "path", Xml.REQUIRED));
                        if (bundle != null) {
                            entry = bundle.getEntry(Util.unixPath(d));
                        }
                        // A bundle entry of size zero is treated as a directory inside the bundle.
                        // Anything else must be a real directory on disk.
                        if (entry != null && entry.getSize() == 0) {
                            jars.add(d);
                            jars.addAll(addJarsFromJar(bundle, d));
                        } else if (!d.exists() || !d.isDirectory()) {
                            throw new StreamBaseException(MessageFormat.format("Directory \"{0}\", listed in config file is not readable or is not a directory",d));
                        } else {
                            // The directory itself goes on the class path ahead of the jars it
                            // contains.
                            jars.add(d);
                            File [] jarFiles = addJarsFromDirectory(d);
                            jars.addAll(Arrays.asList(jarFiles));
                        }
                    }
                }
            }
        }
        return jars;
    }

    public static List<File> addJarsFromJar(final JarFile jar, final File dir) throws StreamBaseException {
        List<File> ret = new ArrayList<File>();
        Enumeration<JarEntry> entries = jar.entries();
        while (entries.hasMoreElements()) {
            JarEntry entry = entries.nextElement();
            // This is a plain prefix test on the entry name, so jars in nested folders are
            // included too; for example "lib" takes "lib/a.jar" and "lib/sub/b.jar". The ".jar"
            // suffix test is case-sensitive.
            if (entry.getName().endsWith(".jar") && entry.getName().startsWith(dir.getPath())) {
                ret.add(new File(entry.getName()));
            }
        }
        return ret;
    }

    public static File[] addJarsFromDirectory(File dir) {
        File [] jarFiles = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Only direct children are listed, and the suffix test ignores case, so "A.JAR" is
                // taken.
                return name.toLowerCase().endsWith(".jar");
            }} );
        return jarFiles;
    }

    /**
     * Get a schema by name.
     * @param name the schema name.
     * @return the schema. May be null.
     * @see com.melnodor.sb.SchemaUtil.SchemaProvider#getNamedSchema(java.lang.String)
     */
    @Override
    public Schema getNamedSchema(String name) {
        // A null name throws NullPointerException because the map is a ConcurrentHashMap.
        return namedSchemas.get(name);
    }

    /**
     * Get a schema by hash code.
     * @param hash the hash to use for lookup.
     * @return the schema. May be null.
     * @see com.melnodor.sb.SchemaUtil.SchemaProvider#getSchemaByHash(byte[])
     */
    @Override
    public Schema getSchemaByHash(byte[] hash) {
        // byte[] has identity equality, so hashes are wrapped in ByteString on both insert and
        // lookup.
        return schemasByHash.get(new ByteString(hash));
    }

    /**
     * Add to the list of named schemas by name. This adds them to the anon search as well.
     * @param name the name to use.
     * @param scm the schema to store for the name.
     */
    public void addNamedSchema(String name, Schema scm) {
        // ConcurrentHashMap rejects null keys and values, so a null name or schema throws
        // NullPointerException. A schema with an already known hash replaces the earlier entry in
        // the hash index.
        namedSchemas.put(name, scm);
        schemasByHash.put(new ByteString(scm.getHash()), scm);
    }

    /**
     * Add a schema to the anon search hash from a schema not created from the SDL directly.
     * @param scm the schema to use.
     */
    public void addAnonSchema(Schema scm) {
        schemasByHash.put(new ByteString(scm.getHash()), scm);
    }

    /**
     * See if there is a registered schema with a given name.
     * @param name the name to look for.
     * @return true there is a schema with name name.
     */
    public boolean hasNamedSchema(String name) {
        return namedSchemas.containsKey(name);
    }

    public Collection<Schema> getAllNamedSchemas() {
        return namedSchemas.values();
    }

    /**
     * @return the timeServiceType
     */
    public final TimeServiceType getTimeServiceType() {
        return timeServiceType;
    }

    /**
     * 
     * @return the targetTime
     */
    public final Long getTargetTime() {
        return targetTime;
    }
    
    /**
     * Returns null when no constants overwrite was ever loaded or the name is not in it.
     */
    public LocatedString getConstantOverite(String name) {
        if (constantsOverwrite != null) {
            return constantsOverwrite.get(name);
        }

        return null;
    }

    public final boolean ignoreUnboundCaptureFields() {
        return ignoreUnboundCapture;
    }

    @Override
    public String toString() {
        return "TypecheckEnv [operatorParameters=" + operatorParameters + ", constantsOverwrite=" 
                + constantsOverwrite + ", timeServiceType=" + timeServiceType
                + ", ignoreUnboundCapture=" + ignoreUnboundCapture + ", targetTime=" + targetTime
                + ", namedSchemas=" + namedSchemas + ", schemasByHash=" + schemasByHash
                + ", simpleFunctions=" + simpleFunctions + ", aggregateFunctions="
                + aggregateFunctions + ", nowImpl=" + nowImpl + ", operatorClassLoader="
                + operatorClassLoader + ", mainClassLoader=" + mainClassLoader + ", bundle="
                + bundle + ", dataSources=" + dataSources + ", ignoreDuplicateDataSources="
                + ignoreDuplicateDataSources + ", operatorResourceResolver="
                + operatorResourceResolver + ", sbdConf=" + sbdConf
                + ", operatorConfigurationAccessor=" + operatorConfigurationAccessor + "]";
    }
}
