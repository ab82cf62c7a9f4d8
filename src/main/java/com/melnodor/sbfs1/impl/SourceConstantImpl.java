/*
 * Holds a SourceConstant model object with one untyped attribute, value, at feature 0, defaulting
 * to null. setValue, the reflective switches and toString all read the same field. Unsetting
 * stores null again, and eIsSet reports set exactly when value is non-null.
 */
package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.SourceConstant;
import com.melnodor.sbfs1.feedSim1Package;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>SourceConstant</b></em>'. Feature IDs follow the order of
 * the class's features in the package.
 */
public class SourceConstantImpl extends EObjectImpl implements SourceConstant {
	public static final String copyright = "(c) 2006-2020 Example Vendor";

	protected static final Object VALUE_EDEFAULT = null;

	/**
	 * Any object may be stored here; nothing in this class checks or copies it.
	 */
	protected Object value = VALUE_EDEFAULT;

	protected SourceConstantImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return feedSim1Package.Literals.SOURCE_CONSTANT;
	}

	@Override
	public Object getValue() {
		return value;
	}

	/**
	 * Notifies even when the new value is the same object as the old one, because no comparison is
	 * made.
	 */
	@Override
	public void setValue(Object newValue) {
		Object oldValue = value;
		value = newValue;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldValue, value));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getValue();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				setValue((Object)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				setValue(VALUE_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				// Because the default is null, this returns value != null; setValue(null) and
				// eUnset(0) therefore leave the same state.
				return VALUE_EDEFAULT == null ? value != null : !VALUE_EDEFAULT.equals(value);
		}
		return super.eIsSet(featureID);
	}

	/**
	 * The value is appended through StringBuilder.append(Object), so a null value prints as
	 * "null".
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (value: ");
		result.append(value);
		result.append(')');
		return result.toString();
	}

} // SourceConstantImpl
