/*
 * Holds one model node that describes a data type: a name and a SimDataTypeName attribute, plus
 * three single-valued references to an element type, a schema and a distribution. Each reference
 * setter follows the same steps. It detaches the old target and attaches the new one through EMF's
 * inverse calls, then stores the value through its basicSet method, then dispatches the collected
 * notifications in one batch. The reflective eGet, eSet, eUnset and eIsSet methods map
 * FeedSimPackage feature IDs onto the same typed accessors, so access by feature ID keeps the same
 * default and containment rules as direct calls.
 */
package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
import com.melnodor.sb.feedsim.model.FeedSim.SimCompleteDataType;
import com.melnodor.sb.feedsim.model.FeedSim.SimDataTypeName;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Sim Complete Data Type</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.SimCompleteDataTypeImpl#getName <em>Name</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.SimCompleteDataTypeImpl#getElementType <em>Element Type</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.SimCompleteDataTypeImpl#getDataTypeName <em>Data Type Name</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.SimCompleteDataTypeImpl#getSchema <em>Schema</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.SimCompleteDataTypeImpl#getDistribution <em>Distribution</em>}</li>
 * </ul>
 */
public class SimCompleteDataTypeImpl extends EObjectImpl implements SimCompleteDataType {
	public static final String copyright = "(c) 2006-2020 TIBCO Software Inc.";

	/**
	 * The default value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @see #getName()
	 */
	protected static final String NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @see #getName()
	 */
	protected String name = NAME_EDEFAULT;

	/**
	 * The cached value of the '{@link #getElementType() <em>Element Type</em>}' reference.
	 * @see #getElementType()
	 */
	protected SimCompleteDataType elementType;

	/**
	 * The default value of the '{@link #getDataTypeName() <em>Data Type Name</em>}' attribute.
	 * @see #getDataTypeName()
	 */
	protected static final SimDataTypeName DATA_TYPE_NAME_EDEFAULT = SimDataTypeName.BOOL_LITERAL;

	/**
	 * The cached value of the '{@link #getDataTypeName() <em>Data Type Name</em>}' attribute.
	 * @see #getDataTypeName()
	 */
	protected SimDataTypeName dataTypeName = DATA_TYPE_NAME_EDEFAULT;

	/**
	 * The cached value of the '{@link #getSchema() <em>Schema</em>}' reference.
	 * @see #getSchema()
	 */
	protected SimSchema schema;

	/**
	 * The cached value of the '{@link #getDistribution() <em>Distribution</em>}' reference.
	 * @see #getDistribution()
	 */
	protected FieldDistribution distribution;

	/**
	 * Protected, so only code in this package or a subclass can call it. Every field starts at its
	 * default, which leaves dataTypeName as BOOL_LITERAL, name null and every reference null.
	 */
	protected SimCompleteDataTypeImpl() {
		super();
	}

