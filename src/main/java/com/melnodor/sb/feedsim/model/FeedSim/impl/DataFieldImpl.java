/*
 * Implements a field in a data source as an int position and a name string. The setters notify EMF
 * listeners, and the reflective methods route feature IDs to the typed accessors. Any other ID
 * goes to EObjectImpl.
 */
package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.DataField;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Data Field</b></em>'.
 */
public class DataFieldImpl extends EObjectImpl implements DataField {
	public static final String copyright = "(c) 2006-2020 Example Corp.";

	/**
	 * The default 0 is also the value eIsSet compares against.
	 */
	protected static final int FILE_POSITION_EDEFAULT = 0;

	protected int filePosition = FILE_POSITION_EDEFAULT;

	protected static final String FIELD_NAME_EDEFAULT = null;

	protected String fieldName = FIELD_NAME_EDEFAULT;

	protected DataFieldImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.Literals.DATA_FIELD;
	}

	@Override
	public int getFilePosition() {
		return filePosition;
	}

	@Override
	public void setFilePosition(int newFilePosition) {
		int oldFilePosition = filePosition;
		filePosition = newFilePosition;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.DATA_FIELD__FILE_POSITION, oldFilePosition, filePosition));
	}

	@Override
	public String getFieldName() {
		return fieldName;
	}

	@Override
	public void setFieldName(String newFieldName) {
		String oldFieldName = fieldName;
		fieldName = newFieldName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.DATA_FIELD__FIELD_NAME, oldFieldName, fieldName));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case FeedSimPackage.DATA_FIELD__FILE_POSITION:
				return getFilePosition();
			case FeedSimPackage.DATA_FIELD__FIELD_NAME:
				return getFieldName();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case FeedSimPackage.DATA_FIELD__FILE_POSITION:
				// The value is cast to Integer and unboxed. A null newValue throws
				// NullPointerException before setFilePosition runs.
				setFilePosition((Integer)newValue);
				return;
			case FeedSimPackage.DATA_FIELD__FIELD_NAME:
				setFieldName((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case FeedSimPackage.DATA_FIELD__FILE_POSITION:
				// Resets the position to 0 through the normal setter, so listeners get a SET
				// notification.
				setFilePosition(FILE_POSITION_EDEFAULT);
				return;
			case FeedSimPackage.DATA_FIELD__FIELD_NAME:
				setFieldName(FIELD_NAME_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case FeedSimPackage.DATA_FIELD__FILE_POSITION:
				// A position set explicitly to 0 reads as unset, because set means "differs from
				// the default". EMF serialization normally skips unset features, so such a 0 is
				// not written out.
				return filePosition != FILE_POSITION_EDEFAULT;
			case FeedSimPackage.DATA_FIELD__FIELD_NAME:
				return FIELD_NAME_EDEFAULT == null ? fieldName != null : !FIELD_NAME_EDEFAULT.equals(fieldName);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// For example, position 3 and name "id" append " (filePosition: 3, fieldName: id)".
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (filePosition: ");
		result.append(filePosition);
		result.append(", fieldName: ");
		result.append(fieldName);
		result.append(')');
		return result.toString();
	}

} // DataFieldImpl
