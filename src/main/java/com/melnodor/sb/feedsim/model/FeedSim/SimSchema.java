/*
 * Interface for a named schema that holds an ordered list of fields and a column mapping method.
 * The package declares the fields list as containment, so the schema owns its SimSchemaField
 * objects.
 */
package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Sim Schema</b></em>'.
 */
public interface SimSchema extends EObject {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 */
	String getName();

	void setName(String value);

	/**
	 * Returns the value of the '<em><b>Fields</b></em>' containment reference.
	 */
	EList<SimSchemaField> getFields();

	/**
	 * Returns the value of the '<em><b>Column Mapping Method</b></em>' attribute.
	 */
	ColumnMappingMethod getColumnMappingMethod();

	void setColumnMappingMethod(ColumnMappingMethod value);

	/**
	 * The package declares columnMappingMethod as unsettable with default "Ordinal". Unsetting
	 * returns the default and clears the set state.
	 */
	void unsetColumnMappingMethod();

	/**
	 * True only after an explicit set, even when the set value equals the default. This is how a
	 * caller tells an explicit "Ordinal" from the default one.
	 */
	boolean isSetColumnMappingMethod();

} // SimSchema
