/*
 * Implements a set of conditional cases. It keeps a list of plain strings naming the fields
 * depended on, and an owned list of ConditionalFieldCase objects. Both lists are created lazily.
 * Only the cases list holds child objects, so only cases takes part in the containment bookkeeping
 * in eInverseRemove.
 */
package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCase;
import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCases;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import java.util.Collection;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EDataTypeEList;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Conditional Field Cases</b></em>'.
 */
public class ConditionalFieldCasesImpl extends EObjectImpl implements ConditionalFieldCases {
	public static final String copyright = "(c) 2006-2020 Example Corp.";

	/**
	 * The package declares this attribute non-unique, so the same string can appear more than
	 * once. Its order is kept.
	 */
	protected EList<String> fieldDependedOn;

	protected EList<ConditionalFieldCase> cases;

	protected ConditionalFieldCasesImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.Literals.CONDITIONAL_FIELD_CASES;
	}

	@Override
	public EList<String> getFieldDependedOn() {
		if (fieldDependedOn == null) {
			// EDataTypeEList stores the strings as values, with no container links, and notifies
			// listeners on each change.
			fieldDependedOn = new EDataTypeEList<String>(String.class, this, FeedSimPackage.CONDITIONAL_FIELD_CASES__FIELD_DEPENDED_ON);
		}
		return fieldDependedOn;
	}

	@Override
	public EList<ConditionalFieldCase> getCases() {
		if (cases == null) {
			// Adding a ConditionalFieldCase to this list makes this object its container.
			cases = new EObjectContainmentEList<ConditionalFieldCase>(ConditionalFieldCase.class, this, FeedSimPackage.CONDITIONAL_FIELD_CASES__CASES);
		}
		return cases;
	}

	/**
	 * Only cases needs handling here. The string list holds no objects that could be removed from
	 * their own side.
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case FeedSimPackage.CONDITIONAL_FIELD_CASES__CASES:
				return ((InternalEList<?>)getCases()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case FeedSimPackage.CONDITIONAL_FIELD_CASES__FIELD_DEPENDED_ON:
				return getFieldDependedOn();
			case FeedSimPackage.CONDITIONAL_FIELD_CASES__CASES:
				return getCases();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case FeedSimPackage.CONDITIONAL_FIELD_CASES__FIELD_DEPENDED_ON:
				// As with the cases below, the list is cleared and then refilled. A null newValue
				// throws in addAll after the clear.
				getFieldDependedOn().clear();
				getFieldDependedOn().addAll((Collection<? extends String>)newValue);
				return;
			case FeedSimPackage.CONDITIONAL_FIELD_CASES__CASES:
				getCases().clear();
				getCases().addAll((Collection<? extends ConditionalFieldCase>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case FeedSimPackage.CONDITIONAL_FIELD_CASES__FIELD_DEPENDED_ON:
				getFieldDependedOn().clear();
				return;
			case FeedSimPackage.CONDITIONAL_FIELD_CASES__CASES:
				getCases().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case FeedSimPackage.CONDITIONAL_FIELD_CASES__FIELD_DEPENDED_ON:
				// An empty list reports false, the same as a list that was never created.
				return fieldDependedOn != null && !fieldDependedOn.isEmpty();
			case FeedSimPackage.CONDITIONAL_FIELD_CASES__CASES:
				return cases != null && !cases.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * The output lists fieldDependedOn but not cases. For example, after adding "a" and "b" it
	 * ends in " (fieldDependedOn: [a, b])".
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (fieldDependedOn: ");
		result.append(fieldDependedOn);
		result.append(')');
		return result.toString();
	}

} // ConditionalFieldCasesImpl
