package com.tibco.ep.dtm.runtime;

/**
 * Static constants, used by various parts of the runtime code.
 */
@SuppressWarnings("nls")
public final class RuntimeConstants {
	/**
	 * Property key for the type of discovery in use
	 */
	public static final String DISCOVERY_TYPE_PROPERTY = "com.tibco.ep.dtm.discovery.type";

	/**
	 * The type of DTM discovery in use
	 */
	public static final String DISCOVERY_TYPE_DTM = "dtm";

	/**
	 * The type of Kubernetes discovery in use
	 */
	public static final String DISCOVERY_TYPE_KUBERNETES = "K8s";

	/**
	 * String used to separate the various parts of the address
	 */
	public static final String SERVICE_SCOPE_SEPARATOR = ".";

	/**
	 * char used to separate the various parts of the service address
	 */
	public static final char SERVICE_SCOPE_SEPARATOR_CHAR = '.';

	/**
	 * String used to separate address elements in the array used in these services
	 */
	public static final String SERVICE_ADDRESS_SEPARATOR = ",";

	/**
	 * Maximum length of a property name
	 */
	public static final int SERVICE_MAXIMUM_PROPERTY_NAME_LENGTH = 255;

	/**
	 * Maximum length of a property value
	 */
	public static final int SERVICE_MAXIMUM_PROPERTY_VALUE_LENGTH = 255;

	/**
	 * Maximum length for the service name
	 */
	public static final int SERVICE_MAXIMUM_NAME_LENGTH = 255;

	/**
	 * Property name for the name of the service
	 */
	public static final String SERVICE_NAME_PROPERTY = "name";

	/**
	 * Property name for the type of the service
	 */
	public static final String SERVICE_TYPE_PROPERTY = "type";

	/**
	 * Property name for the address of the service
	 */
	public static final String SERVICE_ADDRESS_PROPERTY = "address";

	/**
	 * Property name for the representation of a proxy
	 */
	public static final String PROXY_SERVICE_PROPERTY = "proxy";

	/**
	 * Property name for the application name
	 */
	public static final String APPLICATION_NAME_PROPERTY = "applicationName";

	/**
	 * Property name for the application version
	 */
	public static final String APPLICATION_VERSION_PROPERTY = "applicationVersion";

	/**
	 * Property name for the application description
	 */
	public static final String APPLICATION_DESCRIPTION_PROPERTY = "applicationDescription";

	/**
	 * Property name for the last model request time, returned as a string
	 */
	public static final String LAST_MODEL_REQUEST_TIME_PROPERTY = "Last Model Request Time";

	/**
	 * Property name for the public key
	 */
	public static final String PUBLIC_KEY_PROPERTY = "Public Key";

	/**
	 * Property name storing the liveview function
	 */
	public static final String LIVEVIEW_FUNCTION_PROPERTY = "Function";

	/**
	 * Type of service advertising a ServiceNode
	 */
	public static final String NODE_SERVICE_TYPE = "node";

	/**
	 * Type of service advertising a ServiceDistribution
	 */
	public static final String DISTRIBUTION_SERVICE_TYPE = "distribution";

	/**
	 * Service name for an eventflow service
	 */
	public static final String EVENTFLOW_SERVICE_TYPE = "eventflow";

	/**
	 * Service name for a LiveView service
	 */
	public static final String LIVEVIEW_SERVICE_TYPE = "liveview";

	/**
	 * URI scheme prefix for services connecting to a node's ServiceNode
	 */
	public static final String NODE_SERVICE_URI_PREFIX = "dtm-adm";

	/**
	 * URI scheme prefix for services connecting to a node's ServiceDistribution
	 */
	public static final String DISTRIBUTION_SERVICE_URI_PREFIX = "dtm-dist";

	/**
	 * URI scheme prefix for services for which the type is unknown
	 */
	public static final String UNKNOWN_SERVICE_TYPE_URI_PREFIX = "dtm";

	/**
	 * Name of the node state property
	 */
	public static final String NODE_VALUE_NODE_STATE = "NodeState";

	/**
	 * Name of the node property
	 */
	public static final String NODE_VALUE_NODE_NAME = "NodeName";

	/**
	 * Name of the installation path property
	 */
	public static final String NODE_VALUE_INSTALL_PATH = "InstallPath";

	/**
	 * Name of the import path property
	 */
	public static final String NODE_VALUE_IMPORT_PATH = "ImportPath";

	/**
	 * Name of the configuration path property
	 */
	public static final String NODE_VALUE_CONFIG_PATH = "ConfigPath";

	/**
	 * Name of the application list property
	 */
	public static final String NODE_VALUE_APPLICATION_LIST = "ApplicationList";

	/**
	 * Name of the search paths property
	 */
	public static final String NODE_VALUE_SEARCH_PATHS = "SearchPaths";

	/**
	 * Value we use to identify the Web Server service type
	 * This is the prefix for its URI
	 */
	public static final String WEB_SERVER_TYPE = "http";

	/**
	 * Value we use to identify the Web Service service type
	 * This is the prefix for its URI
	 */
	public static final String WEB_SERVICE_TYPE = "webservice";

	/**
	 * Property name for the distribution location code value
	 */
	public static final String DISTRIBUTION_LOCATION_CODE_PROPERTY = "location code";

