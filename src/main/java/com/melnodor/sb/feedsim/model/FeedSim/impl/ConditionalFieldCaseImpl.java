/*
 * Implements one conditional case. The case owns a list of name/value pairs and one field
 * distribution. The pair list is created lazily on first access. The distribution is a single
 * containment reference: setDistribution detaches the old child and attaches the new one through
 * EMF inverse calls, and gathers the notifications into one chain that it sends at the end.
 * eInverseRemove is the matching path used when a child leaves this container from its own side.
 */
package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.CaseEnumNameAndValue;
import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCase;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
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
 * An implementation of the model object '<em><b>Conditional Field Case</b></em>'.
 */
public class ConditionalFieldCaseImpl extends EObjectImpl implements ConditionalFieldCase {
	public static final String copyright = "(c) 2006-2020 Example Corp.";

	/**
	 * Stays null until getEnumNamesAndValues is first called. eIsSet checks the field directly, so
	 * reading it there never creates the list.
	 */
	protected EList<CaseEnumNameAndValue> enumNamesAndValues;

	protected FieldDistribution distribution;

	protected ConditionalFieldCaseImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.Literals.CONDITIONAL_FIELD_CASE;
	}

	@Override
	public EList<CaseEnumNameAndValue> getEnumNamesAndValues() {
		// The list is an EObjectContainmentEList, so adding an element makes this object its
		// container. Adding an element that another object already holds moves it here.
		if (enumNamesAndValues == null) {
			enumNamesAndValues = new EObjectContainmentEList<CaseEnumNameAndValue>(CaseEnumNameAndValue.class, this, FeedSimPackage.CONDITIONAL_FIELD_CASE__ENUM_NAMES_AND_VALUES);
		}
		return enumNamesAndValues;
	}

	@Override
	public FieldDistribution getDistribution() {
		return distribution;
	}

	/**
	 * Changes only this side of the reference and queues a SET notification. It does not touch the
	 * child's container pointer. Callers must already have run eInverseAdd or eInverseRemove, and
	 * must dispatch the chain they get back. When msgs is null the new notification becomes the
	 * chain; otherwise it is appended.
	 */
	public NotificationChain basicSetDistribution(FieldDistribution newDistribution, NotificationChain msgs) {
		FieldDistribution oldDistribution = distribution;
		distribution = newDistribution;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, FeedSimPackage.CONDITIONAL_FIELD_CASE__DISTRIBUTION, oldDistribution, newDistribution);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setDistribution(FieldDistribution newDistribution) {
		// The order matters. First the old child is released, then the new child is attached, then
		// the field is assigned, and all notifications go out in one dispatch. The offset
		// EOPPOSITE_FEATURE_BASE - featureID tells the child it is held by a containment feature
		// with no opposite. For feature ID n the child records -1 - n.
		if (newDistribution != distribution) {
			NotificationChain msgs = null;
			if (distribution != null)
				msgs = ((InternalEObject)distribution).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - FeedSimPackage.CONDITIONAL_FIELD_CASE__DISTRIBUTION, null, msgs);
			if (newDistribution != null)
				msgs = ((InternalEObject)newDistribution).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - FeedSimPackage.CONDITIONAL_FIELD_CASE__DISTRIBUTION, null, msgs);
			msgs = basicSetDistribution(newDistribution, msgs);
			// Dispatch happens only once both inverse updates and the field change are queued.
			// Listeners therefore never see a half-moved child.
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.CONDITIONAL_FIELD_CASE__DISTRIBUTION, newDistribution, newDistribution));
	}

	/**
	 * Called when a contained child is removed from this object by an operation on the child's
	 * side. The pair list drops the child without calling back. The distribution is cleared
	 * through basicSetDistribution, which skips the inverse calls that would recurse.
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case FeedSimPackage.CONDITIONAL_FIELD_CASE__ENUM_NAMES_AND_VALUES:
				return ((InternalEList<?>)getEnumNamesAndValues()).basicRemove(otherEnd, msgs);
			case FeedSimPackage.CONDITIONAL_FIELD_CASE__DISTRIBUTION:
				return basicSetDistribution(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case FeedSimPackage.CONDITIONAL_FIELD_CASE__ENUM_NAMES_AND_VALUES:
				return getEnumNamesAndValues();
			case FeedSimPackage.CONDITIONAL_FIELD_CASE__DISTRIBUTION:
				return getDistribution();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case FeedSimPackage.CONDITIONAL_FIELD_CASE__ENUM_NAMES_AND_VALUES:
				// eSet replaces the whole list: it clears it, then adds the given collection in
				// order. A null newValue fails in addAll after the list is already cleared.
				getEnumNamesAndValues().clear();
				getEnumNamesAndValues().addAll((Collection<? extends CaseEnumNameAndValue>)newValue);
				return;
			case FeedSimPackage.CONDITIONAL_FIELD_CASE__DISTRIBUTION:
				setDistribution((FieldDistribution)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case FeedSimPackage.CONDITIONAL_FIELD_CASE__ENUM_NAMES_AND_VALUES:
				getEnumNamesAndValues().clear();
				return;
			case FeedSimPackage.CONDITIONAL_FIELD_CASE__DISTRIBUTION:
				// Unsetting goes through setDistribution, so the old child is detached from its
				// container before the field becomes null.
				setDistribution((FieldDistribution)null);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case FeedSimPackage.CONDITIONAL_FIELD_CASE__ENUM_NAMES_AND_VALUES:
				// An empty list counts as unset, the same as a list that was never created.
				return enumNamesAndValues != null && !enumNamesAndValues.isEmpty();
			case FeedSimPackage.CONDITIONAL_FIELD_CASE__DISTRIBUTION:
				return distribution != null;
		}
		return super.eIsSet(featureID);
	}

} // ConditionalFieldCaseImpl
