/*
 * Prints the values of named bootstrap properties for a node, one "name = value" line per
 * requested property. Argument parsing maps each name given after -requestedproperties to a HOCON
 * path through PROPERTY_MAP, keeping the names and paths as parallel lists. verify then requires
 * that at least one path was collected. execute loads the application archive and node deploy
 * configuration and calls resolve, which fills the '*' in each path with the node type or node
 * name and reads the value from the application definition first, then the node deploy config.
 * Values are formatted by joining lists, converting memory size to megabytes and escaping
 * separator characters.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ConfigUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.tibco.ep.dtm.logging.InternalErrorException;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigList;
import com.typesafe.config.ConfigValue;
import com.typesafe.config.ConfigValueType;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command that loads the application archive and node deploy configuration and prints the values of the
 * requested bootstrap properties to the console.
 */
@SuppressWarnings("PMD.UnnecessaryConstructor")
class BootstrapCommand	extends AppCommand {

    private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(BootstrapCommand.class);

    
    static final String ADMIN_HOST_PROP = "adminhost";
    static final String ADMIN_PORT_PROP = "adminport";
    static final String APP_DESC_PROP = "description";
    static final String APP_NAME_PROP = "applicationname";
    static final String APP_VERSION_PROP = "applicationversion";
    static final String BUILD_TYPE_PROP = "buildtype";
    static final String DISCOVERY_HOSTS_PROP = "discoveryhosts";
    static final String DISCOVERY_PORT_PROP = "discoveryport";
    static final String MEMORY_ALLOCATORS_PROP = "memoryallocators";
    static final String MEMORY_SIZE_PROP = "memorysize";
    static final String MEMORY_TYPE_PROP = "memorytype";
    static final String SECURE_PROFILE_PROP = "secureCommunicationProfileName";
    static final String WEB_ENABLED_PROP = "webenabled";
    static final String WEB_PORT_PROP = "webport";
    
    /**
     * Keys are the property names accepted on the command line; values are HOCON paths. Paths
     * built from NODE_TYPES_PATH or NODES_PATH keep a literal '*' segment, which resolveWildcards
     * replaces before lookup. The map is filled once by the static initializer below.
     */
    private static Map<String, String> PROPERTY_MAP = new HashMap<>();
    static private final String DEFAULT_NODE_TYPE = "default";
    /**
     * The '*' segment stands for the node type key under the application definition; it is filled
     * from the node deploy info at resolution time, or with DEFAULT_NODE_TYPE when no type is
     * given.
     */
    static private final String NODE_TYPES_PATH = "configuration.ApplicationDefinition.execution.nodeTypes.*";
    /**
     * The '*' segment stands for the node name key under the node deploy configuration.
     */
    static private final String NODES_PATH = "configuration.NodeDeploy.nodes.*";
    
    static {
        PROPERTY_MAP.put(ADMIN_HOST_PROP, ConfigUtils.appendToPathWithoutQuoting(NODES_PATH, "communication.administration.address"));
        PROPERTY_MAP.put(ADMIN_PORT_PROP, ConfigUtils.appendToPathWithoutQuoting(NODES_PATH, "communication.administration.transportPort"));
        PROPERTY_MAP.put(APP_DESC_PROP, "configuration.ApplicationDefinition.description");
        // Application name and version are read from top-level paths with no configuration prefix.
        PROPERTY_MAP.put(APP_NAME_PROP, "name");
        PROPERTY_MAP.put(APP_VERSION_PROP, "version");
        PROPERTY_MAP.put(BUILD_TYPE_PROP, "configuration.ApplicationDefinition.execution.buildType");
        PROPERTY_MAP.put(DISCOVERY_HOSTS_PROP, ConfigUtils.appendToPathWithoutQuoting(NODES_PATH, "communication.discoveryRequestAddresses"));
        PROPERTY_MAP.put(DISCOVERY_PORT_PROP, ConfigUtils.appendToPathWithoutQuoting(NODES_PATH, "communication.discoveryPort"));
        PROPERTY_MAP.put(MEMORY_ALLOCATORS_PROP, ConfigUtils.appendToPathWithoutQuoting(NODE_TYPES_PATH, "sharedMemory.memoryAllocators"));
        PROPERTY_MAP.put(MEMORY_SIZE_PROP, ConfigUtils.appendToPathWithoutQuoting(NODE_TYPES_PATH, "sharedMemory.memorySizeBytes"));
        PROPERTY_MAP.put(MEMORY_TYPE_PROP, ConfigUtils.appendToPathWithoutQuoting(NODE_TYPES_PATH, "sharedMemory.memoryType"));
        PROPERTY_MAP.put(SECURE_PROFILE_PROP, ConfigUtils.appendToPathWithoutQuoting(NODES_PATH, "communication.secureCommunicationProfileName"));
        PROPERTY_MAP.put(WEB_ENABLED_PROP, ConfigUtils.appendToPathWithoutQuoting(NODES_PATH, "communication.administration.webEnable"));
        PROPERTY_MAP.put(WEB_PORT_PROP, ConfigUtils.appendToPathWithoutQuoting(NODES_PATH, "communication.administration.webPort"));
    }
    