	/**
	 * Default port for discovery if not was specified.
	 */
	public static final int DEFAULT_DISCOVERY_PORT = 54321;

	/**
	 * Default port for the web services if not was specified.
	 */
	public static final int DEFAULT_WEB_PORT = 8008;

	/**
	 * Default throttle threshold percentage
	 */
	public static final int DEFAULT_THROTTLE_THRESHOLD_PERCENTAGE = 50;

	/**
	 * Default throttle checks per second
	 */
	public static final int DEFAULT_THROTTLE_CHECKS_PER_SECOND = 10;

	/**
	 * Name of the application directory for EP Containers.
	 */
	public static final String APPLICATION_DIR_NAME = "application";

	/**
	 * Name of the system directory for EP Containers.
	 */
	public static final String SYSTEM_DIR_NAME = "system";

	/**
	 * Name of the master administration Engine
	 */
	public static final String ADMINISTRATION_ENGINE_NAME = "System::administration";

	/**
	 * Name of the switchadmin engine
	 */
	public static final String SWCOORDADMIN_ENGINE_NAME = "System::swcoordadmin";

	/**
	 * Prefix for a container application engine
	 */
	public static final String APPLICATION_ENGINE_PREFIX = "application::";

	/**
	 * JVM (System) property used for specifying the discovery port
	 */
	public static final String DISCOVERY_PORT_PROPERTY = "com.tibco.discoveryport";

	/**
	 * JVM (System) property used for specifying the discovery hosts
	 */
	public static final String DISCOVERY_HOSTS_PROPERTY = "com.tibco.discoveryhosts";

	/**
	 * The host used by the administration service and Admin UI
	 */
	public static final String ADMINISTRATION_HOST_PROPERTY = "com.tibco.ep.dtm.administration.host";

	/**
	 * The port used by the administration service and Admin UI
	 */
	public static final String ADMINISTRATION_PORT_PROPERTY = "com.tibco.ep.dtm.administration.port";

	/**
	 * The location of the ssl certificate used by the administration service
	 */
	public static final String SSL_CERTIFICATE_PATH_PROPERTY = "com.tibco.ep.dtm.administration.sslcertificatepath";

	/**
	 * JVM (System) property used for specifying the shutdown timeout seconds
	 */
	public static final String SHUTDOWN_TIMEOUT_PROPERTY = "com.tibco.ep.dtm.engine.shutdowntimeoutseconds";

	/**
	 * Property for the engine data area
	 */
	public static final String ENGINE_DATA_AREA_PROPERTY = "com.tibco.ep.dtm.engine.data.area";

	/**
	 * JVM (System) property to identify the type of fragment
	 */
	public static final String FRAGMENT_TYPE_PROPERTY =  "com.tibco.ep.dtm.fragment.type";

	/**
	 * JVM (System) property to identify the specific fragment
	 */
	public static final String FRAGMENT_IDENTIFIER_PROPERTY = "com.tibco.ep.dtm.fragment.identifier";

	/**
	 * Property of a fragment containing the version
	 */
	public static final String FRAGMENT_VERSION_PROPERTY = "com.tibco.ep.dtm.fragment.version";

	/**
	 * fragment type property of the Java container fragment
	 */
	public static final String JAVA_FRAGMENT_TYPE = "ep-java-fragment";

	/**
	 * fragment type property of the eventflow fragment
	 */
	public static final String EVENTFLOW_FRAGMENT_TYPE = "ep-eventflow-fragment";

	/**
	 * fragment type property of the liveview fragment
	 */
	public static final String LIVEVIEW_FRAGMENT_TYPE = "ep-liveview-fragment";

	/**
	 * fragment type property of the tcs fragment
	 */
	public static final String TCS_FRAGMENT_TYPE = "ep-tcs-fragment";

	/**
	 * fragment type property of the application fragment
	 */
	public static final String APPLICATION_FRAGMENT_TYPE = "ep-application";

	/**
	 * JVM (System) property used to indicate that a deployment tool was used
	 */
	public static final String DEPLOYMENT_TOOL_USED = "com.tibco.ep.dtm.deploy.tool.used";

	/**
	 * constant for the AdminRunCommand privilege
	 */
	public static final String ADMINRUNCOMMAND_PRIVILEGE = "AdminRunCommand";

	/**
	 * constant for the administrator role value
	 */
	public static final String ADMINISTRATOR_ROLE = "administrator";

	/**
	 * constant for the monitor role value
	 */
	public static final String MONITOR_ROLE = "monitor";

	/**
	 * constant for the legacy administrator role value
	 */
	public static final String LEGACY_ADMINISTRATOR_ROLE = "switchadmin";

	/**
	 * constant for the legacy monitor role value
	 */
	public static final String LEGACY_MONITOR_ROLE = "switchmonitor";

	/**
	 * constant for the exported configuration HOCON format
	 */
	public static final String EXPORT_FORMAT_HOCON = "HOCON";

	/**
	 * Indicates that the application called exit
	 */
	public static final String APPLICATION_CALLED_EXIT = "The application called exit.";

	/**
	 * Constant for the notifier receiving administration requests
	 */
	public static final String ADMINISTRATION_REQUEST_NOTIFIER = "switchadmin";

