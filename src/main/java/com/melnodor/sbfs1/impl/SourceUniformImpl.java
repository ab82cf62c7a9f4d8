/*
 * Holds two doubles, max and min, each with an explicit-set flag, so an assigned 0.0 differs from
 * the untouched default. Feature ID 0 is max and ID 1 is min, in that order, in both the
 * notifications and the reflective switches. The reflective eSet and eUnset delegate to the typed
 * setters and unsetters, so flags and events stay consistent across both paths. The two values are
 * stored independently of each other.
 */
package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.SourceUniform;
import com.melnodor.sbfs1.feedSim1Package;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>SourceUniform</b></em>'. Feature IDs follow the order of
 * the class's features in the package.
 */
public class SourceUniformImpl extends EObjectImpl implements SourceUniform {
	public static final String copyright = "(c) 2006-2020 Example Vendor";

	protected static final double MAX_EDEFAULT = 0.0;

	protected double max = MAX_EDEFAULT;

	/**
	 * True after setMax and false after unsetMax, whatever value is stored; the minESet flag below
	 * behaves the same way for min.
	 */
	protected boolean maxESet = false;

	protected static final double MIN_EDEFAULT = 0.0;

	protected double min = MIN_EDEFAULT;

	protected boolean minESet = false;

	protected SourceUniformImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return feedSim1Package.Literals.SOURCE_UNIFORM;
	}

	@Override
	public double getMax() {
		return max;
	}

	@Override
	public void setMax(double newMax) {
		double oldMax = max;
		max = newMax;
		boolean oldMaxESet = maxESet;
		maxESet = true;
		// The last argument is true only when max was unset before this call.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldMax, max, !oldMaxESet));
	}

	@Override
	public void unsetMax() {
		double oldMax = max;
		boolean oldMaxESet = maxESet;
		max = MAX_EDEFAULT;
		maxESet = false;
		// Reports the prior value, the default, and whether max had actually been set.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0, oldMax, MAX_EDEFAULT, oldMaxESet));
	}

	@Override
	public boolean isSetMax() {
		return maxESet;
	}

	@Override
	public double getMin() {
		return min;
	}

	@Override
	public void setMin(double newMin) {
		double oldMin = min;
		min = newMin;
		boolean oldMinESet = minESet;
		minESet = true;
		// Uses feature ID 1 for min, matching case 1 in the reflective switches.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldMin, min, !oldMinESet));
	}

	@Override
	public void unsetMin() {
		double oldMin = min;
		boolean oldMinESet = minESet;
		min = MIN_EDEFAULT;
		minESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1, oldMin, MIN_EDEFAULT, oldMinESet));
	}

	@Override
	public boolean isSetMin() {
		return minESet;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getMax();
			case 1:
				return getMin();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				// Unboxing means null throws NullPointerException and a non-Double throws
				// ClassCastException, with no field changed.
				setMax((Double)newValue);
				return;
			case 1:
				setMin((Double)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				unsetMax();
				return;
			case 1:
				unsetMin();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				// Answers from the flags, so an explicitly assigned 0.0 reports true.
				return isSetMax();
			case 1:
				return isSetMin();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// Proxies print only the superclass text. Otherwise max then min follow, e.g. " (max: 1.0,
		// min: 0.0)".
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (max: ");
		result.append(max);
		result.append(", min: ");
		result.append(min);
		result.append(')');
		return result.toString();
	}

} // SourceUniformImpl
