/*
 * Holds one FS1 field: a name and eleven optional containment references, one per source kind.
 * Feature IDs 0 to 10 run enum, trace, randomString, constant, uniform, exp, step, randomWalk,
 * normal, logNormal, pareto, and 11 is the name, matching FIELD__* in the package. Each reference
 * has a basicSet that stores the value and queues a notification, and a public set that first
 * moves container links, then calls basicSet and dispatches everything queued at once. The
 * reflective methods route to these by ID. Setting one source leaves the others as they were.
 */
package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.Field;
import com.melnodor.sbfs1.SourceConstant;
import com.melnodor.sbfs1.SourceEnum;
import com.melnodor.sbfs1.SourceExp;
import com.melnodor.sbfs1.SourceLogNormal;
import com.melnodor.sbfs1.SourceNormal;
import com.melnodor.sbfs1.SourcePareto;
import com.melnodor.sbfs1.SourceRandomString;
import com.melnodor.sbfs1.SourceRandomWalk;
import com.melnodor.sbfs1.SourceStep;
import com.melnodor.sbfs1.SourceTrace;
import com.melnodor.sbfs1.SourceUniform;
import com.melnodor.sbfs1.feedSim1Package;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Field</b></em>'. Feature IDs follow the order of
 * the class's features in the package.
 */
public class FieldImpl extends EObjectImpl implements Field {
	public static final String copyright = "(c) 2006-2020 Example Vendor";

	/**
	 * Trailing underscore because enum is a Java keyword; like every reference below, null means
	 * no such source.
	 */
	protected SourceEnum enum_ = null;

	protected SourceTrace trace = null;

	protected SourceRandomString randomString = null;

	protected SourceConstant constant = null;

	protected SourceUniform uniform = null;

	protected SourceExp exp = null;

	protected SourceStep step = null;

	protected SourceRandomWalk randomWalk = null;

	protected SourceNormal normal = null;

	protected SourceLogNormal logNormal = null;

	protected SourcePareto pareto = null;

	/**
	 * Null default, so eIsSet reports the name as set exactly when it is non-null.
	 */
	protected static final String NAME_EDEFAULT = null;

	protected String name = NAME_EDEFAULT;

	/**
	 * Protected, so code outside this package and its subclasses obtains a Field from
	 * feedSim1Factory.createField.
	 */
	protected FieldImpl() {
		super();
	}

	@Override
	protected EClass eStaticClass() {
		// Reflective access and feature IDs are resolved against this EClass from the package's
		// Literals.
		return feedSim1Package.Literals.FIELD;
	}

	@Override
	public SourceEnum getEnum() {
		return enum_;
	}

