/*
 * Stores a set of processing settings as an EMF model object: sixteen features, of which fourteen
 * are plain attributes and two are owned child objects. Each typed setter stores its value and,
 * when listeners are attached, sends a SET notification tagged with the feature's integer id from
 * 0 to 15. The reflective eGet, eSet, eUnset and eIsSet switch on those same ids and route to the
 * typed accessors, so an id must mean the same feature in every switch and setter. The two child
 * references go through basicSet helpers and eInverseAdd/eInverseRemove, so each child records
 * this object as its container. The *_EDEFAULT constants are the starting values; eUnset restores
 * them and eIsSet compares against them.
 */
package com.melnodor.sb.feedsim.model.FeedSim.impl;

import com.melnodor.sb.feedsim.model.FeedSim.DataRateGenerationMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataRateMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataSource;
import com.melnodor.sb.feedsim.model.FeedSim.FeedSimPackage;
import com.melnodor.sb.feedsim.model.FeedSim.JDBCDataSource;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * 
 * An implementation of the model object '<em><b>Processing Options</b></em>'.
 * 
 */
public class ProcessingOptionsImpl extends EObjectImpl implements ProcessingOptions
{
    public static final String copyright = "(c) 2006-2020 Example Vendor";
    /**
     * The default value of the '{@link #getMaxTuples() <em>Max Tuples</em>}' attribute.
     * 
     * @see #getMaxTuples()
     */
    public static final long MAX_TUPLES_EDEFAULT = 0L;

    /**
     * The cached value of the '{@link #getMaxTuples() <em>Max Tuples</em>}' attribute.
     * 
     * @see #getMaxTuples()
     */
    protected long maxTuples = MAX_TUPLES_EDEFAULT;

    /**
     * The default value of the '{@link #getMaxTime() <em>Max Time</em>}' attribute.
     * 
     * @see #getMaxTime()
     */
    public static final long MAX_TIME_EDEFAULT = 0L;

    /**
     * The cached value of the '{@link #getMaxTime() <em>Max Time</em>}' attribute.
     * 
     * @see #getMaxTime()
     */
    protected long maxTime = MAX_TIME_EDEFAULT;

    /**
     * The cached value of the '{@link #getDataSource() <em>Data Source</em>}' containment reference.
     * 
     * @see #getDataSource()
     */
    protected DataSource dataSource;

    /**
     * The default value of the '{@link #getDataRatePerSecond() <em>Data Rate Per Second</em>}' attribute.
     * 
     * @see #getDataRatePerSecond()
     */
    protected static final double DATA_RATE_PER_SECOND_EDEFAULT = 10.0;

    /**
     * The cached value of the '{@link #getDataRatePerSecond() <em>Data Rate Per Second</em>}' attribute.
     * 
     * @see #getDataRatePerSecond()
     */
    protected double dataRatePerSecond = DATA_RATE_PER_SECOND_EDEFAULT;

    /**
     * The default value of the '{@link #getTimeStampColumn() <em>Time Stamp Column</em>}' attribute.
     * 
     * @see #getTimeStampColumn()
     */
    protected static final int TIME_STAMP_COLUMN_EDEFAULT = 0;

    /**
     * The cached value of the '{@link #getTimeStampColumn() <em>Time Stamp Column</em>}' attribute.
     * 
     * @see #getTimeStampColumn()
     */
    protected int timeStampColumn = TIME_STAMP_COLUMN_EDEFAULT;

    /**
     * The default value of the '{@link #isUseFirstValueAsStartTime() <em>Use First Value As Start Time</em>}' attribute.
     * 
     * @see #isUseFirstValueAsStartTime()
     */
    protected static final boolean USE_FIRST_VALUE_AS_START_TIME_EDEFAULT = true;

    /**
     * The cached value of the '{@link #isUseFirstValueAsStartTime() <em>Use First Value As Start Time</em>}' attribute.
     * 
     * @see #isUseFirstValueAsStartTime()
     */
    protected boolean useFirstValueAsStartTime = USE_FIRST_VALUE_AS_START_TIME_EDEFAULT;

