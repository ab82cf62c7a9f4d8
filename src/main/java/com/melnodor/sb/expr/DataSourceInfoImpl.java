package com.melnodor.sb.expr;

import com.lanbeto.platform.Transaction;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.jdbc.DriverFactory;
import com.melnodor.sb.qt.dtm.runtime.DtmUtils;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.Shutdown;
import com.melnodor.sb.util.Util;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;
import com.tibco.ep.streambase.configuration.jdbcdatasource.JDBCDataSource;
import com.tibco.ep.streambase.configuration.jdbcdatasource.JDBCDataSourceGroup;
import com.tibco.ep.streambase.configuration.jdbcdatasource.ZeroValue;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DataSourceInfoImpl implements DataSourceInfo
{
    private static final Logger _LOGGER = LoggerFactory.getLogger(DataSourceInfoImpl.class);

    private static final String JDBC_TIMEOUT_PARAM = "jdbc-timeout";
    private static final String JDBC_QUERY_TIMEOUT_PARAM = "jdbc-query-timeout";
    private static final String JDBC_FETCH_SIZE_PARAM = "jdbc-fetch-size";
    private static final String JDBC_BATCH_SIZE_PARAM = "jdbc-batch-size";
    private static final String JDBC_BATCH_TIMEOUT_MS = "jdbc-batch-timeout-ms";
    private static final String JDBC_RETRY_SQLSTATE_PARAM = "jdbc-retry-sqlstate";
    private static final String JDBC_RECONNECT_REGEXP = "jdbc-reconnect-regexp";
    private static final String JDBC_DONT_RECONNECT_REGEXP = "jdbc-dont-reconnect-regexp";
    private static final String JDBC_RECONNECT_NUM = "jdbc-reconnect-attempts";
    private static final String JDBC_TYPECHECK_RECONECT_NUM = "jdbc-typecheck-reconnect-attempts";
    private static final String JDBC_RECONNECT_SLEEP = "jdbc-reconnect-sleep";
    private static final String JDBC_SHARE_CONNECTION_PARAM = "jdbc-share-connection";
    private static final String JDBC_USE_CONNECTION_POOL_PARAM = "jdbc-use-connection-pool";
    private static final String JDBC_MAXIMUM_CONNECTIONS_PARAM = "jdbc-max-pool-connections";
    private static final String JDBC_MINIMUM_CONNECTIONS_PARAM = "jdbc-min-pool-connections";
    private static final String JDBC_INITIAL_CONNECTIONS_PARAM = "jdbc-initial-pool-connections";
    private static final String JDBC_CONNECTION_WAIT_TIMEOUT_PARAM = "jdbc-wait-pool-connection-ms";
    private static final String JDBC_TRANSACTION_BOUNDARY_PARAM = "jdbc-transaction-boundary";
    private static final String JDBC_QUOTE_STRINGS_PARAM = "jdbc-quote-strings";
    private static final String JDBC_STORED_PROC_RETURN_TYPE = "jdbc-cursor-proc-return-type";
    private static final String JDBC_CONNECTION_TIMEOUT = "jdbc-connection-timeout";
    private static final String JDBC_ATTEMPT_TRANSACTION_ISOLATION = "jdbc-attempt-transaction-isolation";


    protected static final int JDBC_NO_RECONNECT = 0;
    static final int JDBC_ALWAYS_RECONNECT = -1; // "jdbc-reconnect-attempts=-1" means keep trying and never give up on reconnecting

    private static final int JDBC_DEFAULT_TYPECHECK_RECONNECT = 0;
    private static final int JDBC_DEFAULT_RECONNECT_SLEEP = 500;

    private static final String ADDITIONAL_DRIVER_ARGS_PATH = "additionalDriverArguments";

    private static final String INDEX_KEY = "index";
    private static final String VALUE_KEY = "value";

    /**
     * Configuration file-supplied JDBC data source information formerly found in "conf.sbconf" files.
     */
    private static final String JDBCDATASOURCE_PATH = "configuration.JDBCDataSource";
    private static final String JDBCDATASOURCEGROUP_PATH = "configuration.JDBCDataSourceGroup";
    private static final String JDBCDATASOURCES_MAP_PATH = JDBCDATASOURCEGROUP_PATH + ".jdbcDataSources";
    private static final String URL_PATH = "serverURL";
    private static final String DRIVER_PATH = "driverClassName";
    private static final String OPERATION_TIMEOUT_PATH = "operationTimeoutMilliseconds";
    private static final String QUERY_TIMEOUT_PATH = "queryTimeoutMilliseconds";
    private static final String FETCH_SIZE_PATH = "fetchSize";
    private static final String OPERATION_BATCH_SIZE_PATH = "operationBatchSize";
    private static final String BATCH_TIMEOUT_PATH = "batchTimeoutMilliseconds";
    private static final String RETRY_SQL_STATE_PATH = "retrySQLStateValues";
    private static final String SHARE_CONNECTION_PATH = "shareConnection";
    private static final String USE_CONNECTION_POOL_PATH = "useConnectionPool";
    private static final String MAX_CONNECTIONS_PATH = "maximumNumberOfConnections";
    private static final String MIN_CONNECTIONS_PATH = "minimumNumberOfConnections";
    private static final String INITIAL_CONNECTIONS_PATH = "initialNumberOfConnections";
    private static final String CONNECTION_WAIT_PATH = "connectionWaitMilliseconds";
    private static final String TRANSACTION_BOUNDARY_PATH = "transactionBoundary";
    private static final String ATTEMPT_TRANSACTION_ISOLATION_PATH = "attemptTransactionIsolation";
    private static final String NAME_PATH = "name";
    private static final String QUOTE_STRINGS_PATH = "quoteStrings";
    private static final String RECONNECT_REGEXPS_PATH = "reconnectRegexps";
    private static final String DONT_RECONNECT_REGEXPS_PATH = "dontReconnectRegexps";
    private static final String MAX_RECONNECT_ATTEMPTS_PATH = "maxReconnectAttempts";
    private static final String MAX_TYPECHECK_RECONNECT_ATTEMPTS_PATH = "maxTypeCheckReconnectAttempts";
    private static final String RECONNECT_SLEEP_PATH = "reconnectSleepMilliseconds";
    private static final String CONNECTION_TIMEOUT_PATH = "connectionTimeoutMilliseconds";
    private static final String USER_PATH = "userName";
    private static final String PASSWORD_PATH = "password";
    private static final String ZERO_VALUES_PATH = "zeroValues";

    private static final String JDBC_USER_PROPERTY = "user";
    private static final String JDBC_PASSWORD_PROPERTY = "password";
    private static final String JDBC_ZERO_VALUE_PARAM = "jdbc-zero-value";


    private static final int JDBC_TIMEOUT_DEFAULT = 15000;
    private static final int JDBC_QUERY_TIMEOUT_DEFAULT = 0;
    /**
     * This value is in milliseconds.
     */
    private static final long JDBC_BATCH_TIMEOUT_DEFAULT = 60000;
    private static final int JDBC_BATCH_SIZE_DEFAULT = 0;
    private static final int ORACLE_CURSOR_DATATYPE = -10;
    private static final int JDBC_CONNECTION_WAIT_TIMEOUT_DEFAULT = 10000;

    static final String DEADLOCK_SQLSTATE = "40001";

    private final TypecheckEnv typecheckEnv;
    private String uri;
    private String dataSourceName;
    private final Properties props = new Properties();
    private String driverClass;
    boolean registered = false;
    boolean vertica = false;
    private Driver wrapperDriver;
    private boolean quoteStrings = false;
    private int storedProcReturnType = ORACLE_CURSOR_DATATYPE;
    private int timeout = JDBC_TIMEOUT_DEFAULT;
    private long queryTimeoutMs = JDBC_QUERY_TIMEOUT_DEFAULT;
    private long batchTimeout = JDBC_BATCH_TIMEOUT_DEFAULT;
    private Integer fetchSize;
    /**
     * A batch size of zero means no batching.
     */
    private int batchSize = JDBC_BATCH_SIZE_DEFAULT;
    private final ArrayList<String> retrySQLStates = new ArrayList<>();
    private final Map<Integer, String> zeroOverrides =  new HashMap<>();
    /**
     * Zero means pooled connections never expire from idleness.
     */
    private long idleTimeout = 0;
    private boolean attemptTransactionIsolation = true;

    private final ArrayList<Pattern> reconnectRegexp = new ArrayList<>();
    private final ArrayList<Pattern> dontReconnectRegexp = new ArrayList<>();
    private int numReconnectAttempts = JDBC_NO_RECONNECT;
    private int numTypecheckReconnectAttempts = JDBC_DEFAULT_TYPECHECK_RECONNECT;
    private long reconnectSleep = JDBC_DEFAULT_RECONNECT_SLEEP;
    private boolean shareConnections;
    private boolean useConnectionPool;
    private int maximumPooledConnections;
    private int minimumPooledConnections;
    private int initialPooledConnections;
    /**
     * Zero means wait with no limit for a pooled connection.
     */
    private int connectionWaitTimeoutMs = JDBC_CONNECTION_WAIT_TIMEOUT_DEFAULT;
    private JDBCDataSource.TransactionBoundary transactionBoundary = JDBCDataSource.TransactionBoundary.OPERATION;
    private RuntimeEnv runtimeEnv;

    /**
     * This list holds every connection opened through actuallyGetConnection. Pool code reads and
     * updates it under synchronized (connections).
     */
    private final List<Connection> connections = new ArrayList<>();
    private Lock m_sharedConnectionLock = new ReentrantLock();

    // Lifecycle management of the connection pool
    private volatile boolean m_poolStarted;
    private Object m_lifecycleLock = new Object();

    // The number of connection that are in the process of being opened, but not yet available to use
    private int m_numberPendingConnections = 0;
    // A thread-safe deque of available connection
    private LinkedBlockingDeque<PooledConnection> m_availableConnections = new LinkedBlockingDeque<>();
    // A list of connections bound to parallel region transactions
    private LinkedBlockingDeque<Connection> m_transactionConnections = new LinkedBlockingDeque<>();

    /**
     * Entries exist only for connections opened for the pool, and are removed when such a
     * connection is released.
     */
    private ConcurrentHashMap<Connection, StatementCache> m_statementCaches =
        new ConcurrentHashMap<>();

    private ConnectionManagerThread m_expiredConnectionThread;
    private boolean m_whiteboxIsServer = false;

    /**
     * Construct a list of {@link DataSourceInfoImpl} objects from the given LiveConfig root object.
     * The object may have a JDBCDataSourceGroup, which has
     * a single map property {@code jdbcDataSources}, which itself contains multiple
     * JDBC data source configurations, each identified by its key in the map.
     * It may also have a JDBCDataSource.
     * Each of the JDBC data source configurations is converted into a {@code DataSourceInfoImpl}
     * object and added to the list.
     *
     * @param env the Typecheck environment being used in this run
     * @param config the Config object from which to extract the data source configurations
     * @throws StreamBaseException
     */
    static List<DataSourceInfoImpl> getDataSourcesFromConfig(TypecheckEnv env, Config config)
        throws StreamBaseException
    {
        // The map may not be defined if the list of configured jdbc data sources is empty
        final List<DataSourceInfoImpl> dataSourceList = new ArrayList<DataSourceInfoImpl>();
        // Group map entries come first in the result, and the older single data source, if
        // present, is appended after them.
        if (config.hasPath(JDBCDATASOURCEGROUP_PATH)) {
            final Map<String, ConfigValue> dataSourceMap = HOCONHelpers.getMap(config, JDBCDataSourceGroup.class,
                                                                               JDBCDATASOURCES_MAP_PATH);
            // The map may be missing even when the group itself exists. In that case, no sources
            // are added from it.
            if (dataSourceMap != null) {
                for (Map.Entry<String, ConfigValue> ent : dataSourceMap.entrySet())
                {
                    DataSourceInfoImpl dsi = new DataSourceInfoImpl(env, ent.getKey(), ent.getValue());
                    dataSourceList.add(dsi);
                }
            }
        }

        // Backwards compatibility for JDBC data sources defined in the sbconf file
        if (config.hasPath(JDBCDATASOURCE_PATH)) {
            DataSourceInfoImpl dsi = new DataSourceInfoImpl(env, config);
            dataSourceList.add(dsi);
        }
        return dataSourceList;
    }

    DataSourceInfoImpl (TypecheckEnv env, Element elt) throws StreamBaseException {
        typecheckEnv = env;
        boolean quoteStringsSet = false;

        dataSourceName = elt.getAttribute("name");  // Note: empty names OK;
        _LOGGER.debug("found data-source \"{}\"", dataSourceName);
        if (!Util.isValidIdentifier(dataSourceName)) {
            throw new StreamBaseException(MessageFormat.format(
                "Invalid data-source name \"{0}\"", dataSourceName));
        }

        for (Node c = elt.getFirstChild() ; c != null ; c = c.getNextSibling()) {
            if (!(c instanceof Element)) {
                continue;
            }
            Element celt = (Element) c;
            String tagname = celt.getTagName();
            String value = celt.getAttribute("value");

            if ("uri".equals(tagname)) {
                if (uri != null) {
                    throw new StreamBaseException("Conf file can only have 1 <uri> tag per jdbc data-source");
                }
                uri = value;
                if (uri.startsWith("jdbc:vertica:")) {
                    vertica = true;
                    // for vertica, quote strings by default
                    if (! quoteStringsSet) {
                        quoteStrings = true;
                    }
                }
            } else if ("driver".equals(tagname)) {
                if (driverClass != null) {
                    throw new StreamBaseException("Conf file can only have 1 <driver> tag per jdbc data-source");
                }
                driverClass = value;
            } else if ("param".equals(tagname)) {
                String pname = celt.getAttribute("name");
                try {
                    if (JDBC_TIMEOUT_PARAM.equals(pname)) {
                        timeout = Integer.parseInt(value);
                    } else if (JDBC_QUERY_TIMEOUT_PARAM.equals(pname)) {
                        queryTimeoutMs = Integer.parseInt(value);
                    } else if (JDBC_FETCH_SIZE_PARAM.equals(pname)) {
                        fetchSize = Integer.valueOf(value);
                    } else if (JDBC_BATCH_SIZE_PARAM.equals(pname)) {
                        batchSize = Integer.parseInt(value);
                    } else if (JDBC_BATCH_TIMEOUT_MS.equals(pname)) {
                        batchTimeout = Long.parseLong(value);
                    } else if (JDBC_RETRY_SQLSTATE_PARAM.equals(pname)) {
                        // Duplicate SQLSTATE values are listed only once.
                        if (!retrySQLStates.contains(value)) {
                            retrySQLStates.add(value);
                        }
                    } else if (JDBC_SHARE_CONNECTION_PARAM.equals(pname)) {
                        shareConnections = Boolean.valueOf(value);
                    } else if (JDBC_USE_CONNECTION_POOL_PARAM.equals(pname)) {
                        useConnectionPool = Boolean.valueOf(value);
                    } else if (JDBC_MAXIMUM_CONNECTIONS_PARAM.equals(pname)) {
                        maximumPooledConnections = Integer.parseInt(value);
                    } else if (JDBC_MINIMUM_CONNECTIONS_PARAM.equals(pname)) {
                        minimumPooledConnections = Integer.parseInt(value);
                    } else if (JDBC_INITIAL_CONNECTIONS_PARAM.equals(pname)) {
                        initialPooledConnections = Integer.parseInt(value);
                    } else if (JDBC_CONNECTION_WAIT_TIMEOUT_PARAM.equals(pname)) {
                        connectionWaitTimeoutMs = Integer.parseInt(value);
                    } else if (JDBC_TRANSACTION_BOUNDARY_PARAM.equals(pname)) {
                        try {
                            transactionBoundary = JDBCDataSource.TransactionBoundary.valueOf(value);
                        } catch (IllegalArgumentException e) {
                            List<String> enumValues = new ArrayList<>();
                            for (JDBCDataSource.TransactionBoundary enumValue : JDBCDataSource.TransactionBoundary.values()) {
                                enumValues.add(enumValue.toString());
                            }
                            throw new StreamBaseException(MessageFormat.format(
                                "Invalid value \"{0}\" for parameter {1}.  " +
                                "Should be one of [{2}]", value, pname,
                                String.join(",", enumValues)));
                        }
                    } else if (JDBC_QUOTE_STRINGS_PARAM.equals(pname)) {
                        quoteStrings = Boolean.valueOf(value);
                        quoteStringsSet = true;
                    } else if (JDBC_RECONNECT_REGEXP.equals(pname)) {
                        reconnectRegexp.add(Pattern.compile(value));
                    } else if (JDBC_DONT_RECONNECT_REGEXP.equals(pname)) {
                        dontReconnectRegexp.add(Pattern.compile(value));
                    } else if (JDBC_RECONNECT_NUM.equals(pname)) {
                        numReconnectAttempts = Integer.parseInt(value);
                    } else if (JDBC_TYPECHECK_RECONECT_NUM.equals(pname)) {
                        numTypecheckReconnectAttempts = Integer.parseInt(value);
                    } else if (JDBC_RECONNECT_SLEEP.equals(pname)) {
                        reconnectSleep = Long.parseLong(value);
                    } else if (JDBC_STORED_PROC_RETURN_TYPE.equals(pname)) {
                        storedProcReturnType = Integer.parseInt(value);
                    } else if (JDBC_CONNECTION_TIMEOUT.equals(pname)) {
                        idleTimeout = Integer.parseInt(value);
                    } else if (JDBC_ZERO_VALUE_PARAM.equals(pname)) {
                        // Each zero-value param supplies its own index attribute. A repeated index
                        // replaces the earlier value.
                        Integer index = new Integer(celt.getAttribute(INDEX_KEY));
                        _LOGGER.debug("{} index={} value={}", JDBC_ZERO_VALUE_PARAM, index, value);
                        zeroOverrides.put(index, value);
                    } else if (JDBC_ATTEMPT_TRANSACTION_ISOLATION.equals(pname)) {
                        attemptTransactionIsolation = Boolean.parseBoolean(value);
                    } else {
                        _LOGGER.trace("jdbc data-source param: {} = {}", pname, value);
                        // Any param name not recognised here is passed through unchanged as a
                        // driver connection property.
                        props.setProperty(pname, value);
                    }
                } catch (NumberFormatException e) {
                    // All numeric params are parsed inside this try block, so any bad number is
                    // reported against the name of the param that held it.
                    throw new StreamBaseException(MessageFormat.format(
                        "Invalid number format \"{0}\" for parameter {1}", value, pname));
                }
            } else {
                throw new StreamBaseException(
                    "Illegal tag in jdbc data-source sbconf section: " + tagname);
            }

            _LOGGER.debug("jdbc data-source; name: {} tag: {} value: {} timeout: {} fetchSize: {} batchSize: {} retrySQLStates: {} attemptTransactionIsolation: {}",
                          dataSourceName, tagname, value, timeout, fetchSize, batchSize, retrySQLStates, attemptTransactionIsolation);
        }

        if (uri == null) {
            throw new StreamBaseException(MessageFormat.format(
                "required tag <uri> missing from jdbc data-source {0}", dataSourceName));
        }
        if (driverClass == null) {
            throw new StreamBaseException(MessageFormat.format(
                "required tag <driver> missing from jdbc data-source {0}", dataSourceName));
        }
        // Sharing one connection and pooling connections are mutually exclusive, because
        // getConnection checks sharing first.
        if (shareConnections && useConnectionPool) {
            throw new StreamBaseException(MessageFormat.format(
                "Only one of {0} and {1} can be set to true", JDBC_SHARE_CONNECTION_PARAM, JDBC_USE_CONNECTION_POOL_PARAM));
        }
        // A parallel-region boundary requires the pool, because the transaction's connection is
        // taken from it.
        if (transactionBoundary == JDBCDataSource.TransactionBoundary.PARALLEL_REGION
            && !useConnectionPool) {
            throw new StreamBaseException(MessageFormat.format(
                "{0} cannot be set to {1} when {2} is set to false",
                JDBC_TRANSACTION_BOUNDARY_PARAM, transactionBoundary, JDBC_USE_CONNECTION_POOL_PARAM));
        }
        // The parallel-region boundary cannot be combined with batching. Any batch size other than
        // zero is rejected.
        if (transactionBoundary == JDBCDataSource.TransactionBoundary.PARALLEL_REGION
            && batchSize != JDBC_BATCH_SIZE_DEFAULT) {
            throw new StreamBaseException(MessageFormat.format(
                "{0} cannot be set to {1} when batching is enabled",
                JDBC_TRANSACTION_BOUNDARY_PARAM, transactionBoundary));
        }
        // With no reconnect patterns configured, every error is reconnectable unless a
        // do-not-reconnect pattern matches it.
        if (reconnectRegexp.size() == 0) {
            // If nothing in one or the other (regexp, dont reconnect regexp)
            // then we assume we should reconnect on everything
            reconnectRegexp.add(Pattern.compile(".*"));
        }
    }

    DataSourceInfoImpl(TypecheckEnv env, String dataSourceName, ConfigValue dataSourceConfigValue)
        throws StreamBaseException
    {
        this.typecheckEnv = env;
        this.dataSourceName = dataSourceName;
        // Entries from the data-source map use their map key as the name, and their fields are
        // read with an empty prefix.
        Config dataSourceConfig = HOCONHelpers.asConfig(dataSourceConfigValue,
                                                        JDBCDATASOURCES_MAP_PATH + "." + dataSourceName);
        initDataSourceInfoImpl(dataSourceConfig, "");
    }

    DataSourceInfoImpl(TypecheckEnv env, Config dataSource) throws StreamBaseException
    {
        this.typecheckEnv = env;
        if ((dataSourceName = HOCONHelpers.getString(dataSource, NAME_PATH)) != null) {
            _LOGGER.debug("found data-source \"{}\"", dataSourceName);
            // The older single-source layout keeps its fields under configuration.JDBCDataSource,
            // so that path is used as the prefix.
            initDataSourceInfoImpl(dataSource, JDBCDATASOURCE_PATH + ".");
        } else {
            throw new StreamBaseException(MessageFormat.format("internal error: data source is missing required {0} property", NAME_PATH));
        }
    }

    private void initDataSourceInfoImpl(Config dataSource, String fieldPrefix) throws StreamBaseException
    {
        boolean quoteStringsSet = false;

        if ((uri = HOCONHelpers.getString(dataSource, JDBCDataSource.class, fieldPrefix + URL_PATH)) != null) {
            // The URI, user name, password and extra driver arguments may be stored encrypted, so
            // each is passed through maybeDecipher.
            uri = maybeDecipher(uri);
            if (uri.startsWith("jdbc:vertica:")) {
                vertica = true;
                // for vertica, quote strings by default
                if (! quoteStringsSet) {
                    quoteStrings = true;
                }
            }
        } else {
            throw new StreamBaseException(MessageFormat.format(
                "internal error: data source {0} is missing required {1} property", dataSourceName, fieldPrefix + URL_PATH));
        }
        if ((driverClass = HOCONHelpers.getString(dataSource, JDBCDataSource.class, fieldPrefix + DRIVER_PATH)) == null) {
            throw new StreamBaseException(MessageFormat.format(
                "internal error: data source {0} is missing required {1} property", dataSourceName, fieldPrefix + DRIVER_PATH));
        }
        Integer intValue;
        if ((intValue = HOCONHelpers.getInt(dataSource, JDBCDataSource.class, fieldPrefix + OPERATION_TIMEOUT_PATH)) != null) {
            timeout = intValue;
        }
        if ((intValue = HOCONHelpers.getInt(dataSource, JDBCDataSource.class, fieldPrefix + QUERY_TIMEOUT_PATH)) != null) {
            queryTimeoutMs = intValue;
        }
        if ((intValue = HOCONHelpers.getInt(dataSource, JDBCDataSource.class, fieldPrefix + FETCH_SIZE_PATH)) != null) {
            fetchSize = intValue;
        }
        if ((intValue = HOCONHelpers.getInt(dataSource, JDBCDataSource.class, fieldPrefix + OPERATION_BATCH_SIZE_PATH)) != null) {
            batchSize = intValue;
        }
        Long longValue;
        if ((longValue = HOCONHelpers.getLong(dataSource, JDBCDataSource.class, fieldPrefix + BATCH_TIMEOUT_PATH)) != null) {
            batchTimeout = longValue;
        }
        List<String> stringListValue;
        if ((stringListValue = HOCONHelpers.getStringList(dataSource, JDBCDataSource.class,
                                                          fieldPrefix + RETRY_SQL_STATE_PATH)) != null) {
            for (String retry : stringListValue) {
                retrySQLStates.add(retry);
            }
        }
        Boolean booleanValue;
        if ((booleanValue = HOCONHelpers.getBoolean(dataSource, JDBCDataSource.class,
                                                    fieldPrefix + SHARE_CONNECTION_PATH)) != null) {
            shareConnections = booleanValue;
        }
        if ((booleanValue = HOCONHelpers.getBoolean(dataSource, JDBCDataSource.class,
                                                    fieldPrefix + USE_CONNECTION_POOL_PATH)) != null) {
            useConnectionPool = booleanValue;
        }
        if ((intValue = HOCONHelpers.getInt(dataSource, JDBCDataSource.class,
                                            fieldPrefix + MAX_CONNECTIONS_PATH)) != null) {
            maximumPooledConnections = intValue;
        }
        if ((intValue = HOCONHelpers.getInt(dataSource, JDBCDataSource.class,
                                            fieldPrefix + MIN_CONNECTIONS_PATH)) != null) {
            minimumPooledConnections = intValue;
        }
        if ((intValue = HOCONHelpers.getInt(dataSource, JDBCDataSource.class,
                                            fieldPrefix + INITIAL_CONNECTIONS_PATH)) != null) {
            initialPooledConnections = intValue;
        }
        if ((intValue = HOCONHelpers.getInt(dataSource, JDBCDataSource.class,
                                            fieldPrefix + CONNECTION_WAIT_PATH)) != null) {
            connectionWaitTimeoutMs = intValue;
        }
        JDBCDataSource.TransactionBoundary transactionBoundary;
        if ((transactionBoundary = HOCONHelpers.getTransactionBoundaryEnum(dataSource, JDBCDataSource.class,
                                                                           fieldPrefix + TRANSACTION_BOUNDARY_PATH)) != null) {
            this.transactionBoundary = transactionBoundary;
        }
        if ((booleanValue = HOCONHelpers.getBoolean(dataSource, JDBCDataSource.class,
                                                    fieldPrefix + ATTEMPT_TRANSACTION_ISOLATION_PATH)) != null) {
            attemptTransactionIsolation = booleanValue;
        }
        if ((booleanValue = HOCONHelpers.getBoolean(dataSource, JDBCDataSource.class,
                                                    fieldPrefix + QUOTE_STRINGS_PATH)) != null) {
            quoteStrings = booleanValue;
            quoteStringsSet = true;
        }
        List<? extends Config> objectListValue;
        if ((objectListValue = HOCONHelpers.getConfigList(dataSource, JDBCDataSource.class,
                                                          fieldPrefix + ZERO_VALUES_PATH)) != null) {
            for (Config config : objectListValue) {
                String stringValue;
                // A zero-value entry is used only when both its index and its value are present.
                // Otherwise it is skipped without an error.
                if ((intValue = HOCONHelpers.getInt(config, ZeroValue.class, INDEX_KEY)) != null
                    && (stringValue = HOCONHelpers.getString(config, ZeroValue.class, VALUE_KEY)) != null) {
                    zeroOverrides.put(intValue, stringValue);
                }
            }
        }
        if ((stringListValue = HOCONHelpers.getStringList(dataSource, JDBCDataSource.class,
                                                          fieldPrefix + RECONNECT_REGEXPS_PATH)) != null) {
            for (String regexp : stringListValue) {
                reconnectRegexp.add(Pattern.compile(regexp));
            }
        }
        if ((stringListValue = HOCONHelpers.getStringList(dataSource, JDBCDataSource.class,
                                                          fieldPrefix + DONT_RECONNECT_REGEXPS_PATH)) != null) {
            for (String regexp : stringListValue) {
                dontReconnectRegexp.add(Pattern.compile(regexp));
            }
        }
        if ((intValue = HOCONHelpers.getInt(dataSource, JDBCDataSource.class, fieldPrefix + MAX_RECONNECT_ATTEMPTS_PATH)) != null) {
            numReconnectAttempts = intValue;
        }
        if ((intValue = HOCONHelpers.getInt(dataSource, JDBCDataSource.class, fieldPrefix + MAX_TYPECHECK_RECONNECT_ATTEMPTS_PATH)) != null) {
            numTypecheckReconnectAttempts = intValue;
        }
        if ((longValue = HOCONHelpers.getLong(dataSource, JDBCDataSource.class, fieldPrefix + RECONNECT_SLEEP_PATH)) != null) {
            reconnectSleep = longValue;
        }
        if ((intValue = HOCONHelpers.getInt(dataSource, JDBCDataSource.class, fieldPrefix + CONNECTION_TIMEOUT_PATH)) != null) {
            idleTimeout = intValue;
        }
        // The same boundary rules as the XML form apply here. A parallel-region boundary needs
        // pooling and a batch size of zero.
        if (this.transactionBoundary == JDBCDataSource.TransactionBoundary.PARALLEL_REGION && !useConnectionPool) {
            throw new StreamBaseException(MessageFormat.format(
                "{0} cannot be set to {1} when {2} is set to false",
                TRANSACTION_BOUNDARY_PATH, this.transactionBoundary, USE_CONNECTION_POOL_PATH));
        }
        if (this.transactionBoundary == JDBCDataSource.TransactionBoundary.PARALLEL_REGION && batchSize != 0) {
            throw new StreamBaseException(MessageFormat.format(
                "{0} cannot be set to {1} when batching is enabled",
                TRANSACTION_BOUNDARY_PATH, this.transactionBoundary));
        }
        String stringValue;
        if ((stringValue = HOCONHelpers.getString(dataSource, JDBCDataSource.class, fieldPrefix + USER_PATH)) != null) {
            props.setProperty(JDBC_USER_PROPERTY, maybeDecipher(stringValue));
        }
        if ((stringValue = HOCONHelpers.getString(dataSource, JDBCDataSource.class, fieldPrefix + PASSWORD_PATH)) != null) {
            String value = stringValue;
            value = maybeDecipher(value);
            props.setProperty(JDBC_PASSWORD_PROPERTY, maybeDecipher(value));
        }
        Map<String, ConfigValue> mapValue;
        if ((mapValue = HOCONHelpers.getMap(dataSource, JDBCDataSource.class, fieldPrefix + ADDITIONAL_DRIVER_ARGS_PATH)) != null) {
            for (Map.Entry<String, ConfigValue> ent : mapValue.entrySet()) {
                String paramName = ent.getKey();
                String paramValue = HOCONHelpers.asString(ent.getValue(),
                                                          fieldPrefix + ADDITIONAL_DRIVER_ARGS_PATH + "." + ent.getKey());
                _LOGGER.trace("jdbc data-source param: {} = {}", paramName, paramValue);
                // Extra driver arguments go straight into the connection properties, after the
                // named user and password. An extra argument with the same key replaces them.
                props.setProperty(paramName, maybeDecipher(paramValue));
            }
        }

        if (reconnectRegexp.size() == 0) {
            // If nothing in one or the other (regexp, dont reconnect regexp)
            // then we assume we should reconnect on everything
            reconnectRegexp.add(Pattern.compile(".*"));
        }
    }

    /**
     * If the given String represents an encrypted Master Key EnVision secure value
     * attempt decryption, otherwise return the string itself.
     *
     * @param s String value to decrypt if needed
     * @return value either deciphered or decrypted as appropriate
     * */
    private String maybeDecipher(String s) {
        try {
            return MasterSecretManager.getInstance().decryptIfNeeded(s);
        } catch (SecurityRuntimeException sre) {
            _LOGGER.debug("Decryption error", sre);
            return s;
        }
    }

    /**
     * @return the JDBC URI of this data source
     */
    @Override
    public String getURI() {
        return uri;
    }

    /**
     * @return the java.util.Properties object of this data source
     */
    @Override
    public Properties getProperties() {
        return props;
    }

    /**
     * @return the driver class name of this data source
     */
    @Override
    public String getDriverClass() {
        return driverClass;
    }

    /**
     * @return the timeout of this data source
     */
    @Override
    public int getTimeout() {
        return timeout;
    }

    /**
     * @return the query timeout of this data source
     */
    @Override
    public long getQueryTimeoutMs() {
        return queryTimeoutMs;
    }

    /**
     * @return the data source name
     */
    @Override
    public String getDataSourceName()
    {
        return dataSourceName;
    }

    /**
     * @return the fetch size of this data source
     */
    @Override
    public Integer getFetchSize() {
        return fetchSize;
    }

    /**
     * @return the batch size of this data source
     */
    @Override
    public int getBatchSize()
    {
        return batchSize;
    }

    @Override
    public long getBatchTimeout()
    {
        return batchTimeout;
    }

    /**
     * @return the list of SQLStates causing a retry
     */
    @Override
    public List<String> getRetrySQLStates() {
        // With the parallel-region boundary, the deadlock SQLSTATE is always added to the retry
        // list. The contains check keeps this to one entry, and the change lands in the list that
        // is returned.
        if (useRuntimeTransactionBoundary() && !retrySQLStates.contains(DEADLOCK_SQLSTATE)) {
            retrySQLStates.add(DEADLOCK_SQLSTATE);
        }
        return retrySQLStates;
    }

    @Override
    public boolean shareConnections() {
        return shareConnections;
    }

    @Override
    public boolean poolConnections() {
        return useConnectionPool;
    }

    /**
     * @return whether aggregate and receive strings should be quoted
     */
    @Override
    public boolean quoteStrings() {
        return quoteStrings;
    }

    @Override
    public int getMaximumPooledConnections() {
        return maximumPooledConnections;
    }

    @Override
    public int getMinimumPooledConnections() {
        return minimumPooledConnections;
    }

    @Override
    public int getInitialPooledConnections() {
        return initialPooledConnections;
    }

    @Override
    public int getConnectionWaitTimeoutMilliseconds() {
        return connectionWaitTimeoutMs;
    }

    @Override
    public boolean useRuntimeTransactionBoundary() {
        return transactionBoundary == JDBCDataSource.TransactionBoundary.PARALLEL_REGION;
    }

    /**
     * @return the stored procedure return parameter type
     */
    @Override
    public int storedProcReturnType() {
        return storedProcReturnType;
    }

    /**
     * @return the zeroOverrides map
     */
    @SuppressWarnings("rawtypes")
    @Override
    public Map getZeroOverrides()
    {
        return zeroOverrides;
    }

    /**
     * @return whether this data source uses vertica.  This is used to disable enqueue batching when using vertica streams
     * note: this is necessary as vertica does not allow the use of prepared statements in combination with the
     * optimizer
     */
    @Override
    public boolean isVertica() {
        return vertica;
    }

    @Override
    public Connection getConnection() throws StreamBaseException {
        return getConnection(numReconnectAttempts());
    }

    @Override
    public Connection getConnection(int numReconnectAttempts) throws StreamBaseException
    {
        Connection ret = null;
        if (shareConnections) {
            // Share just one connection among all of the operators
            // that have the same data source name.
            ret = getSharedConnection(numReconnectAttempts);
        } else if (useConnectionPool) {
            // Inside a parallel-region transaction, the connection bound to that transaction is
            // used instead of a fresh one from the pool.
            if (useRuntimeTransactionBoundary() && inRuntimeTransaction()) {
                ret = getTransactionConnection();
            } else {
                ret = getPooledConnection(numReconnectAttempts);
            }
        }

        //no shared or pooled connection available, return a new connection.
        if (ret == null) {
            ret = actuallyGetConnectionWithReconnect(numReconnectAttempts);
        }

        return ret;
    }

    /**
     * In a parallel-region transaction, every operator on this data source uses one connection.
     * The first request binds a pooled connection to the transaction state, and later requests
     * reuse it.
     */
    private Connection getTransactionConnection()
        throws StreamBaseException
    {

        Connection conn = null;
        RuntimeTransactionState txnState = getRuntimeTransactionState();
        Optional<Connection> optionalConn = txnState.getConnection();
        if (optionalConn.isPresent()) {
            _LOGGER.debug("getTransactionConnection: use bound connection");
            conn = optionalConn.get();
        } else {
            _LOGGER.debug("getTransactionConnection: get new connection from pool");
            conn = getPooledConnection(numReconnectAttempts);
            txnState.setConnection(this, conn);
            // Recording the connection here makes releaseConnection keep it out of the pool until
            // the transaction completes.
            m_transactionConnections.add(conn);
        }
        return conn;
    }

    @Override
    public List<Connection> getOpenConnections()
    {
        return connections;
    }
    private Connection getSharedConnection(int numReconnectAttempts) throws StreamBaseException
    {
        assert shareConnections;
        // The lock makes sure that only one thread opens the shared connection, and that no other
        // thread sees a half-replaced one.
        m_sharedConnectionLock.lock();
        try {
            // If we've already made a connection, go ahead and use that one
            // unless it's no longer valid
            if (!connections.isEmpty()) {
                if (isValid(connections.get(0))) {
                    return connections.get(0);
                }
                connections.clear();
            }

            return actuallyGetConnectionWithReconnect(numReconnectAttempts);
        } finally {
            m_sharedConnectionLock.unlock();
        }
     }

    /**
     * Validate connection to make sure that it is still open
     *
     * @param conn connection to validate
     *
     * @return true if the connection is open, false otherwise
     *
     */
    @Override
    public boolean isValid(final Connection conn)
    {
        // A null connection is reported as invalid rather than raising an error.
        if(conn == null) {
            return false;
        }
        /*
         * Some drivers can get stuck in JNI code if a connection goes down while
         * in the driver. Using a thread to call the driver works around this
         * problem for the sybase jdbc driver.
         */
        if ((conn.getClass().getName().endsWith(".SybConnection"))&&
                (CompilerProperties.getInstance().JDBC.TIMEOUT_CONN_IS_CLOSED_MS!=0) &&
                (runtimeEnv != null)) {
            final Future<Boolean> future = runtimeEnv.getExecutorService().submit(
                    new Callable<Boolean>(){
                        @Override
                        public Boolean call() throws Exception {
                            return checkClosed(conn);
                        }
                    });
            try {
                return future.get(CompilerProperties.getInstance().JDBC.TIMEOUT_CONN_IS_CLOSED_MS,
                    TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                _LOGGER.warn("Timed out trying to close the connection ",e);
                // A timed-out, failed or interrupted check all count as an invalid connection.
                return false;
            } catch (ExecutionException e) {
                _LOGGER.debug("Failure trying to close the connection",e.getCause());
                return false;
            } catch (InterruptedException e){
                return false;
            }
        }
        return checkClosed(conn);
    }

  // Calling isClosed alone is not enough to detect some unusable connections,
  // so we check both isClosed and getTransactionIsolation to make sure
  // the connection is still there.
    private boolean checkClosed(Connection conn) {
        try {
            if(conn.isClosed())  {
                   return false;
            } else {
                // This line should not be necessary, it helps the tests
                // in dealing with expected failures
                conn.getTransactionIsolation();
            }
        }catch(SQLException e){
            return false;
        }catch(NullPointerException e) {
          // We need to catch this error if we try to validate a connection
          // for a statement that is stale. De-validate the place and move on
          // to try a different one
          return false;
        }
        return true;
    }

    @Override
    public void releaseConnection(Connection connection) {
      if (useConnectionPool) {
            // A connection bound to a running transaction is not pooled on release. It stays with
            // the transaction until commit. Unpooled, unshared connections are closed outright.
            // Shared ones stay open.
            if (!isBoundToTransaction(connection)) {
                returnConnectionToPool(connection);
            } else {
                _LOGGER.debug("releaseConnection did not return connection {} to the pool, connection will be returned at transaction commit.",
                              connection);
            }
        } else if (!shareConnections) {
            actuallyReleaseConnection(connection);
        }
    }
/*
 * Returns true if the connection is bound to a runtime tranaction boundary
 * and false if not.
 */
    boolean isBoundToTransaction(Connection conn) {
        return m_transactionConnections.contains(conn);
    }
    @Override
    public void actuallyReleaseConnection(Connection connection) {
        if (connection != null) {
            // The connection is removed from every pool structure before it is closed, so no other
            // path can hand it out again. Its cached statements are closed ahead of the connection
            // itself.
            m_availableConnections.remove(connection);
            StatementCache stmtCache = m_statementCaches.remove(connection);
            if (stmtCache != null) {
                stmtCache.clear();
            }
            _LOGGER.debug("Releasing connection {}", connection);
            m_transactionConnections.remove(connection);
            Util.close(connection);
            synchronized (connections)
            {
                connections.remove(connection);
            }
            _LOGGER.debug("Connection count: {}", connections.size());
        }
    }

    @Override
    public void actuallyReleaseConnectionAtTransactionComplete(Connection connection)
    {
        RuntimeTransactionState txnState = getRuntimeTransactionState();
        Optional<Connection> transactionConn = txnState.getConnection();
        // This only acts when the given connection is the one bound to the current transaction's
        // state. Any other connection is left alone.
        if (transactionConn.isPresent() && transactionConn.get() == connection) {
            txnState.closeConnectionAtTransactionComplete();
        }
    }

    /*
     * Gets a statement, recycled from the connection's cache if it has one
     */
    @Override
    public Statement getStatement(Connection connection)
        throws SQLException {
         Statement stmt = null;
         StatementCache stmtCache = m_statementCaches.get(connection);

        if (stmtCache != null) {
            stmt = stmtCache.getStatement();
            // The query timeout is given in milliseconds but JDBC takes whole seconds, so it is
            // rounded up. For example, 1500 ms becomes 2 s and 0 stays 0, which JDBC treats as no
            // limit.
            stmt.setQueryTimeout((int) Math.ceil(getQueryTimeoutMs() / 1000.0));
        } else {
            stmt = connection.createStatement();
        }
         return stmt;
     }

    /*
     * Get the cached prepared statement
     *
     * @param connection
     * @param sql
     * @return
     * @throws SQLException
     */
    @Override
    public PreparedStatement getPreparedStatement(Connection connection,
        String sql) throws SQLException {
        PreparedStatement stmt = null;
        StatementCache stmtCache = m_statementCaches.get(connection);

        if (stmtCache != null) {
            stmt = stmtCache.getPreparedStatement(sql);
            stmt.setQueryTimeout((int) Math.ceil(getQueryTimeoutMs() / 1000.0));
        } else {
            stmt = connection.prepareStatement(sql);
        }
        return stmt;
    }

    /*
     * Attempts to release the given statement
     */
    @Override
    public void releaseStatement(Connection connection,
                                 Statement stmt, String sql) {
        StatementCache stmtCache = m_statementCaches.get(connection);

        if (stmtCache != null && stmt != null) {
            // CallableStatement is a subtype of PreparedStatement, so it must be tested first.
            // Otherwise callables would be filed in the prepared-statement cache.
            if (stmt instanceof CallableStatement) {
                CallableStatement cStmt = (CallableStatement)stmt;
                assert (cStmt != null);
                stmtCache.releaseCallableStatement(sql, cStmt);
            } else if (stmt instanceof PreparedStatement) {
                PreparedStatement pStmt = (PreparedStatement)stmt;
                assert (pStmt != null);
                stmtCache.releasePreparedStatement(sql, pStmt);
            } else {
                stmtCache.releaseStatement(stmt);
            }
        } else if (stmt != null) {
            // Without a cache, the statement is closed at once instead of being kept.
            Util.close(stmt);
        }
    }

    /*
     * If the connection is pooled, release the statement
     * and return true, otherwise return false.
     *
     */
    @Override
    public boolean releaseIfPooled(Connection connection,
                                   Statement stmt, String sql) {
        if (useConnectionPool) {
            releaseStatement(connection, stmt, sql);
            releaseConnection(connection);
        }
        return useConnectionPool;
    }

    @Override
    public CallableStatement getCallableStatement(Connection connection, String sql) throws SQLException {
        CallableStatement stmt = null;
        StatementCache stmtCache = m_statementCaches.get(connection);
        if (stmtCache != null) {
            stmt = stmtCache.getCallableStatement(sql);
            stmt.setQueryTimeout((int) Math.ceil(getQueryTimeoutMs() / 1000.0));
        } else {
            stmt = connection.prepareCall(sql);
        }
        return stmt;
    }

    private Connection actuallyGetConnectionWithReconnect(int numReconnectAttempts) throws StreamBaseException
    {
          // Zero means exactly one attempt, with no sleep and no retry.
          if (numReconnectAttempts == JDBC_NO_RECONNECT) return actuallyGetConnection();

          StreamBaseException except = null;
          int i = 0;
          // -1 retries forever. A positive N makes N attempts, and each failure is followed by a
          // reconnectSleep pause, including the last one.
          while (numReconnectAttempts == JDBC_ALWAYS_RECONNECT || i < numReconnectAttempts)
          {
                try
                {
                      return actuallyGetConnection();
                }
                catch (StreamBaseException e)
                {
                      // The first failure is the one rethrown, because it usually carries the
                      // original cause rather than a later side effect.
                      if (except == null) except = e;
                      _LOGGER.error("Exception while trying to establish JDBC connection, attempt {}: {}", i, e.getMessage(), e);
                      Util.sleep(reconnectSleep());
                }
                i++;
          }
          throw except;
    }

    private Connection actuallyGetConnection() throws StreamBaseException
    {
        _LOGGER.debug("data-source: {} uri: {} driver class: {}", dataSourceName, uri, driverClass);

        ensureRegistered();
        Connection c = null;
        try {
            c = getDatabaseConnecton();
            c.setAutoCommit(useAutocommit());
            synchronized (connections)
            {
                connections.add(c);
            }
            _LOGGER.debug("Established JDBC Connection to {}: {} count={}", uri, c, connections.size());
            return c;
        } catch (SQLException e) {
            _LOGGER.debug("SQLException while retrieving JDBC Connection", e);

            // A connection that opened but could not take its autocommit setting is closed before
            // the error is raised.
            Util.close(c);

            throw new StreamBaseException(MessageFormat.format(
                "SQLException while retrieving JDBC Connection: {0}", e.getMessage()));
        } catch (Throwable t) {
            Util.close(c);
            // Non-SQL failures are passed through DtmUtils.checkForTransactionException, and its
            // result becomes the cause of the wrapping exception.
            final Throwable cause = DtmUtils.checkForTransactionException(t);
            throw new StreamBaseException("Unexpected exception while retrieving JDBC Connection", cause);
        }
    }

    /**
     * Set auto commit on a connection based on whether transaction management is needed.
     *
     * @return boolean value intended for auto-commit.
     */
    boolean useAutocommit() {
        // Autocommit is turned off only inside an active runtime transaction with the
        // parallel-region boundary, so that the transaction controls the commit. Everywhere else,
        // statements commit on their own.
        return !useRuntimeTransactionBoundary() || !inRuntimeTransaction();
    }

    protected void ensureRegistered() throws StreamBaseException
    {
        /*
         * We can get the same driver on drivers that we "generate", and this
         * is an attempt to correctly register drivers with whatever
         * configuration of multiple data sources is available.
         * (1) At the very first getConnection() call
         * (2) At the first time a driver class is encountered we need to
         *      register it irrespective of whether the uri is loaded or not.
         * (3) For the alternate case, we need not bother as all connections
         *      to the same uri are allowed to the previously registered driver
         */
         // Skip over this step if already registered once.
        if (!registered) {
            try {
                // If some already registered driver accepts this URI, that driver is used, and
                // nothing is loaded.
                DriverManager.getDriver(uri); // throws exception if uri not registered
                registered = true;
            }
            catch (SQLException e) {}
        }

        if (!registered) {
            try {
                // The driver class is loaded dynamically through the typecheck env,
                // whose class loader is set up to allow for this.
                Class<?> c = typecheckEnv.loadClass(driverClass);
                // Any failure while loading, creating or registering the driver is reported as a
                // failure to load the driver class.
                Driver d = (Driver) c.newInstance();
                wrapperDriver = DriverFactory.makeDriver(d);
                DriverManager.registerDriver(wrapperDriver);
                _LOGGER.debug("Data source registered driver {} v {}.{} (instance {})",
                              driverClass,
                              d.getMajorVersion(),
                              d.getMinorVersion(),
                              wrapperDriver != null ? wrapperDriver.hashCode() : "null");
            }
            catch (Exception e) {
                throw new StreamBaseException("Unable to load JDBC Driver class " + driverClass, e);
            }
            // Once a driver is registered it is never loaded again for this instance, even if
            // later connections fail.
            registered = true;
        }
    }

    public void deregister() {
        if (registered) {
            try {
                // Only the wrapper this instance registered is removed. A driver found already
                // registered is left in place.
                DriverManager.deregisterDriver(wrapperDriver);
                if (_LOGGER.isDebugEnabled()) {
                    _LOGGER.debug("Data source deregistered driver {} (instance {})",
                                  driverClass,
                                  wrapperDriver != null ? wrapperDriver.hashCode() : null);
                }
                wrapperDriver = null;
            } catch (Exception e) {
                _LOGGER.warn("Exception during jdbc driver deregistration: {}", driverClass);
            }
        }
    }

    @Override
    public boolean isReconnectError(String message)
    {
        _LOGGER.debug("exception message is: {}", message);
        // Do-not-reconnect patterns are checked first and win over any reconnect match. Both lists
        // use find, so a pattern only has to match part of the message.
        for (Pattern pat : dontReconnectRegexp)
        {
              Matcher m = pat.matcher(message);
              _LOGGER.debug("Checking for nomatch pattern {}", pat);
              if (m.find()) return false;
        }
        for (Pattern pat : reconnectRegexp)
        {
              Matcher m = pat.matcher(message);
              _LOGGER.debug("Checking pattern {}", pat.toString());
              if (m.find()) return true;
        }
        // A message that matches no reconnect pattern is not treated as a reconnect error. The
        // constructors make sure the list always has ".*" as a fallback when nothing else is
        // configured.
        return false;
    }

    @Override
    public int numReconnectAttempts()
    {
        return numReconnectAttempts;
    }

    @Override
    public long reconnectSleep()
    {
          return reconnectSleep;
    }

    @Override
    public boolean canReconnect()
    {
        // -1, which means reconnect forever, counts as reconnectable. Only zero disables
        // reconnecting.
        return numReconnectAttempts != JDBC_NO_RECONNECT;
    }

    @Override
    public String getEncodedText()
    {
          final String DELIM = "; ";
          // For example: "dataSource=db1; batching=false; supportsPrepare=true".
          return Util.join(DELIM, new String[]
          {
                "dataSource=" + getDataSourceName(),
                "batching=" + (getBatchSize() > 0),
                "supportsPrepare=" + !isVertica()
          });
    }

    /**
     * This is the value, in milliseconds, that connections should time out after
     * 0 means connections don't time out.
     *
     * @return timeout in ms
     */
    @Override
    public long getIdleTimeout()
    {
        // A positive value also starts the idle-expiry thread when the pool starts.
        return idleTimeout;
    }

    @Override
    public int numTypecheckReconnectAttempts()
    {
          return numTypecheckReconnectAttempts;
    }

    /**
     * Called once when this DataSourceInfoImpl is being loaded.
     * The purpose is to make the RuntimeEnv available to this
     * DataSourceInfoImpl, so that assertions can be performed.
     * This information can be used to determine whether this is
     * the Kernel (or server) or if this is a Whitebox invocation.
     * As far as possible, certain unusual cases which might happen
     * in Whitebox should be tolerated and have usable behavior
     * compliant with user expectations.  The assertions can help to catch such
     * exceptional conditions.
     *
     * @param runtimeEnv the RuntimeEnv
     */
    public void setRuntimeEnv(RuntimeEnv runtimeEnv) {
        // The runtime environment may be set only once per instance.
        assert this.runtimeEnv == null;
        this.runtimeEnv = runtimeEnv;
    }

    /**
     * Getter for boolean to determine whether or not a transaction isolation statement should be executed for
     * statement if this value is true.  This is generally false for JBDC data sources that cannot support
     * the transaction isolation level that they are set to generally due to replication of that data
     * source.
     *
     * @return true unless an attempt to set transaction isolation level should be avoided in creating this statement
     */
    @Override
    public boolean attemptTransactionIsolation()
    {
        return attemptTransactionIsolation;
    }

    /**
     * Encapsulates fetching a connection to the JDBC data source from the DriverManager.
     *
     * @return the {@link Connection} object for the data source
     * @throws SQLException
     */
    protected Connection getDatabaseConnecton() throws SQLException {
        return DriverManager.getConnection(uri, props);
    }

    /**
     * For testing only.
     */
    protected void whiteboxSetIsServer(boolean value) {
        m_whiteboxIsServer = value;
    }

    protected boolean inRuntimeTransaction() {
        // Both checks are needed: a transaction context must exist before Transaction.isActive is
        // asked.
        return AbstractTransaction.transactionAvailable() &&
            Transaction.isActive();

    }

    protected RuntimeTransactionState getRuntimeTransactionState() {
        // Transaction state is looked up by data source name, so instances with the same name
        // share it.
        return RuntimeTransactionNotifier.getOrCreate(dataSourceName);
    }
    /**
     * Starts the connection pool, if it has not been started already.
     *
     */
    private void startPool() {
        if (m_poolStarted) {
            return;
        }
        // The flag is set before taking the lock, so later calls skip startup without locking.
        // cleanupPool clears it again, and a later start then registers another shutdown hook.
        m_poolStarted = true;

        synchronized (m_lifecycleLock) {
            /**
             * The connection pool thread is required when:
             *
             * 1. Initial pool connections are configured and this process is
             * the StreamBase Server (kernel).
             * 2. Idle connection expiration enabled
             */
            boolean createInitialConnections = false;
            // Initial connections are opened ahead of demand only in the server process, not in
            // Whitebox runs.
            if (initialPooledConnections > 0 && isServer()) {
                createInitialConnections = true;
            }

            // The manager thread is created at most once per start, and only if it has work to do.
            if ((idleTimeout > 0 || createInitialConnections) &&
                    (m_expiredConnectionThread == null)) {
                m_expiredConnectionThread = new ConnectionManagerThread(createInitialConnections);
                m_expiredConnectionThread.start();
            }

            _LOGGER.debug("Registering shutdown hook for data source {}", dataSourceName);
            Shutdown.addShutdownHook(new Thread(){
                @Override
                public void run() {
                    _LOGGER.debug("Running shutdown hook for data source {}", dataSourceName);
                    cleanupPool();
                }
            });
        }
    }

    /**
     * Cleans up the connection pool.
     *
     */
    void cleanupPool()
    {
        if(!m_poolStarted) {
            return;
        }

        synchronized (m_lifecycleLock) {
            // The manager thread is stopped first, so it does not open or return connections
            // during cleanup.
            if (m_expiredConnectionThread != null) {
                m_expiredConnectionThread.done();
            }

            // Idle entries are dropped first, so no caller can take one from the deque while it is
            // being closed.
            m_availableConnections.clear();

            // Close and release connections
            for (Connection connection : connections.toArray(new Connection[connections.size()])) {
                try {
                    actuallyReleaseConnection(connection);
                } catch (Exception e) {
                    _LOGGER.debug("Failure closing connection", e);
                    continue;
                }
            }
            m_poolStarted = false;
        }
    }

    /**
     * Returns true if this is the Streambase server or "kernel", false if it is whitebox.
     */
    private boolean isServer() {
        // The Whitebox override allows tests to behave like the server, for example when building
        // initial connections.
        return m_whiteboxIsServer ||
            ((runtimeEnv != null) && (runtimeEnv.getStreamBaseServer() != null));
    }

    /**
     * Primary method for getting a pooled connection.  If the pool is full, waits up to the
     * configured interval for a connection to be returned, or an exception is thrown.
     *
     * @throws StreamBaseException
     */
    private Connection getPooledConnection(int numReconnectAttempts) throws StreamBaseException {
        assert useConnectionPool;

        // The pool is started lazily on the first pooled request, and startPool returns at once
        // after that.
        startPool();

        // Retrieve or create connection
        while (true) {
            Connection conn = null;
            // We first try to retrieve an available connection, releasing any
            // that are no longer usable.
            PooledConnection pooledConn;


            // Available connections are drained front to back. Any that fail validation or cannot
            // take the required autocommit mode are closed, and the next one is tried.
            while ((pooledConn = m_availableConnections.pollFirst()) != null) {
                conn = pooledConn.getConnection();
                if (isValid(conn) && setAutoCommitForPooledConnection(conn)) {
                    return conn;
                }
                actuallyReleaseConnection(conn);
            }

            // No usable connection was available.
            // Try to open a new connection without waiting, but only if maximumPooledConnections has
            // not been reached.
            conn = openConnectionForPool(numReconnectAttempts);
            if (conn != null) {
                // We have opened a new connection.
                return conn;
            }

            // We have reached maximumPooledConnections.  Wait for an available connection.
            try {
                // A wait timeout of zero means wait with no limit.
                if (connectionWaitTimeoutMs == 0) {
                    pooledConn = m_availableConnections.takeFirst();
                } else {
                    pooledConn = m_availableConnections.pollFirst(connectionWaitTimeoutMs, TimeUnit.MILLISECONDS);
                    if (pooledConn == null) {
                        throw new StreamBaseException(MessageFormat.format(
                                "Connection not available from data source {0} after {1} milliseconds.",
                                dataSourceName, connectionWaitTimeoutMs));
                    }
                }
                conn = pooledConn.getConnection();
                if (isValid(conn) && setAutoCommitForPooledConnection(conn)) {
                    return conn;
                }
                // A connection that comes back unusable after waiting is closed, and the outer
                // loop starts over. It may then open a replacement in the freed slot.
                actuallyReleaseConnection(conn);
            } catch (InterruptedException e) {
                // Try again
            }
        }
    }

    private boolean setAutoCommitForPooledConnection(Connection conn) {
        // JDBC drivers that don't support transactions will throw for a false value
        try {
            // If this fails, the caller closes the connection instead of handing it out.
            conn.setAutoCommit(useAutocommit());
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns a new connection to the data source, if pool size limits permit.
     *
     * @return a Connection, or null if a new connection may not be opened.
     * @throws{@link StreamBaseException}
     */
    private Connection openConnectionForPool(int maxReconnectAttempts) throws StreamBaseException {
        Connection conn;
        synchronized (connections) {
            // The cap counts connections still being opened as well as open ones, so concurrent
            // callers cannot overshoot it. For example, with a maximum of 4, three open
            // connections and one pending, this returns null. A maximum of zero or less means no
            // cap.
            if (maximumPooledConnections > 0 && (m_numberPendingConnections + connections.size() >= maximumPooledConnections)) {
                return null;
            }
            // The slot is reserved under the lock, but the slow connect runs outside it so other
            // threads are not blocked while the database answers.
            m_numberPendingConnections++;
            conn = null;
        }
        try {
            conn = this.actuallyGetConnectionWithReconnect(maxReconnectAttempts);
            // Only connections opened for the pool get a statement cache. Shared and unpooled
            // connections have none, so the statement getters fall back to creating statements
            // directly.
            m_statementCaches.put(conn, new StatementCache(conn));
        } finally {
            // The reservation is always released, even when the connect fails, so a failed attempt
            // never permanently takes a slot.
            synchronized (connections) {
                m_numberPendingConnections--;
                assert (m_numberPendingConnections >= 0);
            }
        }
        return conn;
    }

    /**
     * Returns a connection to the pool.
     *
     * @param conn
     *          the connection to return
     */
    void returnConnectionToPool(Connection conn) {
        try {
            if (conn != null) {
                // Return connection to pool.  Stuff at front of deque to help
                // ensure it is not stale.
                m_transactionConnections.remove(conn);
                // Autocommit is restored before the connection becomes visible to other callers,
                // so a connection left in transaction mode is never handed out in that state.
                conn.setAutoCommit(true);
                // The connection goes to the front, so callers reuse the most recently returned
                // one. The idle reaper takes from the back, where the longest-unused connection
                // sits. Wrapping it again restarts its idle clock.
                m_availableConnections.putFirst(new PooledConnection(conn));
            }
        } catch (Exception e) {
            // Abandon this connection.
            actuallyReleaseConnection(conn);
        }
    }

    int getNumberOfAvailablePooledConnections() {
        return m_availableConnections.size();
    }

    /**
     * Encapsulates a database connection along with the timestamp of insertion into the pool.
     */
    private static class PooledConnection {
        private Connection m_connection;
        private long m_insertionTimestamp;

        PooledConnection(Connection connection) {
            m_insertionTimestamp = System.currentTimeMillis();
            m_connection = connection;
        }

        Connection getConnection() {
            return m_connection;
        }

        long getInsertionTimestamp() {
            return m_insertionTimestamp;
        }
    }

    /**
     * A cache for a single connection.
     */
    private static class StatementCache {
        private static final int DEFAULT_FETCH_SIZE = 0;

        StatementCache(Connection connection) {
            m_connection = connection;
        }

        /**
         * Get the statement encapsulated by this cache.
         *
         * @return the statement to use
         * @throws SQLException
         */
        synchronized Statement getStatement() throws SQLException {
            Statement stmt = m_statement;
            m_statement = null;

            if (stmt != null && stmt.isClosed()) {
                stmt = null;
            }

            if (stmt == null) {
                stmt = m_connection.createStatement();
            }

            // Make sure fetch size is reset.
            stmt.setFetchSize(DEFAULT_FETCH_SIZE);
            return stmt;
        }

        /**
         * Release a statement back to the cache.
         *
         * @param stmt
         */
        void releaseStatement(Statement stmt) {
            try {
                if (stmt != null && !stmt.isClosed()) {
                    // Only one plain statement is cached. A second one released while the slot is
                    // full is closed.
                    if (m_statement == null) {
                        m_statement = stmt;
                    } else if (stmt != m_statement) {
                        Util.close(stmt);
                    }
                }
            } catch (SQLException e) {
                _LOGGER.debug("Failure releasting statement", e);
            }
        }

        PreparedStatement getPreparedStatement(String sql) throws SQLException {
            // Taking the statement out of the map means two callers never hold the same cached
            // statement at once. It comes back only through releasePreparedStatement.
            PreparedStatement stmt = m_preparedStatementCache.remove(sql);

            if (stmt != null && stmt.isClosed()) {
                stmt = null;
            }

            if (stmt == null) {
                stmt = m_connection.prepareStatement(sql);
            }

            // Make sure the fetch size is reset.
            stmt.setFetchSize(DEFAULT_FETCH_SIZE);
            return stmt;
        }

        void releasePreparedStatement(String sql, PreparedStatement stmt) {
            try {
                if (stmt != null && !stmt.isClosed()) {
                    // If another statement for the same SQL was released in the meantime, the
                    // displaced one is closed so that only one remains cached per SQL text.
                    PreparedStatement prevStmt = m_preparedStatementCache.put(sql, stmt);
                    if (prevStmt != null && !prevStmt.isClosed()) {
                        prevStmt.close();
                    }
                }
            } catch (SQLException e) {
                _LOGGER.debug("Failure releasing prepared statement", e);
            }
        }

        CallableStatement getCallableStatement(String sql) throws SQLException {
            CallableStatement stmt = m_callableStatementCache.remove(sql);

            if (stmt != null && stmt.isClosed()) {
                stmt = null;
            }

            if (stmt == null) {
                stmt = m_connection.prepareCall(sql);
            }

            // Make sure the fetch size is reset.
            stmt.setFetchSize(DEFAULT_FETCH_SIZE);
            return stmt;
        }

        void releaseCallableStatement(String sql, CallableStatement stmt) {
            try {
                if (stmt != null && !stmt.isClosed()) {
                    CallableStatement prevStmt = m_callableStatementCache.put(sql, stmt);
                    if (prevStmt != null && !prevStmt.isClosed()) {
                        prevStmt.close();
                    }
                }
            } catch (SQLException e) {
                _LOGGER.debug("Failure releasing callable statement", e);
            }
        }

        void clear() {
            if (m_statement != null) {
                Util.close(m_statement);
                m_statement = null;
            }

            Iterator<Map.Entry<String, PreparedStatement>> it1 = m_preparedStatementCache.entrySet().iterator();
            while (it1.hasNext()) {
                Map.Entry<String, PreparedStatement> pair = it1.next();
                it1.remove();
                Util.close(pair.getValue());
            }

            Iterator<Map.Entry<String, CallableStatement>> it2 = m_callableStatementCache.entrySet().iterator();
            while (it2.hasNext()) {
                Map.Entry<String, CallableStatement> pair = it2.next();
                it2.remove();
                Util.close(pair.getValue());
            }
        }

        private final Connection m_connection;
        private Statement m_statement = null;
        private ConcurrentHashMap<String, PreparedStatement> m_preparedStatementCache =
            new ConcurrentHashMap<String, PreparedStatement>();
        private ConcurrentHashMap<String, CallableStatement> m_callableStatementCache =
            new ConcurrentHashMap<String, CallableStatement>();
    }

    private class ConnectionManagerThread extends Thread {
        private static final long DEFAULT_SLEEP_INTERVAL_MS = 1000;

        private boolean m_createInitialConnections;
        private boolean m_expireIdleConnections;
        private boolean m_done = false;
        private int m_numInitialConnectionsAttempted;

        public ConnectionManagerThread(boolean createInitialConnections) {
            super(dataSourceName + "_ConnectionManagerThread");
            // Initial connections are built only when requested and the configured count is
            // positive. Expiry runs only for a positive idle timeout.
            m_createInitialConnections = createInitialConnections && (getInitialPooledConnections() > 0);
            m_expireIdleConnections = (getIdleTimeout() > 0);
        }

        @Override
        public void run() {
            long nextSleepInterval = DEFAULT_SLEEP_INTERVAL_MS;

            try {
                // The loop ends when done() is called or when there is nothing left to do. That
                // happens once initial connections are complete and idle expiry is disabled.
                while (!m_done && (m_createInitialConnections || m_expireIdleConnections)) {
                    if (m_createInitialConnections) {
                        // Check to see that all configured initial connections are present.  This
                        // opens one connection each iteration.
                        int numConnections = connections.size();
                        // Connections opened by callers through getConnection count toward the
                        // initial target, so this thread does not open extra ones beyond it.
                        if (numConnections > m_numInitialConnectionsAttempted) {
                            // Some of the initial connection opens occurred via getConnection() calls
                            // (as opposed to within this thread) or the connection may not have succeeded.
                            m_numInitialConnectionsAttempted = numConnections;
                        }
                        if (m_numInitialConnectionsAttempted >= getInitialPooledConnections()) {
                            m_createInitialConnections = false;
                            _LOGGER.debug("{} done creating initial connections.", getName());
                        } else {
                            try
                            {
                                // Attempts are counted before trying, so a failing database makes
                                // this thread stop after the configured number of tries instead of
                                // retrying forever.
                                m_numInitialConnectionsAttempted++;
                                Connection conn = openConnectionForPool(numReconnectAttempts());
                                // openConnectionForPool returns null when the pool is already at
                                // its maximum. returnConnectionToPool ignores null.
                                returnConnectionToPool(conn);
                                _LOGGER.debug("{} created connection for the data source", getName());
                            } catch (Exception e) {
                                _LOGGER.error("{} failure creating connection for the data source", getName(), e);
                            }
                        }
                    } else if (m_expireIdleConnections) {
                        nextSleepInterval = removeExpiredConnection();
                    }
                    // The wait is on this thread object. done() calls Util.notify on the same
                    // object, so shutdown does not wait out a full interval.
                    Util.wait(this, nextSleepInterval);
                }
            } catch (Throwable t) {
                _LOGGER.error("Unchecked exception in connection pool manager thread.  Re-throwing.", t);
                throw t;
            }
        }

        /**
         * Looks for expired connections and removes them from the queue. The
         * queue is traversed in last-in-first-out because freshness is stored at
         * the front and staleness is collected at the back.
         */
        private long removeExpiredConnection() {
            long nextSleepInterval = DEFAULT_SLEEP_INTERVAL_MS;

            // Check if you still need to keep these connection objects, due to previous configuration
            if (connections.size() > minimumPooledConnections) {
                // Retrieve the oldest connection
                PooledConnection pooledConn = m_availableConnections.pollLast();
                if (pooledConn != null) {
                    // Check if the oldest connection has expired
                    long expirationTimestamp = pooledConn.getInsertionTimestamp() + getIdleTimeout();
                    long now = System.currentTimeMillis();
                    if (expirationTimestamp > now) {
                        try {
                            // This entry has not expired yet, so it goes back to the back, keeping
                            // the oldest-first order.
                            m_availableConnections.putLast(pooledConn);
                            // The thread sleeps until just after the deadline. For example, with a
                            // 30000 ms idle timeout and an entry returned 10000 ms ago, the next
                            // check is in 1000 + 20000 = 21000 ms.
                            nextSleepInterval = DEFAULT_SLEEP_INTERVAL_MS + (expirationTimestamp - now);
                        } catch (InterruptedException e) {
                            // The deque is unbounded, so .putLast() does not block
                            // and will not throw an InterruptedException.
                            assert (false);
                        }
                    } else {
                        // ignore any exceptions
                        actuallyReleaseConnection(pooledConn.getConnection());
                    }
                }
            }

            return nextSleepInterval;
        }

        public void done() {
            m_done = true;
            Util.notify(this);
        }
     }

}