	// *** PRODUCT INFORMATION ***

	/**
	 * Property for the vendor name
	 */
	public static final String PRODUCT_VENDOR_PROPERTY = "com.lanbeto.platform.vendor";

	/**
	 * Property for the product name
	 */
	public static final String PRODUCT_NAME_PROPERTY = "com.lanbeto.platform.name";

	/**
	 * Property for the product version
	 */
	public static final String PRODUCT_VERSION_PROPERTY = "com.lanbeto.platform.version";

	/**
	 * Property for the product build identifier
	 */
	public static final String PRODUCT_BUILD_PROPERTY = "com.lanbeto.platform.build";

	/**
	 * Property for the product build type
	 */
	public static final String PRODUCT_BUILD_TYPE_PROPERTY = "com.lanbeto.platform.buildType";

	/**
	 * Property for the product home directory
	 */
	public static final String PRODUCT_HOME_PROPERTY = "com.tibco.ep.dtm.product.home";

	/**
	 * Property for indication that a deployment audit failed
	 */
	public static final String DEPLOY_AUDIT_FAILURE_PROPERTY = "com.lanbeto.platform.deployAuditFailure";

	// *** DEPLOYMENT PROPERTIES ***

	/**
	 * Property with the name of the node.
	 */
	public static final String NODE_NAME_PROPERTY = "com.lanbeto.platform.node.name";

	/**
	 * The install directory of the node.
	 */
	public static final String NODE_INSTALL_DIRECTORY_PROPERTY = "com.tibco.ep.dtm.nodeInstallDirectory";

	/**
	 * The short engine name
	 */
	public static final String ENGINE_NAME_PROPERTY = "com.lanbeto.platform.engine.name";

	/**
	 * The long or fully qualified engine name
	 */
	public static final String LONG_ENGINE_NAME_PROPERTY = "com.lanbeto.platform.engine.longname";

	/**
	 * Property with the system temp directory for the JVM
	 */
	public static final String JAVA_TMPDIR_PROPERTY = "java.io.tmpdir";

	/**
	 * Property with target name
	 */
	public static final String DEPLOY_TARGET_NAME_PROPERTY = "com.lanbeto.platform.component.target.name";

	/**
	 * Property with target parameters
	 */
	public static final String DEPLOY_TARGET_PARAMETERS_PROPERTY = "com.lanbeto.platform.component.target.parameters";

	/**
	 * Delimiter used to separate records in vmoptions property
	 */
	public static final String DEPLOY_VMOPTIONS_SEPARATOR = "###";

	/**
	 * Name of the engine spec file
	 */
	public static final String ENGINE_DEPLOY_SPEC = "engine.kds";

	/**
	 * Property with Java package names to be treated as system packages
	 */
	public static final String SYSTEM_PACKAGES_PROPERTY = "com.lanbeto.platform.systemPackages";

	/**
	 * Property with Java package names to be treated as ignored packages
	 */
	public static final String IGNORED_PACKAGES_PROPERTY = "com.lanbeto.platform.ignoredPackages";

	/**
	 * Property with the name of the cached engine used
	 */
	public static final String CACHED_ENGINE_PROPERTY = "com.tibco.ep.dtm.cachedEngine";

	/**
	 * String to return when there is no cached engine available
	 */
	public static final String NO_CACHED_ENGINE_AVAILABLE = "No cached engine available";

	/**
	 * Separator between a URI scheme and the rest of the data
	 */
	public static final String URI_SCHEME_SEPARATOR = "://";

	/**
	 * Type codes for administration output values
	 */
	public final static int ADMIN_OUTPUT_BOOLEAN_TYPE = 1;

	/**
	 * The output type codes run from 1 to 6, and 0 is not used. Both sides exchange these as plain
	 * ints, so existing values must stay unique and unchanged. A new type should take the next
	 * free number.
	 */
	public final static int ADMIN_OUTPUT_DOUBLE_TYPE = 2;

	public final static int ADMIN_OUTPUT_INT_TYPE = 3;

	public final static int ADMIN_OUTPUT_LONG_TYPE = 4;

	public final static int ADMIN_OUTPUT_STRING_TYPE = 5;

	public final static int ADMIN_OUTPUT_TIMESTAMP_TYPE = 6;

	// *** LOGGER PROPERTIES

	/**
	 * Name for the directory where bootstrap logs are stored
	 */
	public static final String BOOTSTRAP_LOG_DIRECTORY = "logs/bootstrap/";

	/**
	 * Name for the directory where standard logs are stored
	 */
	public static final String LOGS_DIRECTORY = "logs/";

	// *** CONSTANTS FOR HELP RECORDS

	/**
	 * Delimiter separating fields within records
	 */
	public static final String HELP_FIELD_SEPARATOR = "^^^";

	/**
	 * Delimiter separating records
	 */
	public static final String HELP_RECORD_SEPARATOR = "v^v^\n";

