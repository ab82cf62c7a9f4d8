/*
 * Holds one FS1 enum definition: a name and a containment list of EnumValue children. Typed
 * accessors and the reflective eGet, eSet, eUnset and eIsSet use feature IDs 0 (value list) and 1
 * (name), matching DEFINE_ENUM__VALUE and DEFINE_ENUM__NAME in the package, so reordering features
 * means changing both. Name changes notify only when eNotificationRequired is true.
 */
package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.DefineEnum;
import com.melnodor.sbfs1.EnumValue;
import com.melnodor.sbfs1.feedSim1Package;
import java.util.Collection;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>DefineEnum</b></em>'. Feature IDs follow the order of
 * the class's features in the package.
 */
public class DefineEnumImpl extends EObjectImpl implements DefineEnum {
	public static final String copyright = "(c) 2006-2020 Example Vendor";

	/**
	 * Created on the first getValue call and null until then, which eIsSet treats the same as an
	 * empty list.
	 */
	protected EList value = null;

	protected static final String NAME_EDEFAULT = null;

	protected String name = NAME_EDEFAULT;

	protected DefineEnumImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return feedSim1Package.Literals.DEFINE_ENUM;
	}

	@Override
	public EList getValue() {
		if (value == null) {
			// A containment list typed to EnumValue with feature ID 0: adding a value makes this
			// object its container.
			value = new EObjectContainmentEList(EnumValue.class, this, 0);
		}
		return value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		// The notification carries old and new name and is sent even when the name did not change.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldName, name));
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 0:
				// Called when a child leaves this list from its own side; basicRemove drops it
				// without calling back into the child.
				return ((InternalEList)getValue()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getValue();
			case 1:
				return getName();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				// Clearing before adding makes eSet replace the whole list rather than append, and
				// clearing detaches the old children.
				getValue().clear();
				getValue().addAll((Collection)newValue);
				return;
			case 1:
				setName((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				getValue().clear();
				return;
			case 1:
				setName(NAME_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				return value != null && !value.isEmpty();
			case 1:
				// With a null default, any non-null name counts as set.
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// Proxies fall back to the base text; others append the name, e.g. " (name: Colors)",
		// printing null when unset.
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (name: ");
		result.append(name);
		result.append(')');
		return result.toString();
	}

} // DefineEnumImpl
