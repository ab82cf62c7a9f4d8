package com.melnodor.sb.expr;

import java.sql.Connection;
import java.util.Optional;

/**
 * The JDBC state of one runtime transaction for one data source: the connection bound to the
 * transaction, used by every JDBC operation in it and committed or rolled back with it.
 */
interface RuntimeTransactionState {

    /** Binds connection (taken from dataSourceInfo's pool) to the transaction. */
    void setConnection(DataSourceInfoImpl dataSourceInfo, Connection connection);

    /** The connection bound to the transaction, if one is. */
    Optional<Connection> getConnection();

    /** Closes the bound connection, instead of pooling it, once the transaction completes. */
    void closeConnectionAtTransactionComplete();
}
