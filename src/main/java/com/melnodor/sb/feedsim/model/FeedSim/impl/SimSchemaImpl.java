/*
 * Models a named schema that owns an ordered list of field objects and records how columns are
 * mapped, defaulting to ordinal mapping. The field list is a containment list created on first
 * access: adding a field makes this schema its container, and eInverseRemove lets the list drop a
 * field that is moved elsewhere. The column-mapping method is an unsettable attribute. A separate
 * flag records whether it was explicitly assigned, and eIsSet and toString consult that flag
 * instead of comparing the value with the default.
 */
package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.ColumnMappingMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;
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
 * An implementation of the model object '<em><b>Sim Schema</b></em>'.
 */
public class SimSchemaImpl extends EObjectImpl implements SimSchema {
	public static final String copyright = "(c) 2006-2020 Example Corp.";

	protected static final String NAME_EDEFAULT = null;

	protected String name = NAME_EDEFAULT;

	/**
	 * Stays null until getFields is first called. eIsSet checks for null before calling isEmpty,
	 * so asking whether fields are set never creates the list.
	 */
	protected EList<SimSchemaField> fields;

	protected static final ColumnMappingMethod COLUMN_MAPPING_METHOD_EDEFAULT = ColumnMappingMethod.ORDINAL_LITERAL;

	protected ColumnMappingMethod columnMappingMethod = COLUMN_MAPPING_METHOD_EDEFAULT;

	/**
	 * Tracks explicit assignment separately from the value, because the default ORDINAL_LITERAL is
	 * also a legal explicit choice. Setting ORDINAL_LITERAL explicitly turns this true even though
	 * the value does not change.
	 */
	protected boolean columnMappingMethodESet;

	protected SimSchemaImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.Literals.SIM_SCHEMA;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_SCHEMA__NAME, oldName, name));
	}

	@Override
	public EList<SimSchemaField> getFields() {
		if (fields == null) {
			// The list is typed to SimSchemaField and bound to this object and the FIELDS feature
			// ID. That binding is how it sets each added field's container and emits ADD and
			// REMOVE notifications against the right feature.
			fields = new EObjectContainmentEList<SimSchemaField>(SimSchemaField.class, this, FeedSimPackage.SIM_SCHEMA__FIELDS);
		}
		return fields;
	}

	@Override
	public ColumnMappingMethod getColumnMappingMethod() {
		return columnMappingMethod;
	}

	@Override
	public void setColumnMappingMethod(ColumnMappingMethod newColumnMappingMethod) {
		ColumnMappingMethod oldColumnMappingMethod = columnMappingMethod;
		// A null argument is replaced by the default, so the field never holds null. The flag
		// below still becomes true, so setColumnMappingMethod(null) counts as set.
		columnMappingMethod = newColumnMappingMethod == null ? COLUMN_MAPPING_METHOD_EDEFAULT : newColumnMappingMethod;
		boolean oldColumnMappingMethodESet = columnMappingMethodESet;
		columnMappingMethodESet = true;
		// The final notification argument says whether the set state changed. It is true only on
		// the first assignment after construction or after an unset.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_SCHEMA__COLUMN_MAPPING_METHOD, oldColumnMappingMethod, columnMappingMethod, !oldColumnMappingMethodESet));
	}

	@Override
	public void unsetColumnMappingMethod() {
		ColumnMappingMethod oldColumnMappingMethod = columnMappingMethod;
		boolean oldColumnMappingMethodESet = columnMappingMethodESet;
		// Restores the default and clears the flag. The UNSET notification's last argument reports
		// whether the object had been set, so unsetting an already-unset feature passes false.
		columnMappingMethod = COLUMN_MAPPING_METHOD_EDEFAULT;
		columnMappingMethodESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, FeedSimPackage.SIM_SCHEMA__COLUMN_MAPPING_METHOD, oldColumnMappingMethod, COLUMN_MAPPING_METHOD_EDEFAULT, oldColumnMappingMethodESet));
	}

	@Override
	public boolean isSetColumnMappingMethod() {
		return columnMappingMethodESet;
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case FeedSimPackage.SIM_SCHEMA__FIELDS:
				// Runs when a contained field is being moved away or detached from the other side.
				// basicRemove takes the field out of the list without calling back into it, which
				// avoids a loop of inverse updates.
				return ((InternalEList<?>)getFields()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case FeedSimPackage.SIM_SCHEMA__NAME:
				return getName();
			case FeedSimPackage.SIM_SCHEMA__FIELDS:
				return getFields();
			case FeedSimPackage.SIM_SCHEMA__COLUMN_MAPPING_METHOD:
				return getColumnMappingMethod();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case FeedSimPackage.SIM_SCHEMA__NAME:
				setName((String)newValue);
				return;
			case FeedSimPackage.SIM_SCHEMA__FIELDS:
				// Replacing the whole list clears it first, then adds the given elements in order.
				// Because the list is a containment list, adding a field that belongs to another
				// container moves it here.
				getFields().clear();
				getFields().addAll((Collection<? extends SimSchemaField>)newValue);
				return;
			case FeedSimPackage.SIM_SCHEMA__COLUMN_MAPPING_METHOD:
				setColumnMappingMethod((ColumnMappingMethod)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case FeedSimPackage.SIM_SCHEMA__NAME:
				setName(NAME_EDEFAULT);
				return;
			case FeedSimPackage.SIM_SCHEMA__FIELDS:
				// Unset only empties the list. eIsSet then reports false, because an empty list
				// counts as unset.
				getFields().clear();
				return;
			case FeedSimPackage.SIM_SCHEMA__COLUMN_MAPPING_METHOD:
				// Calls unsetColumnMappingMethod rather than assigning the default, so the flag is
				// cleared and an UNSET notification is sent.
				unsetColumnMappingMethod();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case FeedSimPackage.SIM_SCHEMA__NAME:
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
			case FeedSimPackage.SIM_SCHEMA__FIELDS:
				return fields != null && !fields.isEmpty();
			case FeedSimPackage.SIM_SCHEMA__COLUMN_MAPPING_METHOD:
				return isSetColumnMappingMethod();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (name: ");
		result.append(name);
		result.append(", columnMappingMethod: ");
		// Prints "<unset>" whenever the flag is false, even though the field then holds
		// ORDINAL_LITERAL.
		if (columnMappingMethodESet) result.append(columnMappingMethod); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

} // SimSchemaImpl
