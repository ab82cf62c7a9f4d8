/*
 * Looks up a configured data source by its name and reports lookup failures as
 * StreamBaseException.
 */
package com.melnodor.sb.jdbc;

import com.melnodor.sb.StreamBaseException;

/**
 * Gives the JDBC data sources configured for a server by name.
 */
public interface JDBCConnectionProvider {

    DataSourceInfo getDataSource(String dataSource) throws StreamBaseException;
}