	/**
	 * The numbers of field if the various help versions
	 */
	public static final int HELP_RECORD_V0_NUM_FIELDS = 7;
	/**
	 * The counts grow with each version (7, 9, 10, 12, 17), so each version has its own field
	 * count. A new help version needs a count that differs from all of these, plus a matching
	 * HELP_VERSION_n value.
	 */
	public static final int HELP_RECORD_V1_NUM_FIELDS = 9;
	/**
	 * Version 1 records carry 9 fields.
	 */
	public static final int HELP_RECORD_V2_NUM_FIELDS = 10;
	/**
	 * Version 2 records carry 10 fields, and version 3 records carry 12 fields.
	 */
	public static final int HELP_RECORD_V3_NUM_FIELDS = 12;
	/**
	 * Version 4 records carry 17 fields, which is the current version per HELP_CURRENT_VERSION.
	 */
	public static final int HELP_RECORD_V4_NUM_FIELDS = 17;

	/**
	 * The position of the version field
	 */
	public static final int HELP_VERSION_FIELD = 7;

	/**
	 * The position of the DESCRIPTION field
	 */
	public static final int HELP_DESCRIPTION_FIELD = 6;

	/**
	 * The values we can use for the version
	 */
	public static final int HELP_VERSION_0 = 0;
	/**
	 * Versions run from 0 to 4 with no gaps. HELP_CURRENT_VERSION repeats the literal 4 rather
	 * than referring to HELP_VERSION_4, so the two must be changed together.
	 */
	public static final int HELP_VERSION_1 = 1;
	public static final int HELP_VERSION_2 = 2;
	public static final int HELP_VERSION_3 = 3;
	public static final int HELP_VERSION_4 = 4;

	/**
	 * The current version used in messages to the administration service
	 */
	public static final int HELP_CURRENT_VERSION = 4;

	/**
	 * Property with the list of commands that support structured help
	 */
	public static final String STRUCTURED_HELP = "structuredhelp";

	/**
	 * Marker text placed in administration output to flag status. It must not occur in ordinary
	 * output, and the producing and parsing sides must use the same value.
	 */
	public static final String ADMIN_STATUS_MARKER = "S##t-A_tUs-";

	/**
	 * Separator placed between result sets in administration output. It must not occur in ordinary
	 * output, and both sides must agree on the exact text.
	 */
	public static final String ADMIN_RESULT_SET_SEPARATOR = "..En-d-R-es-ul-tSe-t..";

	/**
	 * Status indicating successful processing of a startnode command
	 */
	public final static int PLUGIN_SUCCESS_STATUS = 0;

	/**
	 * Status indicating a plugin error processing a startnode command
	 */
	public final static int PLUGIN_ERROR_STATUS = 1;

	/**
	 * Status indicating the node was not running when processing a stopnode command
	 */
	public final static int PLUGIN_NODE_NOT_RUNNING = 2;

	/*
	 * These are keys in a dictionary of strings used to pass information to the initialization of the SuspendMailbox
	 */
	public final static String SUSPEND_MBOX_KEY = "suspendMailbox";
	/**
	 * Keys read by name from the dictionary passed to SuspendMailbox initialization. Renaming one
	 * here breaks lookups that use the old text.
	 */
	public final static String SUSPEND_MBOX_SUSPEND = "suspend";
	/**
	 * Key for the debug port value.
	 */
	public final static String SUSPEND_MBOX_DEBUG_PORT = "debugPort";
	/**
	 * Key for the suspend property value.
	 */
	public final static String SUSPEND_MBOX_SUSPEND_PROPERTY = "suspendProperty";

	// *** SWITCHADMIN COMMANDS

	/**
	 * SWCOORDADMIN commands
	 */
	public static final String COORD_AUTOSTARTNODE_COMMAND = "swcoord:autostartnode";
	/**
	 * Coordinator command names all start with "swcoord:", except the two client commands below.
	 */
	public static final String COORD_AUTHENTICATE_COMMAND = "swcoord:authenticate";
	public static final String COORD_CLEARMACROS_COMMAND = "swcoord:clearmacros";
	public static final String COORD_DEFINEMACRO_COMMAND = "swcoord:definemacro";
	public static final String COORD_ENGAUDIT_COMMAND = "swcoord:engaudit";
	public static final String COORD_ENGENV_COMMAND = "swcoord:engenv";
	/**
	 * Coordinator command for engine information.
	 */
	public static final String COORD_ENGINFO_COMMAND = "swcoord:enginfo";
	public static final String COORD_ENGREMOVE_COMMAND = "swcoord:engremove";
	public static final String COORD_ENGSTART_COMMAND = "swcoord:engstart";
	public static final String COORD_ENGSTATUS_COMMAND = "swcoord:engstatus";
	public static final String COORD_ENGSTOP_COMMAND = "swcoord:engstop";
	public static final String COORD_ENGSUSPEND_COMMAND = "swcoord:engsuspend";
	public static final String COORD_ENGTERMINATE_COMMAND = "swcoord:engterminate";
	public static final String COORD_FILEACCESS_COMMAND = "swcoord:fileaccess";
	public static final String COORD_GETCOMPS_COMMAND = "swcoord:getcomps";
	public static final String COORD_GETENGINES_COMMAND = "swcoord:getengines";
	public static final String COORD_LOADSPEC_COMMAND = "swcoord:loadspec";
	public static final String COORD_PUTFILE_COMMAND = "swcoord:putfile";
	public static final String COORD_REGDELETE_COMMAND = "swcoord:regdelete";
	public static final String COORD_REGREAD_COMMAND = "swcoord:regread";
	public static final String COORD_REGWRITE_COMMAND = "swcoord:regwrite";
	public static final String COORD_REGUPDATE_COMMAND = "swcoord:regupdate";
	public static final String COORD_RELOADSPEC_COMMAND = "swcoord:reloadspec";
	public static final String COORD_SETSECURE_COMMAND = "swcoord:setsecure";
	public static final String COORD_STARTNODE_COMMAND = "swcoord:startnode";
	public static final String COORD_STOPNODE_COMMAND = "swcoord:stopnode";
	/**
	 * Coordinator command that unloads a spec, the counterpart of loadspec.
	 */
	public static final String COORD_UNLOADSPEC_COMMAND = "swcoord:unloadspec";
	/**
	 * Unlike the other coordinator commands, this one and the next have no "swcoord:" prefix and
	 * contain a space. A test for the "swcoord:" prefix will not match them.
	 */
	public static final String COORD_DISCONNECT_COMMAND = "client disconnect";
	public static final String COORD_TERMINATE_COMMAND = "client terminate";
	/**
	 * Added after the client commands but still carries the "swcoord:" prefix.
	 */
	public static final String COORD_TOKENAUTHENTICATE_COMMAND = "swcoord:tokenauthenticate";

