/*
 * Implements a mapping from a source field, given by name, to a destination field number, together
 * with a ColumnMappingMethod. The setters notify listeners. The enum setter never stores null. The
 * reflective methods route feature IDs to the typed accessors and pass other IDs to EObjectImpl.
 */
package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.ColumnMappingMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataMapping;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Data Mapping</b></em>'.
 */
public class DataMappingImpl extends EObjectImpl implements DataMapping {
	public static final String copyright = "(c) 2006-2020 Example Corp.";

	/**
	 * Destination number 0 is the default, so mapping to field 0 reads as unset in eIsSet.
	 */
	protected static final int DEST_FIELD_NUM_EDEFAULT = 0;

	protected int destFieldNum = DEST_FIELD_NUM_EDEFAULT;

	protected static final String SOURCE_FIELD_NAME_EDEFAULT = null;

	protected String sourceFieldName = SOURCE_FIELD_NAME_EDEFAULT;

	/**
	 * ORDINAL_LITERAL matches the "Ordinal" default the package gives this attribute.
	 */
	protected static final ColumnMappingMethod COLUMN_MAPPING_METHOD_EDEFAULT = ColumnMappingMethod.ORDINAL_LITERAL;

	protected ColumnMappingMethod columnMappingMethod = COLUMN_MAPPING_METHOD_EDEFAULT;

	protected DataMappingImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.Literals.DATA_MAPPING;
	}

	@Override
	public int getDestFieldNum() {
		return destFieldNum;
	}

	@Override
	public void setDestFieldNum(int newDestFieldNum) {
		int oldDestFieldNum = destFieldNum;
		destFieldNum = newDestFieldNum;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.DATA_MAPPING__DEST_FIELD_NUM, oldDestFieldNum, destFieldNum));
	}

	@Override
	public String getSourceFieldName() {
		return sourceFieldName;
	}

	@Override
	public void setSourceFieldName(String newSourceFieldName) {
		String oldSourceFieldName = sourceFieldName;
		sourceFieldName = newSourceFieldName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.DATA_MAPPING__SOURCE_FIELD_NAME, oldSourceFieldName, sourceFieldName));
	}

	@Override
	public ColumnMappingMethod getColumnMappingMethod() {
		return columnMappingMethod;
	}

	@Override
	public void setColumnMappingMethod(ColumnMappingMethod newColumnMappingMethod) {
		ColumnMappingMethod oldColumnMappingMethod = columnMappingMethod;
		// A null argument is replaced by the default. For example, setColumnMappingMethod(null)
		// stores ORDINAL_LITERAL, and the notification carries that literal as the new value, not
		// null. getColumnMappingMethod therefore never returns null.
		columnMappingMethod = newColumnMappingMethod == null ? COLUMN_MAPPING_METHOD_EDEFAULT : newColumnMappingMethod;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.DATA_MAPPING__COLUMN_MAPPING_METHOD, oldColumnMappingMethod, columnMappingMethod));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case FeedSimPackage.DATA_MAPPING__DEST_FIELD_NUM:
				return getDestFieldNum();
			case FeedSimPackage.DATA_MAPPING__SOURCE_FIELD_NAME:
				return getSourceFieldName();
			case FeedSimPackage.DATA_MAPPING__COLUMN_MAPPING_METHOD:
				return getColumnMappingMethod();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case FeedSimPackage.DATA_MAPPING__DEST_FIELD_NUM:
				// Unboxing the Integer throws on a null newValue.
				setDestFieldNum((Integer)newValue);
				return;
			case FeedSimPackage.DATA_MAPPING__SOURCE_FIELD_NAME:
				setSourceFieldName((String)newValue);
				return;
			case FeedSimPackage.DATA_MAPPING__COLUMN_MAPPING_METHOD:
				// A null passed in here also becomes ORDINAL_LITERAL, through the setter's null
				// check.
				setColumnMappingMethod((ColumnMappingMethod)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case FeedSimPackage.DATA_MAPPING__DEST_FIELD_NUM:
				setDestFieldNum(DEST_FIELD_NUM_EDEFAULT);
				return;
			case FeedSimPackage.DATA_MAPPING__SOURCE_FIELD_NAME:
				setSourceFieldName(SOURCE_FIELD_NAME_EDEFAULT);
				return;
			case FeedSimPackage.DATA_MAPPING__COLUMN_MAPPING_METHOD:
				// Unsetting stores the default literal. Unlike SimSchema's unsettable attribute,
				// this class keeps no separate set flag.
				setColumnMappingMethod(COLUMN_MAPPING_METHOD_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case FeedSimPackage.DATA_MAPPING__DEST_FIELD_NUM:
				// Only a nonzero destination number reports set.
				return destFieldNum != DEST_FIELD_NUM_EDEFAULT;
			case FeedSimPackage.DATA_MAPPING__SOURCE_FIELD_NAME:
				return SOURCE_FIELD_NAME_EDEFAULT == null ? sourceFieldName != null : !SOURCE_FIELD_NAME_EDEFAULT.equals(sourceFieldName);
			case FeedSimPackage.DATA_MAPPING__COLUMN_MAPPING_METHOD:
				// The check uses reference comparison, which works because enum literals are
				// single instances. Storing ORDINAL_LITERAL explicitly reads as unset.
				return columnMappingMethod != COLUMN_MAPPING_METHOD_EDEFAULT;
		}
		return super.eIsSet(featureID);
	}

	/**
	 * For example, destination 2, source "price" and the default method append " (destFieldNum: 2,
	 * sourceFieldName: price, columnMappingMethod: " followed by the literal's text and ")".
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (destFieldNum: ");
		result.append(destFieldNum);
		result.append(", sourceFieldName: ");
		result.append(sourceFieldName);
		result.append(", columnMappingMethod: ");
		result.append(columnMappingMethod);
		result.append(')');
		return result.toString();
	}

} // DataMappingImpl
