/*
 * EMF model of a JDBC data source: connection URI, driver class name, user name, password, SQL
 * query and fetch size.
 */
package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>JDBC Data Source</b></em>'.
 */
public interface JDBCDataSource extends EObject {
	/**
	 * Returns the value of the '<em><b>URI</b></em>' attribute.
	 */
	String getURI();

	void setURI(String value);

	/**
	 * Returns the value of the '<em><b>Driver Class Name</b></em>' attribute.
	 */
	String getDriverClassName();

	/**
	 * The driver class is given by name as text.
	 */
	void setDriverClassName(String value);

	/**
	 * Returns the value of the '<em><b>User Name</b></em>' attribute.
	 */
	String getUserName();

	void setUserName(String value);

	/**
	 * Returns the value of the '<em><b>Password</b></em>' attribute.
	 */
	String getPassword();

	void setPassword(String value);

	/**
	 * Returns the value of the '<em><b>SQL</b></em>' attribute.
	 */
	String getSQL();

	/**
	 * The query is held as one text attribute.
	 */
	void setSQL(String value);

	/**
	 * Returns the value of the '<em><b>Fetch Size</b></em>' attribute.
	 */
	int getFetchSize();

	/**
	 * An int hint, in JDBC terms, for how many rows to fetch per round trip.
	 */
	void setFetchSize(int value);

} // JDBCDataSource