	// *** OUTPUT STRINGS

	/**
	 * The value displayed in listings to indicate no property value set/assigned/configured
	 */
	public static final String DISPLAY_NO_VALUE_SET = "None";

	// *** NODE OUTPUT ***

	/**
	 * Column header for the node name column in node listings
	 */
	public static final String DISPLAY_NODE_NODENAME_COLUMN = "Node Name";

	/**
	 * Column heading used when displaying if sensitive data encryption is enabled or not
	 */
	public static final String DISPLAY_NODE_ENCRYPTION_COLUMN = "Sensitive Configuration Data Encryption";

	/**
	 * String used to say the sensitive configuration data encryption feature is disabled
	 */
	public static final String DISPLAY_NODE_ENCRYPTION_DISABLED = "Disabled";

	/**
	 * String used to say the sensitive configuration data encryption feature is enabled
	 */
	public static final String DISPLAY_NODE_ENCRYPTION_ENABLED = "Enabled";

	/**
	 * Column heading used when displaying the secure communication profile name
	 */
	public static final String DISPLAY_NODE_SECURE_PROFILE_COLUMN = "Secure Communication Profile Name";

	/**
	 * Column heading used when displaying the secure communication profile name
	 */
	public static final String DISPLAY_CLUSTER_SECURE_PROFILE_COLUMN = "Secure Communication Profile Name";

	/**
	 * Column heading used when displaying the secure communication key store name
	 */
	public static final String DISPLAY_CLUSTER_KEYSTORE_COLUMN = "Key Store";

	/**
	 * Column heading used when displaying the secure communication trust store name
	 */
	public static final String DISPLAY_CLUSTER_TRUSTSTORE_COLUMN = "Trust Store";

	/**
	 * Column heading used when displaying the secure communication client authentication requirement
	 */
	public static final String DISPLAY_CLUSTER_CLIENTAUTH_COLUMN = "Require TLS Client Authentication";

	/**
	 * Column heading used when displaying the secure communication cipher list
	 */
	public static final String DISPLAY_CLUSTER_CIPHERS_COLUMN = "TLS Cipher List";

	/**
	 * Column heading used when displaying the secure communication protocol list
	 */
	public static final String DISPLAY_CLUSTER_PROTOCOLS_COLUMN = "TLS Protocol Version List";

	// *** MASTER SECRET ***

	/**
	 * The file name for the node master secret, relative to the node root directory
	 */
	public static final String NODE_MASTER_SECRET_PATH = "ms.bin";

	// *** FILE HANDLING ***

	/**
	 * dtm file URI scheme
	 */
	public final static String REQUEST_FILE_URI_SCHEME = "dtmfile" + RuntimeConstants.URI_SCHEME_SEPARATOR;

	/**
	 * Directory used to cache administration request files received from the client
	 */
	public final static String REQUEST_FILE_DIRECTORY = RuntimeConstants.SYSTEM_DIR_NAME + "/" + "administration-file-cache";

	/**
	 * Directory used to store snapshots created during a create snapshot command
	 */
	public final static String SNAPSHOTS_TEMP_DIRECTORY = RuntimeConstants.SYSTEM_DIR_NAME + "/" + "administration-file-cache" + "/" + "temp-snapshots";

	/**
	 * Constant for the size that requires writing of the request to a file. Requests included in Administration requests with a
	 * size larger than this will be written to a file for the request and the name of the file will be passed as the payload of the request.
	 */
	public final static int LARGE_REQUEST_SIZE_BYTES = 20 * 1024;

	/**
	 * Name used to denote standard input in place of a file
	 */
	public final static String STANDARD_INPUT_FILE_NAME = "-";

	/**
	 * Error string used when the engine is not installed to the node
	 */
	public static final String ENGINE_NOT_INSTALLED_MESSAGE = "is not installed";

