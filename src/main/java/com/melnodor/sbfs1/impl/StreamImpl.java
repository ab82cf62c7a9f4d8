/*
 * Holds one stream's settings as an EMF model object: three single contained children (rate,
 * timestamp, interval), a contained list of Field objects, and seven plain attributes for drop
 * probability, time and tuple limits, name and trace-file options. Each feature has a fixed
 * numeric ID from 0 to 10. The typed setters put that ID in their change notifications, and the
 * reflective eGet, eSet, eUnset and eIsSet switch on it, so both paths act on the same fields.
 * Replacing a contained child detaches the old one, attaches the new one, and only then stores it
 * through its basicSet method, gathering every notification into one chain that is dispatched at
 * the end. eInverseRemove is how a child clears its slot here when it leaves this container.
 */
package com.melnodor.sbfs1.impl;

import com.melnodor.sbfs1.Field;
import com.melnodor.sbfs1.Interval;
import com.melnodor.sbfs1.Rate;
import com.melnodor.sbfs1.Stream;
import com.melnodor.sbfs1.Timestamp;
import com.melnodor.sbfs1.feedSim1Package;

import java.math.BigDecimal;
import java.math.BigInteger;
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
 * An implementation of the model object '<em><b>Stream</b></em>'.
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.melnodor.sbfs1.impl.StreamImpl#getRate <em>Rate</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.StreamImpl#getTimestamp <em>Timestamp</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.StreamImpl#getInterval <em>Interval</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.StreamImpl#getField <em>Field</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.StreamImpl#getDropProbability <em>Drop Probability</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.StreamImpl#getMaxTime <em>Max Time</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.StreamImpl#getMaxTuples <em>Max Tuples</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.StreamImpl#getName <em>Name</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.StreamImpl#getTraceFile <em>Trace File</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.StreamImpl#getTraceFileDelimiter <em>Trace File Delimiter</em>}</li>
 *   <li>{@link com.melnodor.sbfs1.impl.StreamImpl#getTraceFileQuote <em>Trace File Quote</em>}</li>
 * </ul>
 */
public class StreamImpl extends EObjectImpl implements Stream {
    public static final String copyright =  "(c) 2006-2020 Acme Corp.";

    /**
     * The cached value of the '{@link #getRate() <em>Rate</em>}' containment reference.
     * @see #getRate()
     */
    protected Rate rate = null;

    /**
     * The cached value of the '{@link #getTimestamp() <em>Timestamp</em>}' containment reference.
     * @see #getTimestamp()
     */
    protected Timestamp timestamp = null;

    /**
     * The cached value of the '{@link #getInterval() <em>Interval</em>}' containment reference.
     * @see #getInterval()
     */
    protected Interval interval = null;

    /**
     * The cached value of the '{@link #getField() <em>Field</em>}' containment reference list.
     * @see #getField()
     */
    protected EList field = null;

    /**
     * The default value of the '{@link #getDropProbability() <em>Drop Probability</em>}' attribute.
     * @see #getDropProbability()
     */
    protected static final BigDecimal DROP_PROBABILITY_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getDropProbability() <em>Drop Probability</em>}' attribute.
     * @see #getDropProbability()
     */
    protected BigDecimal dropProbability = DROP_PROBABILITY_EDEFAULT;

    /**
     * The default value of the '{@link #getMaxTime() <em>Max Time</em>}' attribute.
     * @see #getMaxTime()
     */
    protected static final BigInteger MAX_TIME_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getMaxTime() <em>Max Time</em>}' attribute.
     * @see #getMaxTime()
     */
    protected BigInteger maxTime = MAX_TIME_EDEFAULT;

    /**
     * The default value of the '{@link #getMaxTuples() <em>Max Tuples</em>}' attribute.
     * @see #getMaxTuples()
     */
    protected static final BigInteger MAX_TUPLES_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getMaxTuples() <em>Max Tuples</em>}' attribute.
     * @see #getMaxTuples()
     */
    protected BigInteger maxTuples = MAX_TUPLES_EDEFAULT;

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
     * The default value of the '{@link #getTraceFile() <em>Trace File</em>}' attribute.
     * @see #getTraceFile()
     */
    protected static final String TRACE_FILE_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getTraceFile() <em>Trace File</em>}' attribute.
     * @see #getTraceFile()
     */
    protected String traceFile = TRACE_FILE_EDEFAULT;

    /**
     * The default value of the '{@link #getTraceFileDelimiter() <em>Trace File Delimiter</em>}' attribute.
     * @see #getTraceFileDelimiter()
     */
    protected static final String TRACE_FILE_DELIMITER_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getTraceFileDelimiter() <em>Trace File Delimiter</em>}' attribute.
     * @see #getTraceFileDelimiter()
     */
    protected String traceFileDelimiter = TRACE_FILE_DELIMITER_EDEFAULT;

    /**
     * The default value of the '{@link #getTraceFileQuote() <em>Trace File Quote</em>}' attribute.
     * @see #getTraceFileQuote()
     */
    protected static final String TRACE_FILE_QUOTE_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getTraceFileQuote() <em>Trace File Quote</em>}' attribute.
     * @see #getTraceFileQuote()
     */
    protected String traceFileQuote = TRACE_FILE_QUOTE_EDEFAULT;

    /**
     * Protected, so code outside this package and its subclasses cannot construct a stream
     * directly.
     */
    protected StreamImpl() {
        super();
    }

    @Override
    protected EClass eStaticClass() {
        // Binds this object to the STREAM class in the package metadata, which is what the feature
        // IDs used by the reflective methods below are resolved against.
        return feedSim1Package.Literals.STREAM;
    }

    @Override
    public Rate getRate() {
        return rate;
    }

    /**
     * Stores the child without touching any container link, so callers must already have done the
     * inverse add and remove. When listeners are attached, it builds a SET notification for
     * feature 0 and appends it to msgs, or starts a new chain if msgs is null. It returns the
     * chain for the caller to dispatch.
     */
    public NotificationChain basicSetRate(Rate newRate, NotificationChain msgs) {
        Rate oldRate = rate;
        rate = newRate;
        if (eNotificationRequired()) {
            ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 0, oldRate, newRate);
            if (msgs == null) {
                msgs = notification;
            } else {
                msgs.add(notification);
            }
        }
        return msgs;
    }

    @Override
    public void setRate(Rate newRate) {
        // Compares by identity: passing the current child again skips all container work and only
        // sends the notification in the else branch, where old and new values are the same object.
        if (newRate != rate) {
            NotificationChain msgs = null;
            if (rate != null) {
                // Detaches the old child; the base minus feature ID tells the child it was held
                // through feature 0 of this object, which has no opposite reference on the child
                // side.
                msgs = ((InternalEObject)rate).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 0, null, msgs);
            }
            if (newRate != null) {
                // Attaches the new child here; if it sat in another container, EMF first removes
                // it from there, and those notifications join msgs too.
                msgs = ((InternalEObject)newRate).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 0, null, msgs);
            }
            // The field is assigned only after both container links are updated, and one chain
            // carries every notification so listeners receive them together.
            msgs = basicSetRate(newRate, msgs);
            // msgs is still null when no object involved has listeners, so nothing is dispatched.
            if (msgs != null) {
                msgs.dispatch();
            }
        } else if (eNotificationRequired()) {
            // Touch notification: reports a SET whose old and new values are identical, without
            // changing anything.
            eNotify(new ENotificationImpl(this, Notification.SET, 0, newRate, newRate));
        }
    }

    @Override
    public Timestamp getTimestamp() {
        return timestamp;
    }

    /**
     * Same contract as basicSetRate but for feature 1: it only stores the field and queues a
     * notification, with no container bookkeeping.
     */
    public NotificationChain basicSetTimestamp(Timestamp newTimestamp, NotificationChain msgs) {
        Timestamp oldTimestamp = timestamp;
        timestamp = newTimestamp;
        if (eNotificationRequired()) {
            ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 1, oldTimestamp, newTimestamp);
            if (msgs == null) {
                msgs = notification;
            } else {
                msgs.add(notification);
            }
        }
        return msgs;
    }

    @Override
    public void setTimestamp(Timestamp newTimestamp) {
        if (newTimestamp != timestamp) {
            NotificationChain msgs = null;
            if (timestamp != null) {
                // Feature 1 here must match the ID in basicSetTimestamp and the case in
                // eInverseRemove; if they differ, moving the child elsewhere would clear the wrong
                // slot.
                msgs = ((InternalEObject)timestamp).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 1, null, msgs);
            }
            if (newTimestamp != null) {
                msgs = ((InternalEObject)newTimestamp).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 1, null, msgs);
            }
            msgs = basicSetTimestamp(newTimestamp, msgs);
            if (msgs != null) {
                msgs.dispatch();
            }
        } else if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, 1, newTimestamp, newTimestamp));
        }
    }

    @Override
    public Interval getInterval() {
        return interval;
    }

    /**
     * Same contract as basicSetRate but for feature 2, the interval child.
     */
    public NotificationChain basicSetInterval(Interval newInterval, NotificationChain msgs) {
        Interval oldInterval = interval;
        interval = newInterval;
        if (eNotificationRequired()) {
            ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 2, oldInterval, newInterval);
            if (msgs == null) {
                msgs = notification;
            } else {
                msgs.add(notification);
            }
        }
        return msgs;
    }

    @Override
    public void setInterval(Interval newInterval) {
        if (newInterval != interval) {
            NotificationChain msgs = null;
            if (interval != null) {
                // Follows the detach, attach, store, dispatch order of setRate, using feature 2
                // throughout.
                msgs = ((InternalEObject)interval).eInverseRemove(this, EOPPOSITE_FEATURE_BASE - 2, null, msgs);
            }
            if (newInterval != null) {
                msgs = ((InternalEObject)newInterval).eInverseAdd(this, EOPPOSITE_FEATURE_BASE - 2, null, msgs);
            }
            msgs = basicSetInterval(newInterval, msgs);
            if (msgs != null) {
                msgs.dispatch();
            }
        } else if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, 2, newInterval, newInterval));
        }
    }

    @Override
    public EList getField() {
        // The list is created on first access, so a stream whose fields are never read carries
        // none. As a containment list under feature 3, it makes each added Field contained by this
        // stream and removes it from any earlier container.
        if (field == null) {
            field = new EObjectContainmentEList(Field.class, this, 3);
        }
        return field;
    }

    @Override
    public BigDecimal getDropProbability() {
        return dropProbability;
    }

    @Override
    public void setDropProbability(BigDecimal newDropProbability) {
        // No identity check and no range check: any BigDecimal, null included, is stored as given,
        // and an equal value still produces a SET notification.
        BigDecimal oldDropProbability = dropProbability;
        dropProbability = newDropProbability;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, 4, oldDropProbability, dropProbability));
        }
    }

    @Override
    public BigInteger getMaxTime() {
        return maxTime;
    }

    @Override
    public void setMaxTime(BigInteger newMaxTime) {
        BigInteger oldMaxTime = maxTime;
        // Null is accepted and is the default; eIsSet then reports this feature as unset.
        maxTime = newMaxTime;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, 5, oldMaxTime, maxTime));
        }
    }

    @Override
    public BigInteger getMaxTuples() {
        return maxTuples;
    }

    @Override
    public void setMaxTuples(BigInteger newMaxTuples) {
        BigInteger oldMaxTuples = maxTuples;
        // Same pattern as setMaxTime but with feature ID 6; no bounds are checked.
        maxTuples = newMaxTuples;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, 6, oldMaxTuples, maxTuples));
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String newName) {
        String oldName = name;
        // The name is stored as given; this class does not check it for uniqueness or emptiness.
        name = newName;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, 7, oldName, name));
        }
    }

    @Override
    public String getTraceFile() {
        return traceFile;
    }

    @Override
    public void setTraceFile(String newTraceFile) {
        String oldTraceFile = traceFile;
        // Feature 8; the path text is only stored here and is not checked or opened.
        traceFile = newTraceFile;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, 8, oldTraceFile, traceFile));
        }
    }

    @Override
    public String getTraceFileDelimiter() {
        return traceFileDelimiter;
    }

    @Override
    public void setTraceFileDelimiter(String newTraceFileDelimiter) {
        String oldTraceFileDelimiter = traceFileDelimiter;
        // Feature 9; the delimiter string is stored as given, empty or null included.
        traceFileDelimiter = newTraceFileDelimiter;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, 9, oldTraceFileDelimiter, traceFileDelimiter));
        }
    }

    @Override
    public String getTraceFileQuote() {
        return traceFileQuote;
    }

    @Override
    public void setTraceFileQuote(String newTraceFileQuote) {
        String oldTraceFileQuote = traceFileQuote;
        // Feature 10, the last feature ID handled by the reflective switches below.
        traceFileQuote = newTraceFileQuote;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, 10, oldTraceFileQuote, traceFileQuote));
        }
    }

    @Override
    public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        // Called back when a contained child leaves this stream, for example when it is added to
        // another container. Single children are cleared through basicSet so the child's container
        // link is not touched again, and a Field is removed from the list without a second inverse
        // call. Attribute IDs 4 to 10 have no containment and fall through to the superclass.
        switch (featureID) {
        case 0:
            return basicSetRate(null, msgs);
        case 1:
            return basicSetTimestamp(null, msgs);
        case 2:
            return basicSetInterval(null, msgs);
        case 3:
            return ((InternalEList)getField()).basicRemove(otherEnd, msgs);
        }
        return super.eInverseRemove(otherEnd, featureID, msgs);
    }

    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        // resolve and coreType are not read for these features. Feature 3 returns the live list,
        // created if absent, so changes made through it change this stream.
        switch (featureID) {
        case 0:
            return getRate();
        case 1:
            return getTimestamp();
        case 2:
            return getInterval();
        case 3:
            return getField();
        case 4:
            return getDropProbability();
        case 5:
            return getMaxTime();
        case 6:
            return getMaxTuples();
        case 7:
            return getName();
        case 8:
            return getTraceFile();
        case 9:
            return getTraceFileDelimiter();
        case 10:
            return getTraceFileQuote();
        }
        return super.eGet(featureID, resolve, coreType);
    }

    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID) {
        case 0:
            // A value of the wrong type makes the cast throw ClassCastException before anything
            // changes.
            setRate((Rate)newValue);
            return;
        case 1:
            setTimestamp((Timestamp)newValue);
            return;
        case 2:
            setInterval((Interval)newValue);
            return;
        case 3:
            // Replaces the whole list: it clears first, then adds the new elements. A value that
            // is not a Collection fails the cast only after the list has been emptied.
            getField().clear();
            getField().addAll((Collection)newValue);
            return;
        case 4:
            setDropProbability((BigDecimal)newValue);
            return;
        case 5:
            setMaxTime((BigInteger)newValue);
            return;
        case 6:
            setMaxTuples((BigInteger)newValue);
            return;
        case 7:
            setName((String)newValue);
            return;
        case 8:
            setTraceFile((String)newValue);
            return;
        case 9:
            setTraceFileDelimiter((String)newValue);
            return;
        case 10:
            setTraceFileQuote((String)newValue);
            return;
        }
        // IDs this class does not define go to the superclass.
        super.eSet(featureID, newValue);
    }

    @Override
    public void eUnset(int featureID) {
        // Restores defaults: null for the single children, which detaches them as the setters do;
        // an empty list for fields; and the EDEFAULT constants, all null, for the attributes.
        switch (featureID) {
        case 0:
            setRate((Rate)null);
            return;
        case 1:
            setTimestamp((Timestamp)null);
            return;
        case 2:
            setInterval((Interval)null);
            return;
        case 3:
            // getField may create the list just to clear it; eIsSet still reports feature 3 unset
            // because it also checks for emptiness.
            getField().clear();
            return;
        case 4:
            setDropProbability(DROP_PROBABILITY_EDEFAULT);
            return;
        case 5:
            setMaxTime(MAX_TIME_EDEFAULT);
            return;
        case 6:
            setMaxTuples(MAX_TUPLES_EDEFAULT);
            return;
        case 7:
            setName(NAME_EDEFAULT);
            return;
        case 8:
            setTraceFile(TRACE_FILE_EDEFAULT);
            return;
        case 9:
            setTraceFileDelimiter(TRACE_FILE_DELIMITER_EDEFAULT);
            return;
        case 10:
            setTraceFileQuote(TRACE_FILE_QUOTE_EDEFAULT);
            return;
        }
        super.eUnset(featureID);
    }

    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID) {
        case 0:
            // A child counts as set exactly when it is non-null, matching eUnset, which stores
            // null.
            return rate != null;
        case 1:
            return timestamp != null;
        case 2:
            return interval != null;
        case 3:
            // An allocated but empty list counts as unset, so a list emptied by eUnset gives the
            // same answer as one never created.
            return field != null && !field.isEmpty();
        case 4:
            // Every default is null, so this reduces to a null check; the equals branch applies
            // only if a default is non-null. Example: dropProbability 0.5 gives true, null gives
            // false.
            return DROP_PROBABILITY_EDEFAULT == null ? dropProbability != null : !DROP_PROBABILITY_EDEFAULT.equals(dropProbability);
        case 5:
            return MAX_TIME_EDEFAULT == null ? maxTime != null : !MAX_TIME_EDEFAULT.equals(maxTime);
        case 6:
            return MAX_TUPLES_EDEFAULT == null ? maxTuples != null : !MAX_TUPLES_EDEFAULT.equals(maxTuples);
        case 7:
            return NAME_EDEFAULT == null ? name != null : !NAME_EDEFAULT.equals(name);
        case 8:
            return TRACE_FILE_EDEFAULT == null ? traceFile != null : !TRACE_FILE_EDEFAULT.equals(traceFile);
        case 9:
            return TRACE_FILE_DELIMITER_EDEFAULT == null ? traceFileDelimiter != null : !TRACE_FILE_DELIMITER_EDEFAULT.equals(traceFileDelimiter);
        case 10:
            return TRACE_FILE_QUOTE_EDEFAULT == null ? traceFileQuote != null : !TRACE_FILE_QUOTE_EDEFAULT.equals(traceFileQuote);
        }
        return super.eIsSet(featureID);
    }

    @Override
    public String toString() {
        // A proxy returns only the superclass text, without any attribute values.
        if (eIsProxy()) return super.toString();

        // Child references and the field list are left out; only the seven attributes are
        // appended, and null ones print as the word null, e.g. "(dropProbability: null, maxTime:
        // 100, ...)".
        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (dropProbability: ");
        result.append(dropProbability);
        result.append(", maxTime: ");
        result.append(maxTime);
        result.append(", maxTuples: ");
        result.append(maxTuples);
        result.append(", name: ");
        result.append(name);
        result.append(", traceFile: ");
        result.append(traceFile);
        result.append(", traceFileDelimiter: ");
        result.append(traceFileDelimiter);
        result.append(", traceFileQuote: ");
        result.append(traceFileQuote);
        result.append(')');
        return result.toString();
    }

} // StreamImpl
