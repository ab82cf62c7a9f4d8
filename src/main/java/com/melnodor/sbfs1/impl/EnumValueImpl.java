/*
 * Holds one FS1 enum value: a weight string and a mixed feature map that keeps text and nested
 * content in document order. Feature 0 is the mixed map and 1 the weight, matching
 * ENUM_VALUE__MIXED and ENUM_VALUE__WEIGHT in the package. The map is created lazily, read through
 * eGet either raw or as a list wrapper, and replaced wholesale by eSet.
 */
package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.EnumValue;
import com.melnodor.sbfs1.feedSim1Package;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.BasicFeatureMap;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>EnumValue</b></em>'. Feature IDs follow the order of
 * the class's features in the package.
 */
public class EnumValueImpl extends EObjectImpl implements EnumValue {
	public static final String copyright = "(c) 2006-2020 Example Vendor";

	/**
	 * Null until getMixed is first called; eIsSet treats null like an empty map.
	 */
	protected FeatureMap mixed = null;

	protected static final String WEIGHT_EDEFAULT = null;

	protected String weight = WEIGHT_EDEFAULT;

	protected EnumValueImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return feedSim1Package.Literals.ENUM_VALUE;
	}

	@Override
	public FeatureMap getMixed() {
		if (mixed == null) {
			// Feature ID 0 ties the map's entries back to this object's mixed feature.
			mixed = new BasicFeatureMap(this, 0);
		}
		return mixed;
	}

	@Override
	public String getWeight() {
		return weight;
	}

	@Override
	public void setWeight(String newWeight) {
		String oldWeight = weight;
		// Weight stays a raw string; nothing here parses or checks it as a number.
		weight = newWeight;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldWeight, weight));
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case 0:
				// Removes an entry whose other end is going away, without notifying that end
				// again.
				return ((InternalEList)getMixed()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				// Callers asking for the core type get the FeatureMap itself; others get its list
				// wrapper view.
				if (coreType) return getMixed();
				return ((FeatureMap.Internal)getMixed()).getWrapper();
			case 1:
				return getWeight();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				((FeatureMap.Internal)getMixed()).set(newValue);
				return;
			case 1:
				setWeight((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				// Unsetting empties the map but keeps the instance, which eIsSet then reports as
				// unset.
				getMixed().clear();
				return;
			case 1:
				setWeight(WEIGHT_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				return mixed != null && !mixed.isEmpty();
			case 1:
				return WEIGHT_EDEFAULT == null ? weight != null : !WEIGHT_EDEFAULT.equals(weight);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (mixed: ");
		// The map itself is printed, so toString shows the mixed entries alongside the weight.
		result.append(mixed);
		result.append(", weight: ");
		result.append(weight);
		result.append(')');
		return result.toString();
	}

} // EnumValueImpl