	/**
	 * Error string used when an operation is not proceeding because a named entity does not exist
	 */
	public static final String ENGINE_DOES_NOT_EXIST_MESSAGE = "does not exist";

	/**
	 * Name of the registry file within the node or engine root directory
	 */
	public final static String REGISTRY_FILE_NAME = "DSERegistry.sm";

	/**
	 * Name of the pid file used for nodes within the node or engine root directory
	 */
	public final static String NODE_PID_FILE_NAME = "dcpid";

	// *** STARTNODE LIFECYCLE STAGES

	public final static int LIFECYCLE_ENGINE_START = 1;
	/**
	 * Stage codes run consecutively from 1 (ENGINE_START) to 15, and none uses 0. A new stage
	 * should take 16 so that existing codes keep their meaning.
	 */
	public final static int LIFECYCLE_ENGINE_STOP = 2;
	public final static int LIFECYCLE_JVM_INITIALIZE = 3;
	public final static int LIFECYCLE_JVM_START = 4;
	public final static int LIFECYCLE_JVM_INVOKE_MAIN = 5;
	public final static int LIFECYCLE_COMPONENTS_STARTUP = 6;
	public final static int LIFECYCLE_COMPONENT_LOAD = 7;
	public final static int LIFECYCLE_COMPONENTS_SHUTDOWN = 8;
	public final static int LIFECYCLE_COMPONENT_UNLOAD = 9;
	public final static int LIFECYCLE_NODE_CONFIG = 10;
	public final static int LIFECYCLE_APP_CONFIG = 11;
	public final static int LIFECYCLE_DEPLOY_INITIALIZE = 12;
	public final static int LIFECYCLE_DEPLOY_TO_CACHED_ENGINE = 13;
	public final static int LIFECYCLE_SBSERVER_INITIALIZE = 14;
	/**
	 * This is the highest stage code.
	 */
	public final static int LIFECYCLE_TCS_FLOW_INITIALIZE = 15;

	/**
	 * Names of fields in a secure profile information record
	 */
	public final static String SECURE_PROFILE_NAME = "name";
	/**
	 * Record field names are camelCase and case-sensitive, unlike the all-lowercase epadmin option
	 * names. The value "name" is the same text as SERVICE_NAME_PROPERTY.
	 */
	public final static String SECURE_PROFILE_KEYSTORE = "keyStore";
	/**
	 * This field and TRUSTSTORE_PASSWORD hold passwords.
	 */
	public final static String SECURE_PROFILE_KEYSTORE_PASSWORD = "keyStorePassword";
	public final static String SECURE_PROFILE_TRUSTSTORE = "trustStore";
	public final static String SECURE_PROFILE_TRUSTSTORE_PASSWORD = "trustStorePassword";
	public final static String SECURE_PROFILE_INCLUDED_CIPHER_SUITES = "includedCipherSuites";
	public final static String SECURE_PROFILE_INCLUDED_PROTOCOLS = "includedProtocols";
	/**
	 * Field holding the client authentication requirement of the profile.
	 */
	public final static String SECURE_PROFILE_REQUIRE_CLIENT_AUTH = "requireClientAuthentication";

	/**
	 * Prefix character strings for encrypted data
	 */
	public final static String ENCRYPTED_DATA_PREFIX = "#!!";

	// ******************
	//
	// *** EPADMIN ***
	//
	// ******************

	// ***** GLOBAL OPTION NAMES *****

	public static final String EPADMIN_GLOBAL_ADMINPORT = "adminport";
	/**
	 * Global option names are all lowercase. The password, keystorepassword, truststorepassword
	 * and token names also make up EPADMIN_SENSITIVE_DATA_GLOBALS.
	 */
	public static final String EPADMIN_GLOBAL_DEBUG = "debug";
	public static final String EPADMIN_GLOBAL_DEFAULTSFILE = "defaultsfile";
	public static final String EPADMIN_GLOBAL_DELIMITER = "delimiter";
	/**
	 * Command-line name of the discovery port option. The JVM property is DISCOVERY_PORT_PROPERTY.
	 */
	public static final String EPADMIN_GLOBAL_DISCOVERYPORT = "discoveryport";
	/**
	 * Command-line name of the discovery hosts option. The JVM property is
	 * DISCOVERY_HOSTS_PROPERTY.
	 */
	public static final String EPADMIN_GLOBAL_DISCOVERYHOSTS = "discoveryhosts";
	public static final String EPADMIN_GLOBAL_DISCOVERYTIMEOUT = "discoverytimeout";
	public static final String EPADMIN_GLOBAL_HELP = "help";
	public static final String EPADMIN_GLOBAL_HOSTNAME = "hostname";
	public static final String EPADMIN_GLOBAL_IGNOREDEFAULTSFILE = "ignoredefaultsfile";
	public static final String EPADMIN_GLOBAL_KEYSTORE = "keystore";
	/**
	 * Part of EPADMIN_SENSITIVE_DATA_GLOBALS.
	 */
	public static final String EPADMIN_GLOBAL_KEYSTOREPASSWORD = "keystorepassword";
	/**
	 * Part of EPADMIN_SENSITIVE_DATA_GLOBALS, so its value is hidden in macro substitutions.
	 */
	public static final String EPADMIN_GLOBAL_PASSWORD = "password";
	public static final String EPADMIN_GLOBAL_SCHEMA = "schema";
	public static final String EPADMIN_GLOBAL_SERVICELIST = "servicelist";
	public static final String EPADMIN_GLOBAL_SERVICENAME = "servicename";
	public static final String EPADMIN_GLOBAL_SERVICEPREFIX = "serviceprefix";
	/**
	 * Part of EPADMIN_SENSITIVE_DATA_GLOBALS.
	 */
	public static final String EPADMIN_GLOBAL_TOKEN = "token";
	public static final String EPADMIN_GLOBAL_TRUSTSTORE = "truststore";
	/**
	 * Part of EPADMIN_SENSITIVE_DATA_GLOBALS.
	 */
	public static final String EPADMIN_GLOBAL_TRUSTSTOREPASSWORD = "truststorepassword";
	public static final String EPADMIN_GLOBAL_USERNAME = "username";

