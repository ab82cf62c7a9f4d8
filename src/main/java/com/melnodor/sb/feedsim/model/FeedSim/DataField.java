/*
 * EMF model of one field of a data source: its position in the file and its field name.
 */
package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Data Field</b></em>'.
 */
public interface DataField extends EObject {
	/**
	 * Returns the value of the '<em><b>File Position</b></em>' attribute.
	 */
	int getFilePosition();

	/**
	 * The position is an int; the field can be identified by position or by name.
	 */
	void setFilePosition(int value);

	/**
	 * Returns the value of the '<em><b>Field Name</b></em>' attribute.
	 */
	String getFieldName();

	void setFieldName(String value);

} // DataField
