/*
 * Wraps the single connection obtained from a DataSourceInfo; the constructor throws SQLException
 * when the data source returns none. getAutoCommit, commit and rollback go through live(), which
 * throws once the wrapper is closed. close clears the field before handing the connection back, so
 * calling close again does nothing. isClosed treats a driver error as closed.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.jdbc.DataSourceInfo;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection a JDBC operator holds between tuples, taken from its data source (new, shared,
 * pooled or bound to the runtime transaction, as the data source decides) and given back to it
 * when closed. Getting it waits at most the data source's connection wait timeout (the data
 * source applies it); a connection that can no longer answer counts as closed.
 */
public class TimeoutConnection {

    private final DataSourceInfo dataSourceInfo;
    /**
     * Non-null from construction until close, and null after that.
     */
    private Connection connection;

    public TimeoutConnection(DataSourceInfo dataSourceInfo) throws SQLException, StreamBaseException {
        this.dataSourceInfo = dataSourceInfo;
        this.connection = dataSourceInfo.getConnection();
        // A null connection fails at once instead of surfacing later as a NullPointerException.
        if (connection == null)
            throw new SQLException("No connection from data source " + dataSourceInfo.getDataSourceName());
    }

    public Connection getConnection() {
        return connection;
    }

    public boolean getAutoCommit() throws SQLException {
        return live().getAutoCommit();
    }

    public void commit() throws SQLException {
        live().commit();
    }

    public void rollback() throws SQLException {
        live().rollback();
    }

    /**
     * Every connection call made through the wrapper passes this guard, so use after close gives
     * an SQLException that names the data source.
     */
    private Connection live() throws SQLException {
        if (connection == null)
            throw new SQLException("The connection to data source " + dataSourceInfo.getDataSourceName() + " was closed");
        return connection;
    }

    /** True once closed, or when the driver reports the connection closed or cannot be asked. */
    public boolean isClosed() {
        if (connection == null)
            return true;
        try {
            return connection.isClosed();
        } catch (SQLException e) {
            return true;
        }
    }

    /** Gives the connection back to the data source (which closes it unless it is shared or pooled). */
    public void close() {
        if (connection != null) {
            // The field is cleared before releaseConnection runs. If the release throws, the
            // wrapper still counts as closed and never releases the same connection a second time.
            Connection c = connection;
            connection = null;
            dataSourceInfo.releaseConnection(c);
        }
    }

    @Override
    public String toString() {
        // After close, the connection part prints as null.
        return "TimeoutConnection[" + dataSourceInfo.getDataSourceName() + ", " + connection + "]";
    }
}