	/**
	 * Constant used to represent substitutions in macros to data that should be hidden from view
	 */
	public static final String EPADMIN_SENSITIVE_DATA_DELIMITER = ",";
	/**
	 * Separates the command, target and parameter inside one sensitive-data entry. It must differ
	 * from EPADMIN_SENSITIVE_DATA_DELIMITER, which separates whole entries, or the two levels
	 * could not be told apart.
	 */
	public static final String EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER = "^";
	/**
	 * Evaluates to "password,keystorepassword,truststorepassword,token". It is built from the
	 * global option names above, so renaming one of those options changes which values are hidden.
	 * All parts are constants, so the whole string is a compile-time constant.
	 */
	public static final String EPADMIN_SENSITIVE_DATA_GLOBALS = EPADMIN_GLOBAL_PASSWORD +
			EPADMIN_SENSITIVE_DATA_DELIMITER + EPADMIN_GLOBAL_KEYSTOREPASSWORD +
			EPADMIN_SENSITIVE_DATA_DELIMITER + EPADMIN_GLOBAL_TRUSTSTOREPASSWORD +
			EPADMIN_SENSITIVE_DATA_DELIMITER + EPADMIN_GLOBAL_TOKEN;
	/**
	 * Each entry has the form command^target^parameter, and entries are joined with ",". The
	 * string starts "add^user^password,change^password^password,...". The pair "encrypt^secret"
	 * appears twice, once for "keystorepassword" and once for "data", so a reader must allow more
	 * than one hidden parameter per command and target. No command, target or parameter name may
	 * contain "," or "^".
	 */
	public static final String EPADMIN_SENSITIVE_DATA_PARAMETERS =
			"add" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "user" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "password" +
					EPADMIN_SENSITIVE_DATA_DELIMITER +
					"change" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "password" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "password" +
					EPADMIN_SENSITIVE_DATA_DELIMITER +
					"setadmin" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "realm" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "newrealmpassword" +
					EPADMIN_SENSITIVE_DATA_DELIMITER +
					"create" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "secret" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "keystorepassword" +
					EPADMIN_SENSITIVE_DATA_DELIMITER +
					"load" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "secret" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "keystorepassword" +
					EPADMIN_SENSITIVE_DATA_DELIMITER +
					"encrypt" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "secret" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "keystorepassword" +
					EPADMIN_SENSITIVE_DATA_DELIMITER +
					"encrypt" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "secret" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "data" +
					EPADMIN_SENSITIVE_DATA_DELIMITER +
					"install" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "node" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "keystorepassword" +
					EPADMIN_SENSITIVE_DATA_DELIMITER +
					"reset" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "authentication" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "password" +
					EPADMIN_SENSITIVE_DATA_DELIMITER +
					"add" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "security" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "password" +
					EPADMIN_SENSITIVE_DATA_DELIMITER +
					"reset" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "security" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "password" +
					EPADMIN_SENSITIVE_DATA_DELIMITER +
					"install" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "systemservice" + EPADMIN_SENSITIVE_DATA_COMMAND_DELIMITER + "password"
					;

	/**
	 * The name of a JSON object defining the secure communication profile to use within a server's configuration
	 */
	public static final String NODE_SECURE_COMMUNICATION_PROFILE = "NodeSecureCommunicationProfile";

	/**
	 * Order keywords for install and start, separated by ORDER_TXT_DELIMITER.
	 */
	public static final String ORDER_TXT_INSTALL = "install";
	public static final String ORDER_TXT_START = "start";
	/**
	 * "|" is distinct from the "," and "^" delimiters used for sensitive data.
	 */
	public static final String ORDER_TXT_DELIMITER = "|";

	/**
	 * Transport keys use the same "::" scoping style as the engine names.
	 */
	public static final String DIST_TRANSPORT_KEYSTORE = "Transport::tlsKeystore";
	/**
	 * Key for the TLS trust store of the distribution transport.
	 */
	public static final String DIST_TRANSPORT_TRUSTSTORE = "Transport::tlsTruststore";