    /**
     * The default value of the '{@link #getDataGenerationMethod() <em>Data Generation Method</em>}' attribute.
     * 
     * @see #getDataGenerationMethod()
     */
    protected static final DataRateGenerationMethod DATA_GENERATION_METHOD_EDEFAULT =
        DataRateGenerationMethod.DEFAULT_LITERAL;

    /**
     * The cached value of the '{@link #getDataGenerationMethod() <em>Data Generation Method</em>}' attribute.
     * 
     * @see #getDataGenerationMethod()
     */
    protected DataRateGenerationMethod dataGenerationMethod = DATA_GENERATION_METHOD_EDEFAULT;

    /**
     * The default value of the '{@link #getDataGenRateMethod() <em>Data Gen Rate Method</em>}' attribute.
     * 
     * @see #getDataGenRateMethod()
     */
    protected static final DataRateMethod DATA_GEN_RATE_METHOD_EDEFAULT = DataRateMethod.EXACT_RATE_LITERAL;

    /**
     * The cached value of the '{@link #getDataGenRateMethod() <em>Data Gen Rate Method</em>}' attribute.
     * 
     * @see #getDataGenRateMethod()
     */
    protected DataRateMethod dataGenRateMethod = DATA_GEN_RATE_METHOD_EDEFAULT;

    /**
     * The default value of the '{@link #getDataGenStart() <em>Data Gen Start</em>}' attribute.
     * 
     * @see #getDataGenStart()
     */
    protected static final long DATA_GEN_START_EDEFAULT = 0L;

    /**
     * The cached value of the '{@link #getDataGenStart() <em>Data Gen Start</em>}' attribute.
     * 
     * @see #getDataGenStart()
     */
    protected long dataGenStart = DATA_GEN_START_EDEFAULT;

    /**
     * The default value of the '{@link #isLogToInput() <em>Log To Input</em>}' attribute.
     * 
     * @see #isLogToInput()
     */
    protected static final boolean LOG_TO_INPUT_EDEFAULT = true;

    /**
     * The cached value of the '{@link #isLogToInput() <em>Log To Input</em>}' attribute.
     * 
     * @see #isLogToInput()
     */
    protected boolean logToInput = LOG_TO_INPUT_EDEFAULT;

    /**
     * The default value of the '{@link #getNullString() <em>Null String</em>}' attribute.
     * 
     * @see #getNullString()
     */
    protected static final String NULL_STRING_EDEFAULT = "null";

    /**
     * The cached value of the '{@link #getNullString() <em>Null String</em>}' attribute.
     * 
     * @see #getNullString()
     */
    protected String nullString = NULL_STRING_EDEFAULT;

    /**
     * The cached value of the '{@link #getJDBCDataSource() <em>JDBC Data Source</em>}' containment reference.
     * 
     * @see #getJDBCDataSource()
     */
    protected JDBCDataSource jdbcDataSource;

    /**
     * The default value of the '{@link #isPrefillTupleBuffer() <em>Prefill Tuple Buffer</em>}' attribute.
     * 
     * @see #isPrefillTupleBuffer()
     */
    protected static final boolean PREFILL_TUPLE_BUFFER_EDEFAULT = false;

    /**
     * The cached value of the '{@link #isPrefillTupleBuffer() <em>Prefill Tuple Buffer</em>}' attribute.
     * 
     * @see #isPrefillTupleBuffer()
     */
    protected boolean prefillTupleBuffer = PREFILL_TUPLE_BUFFER_EDEFAULT;

    /**
     * The default value of the '{@link #getTupleBufferSize() <em>Tuple Buffer Size</em>}' attribute.
     * 
     * @see #getTupleBufferSize()
     */
    protected static final int TUPLE_BUFFER_SIZE_EDEFAULT = 40000;

    /**
     * The cached value of the '{@link #getTupleBufferSize() <em>Tuple Buffer Size</em>}' attribute.
     * 
     * @see #getTupleBufferSize()
     */
    protected int tupleBufferSize = TUPLE_BUFFER_SIZE_EDEFAULT;

    /**
     * The default value of the '{@link #isLoopOnTupleBuffer() <em>Loop On Tuple Buffer</em>}' attribute.
     * 
     * @see #isLoopOnTupleBuffer()
     */
    protected static final boolean LOOP_ON_TUPLE_BUFFER_EDEFAULT = false;

