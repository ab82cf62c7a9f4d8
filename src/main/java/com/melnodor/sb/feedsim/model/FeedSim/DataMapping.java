/*
 * EMF model that links a source field, named as text, to a destination field number. Its column
 * mapping method says whether columns are matched by position or by name.
 */
package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Data Mapping</b></em>'.
 */
public interface DataMapping extends EObject {
	/**
	 * Returns the value of the '<em><b>Dest Field Num</b></em>' attribute.
	 */
	int getDestFieldNum();

	void setDestFieldNum(int value);

	/**
	 * Returns the value of the '<em><b>Source Field Name</b></em>' attribute.
	 */
	String getSourceFieldName();

	void setSourceFieldName(String value);

	/**
	 * Returns the value of the '<em><b>Column Mapping Method</b></em>' attribute.
	 */
	ColumnMappingMethod getColumnMappingMethod();

	/**
	 * Takes one of ColumnMappingMethod's two literals, Ordinal or Name.
	 */
	void setColumnMappingMethod(ColumnMappingMethod value);

} // DataMapping
