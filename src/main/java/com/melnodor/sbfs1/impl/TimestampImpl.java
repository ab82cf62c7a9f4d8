/*
 * Stores, as an EMF model object, eleven optional contained child objects of distinct Source types
 * plus a BigInteger origin. Each child is owned by containment: its public setter detaches the
 * previous child, attaches the new one, stores it through a basicSet method, and then dispatches
 * all gathered change notifications together. The reflective eGet, eSet, eUnset and eIsSet methods
 * route fixed feature IDs to the same typed accessors, 0 to 10 for the children and 11 for origin,
 * so generic EMF code and typed callers share one path. The children are stored in independent
 * fields, so any number of them can be set at the same time.
 */
package com.melnodor.sbfs1.impl;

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
import com.melnodor.sbfs1.Timestamp;
import com.melnodor.sbfs1.feedSim1Package;

import java.math.BigInteger;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>Timestamp</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.melnodor.sbfs1.impl.TimestampImpl#getEnum <em>Enum</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.TimestampImpl#getTrace <em>Trace</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.TimestampImpl#getRandomString <em>Random String</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.TimestampImpl#getConstant <em>Constant</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.TimestampImpl#getUniform <em>Uniform</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.TimestampImpl#getExp <em>Exp</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.TimestampImpl#getStep <em>Step</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.TimestampImpl#getRandomWalk <em>Random Walk</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.TimestampImpl#getNormal <em>Normal</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.TimestampImpl#getLogNormal <em>Log Normal</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.TimestampImpl#getPareto <em>Pareto</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.TimestampImpl#getOrigin <em>Origin</em>}</li>
 * </ul>
 * </p>
 */
public class TimestampImpl extends EObjectImpl implements Timestamp {
	public static final String copyright = "(c) 2006-2020 Example Corp.";

	/**
	 * The cached value of the '{@link #getEnum() <em>Enum</em>}' containment reference.
	 * @see #getEnum()
	 */
	protected SourceEnum enum_ = null;

	/**
	 * The cached value of the '{@link #getTrace() <em>Trace</em>}' containment reference.
	 * @see #getTrace()
	 */
	protected SourceTrace trace = null;

	/**
	 * The cached value of the '{@link #getRandomString() <em>Random String</em>}' containment reference.
	 * @see #getRandomString()
	 */
	protected SourceRandomString randomString = null;

	/**
	 * The cached value of the '{@link #getConstant() <em>Constant</em>}' containment reference.
	 * @see #getConstant()
	 */
	protected SourceConstant constant = null;

	/**
	 * The cached value of the '{@link #getUniform() <em>Uniform</em>}' containment reference.
	 * @see #getUniform()
	 */
	protected SourceUniform uniform = null;

	/**
	 * The cached value of the '{@link #getExp() <em>Exp</em>}' containment reference.
	 * @see #getExp()
	 */
	protected SourceExp exp = null;

	/**
	 * The cached value of the '{@link #getStep() <em>Step</em>}' containment reference.
	 * @see #getStep()
	 */
	protected SourceStep step = null;

	/**
	 * The cached value of the '{@link #getRandomWalk() <em>Random Walk</em>}' containment reference.
	 * @see #getRandomWalk()
	 */
	protected SourceRandomWalk randomWalk = null;

	/**
	 * The cached value of the '{@link #getNormal() <em>Normal</em>}' containment reference.
	 * @see #getNormal()
	 */
	protected SourceNormal normal = null;

	/**
	 * The cached value of the '{@link #getLogNormal() <em>Log Normal</em>}' containment reference.
	 * @see #getLogNormal()
	 */
	protected SourceLogNormal logNormal = null;

	/**
	 * The cached value of the '{@link #getPareto() <em>Pareto</em>}' containment reference.
	 * @see #getPareto()
	 */
	protected SourcePareto pareto = null;