    /**
     * The cached value of the '{@link #isLoopOnTupleBuffer() <em>Loop On Tuple Buffer</em>}' attribute.
     * 
     * @see #isLoopOnTupleBuffer()
     */
    protected boolean loopOnTupleBuffer = LOOP_ON_TUPLE_BUFFER_EDEFAULT;

    /**
     * The default value of the '{@link #isTimeSynchronized() <em>Time Synchronized</em>}' attribute.
     * 
     * @see #isTimeSynchronized()
     */
    protected static final boolean TIME_SYNCHRONIZED_EDEFAULT = false;

    /**
     * The cached value of the '{@link #isTimeSynchronized() <em>Time Synchronized</em>}' attribute.
     * 
     * @see #isTimeSynchronized()
     */
    protected boolean timeSynchronized = TIME_SYNCHRONIZED_EDEFAULT;

    /**
     * The constructor is protected, so only subclasses or code in the same package can create
     * instances; every field starts at its *_EDEFAULT value, and both child references start as
     * null.
     */
    protected ProcessingOptionsImpl()
    {
        super();
    }

    /**
     * Returns the meta-class that the reflective methods below describe; the hard-coded ids 0 to
     * 15 used throughout this class must match the positions of that meta-class's features.
     */
    @Override
    protected EClass eStaticClass()
    {
        return FeedSimPackage.Literals.PROCESSING_OPTIONS;
    }

    @Override
    public long getMaxTuples()
    {
        return this.maxTuples;
    }

    /**
     * Any long is stored, including zero and negatives; there is no range check. For example, on a
     * fresh object with a listener attached, setMaxTuples(500) sends a notification for feature 0
     * with old value 0 and new value 500.
     */
    @Override
    public void setMaxTuples(long newMaxTuples)
    {
        long oldMaxTuples = this.maxTuples;
        this.maxTuples = newMaxTuples;
        // eNotificationRequired is true only when adapters are attached and delivery is on, so
        // with no listeners no ENotificationImpl is built at all.
        if (this.eNotificationRequired())
        {
            // The long overload of ENotificationImpl is chosen here, so the old and new values
            // stay primitive inside the notification rather than being boxed up front.
            this.eNotify(new ENotificationImpl(this, Notification.SET, 0,
                oldMaxTuples, this.maxTuples));
        }
    }

    @Override
    public long getMaxTime()
    {
        return this.maxTime;
    }

    @Override
    public void setMaxTime(long newMaxTime)
    {
        long oldMaxTime = this.maxTime;
        this.maxTime = newMaxTime;
        if (this.eNotificationRequired())
        {
            this.eNotify(new ENotificationImpl(this, Notification.SET, 1,
                oldMaxTime, this.maxTime));
        }
    }

    @Override
    public DataSource getDataSource()
    {
        return this.dataSource;
    }

    /**
     * Swaps the field and records a SET notification for feature 2 in the chain without touching
     * the child's container link; the caller must keep that link right and dispatch the returned
     * chain. In the shown code it is called from setDataSource and eInverseRemove.
     */
    public NotificationChain basicSetDataSource(DataSource newDataSource, NotificationChain msgs)
    {
        DataSource oldDataSource = this.dataSource;
        this.dataSource = newDataSource;
        if (this.eNotificationRequired())
        {
            ENotificationImpl notification =
                new ENotificationImpl(this, Notification.SET, 2,
                    oldDataSource, newDataSource);
            // A null chain is replaced by the notification itself, because an ENotificationImpl is
            // also a NotificationChain; otherwise the notification is appended so that every event
            // of one operation goes out together.
            if (msgs == null)
                msgs = notification;
            else
                msgs.add(notification);
        }
        // The result may still be null when nothing was recorded, which tells the caller there is
        // nothing to dispatch.
        return msgs;
    }

