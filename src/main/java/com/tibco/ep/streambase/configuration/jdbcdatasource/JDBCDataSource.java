/*
 * Describes one JDBC data source for the engines. Most fields are optional boxed values where null
 * means the setting is not given. Runtime validation gathers every problem into a single message
 * instead of stopping at the first: secrets that cannot be decrypted, inconsistent connection
 * counts and regular expressions that do not compile. The activate, replace and deactivate
 * callbacks beyond validation only log.
 */
package com.tibco.ep.streambase.configuration.jdbcdatasource;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.tibco.ep.dtm.configuration.hocon.parser.Map;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfiguration;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.text.MessageFormat;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A JDBC data source of the engines: the server, the driver, timeouts, batching, connection pool
 * and reconnection settings. It stands alone (named after its configuration) or is one member of
 * a {@link JDBCDataSourceGroup}.
 */
public class JDBCDataSource extends StartupOnlyProcessedConfiguration
{
    private static final Logger LOGGER = LoggerFactory.getLogger(JDBCDataSource.class);

    /** When transactions on the data source end. */
    public enum TransactionBoundary
    {
        /** After each operation. */
        OPERATION,
        /** When the parallel region's transaction ends. */
        PARALLEL_REGION
    }

    @Mandatory
    String serverURL;
    @Mandatory
    String driverClassName;
    String userName;
    String password;
    Map<String> additionalDriverArguments;
    Long operationTimeoutMilliseconds;
    Long queryTimeoutMilliseconds;
    Long fetchSize;
    Long operationBatchSize;
    Long batchTimeoutMilliseconds;
    String[] retrySQLStateValues;
    Boolean shareConnection;
    Boolean useConnectionPool;
    Long maximumNumberOfConnections;
    Long minimumNumberOfConnections;
    Long initialNumberOfConnections;
    Long connectionWaitMilliseconds;
    TransactionBoundary transactionBoundary;
    Boolean attemptTransactionIsolation;
    Boolean quoteStrings;
    String[] reconnectRegexps;
    String[] dontReconnectRegexps;
    Long maxReconnectAttempts;
    Long maxTypeCheckReconnectAttempts;
    Long reconnectSleepMilliseconds;
    Long connectionTimeoutMilliseconds;
    ZeroValue[] zeroValues;

    /**
     * Checks the settings: the secrets can be read, the connection counts are consistent and the
     * regular expressions compile.
     *
     * @param name the data source name
     * @throws ConfigurationException listing every problem
     */
    void runtimeValidateActivate(String name) throws ConfigurationException
    {
        StringBuilder sb = new StringBuilder();
        // The decrypted values are thrown away. The call is made only to prove that each non-null
        // value can be decrypted.
        for (String secret : new String[] { serverURL, userName, password })
        {
            if (secret != null)
            {
                try
                {
                    MasterSecretManager.getInstance().decryptIfNeeded(secret);
                }
                catch (SecurityRuntimeException e)
                {
                    // Each problem ends with ", ", and the final separator is cut off before the
                    // exception is thrown.
                    sb.append(MessageFormat.format("cannot decrypt a value: {0}", e.getMessage())).append(", ");
                }
            }
        }
        // The defaults are: minimum 0, maximum unlimited, and initial equal to the minimum. For
        // example, with the minimum and initial unset and a maximum of 3, the counts are 0 <= 0 <=
        // 3 and pass.
        long min = minimumNumberOfConnections == null ? 0 : minimumNumberOfConnections;
        long max = maximumNumberOfConnections == null ? Long.MAX_VALUE : maximumNumberOfConnections;
        long initial = initialNumberOfConnections == null ? min : initialNumberOfConnections;
        // Minimum 5 with maximum 3 fails. So does initial 10 with maximum 8, even when no minimum
        // is given.
        if (min > max || initial < min || initial > max)
        {
            sb.append(MessageFormat.format("connection counts must satisfy minimum ({0}) <= initial ({1}) <= maximum ({2})",
                min, initial, maximumNumberOfConnections == null ? "unlimited" : max)).append(", ");
        }
        // The reconnect list and the no-reconnect list are checked the same way. A null list is
        // skipped.
        for (String[] regexps : new String[][] { reconnectRegexps, dontReconnectRegexps })
        {
            if (regexps != null)
            {
                for (String re : regexps)
                {
                    try
                    {
                        Pattern.compile(re);
                    }
                    catch (PatternSyntaxException e)
                    {
                        sb.append(MessageFormat.format("invalid regular expression \"{0}\"", re)).append(", ");
                    }
                }
            }
        }
        // Any recorded problem makes the buffer longer than the two-character separator, so a
        // non-empty buffer is the signal to throw.
        if (sb.length() > 2)
        {
            sb.setLength(sb.length() - 2);
            throw new ConfigurationException(sb.toString());
        }
    }

    void runtimeValidateReplace(String name) throws ConfigurationException
    {
        // A replacement must pass the same checks as a new activation.
        runtimeValidateActivate(name);
    }

    /**
     * No checks run on removal, so deactivation is never refused.
     */
    void runtimeValidateDeactivate(String name) throws ConfigurationException
    {
        // engines read data sources when applications start; removing one affects only later starts
    }

    void onActivate(String name)
    {
        // The server URL is logged as configured, so it is logged without decryption.
        LOGGER.debug("JDBC data source \"{}\" active: {} ({})", name, serverURL, driverClassName);
    }

    void onReplace(String name)
    {
        LOGGER.debug("JDBC data source \"{}\" replaced: {} ({})", name, serverURL, driverClassName);
    }

    void onDeactivate(String name)
    {
        LOGGER.debug("JDBC data source \"{}\" inactive", name);
    }
}
