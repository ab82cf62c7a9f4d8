/*
 * EMF model that ties a schema field and a case value to a distribution; all three are plain
 * references or attributes, not containment.
 */
package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Distribution Switch</b></em>'.
 */
public interface DistributionSwitch extends EObject {
	/**
	 * Returns the value of the '<em><b>Field</b></em>' reference.
	 */
	SimSchemaField getField();

	/**
	 * A plain reference, so the field is not contained by this switch.
	 */
	void setField(SimSchemaField value);

	/**
	 * Returns the value of the '<em><b>Distribution</b></em>' reference.
	 */
	FieldDistribution getDistribution();

	void setDistribution(FieldDistribution value);

	/**
	 * Returns the value of the '<em><b>Case Value</b></em>' attribute.
	 */
	Object getCaseValue();

	/**
	 * The case value is typed as Object, so a value of any field type can be held.
	 */
	void setCaseValue(Object value);

} // DistributionSwitch