    /**
     * Replaces the owned child in a fixed order: the old child is detached from this container,
     * the new child is attached (EMF first takes it out of any previous container), then the field
     * is set. All notifications are collected in one chain and dispatched only at the end.
     */
    @Override
    public void setDataSource(DataSource newDataSource)
    {
        // The test is by identity. Passing the current child, or null when already null, changes
        // nothing but still sends a SET notification whose old and new values are the same object.
        if (newDataSource != this.dataSource)
        {
            NotificationChain msgs = null;
            // -3 is the opposite-feature id of the containment feature 2
            if (this.dataSource != null)
                msgs = ((InternalEObject)this.dataSource).eInverseRemove(this, -3,
                    null, msgs);
            // If the new child is owned by some other object, this call removes it from there
            // first, so a child is never held by two containers at once.
            if (newDataSource != null)
                msgs = ((InternalEObject)newDataSource).eInverseAdd(this, -3,
                    null, msgs);
            // The field is set only after both inverse calls, so the chain lists the container
            // changes before this object's own SET event.
            msgs = this.basicSetDataSource(newDataSource, msgs);
            // Dispatch happens once, after the field holds its new value, so a listener reading
            // getDataSource during delivery sees the new child.
            if (msgs != null)
                msgs.dispatch();
        }
        else if (this.eNotificationRequired())
            this.eNotify(new ENotificationImpl(this, Notification.SET, 2,
                newDataSource, newDataSource));
    }

    @Override
    public double getDataRatePerSecond()
    {
        return this.dataRatePerSecond;
    }

    @Override
    public void setDataRatePerSecond(double newDataRatePerSecond)
    {
        double oldDataRatePerSecond = this.dataRatePerSecond;
        this.dataRatePerSecond = newDataRatePerSecond;
        if (this.eNotificationRequired())
        {
            this.eNotify(new ENotificationImpl(this, Notification.SET,
                3, oldDataRatePerSecond, this.dataRatePerSecond));
        }
    }

    @Override
    public int getTimeStampColumn()
    {
        return this.timeStampColumn;
    }

    @Override
    public void setTimeStampColumn(int newTimeStampColumn)
    {
        int oldTimeStampColumn = this.timeStampColumn;
        this.timeStampColumn = newTimeStampColumn;
        if (this.eNotificationRequired())
        {
            this.eNotify(new ENotificationImpl(this, Notification.SET,
                4, oldTimeStampColumn, this.timeStampColumn));
        }
    }

    @Override
    public boolean isUseFirstValueAsStartTime()
    {
        return this.useFirstValueAsStartTime;
    }

    @Override
    public void setUseFirstValueAsStartTime(boolean newUseFirstValueAsStartTime)
    {
        boolean oldUseFirstValueAsStartTime = this.useFirstValueAsStartTime;
        this.useFirstValueAsStartTime = newUseFirstValueAsStartTime;
        if (this.eNotificationRequired())
        {
            this.eNotify(new ENotificationImpl(this, Notification.SET,
                5, oldUseFirstValueAsStartTime,
                this.useFirstValueAsStartTime));
        }
    }

    @Override
    public DataRateGenerationMethod getDataGenerationMethod()
    {
        return this.dataGenerationMethod;
    }

    @Override
    public void setDataGenerationMethod(DataRateGenerationMethod newDataGenerationMethod)
    {
        // The old value is taken before the null check, so the notification shows the real
        // previous literal even when null is passed in.
        DataRateGenerationMethod oldDataGenerationMethod = this.dataGenerationMethod;
        // A null argument falls back to the default literal, so the field is never null;
        // setDataGenerationMethod(null) and eUnset(6) give the same result.
        this.dataGenerationMethod =
            newDataGenerationMethod == null ? DATA_GENERATION_METHOD_EDEFAULT : newDataGenerationMethod;
        if (this.eNotificationRequired())
        {
            this.eNotify(new ENotificationImpl(this, Notification.SET,
                6, oldDataGenerationMethod,
                this.dataGenerationMethod));
        }
    }

    @Override
    public DataRateMethod getDataGenRateMethod()
    {
        return this.dataGenRateMethod;
    }

