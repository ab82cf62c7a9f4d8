/*
 * Holds the settings for one simulated field's values as an EMF model object. It covers numeric
 * range and step values, a null probability, a distribution class name, enumerated values and blob
 * sizes. It also holds references to a grouping field, a distribution switch and a contained
 * conditional-cases object. Each typed setter stores its value and, when adapters are listening,
 * sends a SET notification; the reflective eGet, eSet, eUnset and eIsSet methods map
 * FeedSimPackage feature IDs onto those accessors. Two runtime slots, the SB distribution object
 * and the current value, sit in their own fields and never notify. The two containment features
 * stay consistent in both directions through the inverse add and remove hooks.
 */
package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.ConditionalFieldCases;
import com.melnodor.sb.feedsim.model.FeedSim.DistributionEnum;
import com.melnodor.sb.feedsim.model.FeedSim.DistributionSwitch;
import com.melnodor.sb.feedsim.model.FeedSim.EnumerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDataGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.FieldDistribution;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;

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
 * An implementation of the model object '<em><b>Field Distribution</b></em>'.
 * <p>
 * The following features are implemented:
 * <ul>
 * <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl#getGenerationMethod
 * <em>Generation Method</em>}</li>
 * <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl#getMinValue
 * <em>Min Value</em>}</li>
 * <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl#getMaxValue
 * <em>Max Value</em>}</li>
 * <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl#getStartValue
 * <em>Start Value</em>}</li>
 * <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl#getDelta <em>Delta</em>}</li>
 * <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl#getNullProbability
 * <em>Null Probability</em>}</li>
 * <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl#getDistributionClass
 * <em>Distribution Class</em>}</li>
 * <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl#getSBDistribution
 * <em>SB Distribution</em>}</li>
 * <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl#getEnumeratedDist
 * <em>Enumerated Dist</em>}</li>
 * <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl#getConstantValue
 * <em>Constant Value</em>}</li>
 * <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl#isCycle <em>Cycle</em>}</li>
 * <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl#getCurrentValue
 * <em>Current Value</em>}</li>
 * <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl#isUseRandomSize
 * <em>Use Random Size</em>}</li>
 * <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl#getNumRandomEnumValues
 * <em>Num Random Enum Values</em>}</li>
 * <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl#getEnumeratedDistMethod
 * <em>Enumerated Dist Method</em>}</li>
 * <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl#getGroupByField
 * <em>Group By Field</em>}</li>
 * <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl#getSwitchedDist
 * <em>Switched Dist</em>}</li>
 * <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl#getBlobSize
 * <em>Blob Size</em>}</li>
 * <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl#getBlobMinSize
 * <em>Blob Min Size</em>}</li>
 * <li>{@link com.melnodor.sb.feedsim.model.FeedSim.impl.FieldDistributionImpl#getConditionalCases
 * <em>Conditional Cases</em>}</li>
 * </ul>
 * </p>
 */
public class FieldDistributionImpl extends EObjectImpl implements FieldDistribution {

    /**
     * Plain notice string; no method in this class reads it.
     */
    public static final String copyright = "(c) 2006-2020 Example Corp."; //$NON-NLS-1$

    /**
     * The default value of the '{@link #getGenerationMethod() <em>Generation Method</em>}' attribute.
     *
     * @see #getGenerationMethod()
     */
    protected static final FieldDataGenerationMethod GENERATION_METHOD_EDEFAULT = FieldDataGenerationMethod.UNDEFINED_LITERAL;

    /**
     * The cached value of the '{@link #getGenerationMethod() <em>Generation Method</em>}' attribute.
     *
     * @see #getGenerationMethod()
     */
    protected FieldDataGenerationMethod generationMethod = GENERATION_METHOD_EDEFAULT;

    /**
     * The default value of the '{@link #getMinValue() <em>Min Value</em>}' attribute.
     *
     * @see #getMinValue()
     */
    protected static final double MIN_VALUE_EDEFAULT = 0.0;

    /**
     * The cached value of the '{@link #getMinValue() <em>Min Value</em>}' attribute.
     *
     * @see #getMinValue()
     */
    protected double minValue = MIN_VALUE_EDEFAULT;

    /**
     * The default value of the '{@link #getMaxValue() <em>Max Value</em>}' attribute.
     *
     * @see #getMaxValue()
     */
    protected static final double MAX_VALUE_EDEFAULT = 10000.0;

    /**
     * The cached value of the '{@link #getMaxValue() <em>Max Value</em>}' attribute.
     *
     * @see #getMaxValue()
     */
    protected double maxValue = MAX_VALUE_EDEFAULT;

    /**
     * The default value of the '{@link #getStartValue() <em>Start Value</em>}' attribute.
     *
     * @see #getStartValue()
     */
    protected static final double START_VALUE_EDEFAULT = 0.0;

    /**
     * The cached value of the '{@link #getStartValue() <em>Start Value</em>}' attribute.
     *
     * @see #getStartValue()
     */
    protected double startValue = START_VALUE_EDEFAULT;

    /**
     * The default value of the '{@link #getDelta() <em>Delta</em>}' attribute.
     *
     * @see #getDelta()
     */
    protected static final double DELTA_EDEFAULT = 1.0;

