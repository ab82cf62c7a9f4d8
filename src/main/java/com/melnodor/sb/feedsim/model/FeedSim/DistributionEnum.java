/*
 * EMF model of one entry of an enumerated distribution: a value held as text and its weight.
 */
package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Distribution Enum</b></em>'.
 */
public interface DistributionEnum extends EObject {
	/**
	 * Returns the value of the '<em><b>Value</b></em>' attribute.
	 */
	String getValue();

	void setValue(String value);

	/**
	 * Returns the value of the '<em><b>Weight</b></em>' attribute.
	 */
	double getWeight();

	/**
	 * EnumeratedDistribution treats a negative weight as zero.
	 */
	void setWeight(double value);

} // DistributionEnum
