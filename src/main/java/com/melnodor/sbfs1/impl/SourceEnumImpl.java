/*
 * Holds a SourceEnum model object with one String attribute, ref, at feature 0, defaulting to
 * null. The setter fires a SET notification when listeners exist. The reflective switches route
 * feature 0 to getRef and setRef, and any other ID goes to EObjectImpl.
 */
package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.SourceEnum;
import com.melnodor.sbfs1.feedSim1Package;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>SourceEnum</b></em>'. Feature IDs follow the order of
 * the class's features in the package.
 */
public class SourceEnumImpl extends EObjectImpl implements SourceEnum {
	public static final String copyright = "(c) 2006-2020 Example Vendor";

	/**
	 * Serves as both the initial value and the value eUnset restores.
	 */
	protected static final String REF_EDEFAULT = null;

	protected String ref = REF_EDEFAULT;

	protected SourceEnumImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return feedSim1Package.Literals.SOURCE_ENUM;
	}

	@Override
	public String getRef() {
		return ref;
	}

	/**
	 * Stores the new reference string without validation; null is accepted and reads back as
	 * unset.
	 */
	@Override
	public void setRef(String newRef) {
		String oldRef = ref;
		ref = newRef;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldRef, ref));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getRef();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				setRef((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				setRef(REF_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				// Reduces to ref != null while the default is null.
				return REF_EDEFAULT == null ? ref != null : !REF_EDEFAULT.equals(ref);
		}
		return super.eIsSet(featureID);
	}

	/**
	 * Appends " (ref: x)" to the base string unless this object is a proxy.
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (ref: ");
		result.append(ref);
		result.append(')');
		return result.toString();
	}

} // SourceEnumImpl