	/**
	 * EObjectImpl uses this EClass to look up feature metadata. It must match the FeedSimPackage
	 * feature ID constants used in the switch statements below, or reflective calls would reach
	 * the wrong feature.
	 */
	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.Literals.SIM_COMPLETE_DATA_TYPE;
	}

	public String getName() {
		return name;
	}

	/**
	 * Stores the name exactly as given, including null. Listeners are notified only when
	 * eNotificationRequired reports an attached adapter, so an unobserved object builds no
	 * notification.
	 */
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_COMPLETE_DATA_TYPE__NAME, oldName, name));
	}

	public SimCompleteDataType getElementType() {
		return elementType;
	}

	/**
	 * Low-level half of a reference update: it swaps the field and queues a SET notification, but
	 * it neither touches the other object nor dispatches. When msgs is null the new notification
	 * becomes the head of the chain; otherwise it is appended. setElementType and eInverseRemove
	 * use it once the inverse side is already handled.
	 */
	public NotificationChain basicSetElementType(SimCompleteDataType newElementType, NotificationChain msgs) {
		SimCompleteDataType oldElementType = elementType;
		elementType = newElementType;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_COMPLETE_DATA_TYPE__ELEMENT_TYPE, oldElementType, newElementType);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * Passing the object that is already stored does no detach or attach work. It only sends a
	 * notification whose old and new values are equal, which EMF reports as a touch.
	 */
	public void setElementType(SimCompleteDataType newElementType) {
		if (newElementType != elementType) {
			NotificationChain msgs = null;
			// The negative offset from EOPPOSITE_FEATURE_BASE tells the old target that the link
			// is this object's own feature with no declared opposite, so EMF clears this object as
			// that target's container.
			if (elementType != null)
				msgs = ((InternalEObject)elementType).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - FeedSimPackage.SIM_COMPLETE_DATA_TYPE__ELEMENT_TYPE, null, msgs);
			// Attaching makes this object the new target's container. If the target already
			// belonged to another container, EMF first removes it there, which runs that owner's
			// eInverseRemove and clears its field.
			if (newElementType != null)
				msgs = ((InternalEObject)newElementType).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - FeedSimPackage.SIM_COMPLETE_DATA_TYPE__ELEMENT_TYPE, null, msgs);
			// The field is written only after both inverse calls, so all notifications land in one
			// chain. A single dispatch then delivers them together, and nothing is sent when no
			// listener asked.
			msgs = basicSetElementType(newElementType, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_COMPLETE_DATA_TYPE__ELEMENT_TYPE, newElementType, newElementType));
	}

	public SimDataTypeName getDataTypeName() {
		return dataTypeName;
	}

	/**
	 * A null argument is replaced by DATA_TYPE_NAME_EDEFAULT, so the field is never null. For
	 * example, setDataTypeName(null) stores BOOL_LITERAL, and eIsSet then reports the attribute as
	 * not set. The notification carries the stored value, not the raw argument.
	 */
	public void setDataTypeName(SimDataTypeName newDataTypeName) {
		SimDataTypeName oldDataTypeName = dataTypeName;
		dataTypeName = newDataTypeName == null ? DATA_TYPE_NAME_EDEFAULT : newDataTypeName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_COMPLETE_DATA_TYPE__DATA_TYPE_NAME, oldDataTypeName, dataTypeName));
	}

	public SimSchema getSchema() {
		return schema;
	}

	/**
	 * Same contract as basicSetElementType, applied to the schema field.
	 */
	public NotificationChain basicSetSchema(SimSchema newSchema, NotificationChain msgs) {
		SimSchema oldSchema = schema;
		schema = newSchema;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_COMPLETE_DATA_TYPE__SCHEMA, oldSchema, newSchema);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * Uses the same detach, attach, store and dispatch order as setElementType, so the schema
	 * becomes linked to this object as its container.
	 */
	public void setSchema(SimSchema newSchema) {
		if (newSchema != schema) {
			NotificationChain msgs = null;
			if (schema != null)
				msgs = ((InternalEObject)schema).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - FeedSimPackage.SIM_COMPLETE_DATA_TYPE__SCHEMA, null, msgs);
			if (newSchema != null)
				msgs = ((InternalEObject)newSchema).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - FeedSimPackage.SIM_COMPLETE_DATA_TYPE__SCHEMA, null, msgs);
			msgs = basicSetSchema(newSchema, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_COMPLETE_DATA_TYPE__SCHEMA, newSchema, newSchema));
	}

	public FieldDistribution getDistribution() {
		return distribution;
	}

	/**
	 * Same contract as basicSetElementType, applied to the distribution field.
	 */
	public NotificationChain basicSetDistribution(FieldDistribution newDistribution, NotificationChain msgs) {
		FieldDistribution oldDistribution = distribution;
		distribution = newDistribution;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_COMPLETE_DATA_TYPE__DISTRIBUTION, oldDistribution, newDistribution);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * Same order as setElementType; assigning a distribution already held elsewhere moves it here
	 * and clears it from the previous owner.
	 */
	public void setDistribution(FieldDistribution newDistribution) {
		if (newDistribution != distribution) {
			NotificationChain msgs = null;
			if (distribution != null)
				msgs = ((InternalEObject)distribution).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - FeedSimPackage.SIM_COMPLETE_DATA_TYPE__DISTRIBUTION, null, msgs);
			if (newDistribution != null)
				msgs = ((InternalEObject)newDistribution).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - FeedSimPackage.SIM_COMPLETE_DATA_TYPE__DISTRIBUTION, null, msgs);
			msgs = basicSetDistribution(newDistribution, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_COMPLETE_DATA_TYPE__DISTRIBUTION, newDistribution, newDistribution));
	}

	/**
	 * EMF calls this when a contained target is detached from its own side, for example when it is
	 * moved under another container. The matching field is cleared through basicSet, so no further
	 * inverse call is made back to the target. IDs not handled here go to the superclass.
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__ELEMENT_TYPE:
				return basicSetElementType(null, msgs);
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__SCHEMA:
				return basicSetSchema(null, msgs);
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__DISTRIBUTION:
				return basicSetDistribution(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * Maps each feature ID to its getter. resolve and coreType are not consulted here, because the
	 * stored references are returned as they are.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__NAME:
				return getName();
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__ELEMENT_TYPE:
				return getElementType();
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__DATA_TYPE_NAME:
				return getDataTypeName();
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__SCHEMA:
				return getSchema();
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__DISTRIBUTION:
				return getDistribution();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * Casts newValue to the feature's type, so a value of the wrong class throws
	 * ClassCastException. Every branch goes through the public setter, so the null-to-default rule
	 * and the containment handling apply here too.
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__NAME:
				setName((String)newValue);
				return;
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__ELEMENT_TYPE:
				setElementType((SimCompleteDataType)newValue);
				return;
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__DATA_TYPE_NAME:
				setDataTypeName((SimDataTypeName)newValue);
				return;
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__SCHEMA:
				setSchema((SimSchema)newValue);
				return;
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__DISTRIBUTION:
				setDistribution((FieldDistribution)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * Restores each feature through its setter. The two attributes return to their defaults, and
	 * each reference is set to null, which also detaches the old target.
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__NAME:
				setName(NAME_EDEFAULT);
				return;
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__ELEMENT_TYPE:
				setElementType((SimCompleteDataType)null);
				return;
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__DATA_TYPE_NAME:
				setDataTypeName(DATA_TYPE_NAME_EDEFAULT);
				return;
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__SCHEMA:
				setSchema((SimSchema)null);
				return;
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__DISTRIBUTION:
				setDistribution((FieldDistribution)null);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * A feature counts as set when it differs from its default. Because NAME_EDEFAULT is null, the
	 * name test reduces to name != null; dataTypeName is compared by enum identity against
	 * BOOL_LITERAL.
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__NAME:
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__ELEMENT_TYPE:
				return elementType != null;
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__DATA_TYPE_NAME:
				return dataTypeName != DATA_TYPE_NAME_EDEFAULT;
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__SCHEMA:
				return schema != null;
			case FeedSimPackage.SIM_COMPLETE_DATA_TYPE__DISTRIBUTION:
				return distribution != null;
		}
		return super.eIsSet(featureID);
	}

	/**
	 * A proxy prints only the superclass form. Otherwise just the two attributes are appended,
	 * never the references. For example, a name of price gives the superclass text followed by "
	 * (Name: price, DataTypeName: ", then the enum value and ")".
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (Name: ");
		result.append(name);
		result.append(", DataTypeName: ");
		result.append(dataTypeName);
		result.append(')');
		return result.toString();
	}

} //SimCompleteDataTypeImpl
