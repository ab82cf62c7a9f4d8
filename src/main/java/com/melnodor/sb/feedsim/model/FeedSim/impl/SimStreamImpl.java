/*
 * Models a named stream that owns at most one schema and one processing-options object, and
 * carries two untyped values that this class never inspects. The schema and options are
 * containment references: their setters detach the old child and attach the new one through
 * inverse calls, collect every resulting notification in one chain, and dispatch that chain only
 * after the field is updated. eInverseRemove is the callback used when a child is taken from this
 * stream by the other side; it clears the reference without triggering further inverse calls.
 * Plain attributes notify directly, and reflective access maps feature IDs onto the typed
 * accessors.
 */
package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Sim Stream</b></em>'.
 */
public class SimStreamImpl extends EObjectImpl implements SimStream {
	public static final String copyright = "(c) 2006-2020 Example Corp.";

	protected static final String NAME_EDEFAULT = null;

	protected String name = NAME_EDEFAULT;

	/**
	 * Null when no schema is attached. eIsSet only tests for null here, because references have no
	 * default to compare against.
	 */
	protected SimSchema schema;

	protected ProcessingOptions processingOptions;

	/**
	 * Both Object-typed attributes default to null and store whatever reference is passed in, with
	 * no checks.
	 */
	protected static final Object SB_SCHEMA_EDEFAULT = null;

	protected Object SBSchema = SB_SCHEMA_EDEFAULT;

	protected static final Object SB_STREAM_PROPERTIES_EDEFAULT = null;

	protected Object SBStreamProperties = SB_STREAM_PROPERTIES_EDEFAULT;

