/*
 * Holds one boolean, randomLength, plus a flag recording whether it was explicitly assigned, so an
 * assigned false differs from the default false. The typed accessors and the reflective
 * eGet/eSet/eUnset/eIsSet switches share both fields. Feature ID 0 routes to the same setter and
 * unsetter, so either path raises the same notification.
 */
package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.SourceRandomString;
import com.melnodor.sbfs1.feedSim1Package;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>SourceRandomString</b></em>'. Feature IDs follow the order of
 * the class's features in the package.
 */
public class SourceRandomStringImpl extends EObjectImpl implements SourceRandomString {
	public static final String copyright = "(c) 2006-2020 Example Vendor";

	protected static final boolean RANDOM_LENGTH_EDEFAULT = false;

	protected boolean randomLength = RANDOM_LENGTH_EDEFAULT;

	/**
	 * setRandomLength(false) leaves the value equal to RANDOM_LENGTH_EDEFAULT but sets this to
	 * true; only unsetRandomLength clears it.
	 */
	protected boolean randomLengthESet = false;

	protected SourceRandomStringImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return feedSim1Package.Literals.SOURCE_RANDOM_STRING;
	}

	@Override
	public boolean isRandomLength() {
		return randomLength;
	}

	@Override
	public void setRandomLength(boolean newRandomLength) {
		boolean oldRandomLength = randomLength;
		randomLength = newRandomLength;
		boolean oldRandomLengthESet = randomLengthESet;
		randomLengthESet = true;
		// The last argument is true only on the first assignment after construction or after an
		// unset.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldRandomLength, randomLength, !oldRandomLengthESet));
	}

	@Override
	public void unsetRandomLength() {
		boolean oldRandomLength = randomLength;
		boolean oldRandomLengthESet = randomLengthESet;
		randomLength = RANDOM_LENGTH_EDEFAULT;
		randomLengthESet = false;
		// Reports the previous value and whether the feature had been set; calling this on an
		// already-unset object still fires an event, with false as the last argument.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0, oldRandomLength, RANDOM_LENGTH_EDEFAULT, oldRandomLengthESet));
	}

	@Override
	public boolean isSetRandomLength() {
		return randomLengthESet;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				// Autoboxes the primitive into a Boolean for the reflective caller.
				return isRandomLength();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				// A null value throws NullPointerException when unboxed, and a non-Boolean throws
				// ClassCastException.
				setRandomLength((Boolean)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				unsetRandomLength();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				return isSetRandomLength();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (randomLength: ");
		result.append(randomLength);
		result.append(')');
		return result.toString();
	}

} // SourceRandomStringImpl
