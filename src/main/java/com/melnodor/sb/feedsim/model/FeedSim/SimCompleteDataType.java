/*
 * Interface for a data type in the simulation model. A type has a name and a SimDataTypeName
 * value, and it may hold an element type, a schema and a field distribution. The element type is
 * itself a SimCompleteDataType, so types can nest to any depth. FeedSimPackageImpl declares all
 * three references as containment, so each holds its own child objects.
 */
package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Sim Complete Data Type</b></em>'.
 */
public interface SimCompleteDataType extends EObject {
	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 */
	String getName();

	void setName(String value);

	/**
	 * Returns the value of the '<em><b>Element Type</b></em>' containment reference.
	 */
	SimCompleteDataType getElementType();

	/**
	 * Setting a new element type makes this object the owner of that child. A type that is already
	 * owned elsewhere moves here under EMF containment rules.
	 */
	void setElementType(SimCompleteDataType value);

	/**
	 * Returns the value of the '<em><b>Data Type Name</b></em>' attribute.
	 */
	SimDataTypeName getDataTypeName();

	/**
	 * FeedSimPackageImpl gives this attribute the default literal "bool".
	 */
	void setDataTypeName(SimDataTypeName value);

	/**
	 * Returns the value of the '<em><b>Schema</b></em>' containment reference.
	 */
	SimSchema getSchema();

	void setSchema(SimSchema value);

	/**
	 * Returns the value of the '<em><b>Distribution</b></em>' containment reference.
	 */
	FieldDistribution getDistribution();

	void setDistribution(FieldDistribution value);

} // SimCompleteDataType
