/*
 * Holds one field of a schema. It has four attributes (position, field length, data type name and
 * description), a name, and four single-valued references to a distribution, a data source
 * mapping, a schema and a complete data type. The name is not stored as given: it passes through
 * Util.forceValidIdentifier first. Each reference setter detaches the old target, attaches the new
 * one through EMF's inverse calls and stores the value with its basicSet method, then dispatches
 * all resulting notifications together. The reflective eGet, eSet, eUnset and eIsSet methods route
 * FeedSimPackage feature IDs to those same accessors, so the name rule, the enum default and the
 * containment handling also apply to access by feature ID.
 */
package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.DataMapping;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
import com.melnodor.sb.feedsim.model.FeedSim.SimCompleteDataType;
import com.melnodor.sb.feedsim.model.FeedSim.SimDataTypeName;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;
import com.melnodor.sb.util.Util;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Sim Schema Field</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.SimSchemaFieldImpl#getName <em>Name</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.SimSchemaFieldImpl#getPosition <em>Position</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.SimSchemaFieldImpl#getDistribution <em>Distribution</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.SimSchemaFieldImpl#getDataTypeName <em>Data Type Name</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.SimSchemaFieldImpl#getFieldLength <em>Field Length</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.SimSchemaFieldImpl#getDataSourceMapping <em>Data Source Mapping</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.SimSchemaFieldImpl#getDescription <em>Description</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.SimSchemaFieldImpl#getSchema <em>Schema</em>}</li>
 *   <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.SimSchemaFieldImpl#getDataType <em>Data Type</em>}</li>
 * </ul>
 */
