/*
 * EMF model of how one schema field gets its values. It holds a generation method plus the
 * settings the distributions read: bounds, start and delta, null probability, enumerated entries
 * and their pick method, cycling, blob sizes, and switch and conditional references. The
 * incremented and random-walk distributions also write their last returned value back through
 * setCurrentValue.
 */
package com.melnodor.sb.feedsim.model.FeedSim;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A representation of the model object '<em><b>Field Distribution</b></em>'.
 */
public interface FieldDistribution extends EObject {
	/**
	 * Returns the value of the '<em><b>Generation Method</b></em>' attribute.
	 */
	FieldDataGenerationMethod getGenerationMethod();

	void setGenerationMethod(FieldDataGenerationMethod value);

	/**
	 * Returns the value of the '<em><b>Min Value</b></em>' attribute.
	 */
	double getMinValue();

	/**
	 * Min and max bound uniform draws, random walks, incremented values and made-up enumerated
	 * numbers.
	 */
	void setMinValue(double value);

	/**
	 * Returns the value of the '<em><b>Max Value</b></em>' attribute.
	 */
	double getMaxValue();

	void setMaxValue(double value);

	/**
	 * Returns the value of the '<em><b>Start Value</b></em>' attribute.
	 */
	double getStartValue();

	/**
	 * Incremented and random-walk distributions begin from the start value on initialize.
	 */
	void setStartValue(double value);

	/**
	 * Returns the value of the '<em><b>Delta</b></em>' attribute.
	 */
	double getDelta();

	/**
	 * Delta is the fixed step of the incremented distribution and the largest step either way of
	 * the random walk.
	 */
	void setDelta(double value);

	/**
	 * Returns the value of the '<em><b>Null Probability</b></em>' attribute.
	 */
	double getNullProbability();

	void setNullProbability(double value);

	/**
	 * Returns the value of the '<em><b>Distribution Class</b></em>' attribute.
	 */
	String getDistributionClass();

	void setDistributionClass(String value);

	/**
	 * Returns the value of the '<em><b>SB Distribution</b></em>' attribute.
	 */
	Object getSBDistribution();

	void setSBDistribution(Object value);

	/**
	 * Returns the value of the '<em><b>Enumerated Dist</b></em>' containment reference.
	 */
	EList<DistributionEnum> getEnumeratedDist();

	/**
	 * Returns the value of the '<em><b>Constant Value</b></em>' attribute.
	 */
	String getConstantValue();

	void setConstantValue(String value);

	/**
	 * Returns the value of the '<em><b>Cycle</b></em>' attribute.
	 */
	boolean isCycle();

	/**
	 * Makes an incremented distribution wrap to the other bound instead of staying at the bound it
	 * passed.
	 */
	void setCycle(boolean value);

	/**
	 * Returns the value of the '<em><b>Current Value</b></em>' attribute.
	 */
	Object getCurrentValue();

	/**
	 * Incremented and random-walk distributions store each value here just before returning it.
	 */
	void setCurrentValue(Object value);

	/**
	 * Returns the value of the '<em><b>Use Random Size</b></em>' attribute.
	 */
	boolean isUseRandomSize();

	/**
	 * Turns the fixed blob size into a random size from the blob min size to the blob size, for
	 * random strings and list sizes.
	 */
	void setUseRandomSize(boolean value);

	/**
	 * Returns the value of the '<em><b>Num Random Enum Values</b></em>' attribute.
	 */
	int getNumRandomEnumValues();

	/**
	 * Read only when the enumerated list is empty; each made-up value gets weight one.
	 */
	void setNumRandomEnumValues(int value);

	/**
	 * Returns the value of the '<em><b>Enumerated Dist Method</b></em>' attribute.
	 */
	EnumerationMethod getEnumeratedDistMethod();

	/**
	 * SequentialValues cycles in order, RandomValuesWeighted uses the weights, and anything else
	 * picks uniformly.
	 */
	void setEnumeratedDistMethod(EnumerationMethod value);

	/**
	 * Returns the value of the '<em><b>Group By Field</b></em>' reference.
	 */
	SimSchemaField getGroupByField();

	void setGroupByField(SimSchemaField value);

	/**
	 * Returns the value of the '<em><b>Switched Dist</b></em>' reference.
	 */
	DistributionSwitch getSwitchedDist();

	void setSwitchedDist(DistributionSwitch value);

	/**
	 * Returns the value of the '<em><b>Blob Size</b></em>' attribute.
	 */
	int getBlobSize();

	/**
	 * Random strings and list sizes treat a negative blob size as 0.
	 */
	void setBlobSize(int value);

	/**
	 * Returns the value of the '<em><b>Blob Min Size</b></em>' attribute.
	 */
	int getBlobMinSize();

	/**
	 * Clamped to [0, blob size] before use.
	 */
	void setBlobMinSize(int value);

	/**
	 * Returns the value of the '<em><b>Conditional Cases</b></em>' containment reference.
	 */
	ConditionalFieldCases getConditionalCases();

	/**
	 * A containment reference, so the cases belong to this distribution in EMF.
	 */
	void setConditionalCases(ConditionalFieldCases value);

} // FieldDistribution