	/**
	 * The default value of the '{@link #getOrigin() <em>Origin</em>}' attribute.
	 * @see #getOrigin()
	 */
	protected static final BigInteger ORIGIN_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getOrigin() <em>Origin</em>}' attribute.
	 * @see #getOrigin()
	 */
	protected BigInteger origin = ORIGIN_EDEFAULT;

	/**
	 * The constructor is protected, so only subclasses and classes in this package can construct
	 * the object directly; every field starts as null.
	 */
	protected TimestampImpl() {
		super();
	}

	/**
	 * Supplies the class metadata that EMF reflection uses for this object. The hard-coded feature
	 * IDs 0 to 11 in the switches below have to stay in step with the feature order of that class.
	 */
	@Override
	protected EClass eStaticClass() {
		return feedSim1Package.Literals.TIMESTAMP;
	}

	@Override
	public SourceEnum getEnum() {
		return enum_;
	}

	/**
	 * Stores the new child and, when a listener is attached, records a SET notification for
	 * feature 0 with the old and new values. It does not touch the child's container link and does
	 * not dispatch anything. It is the low-level half of setEnum and is also reached from
	 * eInverseRemove, where the child is leaving and only the field must be cleared. The caller
	 * must dispatch the returned chain, or listeners never hear of the change.
	 */
	public NotificationChain basicSetEnum(final SourceEnum newEnum, NotificationChain msgs) {
		// The old value is captured before the assignment so the notification can report what was
		// replaced.
		final SourceEnum oldEnum = enum_;
		enum_ = newEnum;
		if (eNotificationRequired()) {
			final ENotificationImpl notification = new ENotificationImpl(
				this, Notification.SET, 
					0, oldEnum, newEnum);
			// Starts a chain with this notification if none was passed in, and otherwise appends
			// to it, so one dispatch covers both the inverse updates and this field change.
			if (msgs == null) {msgs = notification;} else {msgs.add(notification);}
		}
		return msgs;
	}

	@Override
	public void setEnum(final SourceEnum newEnum) {
		// This is an identity comparison: setting an equal but distinct object still counts as a
		// change and goes through detach and attach.
		if (newEnum != enum_) {
			NotificationChain msgs = null;
			if (enum_ != null) {
				// Tells the outgoing child it is no longer contained here. The value -1 is the EMF
				// encoding of a containment feature without an opposite, computed as -1 minus
				// feature ID 0.
				msgs = ((InternalEObject)enum_).eInverseRemove(this, -1, null, msgs);
			}
			if (newEnum != null) {
				// Makes this object the container of the incoming child. If the child currently
				// sits in another container, EMF first detaches it from there, and those
				// notifications join the same chain.
				msgs = ((InternalEObject)newEnum).eInverseAdd(this, -1, null, msgs);
			}
			// The field is written only after both inverse steps, so the old child is already
			// detached by the time the reference moves.
			msgs = basicSetEnum(newEnum, msgs);
			// A single dispatch fires every queued notification in order. The chain stays null
			// when nothing was recorded, for example when there are no listeners and no inverse
			// notifications.
			if (msgs != null) {msgs.dispatch();}
		}
		else if (eNotificationRequired()) {
			// When the same instance is passed in, nothing changes, but listeners still receive a
			// SET with equal old and new values, so they can see that the call happened.
			eNotify(new ENotificationImpl(this, Notification.SET, 
				0, newEnum, newEnum));
		}
	}

	@Override
	public SourceTrace getTrace() {
		return trace;
	}

	public NotificationChain basicSetTrace(final SourceTrace newTrace, NotificationChain msgs) {
		final SourceTrace oldTrace = trace;
		trace = newTrace;
		if (eNotificationRequired()) {
			final ENotificationImpl notification = new ENotificationImpl(
				this, Notification.SET, 
					1, oldTrace, newTrace);
			if (msgs == null) {msgs = notification;} else {msgs.add(notification);}
		}
		return msgs;
	}

	/**
	 * Follows the same detach, attach, store and dispatch order as setEnum, for feature 1.
	 */
	@Override
	public void setTrace(final SourceTrace newTrace) {
		if (newTrace != trace) {
			NotificationChain msgs = null;
			if (trace != null) {
				// The inverse ID -2 is -1 minus feature ID 1. Each later setter shifts by one
				// more, down to -11 for feature 10 in setPareto; a mismatch here would make EMF
				// treat the child as held under the wrong feature.
				msgs = ((InternalEObject)trace).eInverseRemove(this, -2, null, msgs);
			}
			if (newTrace != null) {
				msgs = ((InternalEObject)newTrace).eInverseAdd(this, -2, null, msgs);
			}
			msgs = basicSetTrace(newTrace, msgs);
			if (msgs != null) {msgs.dispatch();}
		}
		else if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 
				1, newTrace, newTrace));
		}
	}

	@Override
	public SourceRandomString getRandomString() {
		return randomString;
	}

	public NotificationChain basicSetRandomString(final SourceRandomString newRandomString, NotificationChain msgs) {
		final SourceRandomString oldRandomString = randomString;
		randomString = newRandomString;
		if (eNotificationRequired()) {
			final ENotificationImpl notification = new ENotificationImpl(
				this, Notification.SET, 
					2, oldRandomString, newRandomString);
			if (msgs == null) {msgs = notification;} else {msgs.add(notification);}
		}
		return msgs;
	}

	/**
	 * Same pattern for feature 2, with inverse ID -3 (that is, -1 minus 2).
	 */
	@Override
	public void setRandomString(final SourceRandomString newRandomString) {
		if (newRandomString != randomString) {
			NotificationChain msgs = null;
			if (randomString != null) {
				msgs = ((InternalEObject)randomString).eInverseRemove(this, -3, null, msgs);
			}
			if (newRandomString != null) {
				msgs = ((InternalEObject)newRandomString).eInverseAdd(this, -3, null, msgs);
			}
			msgs = basicSetRandomString(newRandomString, msgs);
			if (msgs != null) {msgs.dispatch();}
		}
		else if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 
				2, newRandomString, newRandomString));
		}
	}

	@Override
	public SourceConstant getConstant() {
		return constant;
	}

	public NotificationChain basicSetConstant(final SourceConstant newConstant, NotificationChain msgs) {
		final SourceConstant oldConstant = constant;
		constant = newConstant;
		if (eNotificationRequired()) {
			final ENotificationImpl notification = new ENotificationImpl(
				this, Notification.SET, 
					3, oldConstant, newConstant);
			if (msgs == null) {msgs = notification;} else {msgs.add(notification);}
		}
		return msgs;
	}

	/**
	 * Same pattern for feature 3, with inverse ID -4.
	 */
	@Override
	public void setConstant(final SourceConstant newConstant) {
		if (newConstant != constant) {
			NotificationChain msgs = null;
			if (constant != null) {
				msgs = ((InternalEObject)constant).eInverseRemove(this, -4, null, msgs);
			}
			if (newConstant != null) {
				msgs = ((InternalEObject)newConstant).eInverseAdd(this, -4, null, msgs);
			}
			msgs = basicSetConstant(newConstant, msgs);
			if (msgs != null) {msgs.dispatch();}
		}
		else if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 
				3, newConstant, newConstant));
		}
	}

	@Override
	public SourceUniform getUniform() {
		return uniform;
	}

	public NotificationChain basicSetUniform(final SourceUniform newUniform, NotificationChain msgs) {
		final SourceUniform oldUniform = uniform;
		uniform = newUniform;
		if (eNotificationRequired()) {
			final ENotificationImpl notification = new ENotificationImpl(
				this, Notification.SET, 
					4, oldUniform, newUniform);
			if (msgs == null) {msgs = notification;} else {msgs.add(notification);}
		}
		return msgs;
	}

	/**
	 * Same pattern for feature 4, with inverse ID -5.
	 */
	@Override
	public void setUniform(final SourceUniform newUniform) {
		if (newUniform != uniform) {
			NotificationChain msgs = null;
			if (uniform != null) {
				msgs = ((InternalEObject)uniform).eInverseRemove(this, -5, null, msgs);
			}
			if (newUniform != null) {
				msgs = ((InternalEObject)newUniform).eInverseAdd(this, -5, null, msgs);
			}
			msgs = basicSetUniform(newUniform, msgs);
			if (msgs != null) {msgs.dispatch();}
		}
		else if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 
				4, newUniform, newUniform));
		}
	}

	@Override
	public SourceExp getExp() {
		return exp;
	}

	public NotificationChain basicSetExp(final SourceExp newExp, NotificationChain msgs) {
		final SourceExp oldExp = exp;
		exp = newExp;
		if (eNotificationRequired()) {
			final ENotificationImpl notification = new ENotificationImpl(
				this, Notification.SET, 
					5, oldExp, newExp);
			if (msgs == null) {msgs = notification;} else {msgs.add(notification);}
		}
		return msgs;
	}

	/**
	 * Same pattern for feature 5, with inverse ID -6.
	 */
	@Override
	public void setExp(final SourceExp newExp) {
		if (newExp != exp) {
			NotificationChain msgs = null;
			if (exp != null) {
				msgs = ((InternalEObject)exp).eInverseRemove(this, -6, null, msgs);
			}
			if (newExp != null) {
				msgs = ((InternalEObject)newExp).eInverseAdd(this, -6, null, msgs);
			}
			msgs = basicSetExp(newExp, msgs);
			if (msgs != null) {msgs.dispatch();}
		}
		else if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 
				5, newExp, newExp));
		}
	}

	@Override
	public SourceStep getStep() {
		return step;
	}

	public NotificationChain basicSetStep(final SourceStep newStep, NotificationChain msgs) {
		final SourceStep oldStep = step;
		step = newStep;
		if (eNotificationRequired()) {
			final ENotificationImpl notification = new ENotificationImpl(
				this, Notification.SET, 
					6, oldStep, newStep);
			if (msgs == null) {msgs = notification;} else {msgs.add(notification);}
		}
		return msgs;
	}

	/**
	 * Same pattern for feature 6, with inverse ID -7.
	 */
	@Override
	public void setStep(final SourceStep newStep) {
		if (newStep != step) {
			NotificationChain msgs = null;
			if (step != null) {
				msgs = ((InternalEObject)step).eInverseRemove(this, -7, null, msgs);
			}
			if (newStep != null) {
				msgs = ((InternalEObject)newStep).eInverseAdd(this, -7, null, msgs);
			}
			msgs = basicSetStep(newStep, msgs);
			if (msgs != null) {msgs.dispatch();}
		}
		else if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 
				6, newStep, newStep));
		}
	}

	@Override
	public SourceRandomWalk getRandomWalk() {
		return randomWalk;
	}

	public NotificationChain basicSetRandomWalk(final SourceRandomWalk newRandomWalk, NotificationChain msgs) {
		final SourceRandomWalk oldRandomWalk = randomWalk;
		randomWalk = newRandomWalk;
		if (eNotificationRequired()) {
			final ENotificationImpl notification = new ENotificationImpl(
				this, Notification.SET, 
					7, oldRandomWalk, newRandomWalk);
			if (msgs == null) {msgs = notification;} else {msgs.add(notification);}
		}
		return msgs;
	}

	/**
	 * Same pattern for feature 7, with inverse ID -8.
	 */
	@Override
	public void setRandomWalk(final SourceRandomWalk newRandomWalk) {
		if (newRandomWalk != randomWalk) {
			NotificationChain msgs = null;
			if (randomWalk != null) {
				msgs = ((InternalEObject)randomWalk).eInverseRemove(this, -8, null, msgs);
			}
			if (newRandomWalk != null) {
				msgs = ((InternalEObject)newRandomWalk).eInverseAdd(this, -8, null, msgs);
			}
			msgs = basicSetRandomWalk(newRandomWalk, msgs);
			if (msgs != null) {msgs.dispatch();}
		}
		else if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 
				7, newRandomWalk, newRandomWalk));
		}
	}

	@Override
	public SourceNormal getNormal() {
		return normal;
	}

	public NotificationChain basicSetNormal(final SourceNormal newNormal, NotificationChain msgs) {
		final SourceNormal oldNormal = normal;
		normal = newNormal;
		if (eNotificationRequired()) {
			final ENotificationImpl notification = new ENotificationImpl(
				this, Notification.SET, 
					8, oldNormal, newNormal);
			if (msgs == null) {msgs = notification;} else {msgs.add(notification);}
		}
		return msgs;
	}

	/**
	 * Same pattern for feature 8, with inverse ID -9.
	 */
	@Override
	public void setNormal(final SourceNormal newNormal) {
		if (newNormal != normal) {
			NotificationChain msgs = null;
			if (normal != null) {
				msgs = ((InternalEObject)normal).eInverseRemove(this, -9, null, msgs);
			}
			if (newNormal != null) {
				msgs = ((InternalEObject)newNormal).eInverseAdd(this, -9, null, msgs);
			}
			msgs = basicSetNormal(newNormal, msgs);
			if (msgs != null) {msgs.dispatch();}
		}
		else if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 
				8, newNormal, newNormal));
		}
	}

	@Override
	public SourceLogNormal getLogNormal() {
		return logNormal;
	}

	public NotificationChain basicSetLogNormal(final SourceLogNormal newLogNormal, NotificationChain msgs) {
		final SourceLogNormal oldLogNormal = logNormal;
		logNormal = newLogNormal;
		if (eNotificationRequired()) {
			final ENotificationImpl notification = new ENotificationImpl(
				this, Notification.SET, 
					9, oldLogNormal, newLogNormal);
			if (msgs == null) {msgs = notification;} else {msgs.add(notification);}
		}
		return msgs;
	}

	/**
	 * Same pattern for feature 9, with inverse ID -10.
	 */
	@Override
	public void setLogNormal(final SourceLogNormal newLogNormal) {
		if (newLogNormal != logNormal) {
			NotificationChain msgs = null;
			if (logNormal != null) {
				msgs = ((InternalEObject)logNormal).eInverseRemove(this, -10, null, msgs);
			}
			if (newLogNormal != null) {
				msgs = ((InternalEObject)newLogNormal).eInverseAdd(this, -10, null, msgs);
			}
			msgs = basicSetLogNormal(newLogNormal, msgs);
			if (msgs != null) {msgs.dispatch();}
		}
		else if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 
				9, newLogNormal, newLogNormal));
		}
	}

	@Override
	public SourcePareto getPareto() {
		return pareto;
	}

	public NotificationChain basicSetPareto(final SourcePareto newPareto, NotificationChain msgs) {
		final SourcePareto oldPareto = pareto;
		pareto = newPareto;
		if (eNotificationRequired()) {
			final ENotificationImpl notification = new ENotificationImpl(
				this, Notification.SET, 
					10, oldPareto, newPareto);
			if (msgs == null) {msgs = notification;} else {msgs.add(notification);}
		}
		return msgs;
	}

	/**
	 * Same pattern for feature 10, the last containment feature, with inverse ID -11.
	 */
	@Override
	public void setPareto(final SourcePareto newPareto) {
		if (newPareto != pareto) {
			NotificationChain msgs = null;
			if (pareto != null) {
				msgs = ((InternalEObject)pareto).eInverseRemove(this, -11, null, msgs);
			}
			if (newPareto != null) {
				msgs = ((InternalEObject)newPareto).eInverseAdd(this, -11, null, msgs);
			}
			msgs = basicSetPareto(newPareto, msgs);
			if (msgs != null) {msgs.dispatch();}
		}
		else if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 
				10, newPareto, newPareto));
		}
	}

	@Override
	public BigInteger getOrigin() {
		return origin;
	}

	/**
	 * Origin is a plain attribute with no containment, so the value is stored without any identity
	 * check. Even an unchanged origin produces a notification with feature ID 11 when listeners
	 * exist. Null is accepted and equals the default.
	 */
	@Override
	public void setOrigin(final BigInteger newOrigin) {
		final BigInteger oldOrigin = origin;
		origin = newOrigin;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 
				11, oldOrigin, origin));
		}
	}

	/**
	 * EMF calls this when a contained child leaves this object, for instance because it was added
	 * to another container. The matching field is cleared through basicSet with null, which
	 * records a notification but does not call back into the child, so the two sides never loop.
	 * Feature 11 is an attribute and has no case here.
	 */
	@Override
	public NotificationChain eInverseRemove(final InternalEObject otherEnd, final int featureID, NotificationChain msgs) {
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
		// IDs outside 0 to 10 fall back to the EMF base handling.
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * The resolve and coreType flags are not consulted for these features. Each ID simply returns
	 * the current field through its getter, and any of the twelve results may be null.
	 */
	@Override
	public Object eGet(final int featureID, final boolean resolve, final boolean coreType) {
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
				return getOrigin();
		}
		// Any ID outside 0 to 11 is left to the base class.
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * Each case casts to the feature's type and calls the typed setter, so reflective writes get
	 * the same containment handling and notifications. A value of the wrong type fails with
	 * ClassCastException before any field changes.
	 */
	@Override
	public void eSet(final int featureID, final Object newValue) {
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
				// A null value is allowed and resets origin to its default.
				setOrigin((BigInteger)newValue);
				return;
		}
		// Unknown IDs go to the base class.
		super.eSet(featureID, newValue);
	}

	/**
	 * Unsetting a child passes null to its setter, which detaches the old child from this
	 * container and notifies as usual; the cast only selects the parameter type.
	 */
	@Override
	public void eUnset(final int featureID) {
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
				// Origin returns to its default, which is null, and still notifies as in
				// setOrigin.
				setOrigin(ORIGIN_EDEFAULT);
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * A feature counts as set when it differs from its default. For every child and for origin the
	 * default is null, so each case here is a null test.
	 */
	@Override
	public boolean eIsSet(final int featureID) {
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
				// This is a generic comparison against the default. Since ORIGIN_EDEFAULT is null,
				// only the left branch runs, so an origin of zero still counts as set.
				return ORIGIN_EDEFAULT == null ? origin != null : !ORIGIN_EDEFAULT.equals(origin);
		}
		return super.eIsSet(featureID);
	}

	/**
	 * Adds only the attribute value to the base text and does not list the children. For origin 42
	 * the result ends with " (origin: 42)"; with no origin it ends with " (origin: null)".
	 */
	@Override
	public String toString() {
		// A proxy has no loaded state, so only the base description, which carries the proxy URI,
		// is returned.
		if (eIsProxy()) return super.toString();

		final StringBuffer result = new StringBuffer(super.toString());
		result.append(" (origin: ");
		result.append(origin);
		result.append(')');
		return result.toString();
	}

} //TimestampImpl