	/**
	 * Stores the new child without touching container links, and only when listeners exist adds a
	 * SET notification for feature 0 to msgs, starting the chain if msgs is null. The caller must
	 * dispatch what it gets back.
	 */
	public NotificationChain basicSetEnum(SourceEnum newEnum, NotificationChain msgs) {
		SourceEnum oldEnum = enum_;
		enum_ = newEnum;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 0, oldEnum, newEnum);
			// Appending to an existing chain lets the caller dispatch everything in one go.
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setEnum(SourceEnum newEnum) {
		// Identity, not equals, decides: a different object or a change to or from null takes the
		// full path, while the same object again only sends a SET with old and new equal.
		if (newEnum != enum_) {
			NotificationChain msgs = null;
			// The old child drops this container; EOPPOSITE_FEATURE_BASE is -1 in EMF, so -1 - 0 =
			// -1 encodes containment feature 0 with no opposite.
			if (enum_ != null)
				msgs = ((InternalEObject)enum_).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 0, null, msgs);
			// The new child records this object as its container under the same encoded ID, which
			// EMF reads back as -1 - (-1) = 0.
			if (newEnum != null)
				msgs = ((InternalEObject)newEnum).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 0, null, msgs);
			// The field changes only after both links are updated.
			msgs = basicSetEnum(newEnum, msgs);
			// All queued notifications go out together, so listeners never see the links and the
			// field disagree; msgs is null when nothing was queued.
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0, newEnum, newEnum));
	}

	@Override
	public SourceTrace getTrace() {
		return trace;
	}

	/**
	 * Same as basicSetEnum for feature 1; eInverseRemove also calls it to null the field when the
	 * trace child is taken away from its side.
	 */
	public NotificationChain basicSetTrace(SourceTrace newTrace, NotificationChain msgs) {
		SourceTrace oldTrace = trace;
		trace = newTrace;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 1, oldTrace, newTrace);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setTrace(SourceTrace newTrace) {
		// Same sequence as setEnum; here the encoded container ID is -1 - 1 = -2, which maps back
		// to feature 1, trace.
		if (newTrace != trace) {
			NotificationChain msgs = null;
			if (trace != null)
				msgs = ((InternalEObject)trace).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 1, null, msgs);
			if (newTrace != null)
				msgs = ((InternalEObject)newTrace).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 1, null, msgs);
			msgs = basicSetTrace(newTrace, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1, newTrace, newTrace));
	}

	@Override
	public SourceRandomString getRandomString() {
		return randomString;
	}

	/**
	 * Stores and queues only, with feature 2; container links are the caller's job.
	 */
	public NotificationChain basicSetRandomString(SourceRandomString newRandomString, NotificationChain msgs) {
		SourceRandomString oldRandomString = randomString;
		randomString = newRandomString;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 2, oldRandomString, newRandomString);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setRandomString(SourceRandomString newRandomString) {
		// Follows setEnum with ID -1 - 2 = -3 for randomString; releasing the old child before
		// attaching the new one keeps the old child from still pointing at this object.
		if (newRandomString != randomString) {
			NotificationChain msgs = null;
			if (randomString != null)
				msgs = ((InternalEObject)randomString).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 2, null, msgs);
			if (newRandomString != null)
				msgs = ((InternalEObject)newRandomString).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 2, null, msgs);
			msgs = basicSetRandomString(newRandomString, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2, newRandomString, newRandomString));
	}

	@Override
	public SourceConstant getConstant() {
		return constant;
	}

	/**
	 * Feature 3 counterpart of basicSetEnum: plain store plus an optional queued notification.
	 */
	public NotificationChain basicSetConstant(SourceConstant newConstant, NotificationChain msgs) {
		SourceConstant oldConstant = constant;
		constant = newConstant;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 3, oldConstant, newConstant);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setConstant(SourceConstant newConstant) {
		// Encoded container ID -1 - 3 = -4 for constant; otherwise identical to setEnum.
		if (newConstant != constant) {
			NotificationChain msgs = null;
			if (constant != null)
				msgs = ((InternalEObject)constant).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 3, null, msgs);
			if (newConstant != null)
				msgs = ((InternalEObject)newConstant).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 3, null, msgs);
			msgs = basicSetConstant(newConstant, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3, newConstant, newConstant));
	}

	@Override
	public SourceUniform getUniform() {
		return uniform;
	}

	/**
	 * Feature 4 store-and-queue; eInverseRemove case 4 reaches here with null.
	 */
	public NotificationChain basicSetUniform(SourceUniform newUniform, NotificationChain msgs) {
		SourceUniform oldUniform = uniform;
		uniform = newUniform;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 4, oldUniform, newUniform);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setUniform(SourceUniform newUniform) {
		// Encoded ID -5 maps back to feature 4, uniform. A second setUniform with the same object
		// moves no links and only re-announces it.
		if (newUniform != uniform) {
			NotificationChain msgs = null;
			if (uniform != null)
				msgs = ((InternalEObject)uniform).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 4, null, msgs);
			if (newUniform != null)
				msgs = ((InternalEObject)newUniform).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 4, null, msgs);
			msgs = basicSetUniform(newUniform, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4, newUniform, newUniform));
	}

	@Override
	public SourceExp getExp() {
		return exp;
	}

	/**
	 * Feature 5 store-and-queue, shared by setExp and eInverseRemove.
	 */
	public NotificationChain basicSetExp(SourceExp newExp, NotificationChain msgs) {
		SourceExp oldExp = exp;
		exp = newExp;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 5, oldExp, newExp);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setExp(SourceExp newExp) {
		// Same path with encoded ID -6 for exp.
		if (newExp != exp) {
			NotificationChain msgs = null;
			if (exp != null)
				msgs = ((InternalEObject)exp).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 5, null, msgs);
			if (newExp != null)
				msgs = ((InternalEObject)newExp).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 5, null, msgs);
			msgs = basicSetExp(newExp, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5, newExp, newExp));
	}

	@Override
	public SourceStep getStep() {
		return step;
	}

	/**
	 * Feature 6 store-and-queue for the step child.
	 */
	public NotificationChain basicSetStep(SourceStep newStep, NotificationChain msgs) {
		SourceStep oldStep = step;
		step = newStep;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 6, oldStep, newStep);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setStep(SourceStep newStep) {
		// Encoded ID -7 maps back to feature 6, step; setting null runs only the removal branch
		// and clears the field.
		if (newStep != step) {
			NotificationChain msgs = null;
			if (step != null)
				msgs = ((InternalEObject)step).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 6, null, msgs);
			if (newStep != null)
				msgs = ((InternalEObject)newStep).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 6, null, msgs);
			msgs = basicSetStep(newStep, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 6, newStep, newStep));
	}

	@Override
	public SourceRandomWalk getRandomWalk() {
		return randomWalk;
	}

	/**
	 * Feature 7 store-and-queue for the random walk child.
	 */
	public NotificationChain basicSetRandomWalk(SourceRandomWalk newRandomWalk, NotificationChain msgs) {
		SourceRandomWalk oldRandomWalk = randomWalk;
		randomWalk = newRandomWalk;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 7, oldRandomWalk, newRandomWalk);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setRandomWalk(SourceRandomWalk newRandomWalk) {
		// Encoded ID -8 for randomWalk; both inverse calls may add to msgs before basicSet appends
		// its own notification.
		if (newRandomWalk != randomWalk) {
			NotificationChain msgs = null;
			if (randomWalk != null)
				msgs = ((InternalEObject)randomWalk).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 7, null, msgs);
			if (newRandomWalk != null)
				msgs = ((InternalEObject)newRandomWalk).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 7, null, msgs);
			msgs = basicSetRandomWalk(newRandomWalk, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 7, newRandomWalk, newRandomWalk));
	}

	@Override
	public SourceNormal getNormal() {
		return normal;
	}

	/**
	 * Feature 8 store-and-queue for the normal child.
	 */
	public NotificationChain basicSetNormal(SourceNormal newNormal, NotificationChain msgs) {
		SourceNormal oldNormal = normal;
		normal = newNormal;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 8, oldNormal, newNormal);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setNormal(SourceNormal newNormal) {
		// Encoded ID -9 for normal; otherwise as setEnum.
		if (newNormal != normal) {
			NotificationChain msgs = null;
			if (normal != null)
				msgs = ((InternalEObject)normal).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 8, null, msgs);
			if (newNormal != null)
				msgs = ((InternalEObject)newNormal).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 8, null, msgs);
			msgs = basicSetNormal(newNormal, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 8, newNormal, newNormal));
	}

	@Override
	public SourceLogNormal getLogNormal() {
		return logNormal;
	}

	/**
	 * Feature 9 store-and-queue for the log-normal child.
	 */
	public NotificationChain basicSetLogNormal(SourceLogNormal newLogNormal, NotificationChain msgs) {
		SourceLogNormal oldLogNormal = logNormal;
		logNormal = newLogNormal;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 9, oldLogNormal, newLogNormal);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setLogNormal(SourceLogNormal newLogNormal) {
		// Encoded ID -10 for logNormal; otherwise as setEnum.
		if (newLogNormal != logNormal) {
			NotificationChain msgs = null;
			if (logNormal != null)
				msgs = ((InternalEObject)logNormal).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 9, null, msgs);
			if (newLogNormal != null)
				msgs = ((InternalEObject)newLogNormal).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 9, null, msgs);
			msgs = basicSetLogNormal(newLogNormal, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 9, newLogNormal, newLogNormal));
	}

	@Override
	public SourcePareto getPareto() {
		return pareto;
	}

	/**
	 * Feature 10, the last containment slot; store-and-queue only.
	 */
	public NotificationChain basicSetPareto(SourcePareto newPareto, NotificationChain msgs) {
		SourcePareto oldPareto = pareto;
		pareto = newPareto;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 10, oldPareto, newPareto);
			if (msgs == null) msgs = notification; else msgs.add(notification);
		}
		return msgs;
	}

	@Override
	public void setPareto(SourcePareto newPareto) {
		// Encoded ID -1 - 10 = -11 for pareto, the last containment slot.
		if (newPareto != pareto) {
			NotificationChain msgs = null;
			if (pareto != null)
				msgs = ((InternalEObject)pareto).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 10, null, msgs);
			if (newPareto != null)
				msgs = ((InternalEObject)newPareto).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 10, null, msgs);
			msgs = basicSetPareto(newPareto, msgs);
			if (msgs != null) msgs.dispatch();
		}
		else if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 10, newPareto, newPareto));
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String newName) {
		// A plain attribute, so no container links; the notification for feature 11 fires whenever
		// someone listens, even if the name is unchanged.
		String oldName = name;
		name = newName;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 11, oldName, name));
	}

	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		// Reached when a contained child is detached from its own side, for example when it is
		// added to another container. Only the field is cleared, through basicSet, so the child is
		// not called back; feature 4, say, nulls uniform and queues its SET onto msgs.
		switch (featureID) {
			case 0:
				return basicSetEnum(null, msgs);
			case 1:
				return basicSetTrace(null, msgs);
			case 2:
				return basicSetRandomString(null, msgs);
			case 3:
				return basicSetConstant(null, msgs);
			case 4:
				return basicSetUniform(null, msgs);
			case 5:
				return basicSetExp(null, msgs);
			case 6:
				return basicSetStep(null, msgs);
			case 7:
				return basicSetRandomWalk(null, msgs);
			case 8:
				return basicSetNormal(null, msgs);
			case 9:
				return basicSetLogNormal(null, msgs);
			case 10:
				return basicSetPareto(null, msgs);
		}
		// Everything else, including the name at 11, is handled by the base class.
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		// resolve and coreType do not change the result: children are returned as held.
		switch (featureID) {
			case 0:
				return getEnum();
			case 1:
				return getTrace();
			case 2:
				return getRandomString();
			case 3:
				return getConstant();
			case 4:
				return getUniform();
			case 5:
				return getExp();
			case 6:
				return getStep();
			case 7:
				return getRandomWalk();
			case 8:
				return getNormal();
			case 9:
				return getLogNormal();
			case 10:
				return getPareto();
			case 11:
				return getName();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	@Override
	public void eSet(int featureID, Object newValue) {
		// Routes through the public setters so links and notifications are handled; a value of the
		// wrong type fails with ClassCastException at the cast, while null clears.
		switch (featureID) {
			case 0:
				setEnum((SourceEnum)newValue);
				return;
			case 1:
				setTrace((SourceTrace)newValue);
				return;
			case 2:
				setRandomString((SourceRandomString)newValue);
				return;
			case 3:
				setConstant((SourceConstant)newValue);
				return;
			case 4:
				setUniform((SourceUniform)newValue);
				return;
			case 5:
				setExp((SourceExp)newValue);
				return;
			case 6:
				setStep((SourceStep)newValue);
				return;
			case 7:
				setRandomWalk((SourceRandomWalk)newValue);
				return;
			case 8:
				setNormal((SourceNormal)newValue);
				return;
			case 9:
				setLogNormal((SourceLogNormal)newValue);
				return;
			case 10:
				setPareto((SourcePareto)newValue);
				return;
			case 11:
				setName((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	@Override
	public void eUnset(int featureID) {
		// Null through the public setter detaches the current child, so unsetting a reference is
		// the same as clearing it.
		switch (featureID) {
			case 0:
				setEnum((SourceEnum)null);
				return;
			case 1:
				setTrace((SourceTrace)null);
				return;
			case 2:
				setRandomString((SourceRandomString)null);
				return;
			case 3:
				setConstant((SourceConstant)null);
				return;
			case 4:
				setUniform((SourceUniform)null);
				return;
			case 5:
				setExp((SourceExp)null);
				return;
			case 6:
				setStep((SourceStep)null);
				return;
			case 7:
				setRandomWalk((SourceRandomWalk)null);
				return;
			case 8:
				setNormal((SourceNormal)null);
				return;
			case 9:
				setLogNormal((SourceLogNormal)null);
				return;
			case 10:
				setPareto((SourcePareto)null);
				return;
			case 11:
				// Restores the null default, which eIsSet then reports as unset.
				setName(NAME_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	@Override
	public boolean eIsSet(int featureID) {
		// References count as set when non-null; there is no separate flag like the unset and
		// isSet pairs on the source types' doubles.
		switch (featureID) {
			case 0:
				return enum_ != null;
			case 1:
				return trace != null;
			case 2:
				return randomString != null;
			case 3:
				return constant != null;
			case 4:
				return uniform != null;
			case 5:
				return exp != null;
			case 6:
				return step != null;
			case 7:
				return randomWalk != null;
			case 8:
				return normal != null;
			case 9:
				return logNormal != null;
			case 10:
				return pareto != null;
			case 11:
				return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
		}
		return super.eIsSet(featureID);
	}

	@Override
	public String toString() {
		// Proxies get only the base text. Otherwise only the name is appended, e.g. " (name:
		// price)" or " (name: null)", so contained sources never show.
		if (eIsProxy()) return super.toString();

		StringBuilder result = new StringBuilder(super.toString());
		result.append(" (name: ");
		result.append(name);
		result.append(')');
		return result.toString();
	}

} // FieldImpl