    static private final String REQUESTED_PROPERTIES_ARG = "-requestedproperties";

    /**
     * Parallel lists: the path at index i belongs to the property name at index i, and resolve
     * depends on this pairing when it walks both lists by index.
     */
    final private List<String> requestedProperties = new ArrayList<>();
    final private List<String> requestedPaths = new ArrayList<>();
    
    protected BootstrapCommand(String... args) {
        super(args);
    }

    @Override
    protected void verify() throws ValidationException {
        super.verify();
        
        // The size of requestedPaths is checked rather than that of the names, because a path is
        // only added after its name has been validated. Leaving out -requestedproperties therefore
        // fails validation.
        verifyArgumentValueSizeNonZero(REQUESTED_PROPERTIES_ARG, requestedPaths.size());
    }
    
    @Override
    protected int verifyArgument(int argc) throws ValidationException {
        // An index past the argument array means the caller's parsing loop went wrong, so it is
        // reported as an internal error rather than as user input.
        if(argc >= getArguments().length) {
            throw new InternalErrorException(NodeInstallMessageBundle.BASE_COMMAND_INDEX_OUT_OF_RANGE);
        }
        
        String arg = getArguments()[argc];
        if(arg.equals(REQUESTED_PROPERTIES_ARG)) {
            verifyArgumentValuePresent(getArguments(), argc);
            // verifyListArgument fills requestedProperties, and the index it returns is passed
            // back to the caller as the position to continue parsing from.
            int idx = verifyListArgument(getArguments(), argc, requestedProperties);
            // Every name is validated before execution. An unknown name such as "foo" aborts with
            // a ValidationException naming it, so nothing is printed for any of the properties.
            for(String requestedProperty : requestedProperties) {
                String requestedPath = PROPERTY_MAP.get(requestedProperty);
                if(requestedPath == null) {
                    throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.BOOTSTRAP_COMMAND_INVALID_PROPERTY, requestedProperty));
                }
                requestedPaths.add(requestedPath);
            }
            return idx;
        } else {
            // Any other argument is left to the base command's parsing.
            return super.verifyArgument(argc);
        }
    }
    
    List<String> getRequestedPaths()
    {
        return requestedPaths;
    }
    
    List<String> getRequestedProperties()
    {
        return requestedProperties;
    }

    @Override
    protected void execute() throws ConfigException, ValidationException, IOException {
        DEBUG_LOGGER.debug("loading app archive at {} and node deploy at {} to provide bootstrap parameter values for {}", getApplicationFile(), getNodeDeployFile(), requestedProperties);

        // Archive info and deploy info are loaded first because the combined config load below
        // needs both of them plus the deploy state path.
        AppFileSystemParams appFileSystemParams = new AppFileSystemParams(null, getApplicationFile(),
                                                  getNodeDeployFile(), 
                                                  getSubstitutionVariablesFile(), getSubstitutionVariables(), 
                                                  getNodeName(), true);

        // Load application archive
        AppArchiveManager archiveCreator = new AppArchiveManager(appFileSystemParams);
        AppArchiveInfo appArchiveInfo = archiveCreator.initAndLoadConfigs();

        // deploy configuration
        DeployManager deployManager = new DeployManager(appFileSystemParams);
        DeployInfo deployInfo = deployManager.initAndLoadConfigs();
        
        // Loads configs from app archive and from node deploy
        ConfigManager configManager = new ConfigManager(appFileSystemParams);
        ConfigManager.LoadResult loadResult = configManager.loadConfigsFromAppArchiveAndNodeDeploy(appArchiveInfo, deployInfo, deployManager.getStatePath());
        
        List<String> answers = resolve(loadResult);
        
        DEBUG_LOGGER.debug("resolved requested bootstrap parameters as {}, writing them to the console", answers);
        
        // Answers come out in the same order the properties were requested, one per line,
        // including the "name = " lines for values that were not found.
        for(String answer : answers) {
            System.out.println(answer);
        }
    }
    
    /**
     * Produces exactly one answer per requested property. Because the application definition is
     * searched first, a value found there wins over the node deploy config. For example,
     * "memorysize" maps to nodeTypes.*.sharedMemory.memorySizeBytes; with no node type this
     * becomes nodeTypes.default..., and if neither config has that path the answer is "memorysize
     * = ".
     */
    List<String> resolve(ConfigManager.LoadResult loadResult) {
        List<String> answers = new ArrayList<>(requestedPaths.size());
        String requestedProperty;
        for(int i = 0; i < requestedProperties.size(); ++i) {
            String requestedPath;
            String resolvedPath;
            String answer;
            requestedProperty = requestedProperties.get(i);
            requestedPath = requestedPaths.get(i);
            resolvedPath = resolveWildcards(loadResult.getNodeDeployConfigInfo().getNodeType(), loadResult.getNodeDeployConfigInfo().getNodeName(), requestedPath);

            if((answer = resolve(loadResult.getAppDefinitionInfo().getAppDefinition(), requestedProperty, resolvedPath)) != null) {
                DEBUG_LOGGER.trace("requested parameter {} found in app definition at {} with value {}", requestedProperty, resolvedPath, answer);
                answers.add(answer);
            } else if((answer = resolve(loadResult.getNodeDeployConfigInfo().getNodeDeployConfig(), requestedProperty, resolvedPath)) != null) {
                DEBUG_LOGGER.trace("requested parameter {} found in node deploy config at {} with value {}", requestedProperty, resolvedPath, answer);
                answers.add(answer);
            } else {
                DEBUG_LOGGER.trace("requested parameter {} value not found at {} in app definition or node deploy", requestedProperty, resolvedPath);
                answers.add(makeEmptyAnswer(requestedProperty));
            }
        }
        return answers;
    }
     
    /**
     * Returns null when the path is absent, which tells the caller to try the next config.
     * Typesafe Config's hasPath also reports false for a path set to null, so such values count as
     * not found. Otherwise the result is "property = value".
     */
    private String resolve(Config config, String requestedProperty, String requestedPath) {
        String answer;
        if(config.hasPath(requestedPath)) {
            StringBuilder sb = new StringBuilder();
            sb.append(makeEmptyAnswer(requestedProperty));
            ConfigValue cv = config.getValue(requestedPath);
            
            // the requested value must not be an object - an object means that the path generated was wrong
            checkValueType(cv, requestedProperty, requestedPath, ConfigValueType.OBJECT);

            // iterate over nested list values and add each one.  an object or list nested within a list is an error
            if(cv.valueType().equals(ConfigValueType.LIST)) {
                // A list becomes a comma-separated value. For example, ["h1", "h2,x"] yields
                // "discoveryhosts = h1, h2\,x": each element is escaped by quoteValue so that its
                // own commas stay distinguishable from the ", " separators. Nested lists and
                // objects are rejected by the check below.
                boolean first = true;
                for(ConfigValue listVal : ((ConfigList)cv)) {
                    checkValueType(listVal, requestedProperty, requestedPath, ConfigValueType.OBJECT, ConfigValueType.LIST);
                    if(first) {
                        first = false;
                    } else {
                        sb.append(", ");
                    }
                    sb.append(quoteValue(listVal.unwrapped().toString()));
                }
            } else if(requestedProperty.equals(MEMORY_SIZE_PROP)) {
                // In order to get this to resolve correctly regardless of the magnitude suffix of the value
                // (e.g. 'm' versus 'g'), we use the getBytes method to get a long value of bytes and then divide by 2^20 to get megabytes
                long val = config.getBytes(requestedPath) / (1024 * 1024);
                // getBytes accepts size suffixes, so "2g" gives 2147483648 bytes, and 2147483648 /
                // 1048576 = 2048. Integer division truncates, so "1500k" (1536000 bytes) prints as
                // 1. A value that is not a valid size makes getBytes throw a ConfigException.
                sb.append(quoteValue(Long.toString(val)));
            }
            // else if not special (memory size, from above), take the string representation of the value in the HOCON config
            else {
                // Scalars use the string form of their unwrapped Java value, so a boolean prints
                // as "true" and a number as its digits.
                sb.append(quoteValue(cv.unwrapped().toString()));
            }

            answer = sb.toString();
        } else {
            answer = null;
        }
        
        return answer;
    }
    
    /**
     * Receives a property name despite the parameter name, so the result is, for example,
     * "memorysize = " with a trailing space and no value.
     */
    private String makeEmptyAnswer(String requestedPath) {
        return new StringBuilder().append(requestedPath).append(" = ").toString();
    }
    
    // this method converts 'configuration.ApplicationDefinition.execution.nodeTypes.*.something' into 
    // 'configuration.ApplicationDefinition.execution.nodeTypes.mynodetype.something', using
    // the provided node type.  If the node type's name contains a '.', we quote the node
    // type name.  If no node type was provided, use the default node type name.
    // Paths under 'configuration.NodeDeploy.nodes.*.' are resolved the same way using the node name.
    String resolveWildcards(String nodeType, String nodeName, String requestedPath) {
        // Paths with no '*', such as "name" or the build type path, are returned unchanged. A '*'
        // path that is under neither wildcard prefix, or that has a second '*' after the first
        // ".*.", falls through to the InternalErrorException at the end.
        if(!requestedPath.contains("*")) {
            return requestedPath;   // no wildcards to resolve
        } else if(requestedPath.startsWith(NODE_TYPES_PATH + ".") && (!requestedPath.substring(requestedPath.indexOf(".*.") + 3).contains("*"))) {
            String maybeQuotedNodeType;
            if(nodeType == null) {
                maybeQuotedNodeType = DEFAULT_NODE_TYPE;
            } else if(nodeType.indexOf('.') > -1) {
                maybeQuotedNodeType = BasicUtils.quoteKey(nodeType);
            } else {
                maybeQuotedNodeType = nodeType;
            }
            
            return requestedPath.replace("*", maybeQuotedNodeType);
        } else if(requestedPath.startsWith(NODES_PATH + ".") && (!requestedPath.substring(requestedPath.indexOf(".*.") + 3).contains("*"))) {
            String maybeQuotedNodeName;
            // Node names get the same dot quoting as node types, but there is no default name to
            // fall back on.
            if(nodeName.indexOf('.') > -1) { 
                maybeQuotedNodeName = BasicUtils.quoteKey(nodeName);
            } else {
                maybeQuotedNodeName = nodeName;
            }
            return requestedPath.replace("*", maybeQuotedNodeName);
        } else {
    		// this message says the requested path isn't either in an application definition node type or nodewise definition of a node deploy configuration
    		throw new InternalErrorException(MessageFormat.format(NodeInstallMessageBundle.BOOTSTRAP_COMMAND_INVALID_WILDCARD, requestedPath));
    	}
    }
    
    /**
     * Escapes comma, backslash, newline, tab and form feed with a backslash. For example, a,b\c
     * becomes a\,b\\c, so a reader can split list output on unescaped commas and still recover
     * every character. Other characters, including carriage return, pass through unchanged.
     */
    private String quoteValue(String input)
    {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < input.length(); ++i) {
            char c = input.charAt(i);
            if(c == ',') {
                sb.append("\\,");
            } else if(c == '\\') {
                sb.append("\\\\");
            } else if(c == '\n') {
                sb.append("\\n");
            } else if(c == '\t') {
                sb.append("\\t");
            } else if(c == '\f') {
                sb.append("\\f");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

	/**
	 * Throws on the first disallowed type it matches. The message carries the value's origin
	 * description, the property, the path and the offending type. A value of one of these types
	 * means the mapped path is wrong, not that the user's input is bad.
	 */
	void checkValueType(ConfigValue candidateValue, String requestedProperty, String requestedPath, ConfigValueType... disallowedValueTypes) {
		for(ConfigValueType disallowedValueType : disallowedValueTypes) {
			if(candidateValue.valueType().equals(disallowedValueType)) {
				// this message means that the requested property was mapped to a path in either the application archive or node deploy that isn't valid
				// the value found at the requested path has one of the disallowed types
				throw new InternalErrorException(MessageFormat.format(NodeInstallMessageBundle.BOOTSTRAP_COMMAND_BAD_VALUE_TYPE, 
	    				candidateValue.origin().description(), requestedProperty, requestedPath, disallowedValueType));
			}
		}
	}
}
