/*
 * Holds a single BigInteger column with no separate set flag; the feature counts as set exactly
 * when column is non-null. Typed and reflective access share the field under feature ID 0.
 * Unsetting assigns null through setColumn, so it produces a SET notification rather than UNSET.
 */
package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.SourceTrace;
import com.melnodor.sbfs1.feedSim1Package;
import java.math.BigInteger;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>SourceTrace</b></em>'. Feature IDs follow the order of
 * the class's features in the package.
 */
public class SourceTraceImpl extends EObjectImpl implements SourceTrace {
	public static final String copyright = "(c) 2006-2020 Example Vendor";

	protected static final BigInteger COLUMN_EDEFAULT = null;

	protected BigInteger column = COLUMN_EDEFAULT;

	protected SourceTraceImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return feedSim1Package.Literals.SOURCE_TRACE;
	}

	@Override
	public BigInteger getColumn() {
		return column;
	}

	@Override
	public void setColumn(BigInteger newColumn) {
		BigInteger oldColumn = column;
		column = newColumn;
		// Sends the old and new references on every call, including when both are equal, and
		// carries no set-state flag.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldColumn, column));
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getColumn();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				// A null value passes the cast and clears column; a non-BigInteger throws
				// ClassCastException.
				setColumn((BigInteger)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				// Listeners see a SET whose new value is null, not an UNSET notification.
				setColumn(COLUMN_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				// With a null default this is simply column != null, so any BigInteger, including
				// zero, counts as set.
				return COLUMN_EDEFAULT == null ? column != null : !COLUMN_EDEFAULT.equals(column);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (column: ");
		// A null column prints as the text null.
		result.append(column);
		result.append(')');
		return result.toString();
	}

} // SourceTraceImpl