    @Override
    public void setDataGenRateMethod(DataRateMethod newDataGenRateMethod)
    {
        DataRateMethod oldDataGenRateMethod = this.dataGenRateMethod;
        // Same rule as the other enum setter: null becomes EXACT_RATE_LITERAL, so this field is
        // never null.
        this.dataGenRateMethod = newDataGenRateMethod == null ? DATA_GEN_RATE_METHOD_EDEFAULT : newDataGenRateMethod;
        if (this.eNotificationRequired())
        {
            this.eNotify(new ENotificationImpl(this, Notification.SET,
                7, oldDataGenRateMethod, this.dataGenRateMethod));
        }
    }

    @Override
    public long getDataGenStart()
    {
        return this.dataGenStart;
    }

    @Override
    public void setDataGenStart(long newDataGenStart)
    {
        long oldDataGenStart = this.dataGenStart;
        this.dataGenStart = newDataGenStart;
        if (this.eNotificationRequired())
        {
            this.eNotify(new ENotificationImpl(this, Notification.SET,
                8, oldDataGenStart, this.dataGenStart));
        }
    }

    @Override
    public boolean isLogToInput()
    {
        return this.logToInput;
    }

    @Override
    public void setLogToInput(boolean newLogToInput)
    {
        boolean oldLogToInput = this.logToInput;
        this.logToInput = newLogToInput;
        if (this.eNotificationRequired())
        {
            this.eNotify(new ENotificationImpl(this, Notification.SET, 9,
                oldLogToInput, this.logToInput));
        }
    }

    @Override
    public String getNullString()
    {
        return this.nullString;
    }

    @Override
    public void setNullString(String newNullString)
    {
        String oldNullString = this.nullString;
        this.nullString = newNullString;
        if (this.eNotificationRequired())
        {
            this.eNotify(new ENotificationImpl(this, Notification.SET, 10,
                oldNullString, this.nullString));
        }
    }

    @Override
    public JDBCDataSource getJDBCDataSource()
    {
        return this.jdbcDataSource;
    }

    /**
     * Counterpart of basicSetDataSource for feature 11: it changes the field and adds a SET
     * notification to the chain, but leaves the child's container link and the dispatch to the
     * caller.
     */
    public NotificationChain basicSetJDBCDataSource(JDBCDataSource newJDBCDataSource, NotificationChain msgs)
    {
        JDBCDataSource oldJDBCDataSource = this.jdbcDataSource;
        this.jdbcDataSource = newJDBCDataSource;
        if (this.eNotificationRequired())
        {
            ENotificationImpl notification =
                new ENotificationImpl(this, Notification.SET, 11,
                    oldJDBCDataSource, newJDBCDataSource);
            if (msgs == null)
                msgs = notification;
            else
                msgs.add(notification);
        }
        return msgs;
    }

    /**
     * Follows the same detach, attach, set and dispatch order as setDataSource, using -12 and
     * feature 11. The two references are independent, so setting one never clears the other.
     */
    @Override
    public void setJDBCDataSource(JDBCDataSource newJDBCDataSource)
    {
        // An identity comparison; re-setting the same child skips the container handling and only
        // sends a SET notification with equal old and new values.
        if (newJDBCDataSource != this.jdbcDataSource)
        {
            NotificationChain msgs = null;
            // -12 is the opposite-feature id of the containment feature 11
            if (this.jdbcDataSource != null)
                msgs =
                    ((InternalEObject)this.jdbcDataSource).eInverseRemove(this,
                        -12, null, msgs);
            // Attaching takes the child out of any earlier container first; the old child of this
            // object was already detached just above.
            if (newJDBCDataSource != null)
                msgs =
                    ((InternalEObject)newJDBCDataSource).eInverseAdd(this,
                        -12, null, msgs);
            // The chain may hold up to three events here: removal of the old child, any removal
            // from the new child's previous container, and this SET. All of them are dispatched
            // together.
            msgs = this.basicSetJDBCDataSource(newJDBCDataSource, msgs);
            if (msgs != null)
                msgs.dispatch();
        }
        else if (this.eNotificationRequired())
            this.eNotify(new ENotificationImpl(this, Notification.SET,
                11, newJDBCDataSource, newJDBCDataSource));
    }

    @Override
    public boolean isPrefillTupleBuffer()
    {
        return this.prefillTupleBuffer;
    }

