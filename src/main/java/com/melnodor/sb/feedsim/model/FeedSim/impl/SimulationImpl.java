/*
 * Models a simulation with a free-text description and an ordered list of streams that it owns.
 * The stream list is a containment list created on first access: adding a stream makes this
 * simulation its container and takes it out of any previous one. eInverseRemove lets the list drop
 * a stream that is taken away from the other side. Reflective access maps the two feature IDs onto
 * the typed accessors, and unknown IDs go to the inherited implementation.
 */
package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.Simulation;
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
 * An implementation of the model object '<em><b>Simulation</b></em>'.
 */
public class SimulationImpl extends EObjectImpl implements Simulation {
	public static final String copyright = "(c) 2006-2020 Example Corp.";

	protected static final String DESCRIPTION_EDEFAULT = null;

	protected String description = DESCRIPTION_EDEFAULT;

	/**
	 * Null until getSimStreams is first called. eIsSet guards on null, so querying it never
	 * allocates the list.
	 */
	protected EList<SimStream> simStreams;

	protected SimulationImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.Literals.SIMULATION;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String newDescription) {
		String oldDescription = description;
		description = newDescription;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIMULATION__DESCRIPTION, oldDescription, description));
	}

	@Override
	public EList<SimStream> getSimStreams() {
		if (simStreams == null) {
			// The feature ID binds the list to the SIM_STREAMS feature, which it uses when setting
			// each stream's container and when notifying adds and removes.
			simStreams = new EObjectContainmentEList<SimStream>(SimStream.class, this, FeedSimPackage.SIMULATION__SIM_STREAMS);
		}
		return simStreams;
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case FeedSimPackage.SIMULATION__SIM_STREAMS:
				// basicRemove takes the stream out without calling back into it, because the
				// stream's own container change is already under way.
				return ((InternalEList<?>)getSimStreams()).basicRemove(otherEnd, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case FeedSimPackage.SIMULATION__DESCRIPTION:
				return getDescription();
			case FeedSimPackage.SIMULATION__SIM_STREAMS:
				return getSimStreams();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case FeedSimPackage.SIMULATION__DESCRIPTION:
				setDescription((String)newValue);
				return;
			case FeedSimPackage.SIMULATION__SIM_STREAMS:
				// Replace semantics: the list is emptied first, detaching every current stream,
				// and then the new collection is added in order, moving each element here from any
				// other container.
				getSimStreams().clear();
				getSimStreams().addAll((Collection<? extends SimStream>)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case FeedSimPackage.SIMULATION__DESCRIPTION:
				setDescription(DESCRIPTION_EDEFAULT);
				return;
			case FeedSimPackage.SIMULATION__SIM_STREAMS:
				// Unset only empties the list and keeps the list object. An empty list then
				// reports as unset.
				getSimStreams().clear();
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case FeedSimPackage.SIMULATION__DESCRIPTION:
				return DESCRIPTION_EDEFAULT == null ? description != null : !DESCRIPTION_EDEFAULT.equals(description);
			case FeedSimPackage.SIMULATION__SIM_STREAMS:
				return simStreams != null && !simStreams.isEmpty();
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		// Only the description is printed, not the streams.
		result.append(" (description: ");
		result.append(description);
		result.append(')');
		return result.toString();
	}

} // SimulationImpl