	/**
	 * Key for the TLS client authentication setting, matching SECURE_PROFILE_REQUIRE_CLIENT_AUTH
	 * in a profile record.
	 */
	public static final String DIST_TRANSPORT_REQUIRE_CLIENT_AUTH = "Transport::tlsRequireClientAuthentication";
	/**
	 * Key for the TLS cipher list, matching SECURE_PROFILE_INCLUDED_CIPHER_SUITES.
	 */
	public static final String DIST_TRANSPORT_CIPHER_LIST = "Transport::tlsCipherList";
	/**
	 * Key for the TLS protocol list, matching SECURE_PROFILE_INCLUDED_PROTOCOLS.
	 */
	public static final String DIST_TRANSPORT_PROTOCOL_LIST = "Transport::tlsProtocolList";

	// ***** SERVICE NAMES

	// Environment variable holding the Kubernetes service host

	public final static String KUBERNETES_SERVICE_HOST_VAR = "KUBERNETES_SERVICE_HOST";

	/** The column names of the services listing **/

	public final static String EPADMIN_SERVICES_NAME_COLUMN = "Service Name";
	/**
	 * Column headings for the services listing. They are display text and contain spaces.
	 */
	public final static String EPADMIN_SERVICES_TYPE_COLUMN = "Service Type";
	/**
	 * Heading for the network address of a service.
	 */
	public final static String EPADMIN_SERVICES_ADDRESS_COLUMN = "Network Address";
	/**
	 * Heading for the properties of a service.
	 */
	public final static String EPADMIN_SERVICES_PROPERTIES_COLUMN = "Properties";
	/**
	 * Heading for the column that shows the browsed state of each service.
	 */
	public final static String EPADMIN_SERVICES_STATE_COLUMN = "Browsed State";

	/** This is name of the compilation errors directory **/
	public final static String SB_COMPILATION_ERRORS_DIRECTORY = "compilation-errors";
	/**
	 * port base for the range to use for each distribution in K8s
	 */
	public static final int K8S_DISTRIBUTION_PORT_BASE = 3000;

	/**
	 * The trailing space is needed because the archive name is appended directly. For example,
	 * "Created snapshot archive " + "a.zip" gives "Created snapshot archive a.zip".
	 */
	public static final String SNAPSHOT_CREATED_MESSAGE = "Created snapshot archive ";

	/** These are the snapshot commands **/
	public final static String SNAPSHOT_TARGET_NAME = "snapshot";
	/**
	 * Command and parameter names of the snapshot target are lowercase words with no separators.
	 */
	public final static String SNAPSHOT_CREATE_COMMAND = "create";
	/**
	 * Parameter carrying the snapshot description.
	 */
	public final static String SNAPSHOT_DESCRIPTION_PARAM = "description";
	/**
	 * Parameter naming where the snapshot is written.
	 */
	public final static String SNAPSHOT_DESTINATION_PARAM = "destination";
	/**
	 * Parameter name spelled as one lowercase word.
	 */
	public final static String SNAPSHOT_INCLUDECLASSPATHS_PARAM = "includeclasspaths";
	/**
	 * Parameter naming the install path.
	 */
	public final static String SNAPSHOT_INSTALLPATH_PARAM = "installpath";
	/**
	 * Parameter naming the snapshot file.
	 */
	public final static String SNAPSHOT_SNAPSHOTFILE_PARAM = "snapshotfile";

	/** Value returned for managed entity fields that are not available **/
	public final static String MANAGED_ENTITY_NOT_AVAILABLE = "Not Available";

	/**
	 * These are the managed entities that will be displayed for the displayresources command
	 */
	public final static String MANAGED_ENTITY_CLUSTER = "Cluster";
	/**
	 * Display names contain spaces and are capitalized. They appear in output exactly as written.
	 */
	public final static String MANAGED_ENTITY_AVAILABILITY_ZONE = "Availability Zone";
	public final static String MANAGED_ENTITY_PARTITIONS = "Partitions";
	public final static String MANAGED_ENTITY_NODE = "Node";
	public final static String MANAGED_ENTITY_CONFIGURATION = "Configuration";
	public final static String MANAGED_ENTITY_ENGINE = "Engine";
	public final static String MANAGED_ENTITY_CONTAINERS = "Containers";
	public final static String MANAGED_ENTITY_ADAPTERS = "Adapters";
	public final static String MANAGED_ENTITY_DYNAMIC_VARIABLES = "Dynamic Variables";
	public final static String MANAGED_ENTITY_OPERATORS = "Operators";
	public final static String MANAGED_ENTITY_QUERY_TABLES = "Query Tables";
	public final static String MANAGED_ENTITY_STREAMS = "Streams";
	public final static String MANAGED_ENTITY_METRICS = "Metrics";
	public final static String MANAGED_ENTITY_MODELS = "Models";
	public final static String MANAGED_ENTITY_NAMED_CACHES = "Named Caches";
	public final static String MANAGED_ENTITY_SECURITY = "Security";
	public final static String MANAGED_ENTITY_TUNING = "Tuning";
	/**
	 * This is the last managed entity in the displayresources list.
	 */
	public final static String MANAGED_ENTITY_WEB_ENDPOINTS = "Web Endpoints";

        /**
	 * This character delimit a result set from the status so it can be ignored
	 */
	public final static char SWITCHADMIN_RESULT_SET_TOKEN = 0x05;
	/**
	 * This character is used to delimit rows coming back in a result set
	 */
	public final static char SWITCHADMIN_ROW_TOKEN = 0x06;
}
