/*
 * Implements one entry of an enumerated distribution: a string value with a double weight. Setters
 * notify listeners, and the reflective methods route feature IDs to the typed accessors.
 */
package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.DistributionEnum;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Distribution Enum</b></em>'.
 */
public class DistributionEnumImpl extends EObjectImpl implements DistributionEnum {
	public static final String copyright = "(c) 2006-2020 Example Corp.";

	protected static final String VALUE_EDEFAULT = null;

	protected String value = VALUE_EDEFAULT;

	/**
	 * An entry with no explicit weight gets 1.0. A list of entries that are never weighted
	 * therefore carries equal weights.
	 */
	protected static final double WEIGHT_EDEFAULT = 1.0;

	protected double weight = WEIGHT_EDEFAULT;

	protected DistributionEnumImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.Literals.DISTRIBUTION_ENUM;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public void setValue(String newValue) {
		String oldValue = value;
		value = newValue;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.DISTRIBUTION_ENUM__VALUE, oldValue, value));
	}

	@Override
	public double getWeight() {
		return weight;
	}

	@Override
	public void setWeight(double newWeight) {
		double oldWeight = weight;
		weight = newWeight;
		// The old and new doubles are boxed into the notification. A notification is sent even
		// when the weight is unchanged.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.DISTRIBUTION_ENUM__WEIGHT, oldWeight, weight));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case FeedSimPackage.DISTRIBUTION_ENUM__VALUE:
				return getValue();
			case FeedSimPackage.DISTRIBUTION_ENUM__WEIGHT:
				return getWeight();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case FeedSimPackage.DISTRIBUTION_ENUM__VALUE:
				setValue((String)newValue);
				return;
			case FeedSimPackage.DISTRIBUTION_ENUM__WEIGHT:
				// The value is cast to Double and unboxed, so a null newValue throws. An Integer
				// value throws ClassCastException and is not widened.
				setWeight((Double)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case FeedSimPackage.DISTRIBUTION_ENUM__VALUE:
				setValue(VALUE_EDEFAULT);
				return;
			case FeedSimPackage.DISTRIBUTION_ENUM__WEIGHT:
				// Resets to 1.0 through the setter, which also notifies listeners.
				setWeight(WEIGHT_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case FeedSimPackage.DISTRIBUTION_ENUM__VALUE:
				return VALUE_EDEFAULT == null ? value != null : !VALUE_EDEFAULT.equals(value);
			case FeedSimPackage.DISTRIBUTION_ENUM__WEIGHT:
				// Exact comparison with 1.0. A weight set to 1.0 reads as unset, while a weight of
				// 0.9999999 reads as set.
				return weight != WEIGHT_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// For example, value "red" with weight 2.5 appends " (value: red, weight: 2.5)".
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (value: ");
		result.append(value);
		result.append(", weight: ");
		result.append(weight);
		result.append(')');
		return result.toString();
	}

} // DistributionEnumImpl