	protected SimStreamImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.Literals.SIM_STREAM;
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
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_STREAM__NAME, oldName, name));
	}

	@Override
	public SimSchema getSchema() {
		return schema;
	}

	/**
	 * Updates the field without touching the other side and adds its SET notification to the chain
	 * passed in, creating the chain when msgs is null. The caller is responsible for dispatching
	 * the chain.
	 */
	public NotificationChain basicSetSchema(SimSchema newSchema, NotificationChain msgs) {
		SimSchema oldSchema = schema;
		schema = newSchema;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_STREAM__SCHEMA, oldSchema, newSchema);
			// The first notification becomes the chain itself and later ones are added to it, so a
			// single dispatch delivers them all in order.
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setSchema(SimSchema newSchema) {
		// Identity comparison decides the path. A different instance runs the detach/attach
		// sequence. The same instance skips it and, if listeners exist, only sends a SET
		// notification whose old and new values are both that instance.
		if (newSchema != schema) {
			NotificationChain msgs = null;
			// Detaches first: eInverseRemove on the old schema clears its container pointer to
			// this stream. The negative ID, EOPPOSITE_FEATURE_BASE minus this feature's ID, tells
			// the child the link is this object's containment reference and not an opposite
			// feature.
			if (schema != null)
				msgs = ((InternalEObject)schema).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - FeedSimPackage.SIM_STREAM__SCHEMA, null, msgs);
			// Attaching calls eInverseAdd on the new schema, which first removes it from any
			// container it already has. Its notifications join the same chain.
			if (newSchema != null)
				msgs = ((InternalEObject)newSchema).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - FeedSimPackage.SIM_STREAM__SCHEMA, null, msgs);
			// The field changes only after both inverse steps. All collected notifications are
			// then dispatched together, so listeners see a consistent state.
			msgs = basicSetSchema(newSchema, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_STREAM__SCHEMA, newSchema, newSchema));
	}

	@Override
	public ProcessingOptions getProcessingOptions() {
		return processingOptions;
	}

	public NotificationChain basicSetProcessingOptions(ProcessingOptions newProcessingOptions, NotificationChain msgs) {
		ProcessingOptions oldProcessingOptions = processingOptions;
		processingOptions = newProcessingOptions;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_STREAM__PROCESSING_OPTIONS, oldProcessingOptions, newProcessingOptions);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setProcessingOptions(ProcessingOptions newProcessingOptions) {
		// Follows the same detach, attach, assign, dispatch order as setSchema, for the
		// processing-options child.
		if (newProcessingOptions != processingOptions) {
			NotificationChain msgs = null;
			if (processingOptions != null)
				msgs = ((InternalEObject)processingOptions).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - FeedSimPackage.SIM_STREAM__PROCESSING_OPTIONS, null, msgs);
			if (newProcessingOptions != null)
				msgs = ((InternalEObject)newProcessingOptions).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - FeedSimPackage.SIM_STREAM__PROCESSING_OPTIONS, null, msgs);
			msgs = basicSetProcessingOptions(newProcessingOptions, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_STREAM__PROCESSING_OPTIONS, newProcessingOptions, newProcessingOptions));
	}

	@Override
	public Object getSBSchema() {
		return SBSchema;
	}

	@Override
	public void setSBSchema(Object newSBSchema) {
		Object oldSBSchema = SBSchema;
		// The untyped value is stored with no containment link, so no inverse calls are made and
		// the object is not made a child of this stream.
		SBSchema = newSBSchema;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_STREAM__SB_SCHEMA, oldSBSchema, SBSchema));
	}

	@Override
	public Object getSBStreamProperties() {
		return SBStreamProperties;
	}

	@Override
	public void setSBStreamProperties(Object newSBStreamProperties) {
		Object oldSBStreamProperties = SBStreamProperties;
		SBStreamProperties = newSBStreamProperties;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_STREAM__SB_STREAM_PROPERTIES, oldSBStreamProperties, SBStreamProperties));
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case FeedSimPackage.SIM_STREAM__SCHEMA:
				// Runs when a contained schema is being moved to another container.
				// basicSetSchema(null) clears only this side and adds to the caller's chain; the
				// child's own container update stays with the caller.
				return basicSetSchema(null, msgs);
			case FeedSimPackage.SIM_STREAM__PROCESSING_OPTIONS:
				return basicSetProcessingOptions(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case FeedSimPackage.SIM_STREAM__NAME:
				return getName();
			case FeedSimPackage.SIM_STREAM__SCHEMA:
				return getSchema();
			case FeedSimPackage.SIM_STREAM__PROCESSING_OPTIONS:
				return getProcessingOptions();
			case FeedSimPackage.SIM_STREAM__SB_SCHEMA:
				return getSBSchema();
			case FeedSimPackage.SIM_STREAM__SB_STREAM_PROPERTIES:
				return getSBStreamProperties();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case FeedSimPackage.SIM_STREAM__NAME:
				setName((String)newValue);
				return;
			case FeedSimPackage.SIM_STREAM__SCHEMA:
				setSchema((SimSchema)newValue);
				return;
			case FeedSimPackage.SIM_STREAM__PROCESSING_OPTIONS:
				setProcessingOptions((ProcessingOptions)newValue);
				return;
			case FeedSimPackage.SIM_STREAM__SB_SCHEMA:
				setSBSchema((Object)newValue);
				return;
			case FeedSimPackage.SIM_STREAM__SB_STREAM_PROPERTIES:
				setSBStreamProperties((Object)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case FeedSimPackage.SIM_STREAM__NAME:
				setName(NAME_EDEFAULT);
				return;
			case FeedSimPackage.SIM_STREAM__SCHEMA:
				// Unset goes through setSchema(null), so the current schema is detached through
				// eInverseRemove and no longer has this stream as its container.
				setSchema((SimSchema)null);
				return;
			case FeedSimPackage.SIM_STREAM__PROCESSING_OPTIONS:
				setProcessingOptions((ProcessingOptions)null);
				return;
			case FeedSimPackage.SIM_STREAM__SB_SCHEMA:
				setSBSchema(SB_SCHEMA_EDEFAULT);
				return;
			case FeedSimPackage.SIM_STREAM__SB_STREAM_PROPERTIES:
				setSBStreamProperties(SB_STREAM_PROPERTIES_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case FeedSimPackage.SIM_STREAM__NAME:
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
			case FeedSimPackage.SIM_STREAM__SCHEMA:
				return schema != null;
			case FeedSimPackage.SIM_STREAM__PROCESSING_OPTIONS:
				return processingOptions != null;
			case FeedSimPackage.SIM_STREAM__SB_SCHEMA:
				// With a null default, any non-null value, whatever its type, counts as set.
				return SB_SCHEMA_EDEFAULT == null ? SBSchema != null : !SB_SCHEMA_EDEFAULT.equals(SBSchema);
			case FeedSimPackage.SIM_STREAM__SB_STREAM_PROPERTIES:
				return SB_STREAM_PROPERTIES_EDEFAULT == null ? SBStreamProperties != null : !SB_STREAM_PROPERTIES_EDEFAULT.equals(SBStreamProperties);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		// Only the name is printed. The contained children and the untyped attributes are left
		// out.
		result.append(" (name: ");
		result.append(name);
		result.append(')');
		return result.toString();
	}

} // SimStreamImpl
