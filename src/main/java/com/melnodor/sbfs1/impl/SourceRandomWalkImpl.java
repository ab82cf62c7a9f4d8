/*
 * Holds four doubles, delta, max, min and start, each with its own explicit-set flag, so every one
 * can report whether it was assigned apart from its 0.0 default. Feature IDs run delta 0, max 1,
 * min 2, start 3. The setters, unsetters and reflective switches all use these numbers, so
 * reordering a case without its notification ID would desynchronise listeners. Each value is
 * stored independently, and no setter reads another field.
 */
package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.SourceRandomWalk;
import com.melnodor.sbfs1.feedSim1Package;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>SourceRandomWalk</b></em>'. Feature IDs follow the order of
 * the class's features in the package.
 */
public class SourceRandomWalkImpl extends EObjectImpl implements SourceRandomWalk {
	public static final String copyright = "(c) 2006-2020 Example Vendor";

	protected static final double DELTA_EDEFAULT = 0.0;

	protected double delta = DELTA_EDEFAULT;

	/**
	 * Becomes true on setDelta and false on unsetDelta regardless of the value. The max, min and
	 * start flags below follow the same rule.
	 */
	protected boolean deltaESet = false;

	protected static final double MAX_EDEFAULT = 0.0;

	protected double max = MAX_EDEFAULT;

	protected boolean maxESet = false;

	protected static final double MIN_EDEFAULT = 0.0;

	protected double min = MIN_EDEFAULT;

	protected boolean minESet = false;

	protected static final double START_EDEFAULT = 0.0;

	protected double start = START_EDEFAULT;

	protected boolean startESet = false;

	protected SourceRandomWalkImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return feedSim1Package.Literals.SOURCE_RANDOM_WALK;
	}

	@Override
	public double getDelta() {
		return delta;
	}

	@Override
	public void setDelta(double newDelta) {
		// Captures the old value and old flag first, then stores, then notifies, so listeners
		// observing the object see the new delta.
		double oldDelta = delta;
		delta = newDelta;
		boolean oldDeltaESet = deltaESet;
		deltaESet = true;
		// The last argument is true only if delta was unset before this call, e.g. the first
		// setDelta after construction.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldDelta, delta, !oldDeltaESet));
	}

	@Override
	public void unsetDelta() {
		double oldDelta = delta;
		boolean oldDeltaESet = deltaESet;
		delta = DELTA_EDEFAULT;
		deltaESet = false;
		// The UNSET event's last argument is the prior flag, so it marks a genuine set-to-unset
		// change.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0, oldDelta, DELTA_EDEFAULT, oldDeltaESet));
	}

	@Override
	public boolean isSetDelta() {
		return deltaESet;
	}

	@Override
	public double getMax() {
		return max;
	}

	@Override
	public void setMax(double newMax) {
		double oldMax = max;
		max = newMax;
		boolean oldMaxESet = maxESet;
		maxESet = true;
		// Feature ID 1 for max; it must match case 1 in every reflective switch.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldMax, max, !oldMaxESet));
	}

	@Override
	public void unsetMax() {
		double oldMax = max;
		boolean oldMaxESet = maxESet;
		max = MAX_EDEFAULT;
		maxESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1, oldMax, MAX_EDEFAULT, oldMaxESet));
	}

	@Override
	public boolean isSetMax() {
		return maxESet;
	}

	@Override
	public double getMin() {
		return min;
	}

	@Override
	public void setMin(double newMin) {
		double oldMin = min;
		min = newMin;
		boolean oldMinESet = minESet;
		minESet = true;
		// Feature ID 2 for min.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2, oldMin, min, !oldMinESet));
	}

	@Override
	public void unsetMin() {
		double oldMin = min;
		boolean oldMinESet = minESet;
		min = MIN_EDEFAULT;
		minESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2, oldMin, MIN_EDEFAULT, oldMinESet));
	}

	@Override
	public boolean isSetMin() {
		return minESet;
	}

	@Override
	public double getStart() {
		return start;
	}

	@Override
	public void setStart(double newStart) {
		double oldStart = start;
		start = newStart;
		boolean oldStartESet = startESet;
		startESet = true;
		// Feature ID 3 for start.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3, oldStart, start, !oldStartESet));
	}

	@Override
	public void unsetStart() {
		double oldStart = start;
		boolean oldStartESet = startESet;
		start = START_EDEFAULT;
		startESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3, oldStart, START_EDEFAULT, oldStartESet));
	}

	@Override
	public boolean isSetStart() {
		return startESet;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		// Each getter result is autoboxed to Double, and unknown IDs fall through to the
		// superclass.
		switch (featureID) {
			case 0:
				return getDelta();
			case 1:
				return getMax();
			case 2:
				return getMin();
			case 3:
				return getStart();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				// Each cast unboxes to double: a null value throws NullPointerException, a
				// non-Double throws ClassCastException, and no field changes.
				setDelta((Double)newValue);
				return;
			case 1:
				setMax((Double)newValue);
				return;
			case 2:
				setMin((Double)newValue);
				return;
			case 3:
				setStart((Double)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				unsetDelta();
				return;
			case 1:
				unsetMax();
				return;
			case 2:
				unsetMin();
				return;
			case 3:
				unsetStart();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		// Every case answers from the dedicated flag, so a feature explicitly set to 0.0 reports
		// true.
		switch (featureID) {
			case 0:
				return isSetDelta();
			case 1:
				return isSetMax();
			case 2:
				return isSetMin();
			case 3:
				return isSetStart();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// A proxy yields only the superclass text. Otherwise all four values follow in ID order,
		// e.g. " (delta: 0.5, max: 10.0, min: 0.0, start: 5.0)".
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (delta: ");
		result.append(delta);
		result.append(", max: ");
		result.append(max);
		result.append(", min: ");
		result.append(min);
		result.append(", start: ");
		result.append(start);
		result.append(')');
		return result.toString();
	}

} // SourceRandomWalkImpl
