/*
 * Describes one JDBC data source and hands out its connections and statements. Callers take a
 * connection, take statements on it, and give both back through the release methods. Going by the
 * sharing and pooling settings, these methods decide whether anything is really closed. The
 * reconnect settings and isReconnectError sit alongside for callers that retry after an error.
 */
package com.melnodor.sb.jdbc;

import com.melnodor.sb.StreamBaseException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A configured JDBC data source: where the database is, how connections are made, shared,
 * pooled and retried, and how statements are run against it.
 */
public interface DataSourceInfo {

    /** The JDBC URI of the database. */
    String getURI();

    Properties getProperties();

    String getDriverClass();

    /**
     * getTimeout and getBatchTimeout have no unit in their names, unlike the millisecond values
     * here and in getConnectionWaitTimeoutMilliseconds, so check an implementation before
     * converting them.
     */
    int getTimeout();

    long getQueryTimeoutMs();

    String getDataSourceName();

    /**
     * The return type is boxed, so an implementation may return null here, unlike the int sizes.
     */
    Integer getFetchSize();

    int getBatchSize();

    long getBatchTimeout();

    List<String> getRetrySQLStates();

    boolean shareConnections();

    boolean poolConnections();

    boolean quoteStrings();

    int getMaximumPooledConnections();

    int getMinimumPooledConnections();

    int getInitialPooledConnections();

    int getConnectionWaitTimeoutMilliseconds();

    boolean useRuntimeTransactionBoundary();

    int storedProcReturnType();

    /**
     * The map is raw, so its key and value types are not declared.
     */
    Map getZeroOverrides();

    boolean isVertica();

    /** A connection: new, shared, pooled or bound to the current transaction, by configuration. */
    Connection getConnection() throws StreamBaseException;

    Connection getConnection(int numReconnectAttempts) throws StreamBaseException;

    List<Connection> getOpenConnections();

    boolean isValid(Connection conn);

    /** Gives back a connection from getConnection; it is closed unless shared or pooled. */
    void releaseConnection(Connection connection);

    void actuallyReleaseConnection(Connection connection);

    void actuallyReleaseConnectionAtTransactionComplete(Connection connection);

    /**
     * Statements are taken from and given back to the data source together with their connection
     * and SQL text. Each one obtained here is meant to return through releaseStatement or
     * releaseIfPooled with the same connection and SQL.
     */
    Statement getStatement(Connection connection) throws SQLException;

    PreparedStatement getPreparedStatement(Connection connection, String sql) throws SQLException;

    void releaseStatement(Connection connection, Statement stmt, String sql);

    boolean releaseIfPooled(Connection connection, Statement stmt, String sql);

    CallableStatement getCallableStatement(Connection connection, String sql) throws SQLException;

    /** True when an error with this message means the connection was lost. */
    boolean isReconnectError(String message);

    int numReconnectAttempts();

    long reconnectSleep();

    boolean canReconnect();

    /** The data source configuration as text (for comparing configurations). */
    String getEncodedText();

    long getIdleTimeout();

    int numTypecheckReconnectAttempts();

    boolean attemptTransactionIsolation();
}
