/*
 * Ties one JDBC connection to one runtime transaction. The transaction side calls onPrepare, then
 * either onCommit or onRollback. Each of those commits or rolls back the connection and then hands
 * it to its data source, either back into the pool or to be closed for good. A failed commit or
 * rollback is logged rather than thrown, and it forces the connection to be closed instead of
 * pooled.
 */
package com.melnodor.sb.expr;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ends the JDBC side of a runtime transaction: when the transaction commits or rolls back, the
 * connection bound to it is committed or rolled back too, and then given back to its data
 * source's pool (or closed, when that was asked for or the connection failed).
 */
class DataSourceTransactionNotifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceTransactionNotifier.class);

    private final String transactionId;
    private final DataSourceInfoImpl dataSourceInfo;
    private final Connection connection;
    /**
     * Volatile, so a request made on one thread is seen by the thread that completes the
     * transaction; once set, it is never cleared.
     */
    private volatile boolean closeAtComplete;

    DataSourceTransactionNotifier(String transactionId, DataSourceInfoImpl dataSourceInfo, Connection connection) {
        this.transactionId = transactionId;
        this.dataSourceInfo = dataSourceInfo;
        this.connection = connection;
    }

    Connection getConnection() {
        return connection;
    }

    String getTransactionId() {
        return transactionId;
    }

    void closeConnectionAtTransactionComplete() {
        closeAtComplete = true;
    }

    /** Nothing to do before the commit: the connection's work is committed in {@link #onCommit()}. */
    void onPrepare() {
        LOGGER.debug("onPrepare transactionId={}, connection={}", transactionId, connection);
    }

    void onCommit() {
        boolean ok = true;
        try {
            // An auto-commit connection has no pending work, so commit is skipped and the
            // connection is only handed back.
            if (!connection.getAutoCommit())
                connection.commit();
        } catch (SQLException e) {
            ok = false;
            LOGGER.warn("Commit of JDBC connection {} for transaction {} failed: {}", connection, transactionId, e.getMessage());
        }
        complete(ok);
    }

    void onRollback() {
        boolean ok = true;
        try {
            // As in onCommit, auto-commit connections skip rollback and are only handed back.
            if (!connection.getAutoCommit())
                connection.rollback();
        } catch (SQLException e) {
            ok = false;
            LOGGER.warn("Rollback of JDBC connection {} for transaction {} failed: {}", connection, transactionId, e.getMessage());
        }
        complete(ok);
    }

    /** Gives the connection back to the pool, or closes it when asked to or when it failed. */
    private void complete(boolean ok) {
        // A connection whose commit or rollback threw may be in an unknown state, so it is
        // released rather than reused.
        if (closeAtComplete || !ok)
            dataSourceInfo.actuallyReleaseConnection(connection);
        else
            dataSourceInfo.returnConnectionToPool(connection);
    }
}
