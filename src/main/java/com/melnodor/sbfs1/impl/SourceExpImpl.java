/*
 * Stores one double, mean, and separately records whether it was explicitly assigned, so an
 * assigned 0.0 can be told apart from the untouched default. The typed accessors and the
 * reflective eGet/eSet/eUnset/eIsSet switches share the mean and meanESet fields. The reflective
 * path maps feature ID 0 onto setMean and unsetMean, so both routes update the flag and notify
 * listeners in the same way.
 */
package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.SourceExp;
import com.melnodor.sbfs1.feedSim1Package;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>SourceExp</b></em>'. Feature IDs follow the order of
 * the class's features in the package.
 */
public class SourceExpImpl extends EObjectImpl implements SourceExp {
	public static final String copyright = "(c) 2006-2020 Example Vendor";

	protected static final double MEAN_EDEFAULT = 0.0;

	protected double mean = MEAN_EDEFAULT;

	/**
	 * Tracks assignment apart from the value. After setMean(0.0) the value equals MEAN_EDEFAULT
	 * yet this flag is true; only unsetMean clears it.
	 */
	protected boolean meanESet = false;

	protected SourceExpImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return feedSim1Package.Literals.SOURCE_EXP;
	}

	@Override
	public double getMean() {
		return mean;
	}

	@Override
	public void setMean(double newMean) {
		double oldMean = mean;
		mean = newMean;
		boolean oldMeanESet = meanESet;
		meanESet = true;
		// The final argument is true only when this call moved the feature from unset to set, for
		// example the first setMean on a fresh object.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldMean, mean, !oldMeanESet));
	}

	@Override
	public void unsetMean() {
		double oldMean = mean;
		boolean oldMeanESet = meanESet;
		mean = MEAN_EDEFAULT;
		meanESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0, oldMean, MEAN_EDEFAULT, oldMeanESet));
	}

	@Override
	public boolean isSetMean() {
		return meanESet;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getMean();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				// The cast unboxes to double, so a null value throws NullPointerException and a
				// non-Double throws ClassCastException, before any field changes.
				setMean((Double)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				unsetMean();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				return isSetMean();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (mean: ");
		result.append(mean);
		result.append(')');
		return result.toString();
	}

} // SourceExpImpl
