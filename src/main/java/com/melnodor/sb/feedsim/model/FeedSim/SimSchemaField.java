/*
 * Interface for one field of a SimSchema. A field has a name, a position, a length, a description
 * and a SimDataTypeName. It can also own a distribution, a data source mapping, a nested schema
 * and a complete data type. The package declares all four of these references as containment, so a
 * field can carry a whole sub-schema of its own.
 */
package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Sim Schema Field</b></em>'.
 */
public interface SimSchemaField extends EObject {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 */
	String getName();

	void setName(String value);

	/**
	 * Returns the value of the '<em><b>Position</b></em>' attribute.
	 */
	int getPosition();

	void setPosition(int value);

	/**
	 * Returns the value of the '<em><b>Distribution</b></em>' containment reference.
	 */
	FieldDistribution getDistribution();

	void setDistribution(FieldDistribution value);

	/**
	 * Returns the value of the '<em><b>Data Type Name</b></em>' attribute.
	 */
	SimDataTypeName getDataTypeName();

	/**
	 * The package default for this attribute is the literal "bool", the same default
	 * SimCompleteDataType uses.
	 */
	void setDataTypeName(SimDataTypeName value);

	/**
	 * Returns the value of the '<em><b>Field Length</b></em>' attribute.
	 */
	int getFieldLength();

	void setFieldLength(int value);

	/**
	 * Returns the value of the '<em><b>Data Source Mapping</b></em>' containment reference.
	 */
	DataMapping getDataSourceMapping();

	void setDataSourceMapping(DataMapping value);

	/**
	 * Returns the value of the '<em><b>Description</b></em>' attribute.
	 */
	String getDescription();

	void setDescription(String value);

	/**
	 * Returns the value of the '<em><b>Schema</b></em>' containment reference.
	 */
	SimSchema getSchema();

	/**
	 * This is a containment reference, not a link back to an enclosing schema. The field owns the
	 * schema it is given here.
	 */
	void setSchema(SimSchema value);

	/**
	 * Returns the value of the '<em><b>Data Type</b></em>' containment reference.
	 */
	SimCompleteDataType getDataType();

	/**
	 * This data type is owned by the field too. Through its element type and schema it can
	 * describe nested structure.
	 */
	void setDataType(SimCompleteDataType value);

} // SimSchemaField