    @Override
    public void setPrefillTupleBuffer(boolean newPrefillTupleBuffer)
    {
        boolean oldPrefillTupleBuffer = this.prefillTupleBuffer;
        this.prefillTupleBuffer = newPrefillTupleBuffer;
        if (this.eNotificationRequired())
        {
            this.eNotify(new ENotificationImpl(this, Notification.SET,
                12, oldPrefillTupleBuffer, this.prefillTupleBuffer));
        }
    }

    @Override
    public int getTupleBufferSize()
    {
        return this.tupleBufferSize;
    }

    /**
     * Any int is stored; nothing here rejects zero or negative sizes.
     */
    @Override
    public void setTupleBufferSize(int newTupleBufferSize)
    {
        int oldTupleBufferSize = this.tupleBufferSize;
        this.tupleBufferSize = newTupleBufferSize;
        if (this.eNotificationRequired())
        {
            this.eNotify(new ENotificationImpl(this, Notification.SET,
                13, oldTupleBufferSize, this.tupleBufferSize));
        }
    }

    @Override
    public boolean isLoopOnTupleBuffer()
    {
        return this.loopOnTupleBuffer;
    }

    @Override
    public void setLoopOnTupleBuffer(boolean newLoopOnTupleBuffer)
    {
        boolean oldLoopOnTupleBuffer = this.loopOnTupleBuffer;
        this.loopOnTupleBuffer = newLoopOnTupleBuffer;
        if (this.eNotificationRequired())
        {
            this.eNotify(new ENotificationImpl(this, Notification.SET,
                14, oldLoopOnTupleBuffer, this.loopOnTupleBuffer));
        }
    }

    @Override
    public boolean isTimeSynchronized()
    {
        return this.timeSynchronized;
    }

    @Override
    public void setTimeSynchronized(boolean newTimeSynchronized)
    {
        boolean oldTimeSynchronized = this.timeSynchronized;
        this.timeSynchronized = newTimeSynchronized;
        if (this.eNotificationRequired())
        {
            this.eNotify(new ENotificationImpl(this, Notification.SET,
                15, oldTimeSynchronized, this.timeSynchronized));
        }
    }

