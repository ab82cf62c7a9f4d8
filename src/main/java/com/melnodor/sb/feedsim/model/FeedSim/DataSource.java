/*
 * EMF model of an input data source. It holds a name and a URI, and contains its data fields. It
 * describes how lines are parsed, through a field delimiter, a quote character and a count of
 * lines to skip. It describes how timestamps are read and composed, and it can name a plugin
 * reader class.
 */
package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Data Source</b></em>'.
 */
public interface DataSource extends EObject {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 */
	String getName();

	/**
	 * Plain text attributes; setting them notifies any attached EMF adapters.
	 */
	void setName(String value);

	/**
	 * Returns the value of the '<em><b>Data Source URI</b></em>' attribute.
	 */
	String getDataSourceURI();

	void setDataSourceURI(String value);

	/**
	 * Returns the value of the '<em><b>Data Fields</b></em>' containment reference.
	 */
	EList<DataField> getDataFields();

	/**
	 * Returns the value of the '<em><b>Field Delimiter</b></em>' attribute.
	 */
	char getFieldDelimiter();

	/**
	 * Delimiter and quote are single chars, so a separator of several characters cannot be
	 * expressed here.
	 */
	void setFieldDelimiter(char value);

	/**
	 * Returns the value of the '<em><b>Quote Char</b></em>' attribute.
	 */
	char getQuoteChar();

	void setQuoteChar(char value);

	/**
	 * Returns the value of the '<em><b>Flat Hierarchical Data</b></em>' attribute.
	 */
	boolean isFlatHierarchicalData();

	/**
	 * A boolean switch for flat versus hierarchical reading of the data.
	 */
	void setFlatHierarchicalData(boolean value);

	/**
	 * Returns the value of the '<em><b>Timestamp Format</b></em>' attribute.
	 */
	String getTimestampFormat();

	void setTimestampFormat(String value);

	/**
	 * Returns the value of the '<em><b>Timestamp Composition</b></em>' attribute.
	 */
	String getTimestampComposition();

	/**
	 * The composition is held as text next to the timestamp format; both are plain strings.
	 */
	void setTimestampComposition(String value);

	/**
	 * Returns the value of the '<em><b>Timestamp Composite Field</b></em>' attribute.
	 */
	String getTimestampCompositeField();

	void setTimestampCompositeField(String value);

	/**
	 * Returns the value of the '<em><b>Timestamp Composite Column</b></em>' attribute.
	 */
	int getTimestampCompositeColumn();

	/**
	 * Holds the composite timestamp's column as an int, beside the field-name form held in the
	 * timestamp composite field.
	 */
	void setTimestampCompositeColumn(int value);

	/**
	 * Returns the value of the '<em><b>Plugin Reader Class</b></em>' attribute.
	 */
	String getPluginReaderClass();

	/**
	 * The reader class is given by name as text.
	 */
	void setPluginReaderClass(String value);

	/**
	 * Returns the value of the '<em><b>Skip Line Count</b></em>' attribute.
	 */
	int getSkipLineCount();

	/**
	 * A count of leading lines, held as an int.
	 */
	void setSkipLineCount(int value);

} // DataSource
