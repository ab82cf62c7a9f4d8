/*
 * Holds a distribution switch as an EMF model object: two cross-references, to a schema field and
 * to a field distribution, plus a free-form case value of any type. The typed getters for the two
 * references resolve proxies lazily and replace the stored proxy with the resolved object, while
 * the basicGet variants return whatever is stored. The reflective eGet, eSet, eUnset and eIsSet
 * methods route each feature ID to those typed accessors and fall back to the superclass for
 * unknown IDs. Every setter and every proxy resolution that changes a reference sends an EMF
 * notification if any adapter is listening.
 */
package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.DistributionSwitch;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Distribution Switch</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.DistributionSwitchImpl#getField <em>Field</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.DistributionSwitchImpl#getDistribution <em>Distribution</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.DistributionSwitchImpl#getCaseValue <em>Case Value</em>}</li>
 * </ul>
 * </p>
 */
public class DistributionSwitchImpl extends EObjectImpl implements
		DistributionSwitch {
	public static final String copyright = "(c) 2006-2020 TIBCO Software Inc."; //$NON-NLS-1$

	/**
	 * The cached value of the '{@link #getField() <em>Field</em>}' reference.
	 * 
	 * @see #getField()
	 */
	protected SimSchemaField field;

	/**
	 * The cached value of the '{@link #getDistribution() <em>Distribution</em>}' reference.
	 * 
	 * @see #getDistribution()
	 */
	protected FieldDistribution distribution;

	/**
	 * The default value of the '{@link #getCaseValue() <em>Case Value</em>}' attribute.
	 * @see #getCaseValue()
     */
    protected static final Object CASE_VALUE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getCaseValue() <em>Case Value</em>}' attribute.
	 * @see #getCaseValue()
     */
    protected Object caseValue = CASE_VALUE_EDEFAULT;

	protected DistributionSwitchImpl() {
		super();
	}

	@Override
    protected EClass eStaticClass() {
		return FeedSimPackage.Literals.DISTRIBUTION_SWITCH;
	}

	@Override
	public SimSchemaField getField() {
		// Resolution is attempted only for a non-null proxy. The resolved object is written back
		// to the field, so later calls skip the lookup; if eResolveProxy hands back the same
		// proxy, nothing changes and no RESOLVE notification is sent.
		if (field != null && field.eIsProxy()) {
			InternalEObject oldField = (InternalEObject)field;
			field = (SimSchemaField)eResolveProxy(oldField);
			if (field != oldField) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, FeedSimPackage.DISTRIBUTION_SWITCH__FIELD, oldField, field));
			}
		}
		return field;
	}

	/**
	 * Returns the stored reference as is, possibly an unresolved proxy; eGet uses this when its
	 * caller passes resolve = false.
	 */
	public SimSchemaField basicGetField() {
		return field;
	}

	@Override
	public void setField(SimSchemaField newField) {
		SimSchemaField oldField = field;
		field = newField;
		// The SET notification carries both old and new values and is sent even when they are
		// equal, because no equality check is made.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.DISTRIBUTION_SWITCH__FIELD, oldField, field));
	}

	@Override
	public FieldDistribution getDistribution() {
		// Same lazy proxy resolution as getField: the resolved distribution replaces the stored
		// proxy and a RESOLVE notification goes out only if the object actually changed.
		if (distribution != null && distribution.eIsProxy()) {
			InternalEObject oldDistribution = (InternalEObject)distribution;
			distribution = (FieldDistribution)eResolveProxy(oldDistribution);
			if (distribution != oldDistribution) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, FeedSimPackage.DISTRIBUTION_SWITCH__DISTRIBUTION, oldDistribution, distribution));
			}
		}
		return distribution;
	}

	public FieldDistribution basicGetDistribution() {
		return distribution;
	}

	@Override
	public void setDistribution(FieldDistribution newDistribution) {
		FieldDistribution oldDistribution = distribution;
		distribution = newDistribution;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.DISTRIBUTION_SWITCH__DISTRIBUTION, oldDistribution, distribution));
	}

	@Override
    public Object getCaseValue() {
		return caseValue;
	}

	/**
	 * Accepts any Object, including null, with no type check; null equals the default, so eIsSet
	 * then reports the feature as unset.
	 */
	@Override
    public void setCaseValue(Object newCaseValue) {
		Object oldCaseValue = caseValue;
		caseValue = newCaseValue;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.DISTRIBUTION_SWITCH__CASE_VALUE, oldCaseValue, caseValue));
	}

	@Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case FeedSimPackage.DISTRIBUTION_SWITCH__FIELD:
				// The resolve flag decides whether a reflective read may trigger proxy resolution;
				// with false, the raw stored reference is returned.
				if (resolve) return getField();
				return basicGetField();
			case FeedSimPackage.DISTRIBUTION_SWITCH__DISTRIBUTION:
				if (resolve) return getDistribution();
				return basicGetDistribution();
			case FeedSimPackage.DISTRIBUTION_SWITCH__CASE_VALUE:
				return getCaseValue();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
    public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case FeedSimPackage.DISTRIBUTION_SWITCH__FIELD:
				setField((SimSchemaField)newValue);
				return;
			case FeedSimPackage.DISTRIBUTION_SWITCH__DISTRIBUTION:
				setDistribution((FieldDistribution)newValue);
				return;
			case FeedSimPackage.DISTRIBUTION_SWITCH__CASE_VALUE:
				// Case value is passed through uncast because its declared type is Object, unlike
				// the two reference cases, which cast and would throw ClassCastException on a
				// wrong type.
				setCaseValue(newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
    public void eUnset(int featureID) {
		switch (featureID) {
			case FeedSimPackage.DISTRIBUTION_SWITCH__FIELD:
				// Unsetting a reference stores null, which is what eIsSet tests for, so an unset
				// reference reads as not set.
				setField((SimSchemaField)null);
				return;
			case FeedSimPackage.DISTRIBUTION_SWITCH__DISTRIBUTION:
				setDistribution((FieldDistribution)null);
				return;
			case FeedSimPackage.DISTRIBUTION_SWITCH__CASE_VALUE:
				setCaseValue(CASE_VALUE_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
    public boolean eIsSet(int featureID) {
		switch (featureID) {
			case FeedSimPackage.DISTRIBUTION_SWITCH__FIELD:
				return field != null;
			case FeedSimPackage.DISTRIBUTION_SWITCH__DISTRIBUTION:
				return distribution != null;
			case FeedSimPackage.DISTRIBUTION_SWITCH__CASE_VALUE:
				// With a null default, this reduces to caseValue != null; the equals branch is
				// reached only if the default is ever made non-null.
				return CASE_VALUE_EDEFAULT == null ? caseValue != null : !CASE_VALUE_EDEFAULT.equals(caseValue);
		}
		return super.eIsSet(featureID);
	}

	@Override
    public String toString() {
		// A proxy prints only the superclass form, without the case value.
		if (eIsProxy())
			return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (CaseValue: "); //$NON-NLS-1$
		// Only the case value is appended; the field and distribution references are left out of
		// the text, so printing never triggers proxy resolution.
		result.append(caseValue);
		result.append(')');
		return result.toString();
	}

}