    /**
     * The child calls this when it leaves this container, for example when it is moved to another
     * container, and the opposite id it passes resolves to feature 2 or 11. Only the field is
     * cleared, through basicSet with null; no further inverse call is made, because the child is
     * already handling its side.
     */
    @Override
    public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs)
    {
        switch (featureID)
        {
            case 2:
                return this.basicSetDataSource(null, msgs);
            case 11:
                return this.basicSetJDBCDataSource(null, msgs);
        }
        // Any other id goes to the base class, which deals with this object's own container link.
        return super.eInverseRemove(otherEnd, featureID, msgs);
    }

    /**
     * Primitive attributes come back boxed: for feature 0, an Object holding a Long. The resolve
     * and coreType flags are not used for any of the sixteen features here.
     */
    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType)
    {
        switch (featureID)
        {
            case 0:
                return this.getMaxTuples();
            case 1:
                return this.getMaxTime();
            case 2:
                return this.getDataSource();
            case 3:
                return this.getDataRatePerSecond();
            case 4:
                return this.getTimeStampColumn();
            case 5:
                return this.isUseFirstValueAsStartTime();
            case 6:
                return this.getDataGenerationMethod();
            case 7:
                return this.getDataGenRateMethod();
            case 8:
                return this.getDataGenStart();
            case 9:
                return this.isLogToInput();
            case 10:
                return this.getNullString();
            case 11:
                return this.getJDBCDataSource();
            case 12:
                return this.isPrefillTupleBuffer();
            case 13:
                return this.getTupleBufferSize();
            case 14:
                return this.isLoopOnTupleBuffer();
            case 15:
                return this.isTimeSynchronized();
        }
        // Ids outside 0 to 15 go to the base class, which handles them itself.
        return super.eGet(featureID, resolve, coreType);
    }

    /**
     * Each value is cast to the wrapper type of its feature and then unboxed. For example, eSet(4,
     * Integer.valueOf(3)) calls setTimeStampColumn(3), but eSet(4, 3L) throws ClassCastException
     * because a Long is not an Integer; a null value for a primitive feature fails when it is
     * unboxed.
     */
    @Override
    public void eSet(int featureID, Object newValue)
    {
        switch (featureID)
        {
            case 0:
                this.setMaxTuples((Long)newValue);
                return;
            case 1:
                this.setMaxTime((Long)newValue);
                return;
            case 2:
                // A null here goes through the full setter, so the current child is detached from
                // its container just as with a direct setDataSource(null).
                this.setDataSource((DataSource)newValue);
                return;
            case 3:
                this.setDataRatePerSecond((Double)newValue);
                return;
            case 4:
                this.setTimeStampColumn((Integer)newValue);
                return;
            case 5:
                this.setUseFirstValueAsStartTime((Boolean)newValue);
                return;
            case 6:
                // A null value is turned into the default literal by the setter, so it cannot
                // leave this field empty.
                this.setDataGenerationMethod((DataRateGenerationMethod)newValue);
                return;
            case 7:
                this.setDataGenRateMethod((DataRateMethod)newValue);
                return;
            case 8:
                this.setDataGenStart((Long)newValue);
                return;
            case 9:
                this.setLogToInput((Boolean)newValue);
                return;
            case 10:
                // The String cast accepts null, which is stored unchanged.
                this.setNullString((String)newValue);
                return;
            case 11:
                this.setJDBCDataSource((JDBCDataSource)newValue);
                return;
            case 12:
                this.setPrefillTupleBuffer((Boolean)newValue);
                return;
            case 13:
                this.setTupleBufferSize((Integer)newValue);
                return;
            case 14:
                this.setLoopOnTupleBuffer((Boolean)newValue);
                return;
            case 15:
                this.setTimeSynchronized((Boolean)newValue);
                return;
        }
        // Unknown ids fall through to the base class.
        super.eSet(featureID, newValue);
    }

    /**
     * Each case calls the typed setter rather than writing the field, so listeners are still told
     * and the containment rules still apply. For example, after setMaxTuples(500), eUnset(0) sets
     * 0 and sends a notification with old value 500 and new value 0.
     */
    @Override
    public void eUnset(int featureID)
    {
        switch (featureID)
        {
            case 0:
                this.setMaxTuples(MAX_TUPLES_EDEFAULT);
                return;
            case 1:
                this.setMaxTime(MAX_TIME_EDEFAULT);
                return;
            case 2:
                // Unsetting a child reference means setting it to null, which also detaches the
                // current child from this container.
                this.setDataSource((DataSource)null);
                return;
            case 3:
                this.setDataRatePerSecond(DATA_RATE_PER_SECOND_EDEFAULT);
                return;
            case 4:
                this.setTimeStampColumn(TIME_STAMP_COLUMN_EDEFAULT);
                return;
            case 5:
                this.setUseFirstValueAsStartTime(USE_FIRST_VALUE_AS_START_TIME_EDEFAULT);
                return;
            case 6:
                this.setDataGenerationMethod(DATA_GENERATION_METHOD_EDEFAULT);
                return;
            case 7:
                this.setDataGenRateMethod(DATA_GEN_RATE_METHOD_EDEFAULT);
                return;
            case 8:
                this.setDataGenStart(DATA_GEN_START_EDEFAULT);
                return;
            case 9:
                this.setLogToInput(LOG_TO_INPUT_EDEFAULT);
                return;
            case 10:
                // Restores the text "null", not a null reference; after this, eIsSet(10) is false
                // again.
                this.setNullString(NULL_STRING_EDEFAULT);
                return;
            case 11:
                this.setJDBCDataSource((JDBCDataSource)null);
                return;
            case 12:
                this.setPrefillTupleBuffer(PREFILL_TUPLE_BUFFER_EDEFAULT);
                return;
            case 13:
                this.setTupleBufferSize(TUPLE_BUFFER_SIZE_EDEFAULT);
                return;
            case 14:
                this.setLoopOnTupleBuffer(LOOP_ON_TUPLE_BUFFER_EDEFAULT);
                return;
            case 15:
                this.setTimeSynchronized(TIME_SYNCHRONIZED_EDEFAULT);
                return;
        }
        super.eUnset(featureID);
    }

    /**
     * Set means different from the default, not ever assigned. Calling setTupleBufferSize(40000)
     * leaves eIsSet(13) false, because 40000 equals the default, while setTupleBufferSize(39999)
     * makes it true.
     */
    @Override
    public boolean eIsSet(int featureID)
    {
        switch (featureID)
        {
            case 0:
                return this.maxTuples != MAX_TUPLES_EDEFAULT;
            case 1:
                return this.maxTime != MAX_TIME_EDEFAULT;
            case 2:
                return this.dataSource != null;
            case 3:
                // A plain double comparison: an explicit 10.0 counts as unset, and NaN always
                // counts as set because NaN != 10.0 is true.
                return this.dataRatePerSecond != DATA_RATE_PER_SECOND_EDEFAULT;
            case 4:
                return this.timeStampColumn != TIME_STAMP_COLUMN_EDEFAULT;
            case 5:
                return this.useFirstValueAsStartTime != USE_FIRST_VALUE_AS_START_TIME_EDEFAULT;
            case 6:
                // Identity comparison is enough here, since each enum literal is a single instance
                // and the setters never store null.
                return this.dataGenerationMethod != DATA_GENERATION_METHOD_EDEFAULT;
            case 7:
                return this.dataGenRateMethod != DATA_GEN_RATE_METHOD_EDEFAULT;
            case 8:
                return this.dataGenStart != DATA_GEN_START_EDEFAULT;
            case 9:
                return this.logToInput != LOG_TO_INPUT_EDEFAULT;
            case 10:
                // The default is a non-null constant, so only the equals branch runs. A null field
                // gives !"null".equals(null), which is true, while the literal text "null" gives
                // false.
                return NULL_STRING_EDEFAULT == null ? this.nullString != null : !NULL_STRING_EDEFAULT
                    .equals(this.nullString);
            case 11:
                return this.jdbcDataSource != null;
            case 12:
                return this.prefillTupleBuffer != PREFILL_TUPLE_BUFFER_EDEFAULT;
            case 13:
                return this.tupleBufferSize != TUPLE_BUFFER_SIZE_EDEFAULT;
            case 14:
                return this.loopOnTupleBuffer != LOOP_ON_TUPLE_BUFFER_EDEFAULT;
            case 15:
                return this.timeSynchronized != TIME_SYNCHRONIZED_EDEFAULT;
        }
        return super.eIsSet(featureID);
    }

    /**
     * Lists the fourteen attribute values in declaration order after the base class's text; the
     * two child references are left out.
     */
    @Override
    public String toString()
    {
        // A proxy has not been resolved, so only the base class text, which carries the proxy's
        // URI, is returned and no attribute values are shown.
        if (this.eIsProxy())
            return super.toString();

        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (MaxTuples: ");
        result.append(this.maxTuples);
        result.append(", MaxTime: ");
        result.append(this.maxTime);
        result.append(", DataRatePerSecond: ");
        result.append(this.dataRatePerSecond);
        result.append(", TimeStampColumn: ");
        result.append(this.timeStampColumn);
        result.append(", UseFirstValueAsStartTime: ");
        result.append(this.useFirstValueAsStartTime);
        result.append(", DataGenerationMethod: ");
        result.append(this.dataGenerationMethod);
        result.append(", DataGenRateMethod: ");
        result.append(this.dataGenRateMethod);
        result.append(", DataGenStart: ");
        result.append(this.dataGenStart);
        result.append(", LogToInput: ");
        result.append(this.logToInput);
        result.append(", NullString: ");
        result.append(this.nullString);
        result.append(", PrefillTupleBuffer: ");
        result.append(this.prefillTupleBuffer);
        result.append(", TupleBufferSize: ");
        result.append(this.tupleBufferSize);
        result.append(", LoopOnTupleBuffer: ");
        result.append(this.loopOnTupleBuffer);
        result.append(", TimeSynchronized: ");
        result.append(this.timeSynchronized);
        // The parenthesis opened by " (MaxTuples: " is closed here. A nullString of null is
        // appended as the four letters null, just like the default value.
        result.append(')');
        return result.toString();
    }

} //ProcessingOptionsImpl
