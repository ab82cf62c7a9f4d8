/*
 * Implements the feed simulation model object as three containment lists of Property, DefineEnum
 * and Stream children, each created on first access. Each list is built with this object as owner
 * and a feature ID from 0 to 2. The reflective eGet, eSet, eUnset, eIsSet and eInverseRemove
 * switches use the same IDs, so both access paths share one list per feature, and any other ID
 * falls through to EObjectImpl. Being containment lists, adding a child makes this object its
 * container.
 */
package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.DefineEnum;
import com.melnodor.sbfs1.FeedSimulation;
import com.melnodor.sbfs1.Property;
import com.melnodor.sbfs1.Stream;
import com.melnodor.sbfs1.feedSim1Package;

import java.util.Collection;

import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.EObjectImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * An implementation of the model object '<em><b>Feed Simulation</b></em>'.
 * <p>
 * The following features are implemented:
 * </p><ul>
 *   <li>{@link com.melnodor.sbfs1.impl.FeedSimulationImpl#getProperty <em>Property</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.FeedSimulationImpl#getDefineEnum <em>Define Enum</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.FeedSimulationImpl#getStream <em>Stream</em>}</li>
 * </ul>
 */
public class FeedSimulationImpl extends EObjectImpl implements FeedSimulation {
	public static final String copyright = "(c) 2006-2020 Example Vendor";
/**
	 * The cached value of the '{@link #getProperty() <em>Property</em>}' containment reference list.
	 * @see #getProperty()
	 */
	protected EList property = null;

	/**
	 * The cached value of the '{@link #getDefineEnum() <em>Define Enum</em>}' containment reference list.
	 * @see #getDefineEnum()
	 */
	protected EList defineEnum = null;

	/**
	 * The cached value of the '{@link #getStream() <em>Stream</em>}' containment reference list.
	 * @see #getStream()
	 */
	protected EList stream = null;

	protected FeedSimulationImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		// EObjectImpl uses this EClass to map feature IDs to the Property, DefineEnum and Stream
		// features.
		return feedSim1Package.Literals.FEED_SIMULATION;
	}

	@Override
	public EList getProperty() {
		if (property == null) {
			// The list accepts only Property elements; ID 0 must stay in step with case 0 of every
			// reflective switch below.
			property = new EObjectContainmentEList(Property.class, this, 0);
		}
		return property;
	}

	@Override
	public EList getDefineEnum() {
		if (defineEnum == null) {
			// Accepts only DefineEnum elements, under feature ID 1.
			defineEnum = new EObjectContainmentEList(DefineEnum.class, this, 1);
		}
		return defineEnum;
	}

	@Override
	public EList getStream() {
		if (stream == null) {
			// Accepts only Stream elements, under feature ID 2.
			stream = new EObjectContainmentEList(Stream.class, this, 2);
		}
		return stream;
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// Runs when a child is taken away by another container; basicRemove drops it without
		// calling back into the child, and the returned chain gathers notifications for the caller
		// to dispatch.
		switch (featureID) {
			case 0:
				return ((InternalEList)getProperty()).basicRemove(otherEnd, msgs);
			case 1:
				return ((InternalEList)getDefineEnum()).basicRemove(otherEnd, msgs);
			case 2:
				return ((InternalEList)getStream()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case 0:
				// The live list is returned whatever resolve and coreType say, so callers edit the
				// model through it directly.
				return getProperty();
			case 1:
				return getDefineEnum();
			case 2:
				return getStream();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case 0:
				// Clearing first makes the list end up holding exactly the given collection's
				// elements in its iteration order; newValue must be a Collection.
				getProperty().clear();
				getProperty().addAll((Collection)newValue);
				return;
			case 1:
				getDefineEnum().clear();
				getDefineEnum().addAll((Collection)newValue);
				return;
			case 2:
				getStream().clear();
				getStream().addAll((Collection)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case 0:
				// Clearing takes the children out of this container; the list object itself
				// remains.
				getProperty().clear();
				return;
			case 1:
				getDefineEnum().clear();
				return;
			case 2:
				getStream().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case 0:
				// Reads the field directly so the check never allocates; an empty list counts as
				// unset, the same as one never created.
				return property != null && !property.isEmpty();
			case 1:
				return defineEnum != null && !defineEnum.isEmpty();
			case 2:
				return stream != null && !stream.isEmpty();
		}
		return super.eIsSet(featureID);
	}

} //FeedSimulationImpl