public class SimSchemaFieldImpl extends EObjectImpl implements SimSchemaField {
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
	 * The default value of the '{@link #getPosition() <em>Position</em>}' attribute.
	 * @see #getPosition()
	 */
	protected static final int POSITION_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getPosition() <em>Position</em>}' attribute.
	 * @see #getPosition()
	 */
	protected int position = POSITION_EDEFAULT;

	/**
	 * The cached value of the '{@link #getDistribution() <em>Distribution</em>}' reference.
	 * @see #getDistribution()
	 */
	protected FieldDistribution distribution;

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
	 * The default value of the '{@link #getFieldLength() <em>Field Length</em>}' attribute.
	 * @see #getFieldLength()
	 */
	protected static final int FIELD_LENGTH_EDEFAULT = 0;

	/**
	 * The cached value of the '{@link #getFieldLength() <em>Field Length</em>}' attribute.
	 * @see #getFieldLength()
	 */
	protected int fieldLength = FIELD_LENGTH_EDEFAULT;

	/**
	 * The cached value of the '{@link #getDataSourceMapping() <em>Data Source Mapping</em>}' reference.
	 * @see #getDataSourceMapping()
	 */
	protected DataMapping dataSourceMapping;

	/**
	 * The default value of the '{@link #getDescription() <em>Description</em>}' attribute.
	 * @see #getDescription()
	 */
	protected static final String DESCRIPTION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getDescription() <em>Description</em>}' attribute.
	 * @see #getDescription()
	 */
	protected String description = DESCRIPTION_EDEFAULT;

	/**
	 * The cached value of the '{@link #getSchema() <em>Schema</em>}' reference.
	 * @see #getSchema()
	 */
	protected SimSchema schema;

	/**
	 * The cached value of the '{@link #getDataType() <em>Data Type</em>}' reference.
	 * @see #getDataType()
	 */
	protected SimCompleteDataType dataType;

	/**
	 * Protected, so only code in this package or a subclass can call it. Both int attributes start
	 * at 0, dataTypeName at BOOL_LITERAL, and the name, description and all four references at
	 * null.
	 */
	protected SimSchemaFieldImpl() {
		super();
	}

	/**
	 * EObjectImpl uses this EClass to look up feature metadata. It must match the SIM_SCHEMA_FIELD
	 * feature ID constants used in the switch statements below.
	 */
	@Override
	protected EClass eStaticClass() {
		return FeedSimPackage.Literals.SIM_SCHEMA_FIELD;
	}

	public String getName() {
		return name;
	}

	/**
	 * Sets the field name, coerced to a valid identifier.
	 */
	public void setName(String newName) {
		String oldName = name;
		// The stored value, and the value reported in the notification, is the result of
		// Util.forceValidIdentifier, so listeners see the adjusted name rather than newName. A
		// null argument is passed to that method as well, so what is stored for null depends on
		// its result.
		name = Util.forceValidIdentifier(newName);
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_SCHEMA_FIELD__NAME, oldName, name));
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Accepts any int, including negative values. Nothing here compares the position with other
	 * fields of the same schema, so two fields can hold the same position.
	 */
	public void setPosition(int newPosition) {
		int oldPosition = position;
		position = newPosition;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_SCHEMA_FIELD__POSITION, oldPosition, position));
	}

	public FieldDistribution getDistribution() {
		return distribution;
	}

	/**
	 * Low-level half of a reference update: it swaps the field and queues a SET notification onto
	 * msgs, without touching the distribution object or dispatching. A null msgs makes this
	 * notification the head of the chain; otherwise it is appended.
	 */
	public NotificationChain basicSetDistribution(FieldDistribution newDistribution, NotificationChain msgs) {
		FieldDistribution oldDistribution = distribution;
		distribution = newDistribution;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_SCHEMA_FIELD__DISTRIBUTION, oldDistribution, newDistribution);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * Passing the stored object again only sends a touch notification, with equal old and new
	 * values. Otherwise the old distribution is released, and the new one records this field as
	 * its container; if the new one was held by another owner, EMF first detaches it there, which
	 * clears that owner's reference. The field changes only after both inverse calls, so one
	 * dispatch delivers every notification.
	 */
	public void setDistribution(FieldDistribution newDistribution) {
		if (newDistribution != distribution) {
			NotificationChain msgs = null;
			if (distribution != null)
				msgs = ((InternalEObject)distribution).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - FeedSimPackage.SIM_SCHEMA_FIELD__DISTRIBUTION, null, msgs);
			if (newDistribution != null)
				msgs = ((InternalEObject)newDistribution).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - FeedSimPackage.SIM_SCHEMA_FIELD__DISTRIBUTION, null, msgs);
			msgs = basicSetDistribution(newDistribution, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_SCHEMA_FIELD__DISTRIBUTION, newDistribution, newDistribution));
	}

	public SimDataTypeName getDataTypeName() {
		return dataTypeName;
	}

	/**
	 * A null argument is replaced by BOOL_LITERAL, so dataTypeName is never null. For example,
	 * setDataTypeName(null) followed by eIsSet for this feature returns false, exactly as if it
	 * had never been set.
	 */
	public void setDataTypeName(SimDataTypeName newDataTypeName) {
		SimDataTypeName oldDataTypeName = dataTypeName;
		dataTypeName = newDataTypeName == null ? DATA_TYPE_NAME_EDEFAULT : newDataTypeName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_SCHEMA_FIELD__DATA_TYPE_NAME, oldDataTypeName, dataTypeName));
	}

	public int getFieldLength() {
		return fieldLength;
	}

	/**
	 * Accepts any int. Because the default is 0, setting 0 explicitly cannot be told apart from
	 * never setting it, and eIsSet returns false in both cases.
	 */
	public void setFieldLength(int newFieldLength) {
		int oldFieldLength = fieldLength;
		fieldLength = newFieldLength;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_SCHEMA_FIELD__FIELD_LENGTH, oldFieldLength, fieldLength));
	}

	public DataMapping getDataSourceMapping() {
		return dataSourceMapping;
	}

	/**
	 * Same contract as basicSetDistribution, applied to the data source mapping field.
	 */
	public NotificationChain basicSetDataSourceMapping(DataMapping newDataSourceMapping, NotificationChain msgs) {
		DataMapping oldDataSourceMapping = dataSourceMapping;
		dataSourceMapping = newDataSourceMapping;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_SCHEMA_FIELD__DATA_SOURCE_MAPPING, oldDataSourceMapping, newDataSourceMapping);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * Same detach, attach, store and dispatch order as setDistribution. The negative offset from
	 * EOPPOSITE_FEATURE_BASE tells the mapping that the link is this object's own feature with no
	 * declared opposite.
	 */
	public void setDataSourceMapping(DataMapping newDataSourceMapping) {
		if (newDataSourceMapping != dataSourceMapping) {
			NotificationChain msgs = null;
			if (dataSourceMapping != null)
				msgs = ((InternalEObject)dataSourceMapping).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - FeedSimPackage.SIM_SCHEMA_FIELD__DATA_SOURCE_MAPPING, null, msgs);
			if (newDataSourceMapping != null)
				msgs = ((InternalEObject)newDataSourceMapping).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - FeedSimPackage.SIM_SCHEMA_FIELD__DATA_SOURCE_MAPPING, null, msgs);
			msgs = basicSetDataSourceMapping(newDataSourceMapping, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_SCHEMA_FIELD__DATA_SOURCE_MAPPING, newDataSourceMapping, newDataSourceMapping));
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Stored as given, null included. Unlike setName, no adjustment is applied.
	 */
	public void setDescription(String newDescription) {
		String oldDescription = description;
		description = newDescription;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_SCHEMA_FIELD__DESCRIPTION, oldDescription, description));
	}

	public SimSchema getSchema() {
		return schema;
	}

	/**
	 * Same contract as basicSetDistribution, applied to the schema field. eInverseRemove calls it
	 * with null when the schema is detached from its own side.
	 */
	public NotificationChain basicSetSchema(SimSchema newSchema, NotificationChain msgs) {
		SimSchema oldSchema = schema;
		schema = newSchema;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_SCHEMA_FIELD__SCHEMA, oldSchema, newSchema);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * Same order as setDistribution, so the schema ends up linked to this field as its container,
	 * and an earlier owner loses it.
	 */
	public void setSchema(SimSchema newSchema) {
		if (newSchema != schema) {
			NotificationChain msgs = null;
			if (schema != null)
				msgs = ((InternalEObject)schema).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - FeedSimPackage.SIM_SCHEMA_FIELD__SCHEMA, null, msgs);
			if (newSchema != null)
				msgs = ((InternalEObject)newSchema).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - FeedSimPackage.SIM_SCHEMA_FIELD__SCHEMA, null, msgs);
			msgs = basicSetSchema(newSchema, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_SCHEMA_FIELD__SCHEMA, newSchema, newSchema));
	}

	public SimCompleteDataType getDataType() {
		return dataType;
	}

	/**
	 * Same contract as basicSetDistribution, applied to the complete data type field.
	 */
	public NotificationChain basicSetDataType(SimCompleteDataType newDataType, NotificationChain msgs) {
		SimCompleteDataType oldDataType = dataType;
		dataType = newDataType;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_SCHEMA_FIELD__DATA_TYPE, oldDataType, newDataType);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	/**
	 * Same order as setDistribution: the old data type is released and the new one is attached,
	 * with any previous owner detached, before the field is written and notifications are
	 * dispatched.
	 */
	public void setDataType(SimCompleteDataType newDataType) {
		if (newDataType != dataType) {
			NotificationChain msgs = null;
			if (dataType != null)
				msgs = ((InternalEObject)dataType).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - FeedSimPackage.SIM_SCHEMA_FIELD__DATA_TYPE, null, msgs);
			if (newDataType != null)
				msgs = ((InternalEObject)newDataType).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - FeedSimPackage.SIM_SCHEMA_FIELD__DATA_TYPE, null, msgs);
			msgs = basicSetDataType(newDataType, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.SIM_SCHEMA_FIELD__DATA_TYPE, newDataType, newDataType));
	}

	/**
	 * EMF calls this when one of the four contained targets is detached from its own side, for
	 * example when it is moved under another container. The matching field is cleared through
	 * basicSet, so no inverse call goes back. Other IDs are passed to the superclass.
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID) {
			case FeedSimPackage.SIM_SCHEMA_FIELD__DISTRIBUTION:
				return basicSetDistribution(null, msgs);
			case FeedSimPackage.SIM_SCHEMA_FIELD__DATA_SOURCE_MAPPING:
				return basicSetDataSourceMapping(null, msgs);
			case FeedSimPackage.SIM_SCHEMA_FIELD__SCHEMA:
				return basicSetSchema(null, msgs);
			case FeedSimPackage.SIM_SCHEMA_FIELD__DATA_TYPE:
				return basicSetDataType(null, msgs);
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * Maps each feature ID to its getter. Position and field length are autoboxed to Integer, and
	 * resolve and coreType are not consulted because references are returned as stored.
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID) {
			case FeedSimPackage.SIM_SCHEMA_FIELD__NAME:
				return getName();
			case FeedSimPackage.SIM_SCHEMA_FIELD__POSITION:
				return getPosition();
			case FeedSimPackage.SIM_SCHEMA_FIELD__DISTRIBUTION:
				return getDistribution();
			case FeedSimPackage.SIM_SCHEMA_FIELD__DATA_TYPE_NAME:
				return getDataTypeName();
			case FeedSimPackage.SIM_SCHEMA_FIELD__FIELD_LENGTH:
				return getFieldLength();
			case FeedSimPackage.SIM_SCHEMA_FIELD__DATA_SOURCE_MAPPING:
				return getDataSourceMapping();
			case FeedSimPackage.SIM_SCHEMA_FIELD__DESCRIPTION:
				return getDescription();
			case FeedSimPackage.SIM_SCHEMA_FIELD__SCHEMA:
				return getSchema();
			case FeedSimPackage.SIM_SCHEMA_FIELD__DATA_TYPE:
				return getDataType();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID) {
			case FeedSimPackage.SIM_SCHEMA_FIELD__NAME:
				setName((String)newValue);
				return;
			case FeedSimPackage.SIM_SCHEMA_FIELD__POSITION:
				// The Integer cast is unboxed for the int setter, so null throws
				// NullPointerException and a value of any other class throws ClassCastException.
				// The same holds for the field length branch.
				setPosition((Integer)newValue);
				return;
			case FeedSimPackage.SIM_SCHEMA_FIELD__DISTRIBUTION:
				setDistribution((FieldDistribution)newValue);
				return;
			case FeedSimPackage.SIM_SCHEMA_FIELD__DATA_TYPE_NAME:
				setDataTypeName((SimDataTypeName)newValue);
				return;
			case FeedSimPackage.SIM_SCHEMA_FIELD__FIELD_LENGTH:
				setFieldLength((Integer)newValue);
				return;
			case FeedSimPackage.SIM_SCHEMA_FIELD__DATA_SOURCE_MAPPING:
				setDataSourceMapping((DataMapping)newValue);
				return;
			case FeedSimPackage.SIM_SCHEMA_FIELD__DESCRIPTION:
				setDescription((String)newValue);
				return;
			case FeedSimPackage.SIM_SCHEMA_FIELD__SCHEMA:
				setSchema((SimSchema)newValue);
				return;
			case FeedSimPackage.SIM_SCHEMA_FIELD__DATA_TYPE:
				setDataType((SimCompleteDataType)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * Restores each feature through its setter, so the attributes return to their defaults and
	 * every reference set to null also detaches its old target.
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID) {
			case FeedSimPackage.SIM_SCHEMA_FIELD__NAME:
				// Unsetting the name still goes through setName and therefore through
				// Util.forceValidIdentifier. The name ends up null only if that method returns
				// null for a null argument.
				setName(NAME_EDEFAULT);
				return;
			case FeedSimPackage.SIM_SCHEMA_FIELD__POSITION:
				setPosition(POSITION_EDEFAULT);
				return;
			case FeedSimPackage.SIM_SCHEMA_FIELD__DISTRIBUTION:
				setDistribution((FieldDistribution)null);
				return;
			case FeedSimPackage.SIM_SCHEMA_FIELD__DATA_TYPE_NAME:
				setDataTypeName(DATA_TYPE_NAME_EDEFAULT);
				return;
			case FeedSimPackage.SIM_SCHEMA_FIELD__FIELD_LENGTH:
				setFieldLength(FIELD_LENGTH_EDEFAULT);
				return;
			case FeedSimPackage.SIM_SCHEMA_FIELD__DATA_SOURCE_MAPPING:
				setDataSourceMapping((DataMapping)null);
				return;
			case FeedSimPackage.SIM_SCHEMA_FIELD__DESCRIPTION:
				setDescription(DESCRIPTION_EDEFAULT);
				return;
			case FeedSimPackage.SIM_SCHEMA_FIELD__SCHEMA:
				setSchema((SimSchema)null);
				return;
			case FeedSimPackage.SIM_SCHEMA_FIELD__DATA_TYPE:
				setDataType((SimCompleteDataType)null);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * A feature counts as set when it differs from its default. For example, a position of 0 or a
	 * field length of 0 reads as not set, and dataTypeName is compared by enum identity against
	 * BOOL_LITERAL.
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID) {
			case FeedSimPackage.SIM_SCHEMA_FIELD__NAME:
				// Because NAME_EDEFAULT is null, this reduces to name != null. If
				// Util.forceValidIdentifier turns null into a non-null value, the name reports as
				// set even right after eUnset.
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
			case FeedSimPackage.SIM_SCHEMA_FIELD__POSITION:
				return position != POSITION_EDEFAULT;
			case FeedSimPackage.SIM_SCHEMA_FIELD__DISTRIBUTION:
				return distribution != null;
			case FeedSimPackage.SIM_SCHEMA_FIELD__DATA_TYPE_NAME:
				return dataTypeName != DATA_TYPE_NAME_EDEFAULT;
			case FeedSimPackage.SIM_SCHEMA_FIELD__FIELD_LENGTH:
				return fieldLength != FIELD_LENGTH_EDEFAULT;
			case FeedSimPackage.SIM_SCHEMA_FIELD__DATA_SOURCE_MAPPING:
				return dataSourceMapping != null;
			case FeedSimPackage.SIM_SCHEMA_FIELD__DESCRIPTION:
				return DESCRIPTION_EDEFAULT == null ? description != null : !DESCRIPTION_EDEFAULT.equals(description);
			case FeedSimPackage.SIM_SCHEMA_FIELD__SCHEMA:
				return schema != null;
			case FeedSimPackage.SIM_SCHEMA_FIELD__DATA_TYPE:
				return dataType != null;
		}
		return super.eIsSet(featureID);
	}

	/**
	 * A proxy prints only the superclass form. Otherwise the five attributes are appended, and
	 * none of the references. For example, position 3 and field length 0 appear as "Position: 3"
	 * and "FieldLength: 0" inside the parentheses.
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (Name: ");
		result.append(name);
		result.append(", Position: ");
		result.append(position);
		result.append(", DataTypeName: ");
		result.append(dataTypeName);
		result.append(", FieldLength: ");
		result.append(fieldLength);
		result.append(", Description: ");
		result.append(description);
		result.append(')');
		return result.toString();
	}

} //SimSchemaFieldImpl
