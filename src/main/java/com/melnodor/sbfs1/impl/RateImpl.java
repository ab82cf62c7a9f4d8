/*
 * Holds a Rate model object with one unsettable double attribute, perSecond, at feature 0. A
 * separate perSecondESet flag records whether a value was ever set explicitly. This lets an
 * explicit 0.0 be told apart from the default 0.0, and the reflective methods delegate to the
 * typed accessors so they share that flag.
 */
package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.Rate;
import com.melnodor.sbfs1.feedSim1Package;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Rate</b></em>'. Feature IDs follow the order of
 * the class's features in the package.
 */
public class RateImpl extends EObjectImpl implements Rate {
	public static final String copyright = "(c) 2006-2020 Example Vendor";

	protected static final double PER_SECOND_EDEFAULT = 0.0;

	protected double perSecond = PER_SECOND_EDEFAULT;

	/**
	 * Example: on a new rate, setPerSecond(0.0) leaves the number unchanged but turns this flag
	 * true, so eIsSet(0) becomes true.
	 */
	protected boolean perSecondESet = false;

	protected RateImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return feedSim1Package.Literals.RATE;
	}

	@Override
	public double getPerSecond() {
		return perSecond;
	}

	@Override
	public void setPerSecond(double newPerSecond) {
		double oldPerSecond = perSecond;
		perSecond = newPerSecond;
		boolean oldPerSecondESet = perSecondESet;
		perSecondESet = true;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldPerSecond, perSecond, !oldPerSecondESet));
	}

	/**
	 * Restores 0.0 and clears the flag; the notification marks a set-state change only if the
	 * feature was set before.
	 */
	@Override
	public void unsetPerSecond() {
		double oldPerSecond = perSecond;
		boolean oldPerSecondESet = perSecondESet;
		perSecond = PER_SECOND_EDEFAULT;
		perSecondESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0, oldPerSecond, PER_SECOND_EDEFAULT, oldPerSecondESet));
	}

	@Override
	public boolean isSetPerSecond() {
		return perSecondESet;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getPerSecond();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				// The value is unboxed from Double, so it must be a non-null Double.
				setPerSecond((Double)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				unsetPerSecond();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				return isSetPerSecond();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (perSecond: ");
		result.append(perSecond);
		result.append(')');
		return result.toString();
	}

} // RateImpl
