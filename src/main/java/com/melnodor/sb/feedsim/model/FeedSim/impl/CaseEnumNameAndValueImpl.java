/*
 * Implements a plain pair of optional name and value strings. Each setter stores the value and
 * then notifies EMF listeners, and the reflective eGet, eSet, eUnset and eIsSet dispatch on
 * feature IDs to those same accessors. Feature IDs of other classes fall through to EObjectImpl.
 */
package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.CaseEnumNameAndValue;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Case Enum Name And Value</b></em>'.
 */
public class CaseEnumNameAndValueImpl extends EObjectImpl implements CaseEnumNameAndValue {
	public static final String copyright = "(c) 2006-2020 Example Corp.";

	/**
	 * Both defaults are null, so a new object reports neither feature as set.
	 */
	protected static final String NAME_EDEFAULT = null;

	protected String name = NAME_EDEFAULT;

	protected static final String VALUE_EDEFAULT = null;

	protected String value = VALUE_EDEFAULT;

	protected CaseEnumNameAndValueImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.Literals.CASE_ENUM_NAME_AND_VALUE;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		// A notification goes out even when the new name equals the old one. In that case the old
		// and new values in the notification are equal.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.CASE_ENUM_NAME_AND_VALUE__NAME, oldName, name));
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
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.CASE_ENUM_NAME_AND_VALUE__VALUE, oldValue, value));
	}

	/**
	 * The resolve and coreType flags do not matter for plain String attributes. They are only
	 * passed on for IDs this class does not handle.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case FeedSimPackage.CASE_ENUM_NAME_AND_VALUE__NAME:
				return getName();
			case FeedSimPackage.CASE_ENUM_NAME_AND_VALUE__VALUE:
				return getValue();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case FeedSimPackage.CASE_ENUM_NAME_AND_VALUE__NAME:
				// A value that is not a String throws ClassCastException. A null value is accepted
				// and clears the name.
				setName((String)newValue);
				return;
			case FeedSimPackage.CASE_ENUM_NAME_AND_VALUE__VALUE:
				setValue((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * Unsetting is the same as setting the null default, so listeners see an ordinary SET
	 * notification.
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case FeedSimPackage.CASE_ENUM_NAME_AND_VALUE__NAME:
				setName(NAME_EDEFAULT);
				return;
			case FeedSimPackage.CASE_ENUM_NAME_AND_VALUE__VALUE:
				setValue(VALUE_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case FeedSimPackage.CASE_ENUM_NAME_AND_VALUE__NAME:
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
			case FeedSimPackage.CASE_ENUM_NAME_AND_VALUE__VALUE:
				return VALUE_EDEFAULT == null ? value != null : !VALUE_EDEFAULT.equals(value);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// A proxy prints only the base form, because its attribute fields do not hold loaded data.
		// For example, a loaded object with name "a" and value "1" appends " (name: a, value: 1)".
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (name: ");
		result.append(name);
		result.append(", value: ");
		result.append(value);
		result.append(')');
		return result.toString();
	}

} // CaseEnumNameAndValueImpl
