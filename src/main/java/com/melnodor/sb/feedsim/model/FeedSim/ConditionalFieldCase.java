/*
 * EMF model of one case of a conditional field: its list of name/value pairs and the distribution
 * it holds.
 */
package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Conditional Field Case</b></em>'.
 */
public interface ConditionalFieldCase extends EObject {
	/**
	 * Returns the value of the '<em><b>Enum Names And Values</b></em>' containment reference.
	 */
	EList<CaseEnumNameAndValue> getEnumNamesAndValues();

	/**
	 * Returns the value of the '<em><b>Distribution</b></em>' containment reference.
	 */
	FieldDistribution getDistribution();

	/**
	 * Distribution is a containment reference, so setting it makes this case the distribution's
	 * EMF container.
	 */
	void setDistribution(FieldDistribution value);

} // ConditionalFieldCase
