/*
 * Holds two doubles, shape and scale, each with an explicit-set flag, so assigning 0.0 is
 * distinguishable from never assigning. Feature ID 0 is shape and ID 1 is scale, in the switches
 * and the notifications alike. The reflective eSet and eUnset call the typed setters and
 * unsetters, so flag updates and events come from one place.
 */
package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.SourcePareto;
import com.melnodor.sbfs1.feedSim1Package;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>SourcePareto</b></em>'. Feature IDs follow the order of
 * the class's features in the package.
 */
public class SourceParetoImpl extends EObjectImpl implements SourcePareto {
	public static final String copyright = "(c) 2006-2020 Example Vendor";

	protected static final double SHAPE_EDEFAULT = 0.0;

	protected double shape = SHAPE_EDEFAULT;

	/**
	 * Set true by setShape and false by unsetShape. It is never derived from the value, so
	 * isSetShape can be true while shape is 0.0.
	 */
	protected boolean shapeESet = false;

	protected static final double SCALE_EDEFAULT = 0.0;

	protected double scale = SCALE_EDEFAULT;

	protected boolean scaleESet = false;

	protected SourceParetoImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return feedSim1Package.Literals.SOURCE_PARETO;
	}

	@Override
	public double getShape() {
		return shape;
	}

	@Override
	public void setShape(double newShape) {
		double oldShape = shape;
		shape = newShape;
		boolean oldShapeESet = shapeESet;
		shapeESet = true;
		// The final argument reports whether this call changed the set state: true when shapeESet
		// was false before, false on a repeat assignment.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, oldShape, shape, !oldShapeESet));
	}

	@Override
	public void unsetShape() {
		double oldShape = shape;
		boolean oldShapeESet = shapeESet;
		shape = SHAPE_EDEFAULT;
		shapeESet = false;
		// UNSET carries the old value, the default and whether the feature had actually been set.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0, oldShape, SHAPE_EDEFAULT, oldShapeESet));
	}

	@Override
	public boolean isSetShape() {
		return shapeESet;
	}

	@Override
	public double getScale() {
		return scale;
	}

	@Override
	public void setScale(double newScale) {
		double oldScale = scale;
		scale = newScale;
		boolean oldScaleESet = scaleESet;
		scaleESet = true;
		// Uses feature ID 1, the same ID the reflective switches give scale.
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, oldScale, scale, !oldScaleESet));
	}

	@Override
	public void unsetScale() {
		double oldScale = scale;
		boolean oldScaleESet = scaleESet;
		scale = SCALE_EDEFAULT;
		scaleESet = false;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1, oldScale, SCALE_EDEFAULT, oldScaleESet));
	}

	@Override
	public boolean isSetScale() {
		return scaleESet;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				return getShape();
			case 1:
				return getScale();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				// The Double cast unboxes, so null throws NullPointerException and other types
				// throw ClassCastException.
				setShape((Double)newValue);
				return;
			case 1:
				setScale((Double)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				unsetShape();
				return;
			case 1:
				unsetScale();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				return isSetShape();
			case 1:
				return isSetScale();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// A proxy gets only the superclass text. Otherwise the result ends with e.g. " (shape:
		// 2.0, scale: 1.0)".
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (shape: ");
		result.append(shape);
		result.append(", scale: ");
		result.append(scale);
		result.append(')');
		return result.toString();
	}

} // SourceParetoImpl