    /**
     * The cached value of the '{@link #getDelta() <em>Delta</em>}' attribute.
     *
     * @see #getDelta()
     */
    protected double delta = DELTA_EDEFAULT;

    /**
     * The default value of the '{@link #getNullProbability() <em>Null Probability</em>}' attribute.
     *
     * @see #getNullProbability()
     */
    protected static final double NULL_PROBABILITY_EDEFAULT = 0.0;

    /**
     * The cached value of the '{@link #getNullProbability() <em>Null Probability</em>}' attribute.
     *
     * @see #getNullProbability()
     */
    protected double nullProbability = NULL_PROBABILITY_EDEFAULT;

    /**
     * The default value of the '{@link #getDistributionClass() <em>Distribution Class</em>}' attribute.
     *
     * @see #getDistributionClass()
     */
    protected static final String DISTRIBUTION_CLASS_EDEFAULT = "ConstantDistribution"; //$NON-NLS-1$

    /**
     * The cached value of the '{@link #getDistributionClass() <em>Distribution Class</em>}' attribute.
     *
     * @see #getDistributionClass()
     */
    protected String distributionClass = DISTRIBUTION_CLASS_EDEFAULT;

    /**
     * The default value of the '{@link #getSBDistribution() <em>SB Distribution</em>}' attribute.
     *
     * @see #getSBDistribution()
     */
    protected static final Object SB_DISTRIBUTION_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getEnumeratedDist() <em>Enumerated Dist</em>}' containment reference list.
     *
     * @see #getEnumeratedDist()
     */
    protected EList<DistributionEnum> enumeratedDist;

    /**
     * The default value of the '{@link #getConstantValue() <em>Constant Value</em>}' attribute.
     *
     * @see #getConstantValue()
     */
    protected static final String CONSTANT_VALUE_EDEFAULT = null;

    /**
     * The cached value of the '{@link #getConstantValue() <em>Constant Value</em>}' attribute.
     *
     * @see #getConstantValue()
     */
    protected String constantValue = CONSTANT_VALUE_EDEFAULT;

    /**
     * The default value of the '{@link #isCycle() <em>Cycle</em>}' attribute.
     *
     * @see #isCycle()
     */
    protected static final boolean CYCLE_EDEFAULT = false;

    /**
     * The cached value of the '{@link #isCycle() <em>Cycle</em>}' attribute.
     *
     * @see #isCycle()
     */
    protected boolean cycle = CYCLE_EDEFAULT;

    /**
     * The default value of the '{@link #getCurrentValue() <em>Current Value</em>}' attribute.
     *
     * @see #getCurrentValue()
     */
    protected static final Object CURRENT_VALUE_EDEFAULT = null;

    /**
     * The default value of the '{@link #isUseRandomSize() <em>Use Random Size</em>}' attribute.
     *
     * @see #isUseRandomSize()
     */
    protected static final boolean USE_RANDOM_SIZE_EDEFAULT = false;

    /**
     * The cached value of the '{@link #isUseRandomSize() <em>Use Random Size</em>}' attribute.
     *
     * @see #isUseRandomSize()
     */
    protected boolean useRandomSize = USE_RANDOM_SIZE_EDEFAULT;

    /**
     * The default value of the '{@link #getNumRandomEnumValues() <em>Num Random Enum Values</em>}' attribute.
     *
     * @see #getNumRandomEnumValues()
     */
    protected static final int NUM_RANDOM_ENUM_VALUES_EDEFAULT = 0;

    /**
     * The cached value of the '{@link #getNumRandomEnumValues() <em>Num Random Enum Values</em>}' attribute.
     *
     * @see #getNumRandomEnumValues()
     */
    protected int numRandomEnumValues = NUM_RANDOM_ENUM_VALUES_EDEFAULT;

    /**
     * The default value of the '{@link #getEnumeratedDistMethod() <em>Enumerated Dist Method</em>}' attribute.
     *
     * @see #getEnumeratedDistMethod()
     */
    protected static final EnumerationMethod ENUMERATED_DIST_METHOD_EDEFAULT = EnumerationMethod.RANDOM_VALUES_EQUAL_WEIGHTS_LITERAL;

    /**
     * The cached value of the '{@link #getEnumeratedDistMethod() <em>Enumerated Dist Method</em>}' attribute.
     *
     * @see #getEnumeratedDistMethod()
     */
    protected EnumerationMethod enumeratedDistMethod = ENUMERATED_DIST_METHOD_EDEFAULT;

    /**
     * The cached value of the '{@link #getGroupByField() <em>Group By Field</em>}' reference.
     *
     * @see #getGroupByField()
     */
    protected SimSchemaField groupByField;

    /**
     * The cached value of the '{@link #getSwitchedDist() <em>Switched Dist</em>}' reference.
     *
     * @see #getSwitchedDist()
     */
    protected DistributionSwitch switchedDist;

    /**
     * The default value of the '{@link #getBlobSize() <em>Blob Size</em>}' attribute.
     *
     * @see #getBlobSize()
     */
    protected static final int BLOB_SIZE_EDEFAULT = 4;

    /**
     * The cached value of the '{@link #getBlobSize() <em>Blob Size</em>}' attribute.
     *
     * @see #getBlobSize()
     */
    protected int blobSize = BLOB_SIZE_EDEFAULT;

    /**
     * The default value of the '{@link #getBlobMinSize() <em>Blob Min Size</em>}' attribute.
     *
     * @see #getBlobMinSize()
     */
    protected static final int BLOB_MIN_SIZE_EDEFAULT = 1;

    /**
     * The cached value of the '{@link #getBlobMinSize() <em>Blob Min Size</em>}' attribute.
     *
     * @see #getBlobMinSize()
     */
    protected int blobMinSize = BLOB_MIN_SIZE_EDEFAULT;

    /**
     * The cached value of the '{@link #getConditionalCases() <em>Conditional Cases</em>}' containment reference.
     *
     * @see #getConditionalCases()
     */
    protected ConditionalFieldCases conditionalCases;

    /**
     * Runtime SB Distribution object; not part of the persisted model.
     */
    protected Object sbDist;

    /**
     * Runtime current value; not part of the persisted model.
     */
    protected Object sbCurrentVal;

    /**
     * Protected, so only subclasses and classes in this package can call it; attribute fields
     * start from their EDEFAULT constants, while the enumerated list, the two references, the
     * conditional cases and the runtime slots start as null.
     */
    protected FieldDistributionImpl() {
        super();
    }

    /**
     * Names the metaclass whose feature IDs the reflective switches below use; eClass() falls back
     * to it unless another EClass has been assigned to the object.
     */
    @Override
    protected EClass eStaticClass() {
        return FeedSimPackage.Literals.FIELD_DISTRIBUTION;
    }

    @Override
    public FieldDataGenerationMethod getGenerationMethod() {
        return generationMethod;
    }

    @Override
    public void setGenerationMethod(FieldDataGenerationMethod newGenerationMethod) {
        FieldDataGenerationMethod oldGenerationMethod = generationMethod;
        // A null argument is stored as the UNDEFINED default rather than null, so this setter
        // never leaves the field null and eIsSet can compare it by identity with the default.
        generationMethod = newGenerationMethod == null ? GENERATION_METHOD_EDEFAULT : newGenerationMethod;
        // The notification object is built only when delivery is on and adapters are attached, so
        // setting values on an unobserved object allocates nothing extra.
        if (eNotificationRequired()) {
            // Carries the old and new values and is sent even when both are equal, so listeners
            // may receive a SET that changed nothing.
            eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.FIELD_DISTRIBUTION__GENERATION_METHOD,
                    oldGenerationMethod, generationMethod));
        }
    }

    @Override
    public double getMinValue() {
        return minValue;
    }

    /**
     * Stores the value as given; nothing in this class relates it to maxValue or rejects NaN.
     */
    @Override
    public void setMinValue(double newMinValue) {
        double oldMinValue = minValue;
        minValue = newMinValue;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.FIELD_DISTRIBUTION__MIN_VALUE,
                    oldMinValue, minValue));
        }
    }

    @Override
    public double getMaxValue() {
        return maxValue;
    }

    /**
     * Default is 10000.0, so a new object spans 0.0 to 10000.0; explicitly setting 10000.0 later
     * still leaves eIsSet false for this feature, because eIsSet compares values, not whether a
     * setter ran.
     */
    @Override
    public void setMaxValue(double newMaxValue) {
        double oldMaxValue = maxValue;
        maxValue = newMaxValue;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.FIELD_DISTRIBUTION__MAX_VALUE,
                    oldMaxValue, maxValue));
        }
    }

    @Override
    public double getStartValue() {
        return startValue;
    }

    /**
     * Stored as given; eIsSet treats it as set only when it differs from 0.0.
     */
    @Override
    public void setStartValue(double newStartValue) {
        double oldStartValue = startValue;
        startValue = newStartValue;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.FIELD_DISTRIBUTION__START_VALUE,
                    oldStartValue, startValue));
        }
    }

    @Override
    public double getDelta() {
        return delta;
    }

    /**
     * Default step is 1.0; eIsSet compares with !=, so NaN, which is unequal to every value,
     * always counts as set.
     */
    @Override
    public void setDelta(double newDelta) {
        double oldDelta = delta;
        delta = newDelta;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.FIELD_DISTRIBUTION__DELTA, oldDelta,
                    delta));
        }
    }

    @Override
    public double getNullProbability() {
        return nullProbability;
    }

    /**
     * Stored without clamping to any range; with the default 0.0, eIsSet reports the feature unset
     * until a non-zero value is stored.
     */
    @Override
    public void setNullProbability(double newNullProbability) {
        double oldNullProbability = nullProbability;
        nullProbability = newNullProbability;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.FIELD_DISTRIBUTION__NULL_PROBABILITY,
                    oldNullProbability, nullProbability));
        }
    }

    @Override
    public String getDistributionClass() {
        return distributionClass;
    }

    /**
     * Unlike the enum setters, null is kept as null; because the default is the non-null string
     * "ConstantDistribution", eIsSet then reports this feature as set, since equals(null) is
     * false.
     */
    @Override
    public void setDistributionClass(String newDistributionClass) {
        String oldDistributionClass = distributionClass;
        distributionClass = newDistributionClass;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.FIELD_DISTRIBUTION__DISTRIBUTION_CLASS,
                    oldDistributionClass, distributionClass));
        }
    }

    /**
     * Gets the SB Distribution object for this field distribution.
     */
    @Override
    public Object getSBDistribution() {
        // Reads the runtime-only field sbDist; no proxy handling or lazy creation takes place.
        return sbDist;
    }

    /**
     * Sets the SB Distribution object for this field distribution; no notification is sent.
     */
    @Override
    public void setSBDistribution(Object newSBDistribution) {
        // Replaces the slot without any notification, so adapters learn nothing of changes to this
        // feature, even those made through eSet or eUnset.
        sbDist = newSBDistribution;
    }

    @Override
    public EList<DistributionEnum> getEnumeratedDist() {
        // The containment list is created on first access and bound to this object and the feature
        // ID, so added items take this object as their container and their later removal elsewhere
        // reaches eInverseRemove below.
        if (enumeratedDist == null) {
            enumeratedDist = new EObjectContainmentEList<DistributionEnum>(DistributionEnum.class, this,
                    FeedSimPackage.FIELD_DISTRIBUTION__ENUMERATED_DIST);
        }
        return enumeratedDist;
    }

    @Override
    public String getConstantValue() {
        return constantValue;
    }

    /**
     * Default is null, so eIsSet reports this feature set exactly when any non-null string is
     * stored.
     */
    @Override
    public void setConstantValue(String newConstantValue) {
        String oldConstantValue = constantValue;
        constantValue = newConstantValue;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.FIELD_DISTRIBUTION__CONSTANT_VALUE,
                    oldConstantValue, constantValue));
        }
    }

    @Override
    public boolean isCycle() {
        return cycle;
    }

    /**
     * Any call notifies listeners, including one that passes the current value.
     */
    @Override
    public void setCycle(boolean newCycle) {
        boolean oldCycle = cycle;
        cycle = newCycle;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.FIELD_DISTRIBUTION__CYCLE, oldCycle,
                    cycle));
        }
    }

    @Override
    public Object getCurrentValue() {
        // Reads the runtime slot that setCurrentValue fills; eUnset resets it by passing the null
        // default.
        return sbCurrentVal;
    }

    /**
     * Sets the current value; no notification is sent.
     */
    @Override
    public void setCurrentValue(Object newCurrentValue) {
        // No notification, as with setSBDistribution, so changes made through eSet are invisible
        // to adapters.
        sbCurrentVal = newCurrentValue;
    }

    @Override
    public boolean isUseRandomSize() {
        return useRandomSize;
    }

    @Override
    public void setUseRandomSize(boolean newUseRandomSize) {
        boolean oldUseRandomSize = useRandomSize;
        useRandomSize = newUseRandomSize;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.FIELD_DISTRIBUTION__USE_RANDOM_SIZE,
                    oldUseRandomSize, useRandomSize));
        }
    }

    @Override
    public int getNumRandomEnumValues() {
        return numRandomEnumValues;
    }

    /**
     * Default 0; stored without bounds checks, and eIsSet treats any non-zero value as set.
     */
    @Override
    public void setNumRandomEnumValues(int newNumRandomEnumValues) {
        int oldNumRandomEnumValues = numRandomEnumValues;
        numRandomEnumValues = newNumRandomEnumValues;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET,
                    FeedSimPackage.FIELD_DISTRIBUTION__NUM_RANDOM_ENUM_VALUES, oldNumRandomEnumValues,
                    numRandomEnumValues));
        }
    }

    @Override
    public EnumerationMethod getEnumeratedDistMethod() {
        return enumeratedDistMethod;
    }

    @Override
    public void setEnumeratedDistMethod(EnumerationMethod newEnumeratedDistMethod) {
        EnumerationMethod oldEnumeratedDistMethod = enumeratedDistMethod;
        // As with the generation method, null maps to the equal-weights default, so the field is
        // not left null by this setter and eIsSet's identity check against the default stays
        // valid.
        enumeratedDistMethod = newEnumeratedDistMethod == null ? ENUMERATED_DIST_METHOD_EDEFAULT
                : newEnumeratedDistMethod;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET,
                    FeedSimPackage.FIELD_DISTRIBUTION__ENUMERATED_DIST_METHOD, oldEnumeratedDistMethod,
                    enumeratedDistMethod));
        }
    }

    @Override
    public SimSchemaField getGroupByField() {
        // After loading, this non-containment reference may still hold an unresolved proxy; the
        // first access through this getter tries to resolve it and caches the result in place of
        // the proxy.
        if (groupByField != null && groupByField.eIsProxy()) {
            InternalEObject oldGroupByField = (InternalEObject) groupByField;
            // eResolveProxy hands back the proxy itself when resolution fails, so the field stays
            // a proxy and the next call tries again.
            groupByField = (SimSchemaField) eResolveProxy(oldGroupByField);
            // RESOLVE is sent only when a different object came back, so a failed resolution
            // notifies nobody.
            if (groupByField != oldGroupByField) {
                if (eNotificationRequired()) {
                    eNotify(new ENotificationImpl(this, Notification.RESOLVE,
                            FeedSimPackage.FIELD_DISTRIBUTION__GROUP_BY_FIELD, oldGroupByField, groupByField));
                }
            }
        }
        return groupByField;
    }

    /**
     * Returns the cached value without resolving, so the result may be a proxy; eGet uses it when
     * resolve is false.
     */
    public SimSchemaField basicGetGroupByField() {
        return groupByField;
    }

    @Override
    public void setGroupByField(SimSchemaField newGroupByField) {
        // One-way reference: the old and new fields are not told of the change, and a proxy passed
        // in is stored as is.
        SimSchemaField oldGroupByField = groupByField;
        groupByField = newGroupByField;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.FIELD_DISTRIBUTION__GROUP_BY_FIELD,
                    oldGroupByField, groupByField));
        }
    }

    @Override
    public DistributionSwitch getSwitchedDist() {
        // Same proxy resolution as getGroupByField, applied to the switch reference, with a
        // RESOLVE notification only when the object changed.
        if (switchedDist != null && switchedDist.eIsProxy()) {
            InternalEObject oldSwitchedDist = (InternalEObject) switchedDist;
            switchedDist = (DistributionSwitch) eResolveProxy(oldSwitchedDist);
            if (switchedDist != oldSwitchedDist) {
                if (eNotificationRequired()) {
                    eNotify(new ENotificationImpl(this, Notification.RESOLVE,
                            FeedSimPackage.FIELD_DISTRIBUTION__SWITCHED_DIST, oldSwitchedDist, switchedDist));
                }
            }
        }
        return switchedDist;
    }

    /**
     * Raw cached value, possibly a proxy, used by eGet when resolve is false.
     */
    public DistributionSwitch basicGetSwitchedDist() {
        return switchedDist;
    }

    @Override
    public void setSwitchedDist(DistributionSwitch newSwitchedDist) {
        // One-way reference as with the group-by field; no inverse update on either switch.
        DistributionSwitch oldSwitchedDist = switchedDist;
        switchedDist = newSwitchedDist;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.FIELD_DISTRIBUTION__SWITCHED_DIST,
                    oldSwitchedDist, switchedDist));
        }
    }

    @Override
    public int getBlobSize() {
        return blobSize;
    }

    @Override
    public void setBlobSize(int newBlobSize) {
        // Default 4; this setter and setBlobMinSize are independent and neither reads the other's
        // value.
        int oldBlobSize = blobSize;
        blobSize = newBlobSize;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.FIELD_DISTRIBUTION__BLOB_SIZE,
                    oldBlobSize, blobSize));
        }
    }

    @Override
    public int getBlobMinSize() {
        return blobMinSize;
    }

    @Override
    public void setBlobMinSize(int newBlobMinSize) {
        // Default 1; stored as given, with eIsSet reporting it set for any other value.
        int oldBlobMinSize = blobMinSize;
        blobMinSize = newBlobMinSize;
        if (eNotificationRequired()) {
            eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.FIELD_DISTRIBUTION__BLOB_MIN_SIZE,
                    oldBlobMinSize, blobMinSize));
        }
    }

    @Override
    public ConditionalFieldCases getConditionalCases() {
        // Returns the contained object directly; no proxy resolution is attempted.
        return conditionalCases;
    }

    /**
     * Swaps the field and queues the SET notification on msgs instead of sending it, so
     * setConditionalCases and eInverseRemove can deliver every related notification in one
     * dispatch; it does not touch either child's container link.
     */
    public NotificationChain basicSetConditionalCases(ConditionalFieldCases newConditionalCases,
            NotificationChain msgs) {
        ConditionalFieldCases oldConditionalCases = conditionalCases;
        conditionalCases = newConditionalCases;
        if (eNotificationRequired()) {
            ENotificationImpl notification = new ENotificationImpl(this, Notification.SET,
                    FeedSimPackage.FIELD_DISTRIBUTION__CONDITIONAL_CASES, oldConditionalCases, newConditionalCases);
            // With no chain yet, the notification itself becomes the chain, since
            // ENotificationImpl implements NotificationChain.
            if (msgs == null) {
                msgs = notification;
            } else {
                msgs.add(notification);
            }
        }
        // Returns the possibly new chain; the caller must dispatch it or hand it on, or the
        // notification is never delivered.
        return msgs;
    }

    @Override
    public void setConditionalCases(ConditionalFieldCases newConditionalCases) {
        // Identity check, so passing the object already held skips all container bookkeeping.
        if (newConditionalCases != conditionalCases) {
            NotificationChain msgs = null;
            if (conditionalCases != null) {
                // Detaches the old child: EOPPOSITE_FEATURE_BASE minus the feature ID tells the
                // child it was held through this feature with no explicit opposite, so the child
                // clears its container link.
                msgs = ((InternalEObject) conditionalCases).eInverseRemove(this, EOPPOSITE_FEATURE_BASE
                        - FeedSimPackage.FIELD_DISTRIBUTION__CONDITIONAL_CASES, null, msgs);
            }
            if (newConditionalCases != null) {
                // Attaches the new child to this object; if it belonged to another container, that
                // container is told to drop it first, and the resulting notifications join msgs.
                msgs = ((InternalEObject) newConditionalCases).eInverseAdd(this,
                        EOPPOSITE_FEATURE_BASE - FeedSimPackage.FIELD_DISTRIBUTION__CONDITIONAL_CASES,
                        null, msgs);
            }
            // The field is swapped only after both children are updated, and this object's SET is
            // appended to the same chain.
            msgs = basicSetConditionalCases(newConditionalCases, msgs);
            if (msgs != null) {
                // A single dispatch sends every notification collected from the children and from
                // this object.
                msgs.dispatch();
            }
        } else if (eNotificationRequired()) {
            // The same object was passed again, so no links change, yet a SET with equal old and
            // new values is still sent.
            eNotify(new ENotificationImpl(this, Notification.SET, FeedSimPackage.FIELD_DISTRIBUTION__CONDITIONAL_CASES,
                    newConditionalCases, newConditionalCases));
        }
    }

    @Override
    public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
        // Called when a child leaves this container, for example when it is added to another
        // parent; each case updates only this side, so no call goes back to the child.
        switch (featureID) {
        case FeedSimPackage.FIELD_DISTRIBUTION__ENUMERATED_DIST:
            // basicRemove drops the element without calling the element's inverse methods, since
            // the element is already updating its own side.
            return ((InternalEList<?>) getEnumeratedDist()).basicRemove(otherEnd, msgs);
        case FeedSimPackage.FIELD_DISTRIBUTION__CONDITIONAL_CASES:
            // Clears the field through basicSet, so the SET notification joins the caller's chain
            // instead of being sent at once.
            return basicSetConditionalCases(null, msgs);
        }
        return super.eInverseRemove(otherEnd, featureID, msgs);
    }

    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        // Maps each feature ID to its getter; primitive results are boxed, so callers receive
        // Double, Integer or Boolean objects.
        switch (featureID) {
        case FeedSimPackage.FIELD_DISTRIBUTION__GENERATION_METHOD:
            return getGenerationMethod();
        case FeedSimPackage.FIELD_DISTRIBUTION__MIN_VALUE:
            return getMinValue();
        case FeedSimPackage.FIELD_DISTRIBUTION__MAX_VALUE:
            return getMaxValue();
        case FeedSimPackage.FIELD_DISTRIBUTION__START_VALUE:
            return getStartValue();
        case FeedSimPackage.FIELD_DISTRIBUTION__DELTA:
            return getDelta();
        case FeedSimPackage.FIELD_DISTRIBUTION__NULL_PROBABILITY:
            return getNullProbability();
        case FeedSimPackage.FIELD_DISTRIBUTION__DISTRIBUTION_CLASS:
            return getDistributionClass();
        case FeedSimPackage.FIELD_DISTRIBUTION__SB_DISTRIBUTION:
            return getSBDistribution();
        case FeedSimPackage.FIELD_DISTRIBUTION__ENUMERATED_DIST:
            // Returns the live list, creating it if needed; changes made to it change this object.
            return getEnumeratedDist();
        case FeedSimPackage.FIELD_DISTRIBUTION__CONSTANT_VALUE:
            return getConstantValue();
        case FeedSimPackage.FIELD_DISTRIBUTION__CYCLE:
            return isCycle();
        case FeedSimPackage.FIELD_DISTRIBUTION__CURRENT_VALUE:
            return getCurrentValue();
        case FeedSimPackage.FIELD_DISTRIBUTION__USE_RANDOM_SIZE:
            return isUseRandomSize();
        case FeedSimPackage.FIELD_DISTRIBUTION__NUM_RANDOM_ENUM_VALUES:
            return getNumRandomEnumValues();
        case FeedSimPackage.FIELD_DISTRIBUTION__ENUMERATED_DIST_METHOD:
            return getEnumeratedDistMethod();
        case FeedSimPackage.FIELD_DISTRIBUTION__GROUP_BY_FIELD:
            // resolve true goes through the resolving getter; false returns the raw field, which
            // may still be a proxy.
            if (resolve) {
                return getGroupByField();
            }
            return basicGetGroupByField();
        case FeedSimPackage.FIELD_DISTRIBUTION__SWITCHED_DIST:
            if (resolve) {
                return getSwitchedDist();
            }
            return basicGetSwitchedDist();
        case FeedSimPackage.FIELD_DISTRIBUTION__BLOB_SIZE:
            return getBlobSize();
        case FeedSimPackage.FIELD_DISTRIBUTION__BLOB_MIN_SIZE:
            return getBlobMinSize();
        case FeedSimPackage.FIELD_DISTRIBUTION__CONDITIONAL_CASES:
            return getConditionalCases();
        }
        // Feature IDs not listed here fall through to the superclass.
        return super.eGet(featureID, resolve, coreType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void eSet(int featureID, Object newValue) {
        // Casts newValue to the feature's type and unboxes numbers, so null for a double, int or
        // boolean feature throws NullPointerException, and, for example, an Integer given for a
        // double feature throws ClassCastException.
        switch (featureID) {
        case FeedSimPackage.FIELD_DISTRIBUTION__GENERATION_METHOD:
            setGenerationMethod((FieldDataGenerationMethod) newValue);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__MIN_VALUE:
            setMinValue((Double) newValue);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__MAX_VALUE:
            setMaxValue((Double) newValue);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__START_VALUE:
            setStartValue((Double) newValue);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__DELTA:
            setDelta((Double) newValue);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__NULL_PROBABILITY:
            setNullProbability((Double) newValue);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__DISTRIBUTION_CLASS:
            setDistributionClass((String) newValue);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__SB_DISTRIBUTION:
            setSBDistribution(newValue);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__ENUMERATED_DIST:
            // Clearing and then adding gives replace semantics; the cast on the next line runs
            // after the clear, so a value that is not a Collection leaves the list empty before
            // the exception is thrown.
            getEnumeratedDist().clear();
            // Adding to a containment list moves each element out of any container it had before.
            getEnumeratedDist().addAll((Collection<? extends DistributionEnum>) newValue);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__CONSTANT_VALUE:
            setConstantValue((String) newValue);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__CYCLE:
            setCycle((Boolean) newValue);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__CURRENT_VALUE:
            setCurrentValue(newValue);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__USE_RANDOM_SIZE:
            setUseRandomSize((Boolean) newValue);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__NUM_RANDOM_ENUM_VALUES:
            setNumRandomEnumValues((Integer) newValue);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__ENUMERATED_DIST_METHOD:
            setEnumeratedDistMethod((EnumerationMethod) newValue);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__GROUP_BY_FIELD:
            // References are replaced without resolving or checking the new value.
            setGroupByField((SimSchemaField) newValue);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__SWITCHED_DIST:
            setSwitchedDist((DistributionSwitch) newValue);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__BLOB_SIZE:
            setBlobSize((Integer) newValue);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__BLOB_MIN_SIZE:
            setBlobMinSize((Integer) newValue);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__CONDITIONAL_CASES:
            // Goes through setConditionalCases so the old and new children's container links are
            // both updated.
            setConditionalCases((ConditionalFieldCases) newValue);
            return;
        }
        super.eSet(featureID, newValue);
    }

    @Override
    public void eUnset(int featureID) {
        // Resets each feature by calling its setter with the default, so notifications fire just
        // as for a normal set.
        switch (featureID) {
        case FeedSimPackage.FIELD_DISTRIBUTION__GENERATION_METHOD:
            setGenerationMethod(GENERATION_METHOD_EDEFAULT);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__MIN_VALUE:
            setMinValue(MIN_VALUE_EDEFAULT);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__MAX_VALUE:
            setMaxValue(MAX_VALUE_EDEFAULT);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__START_VALUE:
            setStartValue(START_VALUE_EDEFAULT);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__DELTA:
            setDelta(DELTA_EDEFAULT);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__NULL_PROBABILITY:
            setNullProbability(NULL_PROBABILITY_EDEFAULT);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__DISTRIBUTION_CLASS:
            setDistributionClass(DISTRIBUTION_CLASS_EDEFAULT);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__SB_DISTRIBUTION:
            setSBDistribution(SB_DISTRIBUTION_EDEFAULT);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__ENUMERATED_DIST:
            // Emptying the list counts as unset, since eIsSet looks only at emptiness; the list
            // object itself is kept.
            getEnumeratedDist().clear();
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__CONSTANT_VALUE:
            setConstantValue(CONSTANT_VALUE_EDEFAULT);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__CYCLE:
            setCycle(CYCLE_EDEFAULT);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__CURRENT_VALUE:
            setCurrentValue(CURRENT_VALUE_EDEFAULT);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__USE_RANDOM_SIZE:
            setUseRandomSize(USE_RANDOM_SIZE_EDEFAULT);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__NUM_RANDOM_ENUM_VALUES:
            setNumRandomEnumValues(NUM_RANDOM_ENUM_VALUES_EDEFAULT);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__ENUMERATED_DIST_METHOD:
            setEnumeratedDistMethod(ENUMERATED_DIST_METHOD_EDEFAULT);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__GROUP_BY_FIELD:
            setGroupByField((SimSchemaField) null);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__SWITCHED_DIST:
            setSwitchedDist((DistributionSwitch) null);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__BLOB_SIZE:
            setBlobSize(BLOB_SIZE_EDEFAULT);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__BLOB_MIN_SIZE:
            setBlobMinSize(BLOB_MIN_SIZE_EDEFAULT);
            return;
        case FeedSimPackage.FIELD_DISTRIBUTION__CONDITIONAL_CASES:
            // Passing null detaches the current child through eInverseRemove, leaving it without a
            // container.
            setConditionalCases((ConditionalFieldCases) null);
            return;
        }
        super.eUnset(featureID);
    }

    @Override
    public boolean eIsSet(int featureID) {
        // Reports whether each feature differs from its default: numbers, booleans and enums
        // compare with !=, strings with equals, references and the runtime slots by being
        // non-null, and the list by having elements.
        switch (featureID) {
        case FeedSimPackage.FIELD_DISTRIBUTION__GENERATION_METHOD:
            return generationMethod != GENERATION_METHOD_EDEFAULT;
        case FeedSimPackage.FIELD_DISTRIBUTION__MIN_VALUE:
            return minValue != MIN_VALUE_EDEFAULT;
        case FeedSimPackage.FIELD_DISTRIBUTION__MAX_VALUE:
            return maxValue != MAX_VALUE_EDEFAULT;
        case FeedSimPackage.FIELD_DISTRIBUTION__START_VALUE:
            return startValue != START_VALUE_EDEFAULT;
        case FeedSimPackage.FIELD_DISTRIBUTION__DELTA:
            return delta != DELTA_EDEFAULT;
        case FeedSimPackage.FIELD_DISTRIBUTION__NULL_PROBABILITY:
            return nullProbability != NULL_PROBABILITY_EDEFAULT;
        case FeedSimPackage.FIELD_DISTRIBUTION__DISTRIBUTION_CLASS:
            return DISTRIBUTION_CLASS_EDEFAULT == null ? distributionClass != null
                    : !DISTRIBUTION_CLASS_EDEFAULT.equals(distributionClass);
        case FeedSimPackage.FIELD_DISTRIBUTION__SB_DISTRIBUTION:
            // The default is null, so this reduces to a non-null check on the runtime slot.
            return SB_DISTRIBUTION_EDEFAULT == null ? getSBDistribution() != null
                    : !SB_DISTRIBUTION_EDEFAULT.equals(getSBDistribution());
        case FeedSimPackage.FIELD_DISTRIBUTION__ENUMERATED_DIST:
            // Checking for null first avoids creating the list just to ask about it.
            return enumeratedDist != null && !enumeratedDist.isEmpty();
        case FeedSimPackage.FIELD_DISTRIBUTION__CONSTANT_VALUE:
            return CONSTANT_VALUE_EDEFAULT == null ? constantValue != null
                    : !CONSTANT_VALUE_EDEFAULT.equals(constantValue);
        case FeedSimPackage.FIELD_DISTRIBUTION__CYCLE:
            return cycle != CYCLE_EDEFAULT;
        case FeedSimPackage.FIELD_DISTRIBUTION__CURRENT_VALUE:
            return CURRENT_VALUE_EDEFAULT == null ? getCurrentValue() != null
                    : !CURRENT_VALUE_EDEFAULT.equals(getCurrentValue());
        case FeedSimPackage.FIELD_DISTRIBUTION__USE_RANDOM_SIZE:
            return useRandomSize != USE_RANDOM_SIZE_EDEFAULT;
        case FeedSimPackage.FIELD_DISTRIBUTION__NUM_RANDOM_ENUM_VALUES:
            return numRandomEnumValues != NUM_RANDOM_ENUM_VALUES_EDEFAULT;
        case FeedSimPackage.FIELD_DISTRIBUTION__ENUMERATED_DIST_METHOD:
            return enumeratedDistMethod != ENUMERATED_DIST_METHOD_EDEFAULT;
        case FeedSimPackage.FIELD_DISTRIBUTION__GROUP_BY_FIELD:
            // Compares the raw field without resolving, so an unresolved proxy counts as set.
            return groupByField != null;
        case FeedSimPackage.FIELD_DISTRIBUTION__SWITCHED_DIST:
            return switchedDist != null;
        case FeedSimPackage.FIELD_DISTRIBUTION__BLOB_SIZE:
            return blobSize != BLOB_SIZE_EDEFAULT;
        case FeedSimPackage.FIELD_DISTRIBUTION__BLOB_MIN_SIZE:
            return blobMinSize != BLOB_MIN_SIZE_EDEFAULT;
        case FeedSimPackage.FIELD_DISTRIBUTION__CONDITIONAL_CASES:
            return conditionalCases != null;
        }
        return super.eIsSet(featureID);
    }

    @Override
    public String toString() {
        // For an unresolved proxy only the superclass text is returned, which shows the proxy URI
        // and no attribute values.
        if (eIsProxy()) {
            return super.toString();
        }

        // Appends attribute values only; the runtime slots, references, enumerated list and
        // conditional cases are left out of the text.
        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (GenerationMethod: "); //$NON-NLS-1$
        result.append(generationMethod);
        result.append(", MinValue: "); //$NON-NLS-1$
        result.append(minValue);
        result.append(", MaxValue: "); //$NON-NLS-1$
        result.append(maxValue);
        result.append(", StartValue: "); //$NON-NLS-1$
        result.append(startValue);
        result.append(", Delta: "); //$NON-NLS-1$
        result.append(delta);
        result.append(", NullProbability: "); //$NON-NLS-1$
        result.append(nullProbability);
        result.append(", DistributionClass: "); //$NON-NLS-1$
        result.append(distributionClass);
        result.append(", ConstantValue: "); //$NON-NLS-1$
        result.append(constantValue);
        result.append(", Cycle: "); //$NON-NLS-1$
        result.append(cycle);
        result.append(", UseRandomSize: "); //$NON-NLS-1$
        result.append(useRandomSize);
        result.append(", NumRandomEnumValues: "); //$NON-NLS-1$
        result.append(numRandomEnumValues);
        result.append(", EnumeratedDistMethod: "); //$NON-NLS-1$
        result.append(enumeratedDistMethod);
        result.append(", BlobSize: "); //$NON-NLS-1$
        result.append(blobSize);
        result.append(", BlobMinSize: "); //$NON-NLS-1$
        result.append(blobMinSize);
        result.append(')');
        return result.toString();
    }

} // FieldDistributionImpl
