package com.melnodor.sb.runtime.dynagg;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.DataClassWrapperBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.melnodor.sb.qt.runtime.UnderflowException;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.ByteOrderedDataOutput;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class maintains the aggregate accumulation across incoming tuples
 * invoking the corresponding abstract aggregate function interface.
 * @see CacheState
 * @see UnderflowException
 */
public abstract class DynAggregateAccumulator {
    /**
     * This class maintains a state which identifies the status
     * of the cache as follows:
     *
     * INITIAL: initial cache state
     * COMPLETE: all values for all entries are available in the cache
     * OVERFLOW: values are only partially available in the local cache
     * UNDERFLOW: data is not available in the local cache
     *
     * Valid state transitions are as follows:
     *
     *     + Initial (INITIAL) --> add --> complete (COMPLETE)
     *     + complete (COMPLETE) --> add --> overflow (OVERFLOW)
     *     + complete (COMPLETE) --> remove --> initial (INITIAL)
     *     + overflow (OVERFLOW) --> add --> underflow (UNDERFLOW)
     *     + overflow (OVERFLOW) --> remove --> underflow (UNDERFLOW)
     *     + underflow (UNDERFLOW) --> add --> underflow (UNDERFLOW)
     *     + underflow (UNDERFLOW) --> remove --> underflow (UNDERFLOW)
     *     + overflow (OVERFLOW) --> add --> overflow (OVERFLOW)
     *     + overflow (OVERFLOW) --> remove --> overflow (OVERFLOW)
     */
    public enum CacheState {
        /**
         * Each state's ordinal is written into serialised blobs and turned back into a state by
         * indexing values(). Existing constants must therefore keep their order, and any new
         * constant can only go at the end.
         */
        INITIAL,
        COMPLETE,
        OVERFLOW,
        UNDERFLOW
    }


    /**
     * Shared by all instances, and nothing in this class adds to it. getUnderflowingKeys returns
     * it for a non-group-by aggregate in UNDERFLOW, where there are no keys to list.
     */
    public final static Set<DataClassBase> UNDERFLOWING = new HashSet<DataClassBase>();

    public final static String KEY_SIZE_FIELD_NAME =
        "_refCount";
    public final static String ID_FIELD_NAME =
        "_id";
    final static String VALUE_FIELD_NAME =
        "_state";
    public final static String IS_NEW_GROUP_FIELD_NAME =
        "_isNewGroup";
    protected final static String GROUPBY_KEY_FIELD_NAME =
        "_groupBykey";
    private final static String _GROUPBY_SIZE_FIELD_NAME =
        "_groupBykeySize";
    private final static String _VALUE_SIZE_FIELD_NAME =
        "_stateSize";
    private final static String _ACCUMULATOR_STATE_ORDINAL =
        "_accumulatorStateOrdinal";
    private static final String _SERIALIZED_SCHEMA_NAME =
        "_serialised_schema";
    /**
     * The first group id, and the fixed id of a non-group-by aggregate. toSerialisedBlobTuple
     * asserts that every id is at least this value.
     */
    private static final long _INITIAL_IDENTIFIER =
        1L;


    /**
     * Schema of the serialised key and state of one aggregation group.
     */
    public final static Schema BLOB_SERIALISATION_SCHEMA =
        new Schema(
            _SERIALIZED_SCHEMA_NAME,
            Arrays.asList(
                new Schema.Field(GROUPBY_KEY_FIELD_NAME, CompleteDataType.forBlob()),
                new Schema.Field(_GROUPBY_SIZE_FIELD_NAME, CompleteDataType.forInt()),
                new Schema.Field(_ACCUMULATOR_STATE_ORDINAL, CompleteDataType.forInt()),
                new Schema.Field(VALUE_FIELD_NAME, CompleteDataType.forBlob()),
                new Schema.Field(_VALUE_SIZE_FIELD_NAME, CompleteDataType.forInt()),
                new Schema.Field(KEY_SIZE_FIELD_NAME, CompleteDataType.forInt()),
                new Schema.Field(ID_FIELD_NAME, CompleteDataType.forLong()),
                new Schema.Field(IS_NEW_GROUP_FIELD_NAME, CompleteDataType.forBoolean())
            )
        );
    /**
     * Holds only the serialised key and its byte count, as written by serialiseKeyToBlobTuple.
     */
    public final static Schema KEY_BLOB_SERIALISATION_SCHEMA =
        new Schema(
            "_serialised_key_schema",
            Arrays.asList(
                new Schema.Field(GROUPBY_KEY_FIELD_NAME, CompleteDataType.forBlob()),
                new Schema.Field(_GROUPBY_SIZE_FIELD_NAME, CompleteDataType.forInt())
            )
        );
    /**
     * Scratch instances reused for every plain tuple passed to getElement and getKeyElement.
     */
    private final DataClassBase m_cachedValue;
    private final DataClassBase m_cachedKey;
    /**
     * Set by the subclass through setCurrentKey during doAdd or doRemove, and cleared before each
     * of those calls. It names the group touched by the current operation.
     */
    private DataClassBase m_currentKey;
    /**
     * Set by the subclass through setSavedValue. processUnderflowException restores it as the
     * value when an add or remove ends in underflow.
     */
    private DataClassWrapperBase m_savedValue;
    private final Map<DataClassBase, DataClassWrapperBase> m_valueByKey =
        new HashMap<DataClassBase, DataClassWrapperBase>();
    /**
     * Value of a non-group-by aggregate. Group-by values live in m_valueByKey instead.
     */
    private DataClassWrapperBase m_value;
    private final Map<DataClassBase, Long> m_idByKey =
        new HashMap<DataClassBase, Long>();
    /**
     * Group ids start at _INITIAL_IDENTIFIER and only ever increase. reset() leaves both the ids
     * and this counter untouched, so a key keeps its id until removeGroup clears it.
     */
    private long m_nextIdentifier =
        _INITIAL_IDENTIFIER;
    /**
     * Keys given a fresh id since the flags were last cleared. Serialised as the new-group flag.
     */
    private final Set<DataClassBase> m_newGroups =
        new HashSet<DataClassBase>();
    private boolean m_dirty =
        false;
    private final Set<DataClassBase> m_dirtyKeys =
        new HashSet<DataClassBase>();
    private final Set<DataClassBase> m_underFlowingGroups =
        new HashSet<DataClassBase>();
    private CacheState m_cacheState =
        CacheState.INITIAL;
    /**
     * With group-by this total always equals the sum of m_groupSize, because every size method
     * below adjusts both together. Without group-by only the total is used.
     */
    private int m_totalNumberOfValues =
        0;
    private final Map<DataClassBase, Integer> m_groupSize =
        new HashMap<DataClassBase, Integer>();
    private static final Logger _LOGGER =
        LoggerFactory.getLogger(DynAggregateAccumulator.class);
    /**
     * Most methods assert that the calling thread holds this lock.
     */
    private final ReentrantLock m_lock =
        new ReentrantLock();

    /**
     * Read-only entry wrapping the single value of a non-group-by aggregate.
     */
    private static class SingleBucketEntry
        implements Entry<DataClassBase, DataClassWrapperBase> {
        private final DataClassWrapperBase bucket;

        /**
         *
         * @param bucket the wrapped value
         */
        public SingleBucketEntry(DataClassWrapperBase bucket) { this.bucket = bucket; }

        @Override
        public DataClassBase getKey() { return null; }

        @Override
        public DataClassWrapperBase getValue() { return this.bucket; }

        @Override
        public DataClassWrapperBase setValue(DataClassWrapperBase value) {
            throw new UnsupportedOperationException("read only entry!");
        }
    }

    /**
     * reset() asserts the lock is held, so the constructor takes it around that call.
     * getValueTupleSchema, getKeySchema and getInitialValue run here, before subclass fields are
     * assigned, so they must not depend on those fields.
     */
    protected DynAggregateAccumulator() {
        this.m_cachedValue =
            DataClassFactories.getDataClass(getValueTupleSchema());
        this.m_value = getInitialValue(null);

        final Schema keySchema =
            getKeySchema();

        // Stays null for aggregates without a key schema. getKeyElement asserts that it is set.
        this.m_cachedKey =
            (keySchema == null ? null : DataClassFactories.getDataClass(keySchema));

        lock();
        this.reset();
        unlock();
    }


    /**
     * Reset the state to be the same as initial State.
     */
    public final void reset() {
        assert this.m_lock.isHeldByCurrentThread() : this;

        // Returns to INITIAL with no values, sizes, dirty flags or underflowing groups. Group ids
        // and m_nextIdentifier are kept.
        setCurrentCacheState("reset", CacheState.INITIAL);

        clearAllDirtyFlags();

        resetSize();

        this.m_underFlowingGroups.clear();
        this.m_valueByKey.clear();
        this.m_value =
            getInitialValue(null);
    }

    /*
     * The setter is extracted for logging the state changes.
     */
    public final CacheState getCurrentCacheState() {
        return this.m_cacheState;
    }


    private void setCurrentCacheState(String name, CacheState state) {
        // Only real transitions are logged; the assignment below runs either way.
        if (state != this.m_cacheState) {
            _LOGGER.debug("Cache transition in {} from {} -> {}",
                          name, getCurrentCacheState(), state);
        }

        this.m_cacheState =
            state;
    }

    /**
     * Add the new value
     * @param value the tuple containing the new value
     * @throws UnderflowException
     */
    public final void add(Tuple value)
        throws UnderflowException, EvalException {
        assert this.m_lock.isHeldByCurrentThread() : this;

        final DataClassBase element =
            getElement(value);
        final String name =
            "add";

        _LOGGER.debug("Adding {} in {}", value, getCurrentCacheState());

        switch (getCurrentCacheState()) {
        case INITIAL:
            {
                // An add to an empty cache cannot overflow. If doAdd underflows here,
                // processUnderflowException moves to UNDERFLOW and the exception leaves add before
                // COMPLETE is set.
                final boolean overflow =
                    performAdd(element);
                assert
                    !overflow :
                    "Invalid overflow in initial state " + this;

                setCurrentCacheState(name, CacheState.COMPLETE);
                break;
            }

        case COMPLETE:
            {
                final boolean overflow =
                    performAdd(element);
                // Once an add overflows, the local cache no longer holds every value. The state
                // changes first because adjustCacheSize asserts OVERFLOW or UNDERFLOW.
                if (overflow) {
                    setCurrentCacheState(name, CacheState.OVERFLOW);
                    adjustCacheSize();
                }
                break;
            }

        case OVERFLOW:
            try {
                final boolean overflow =
                    performAdd(element);
                // In OVERFLOW the local cache is full, so every successful add must report
                // overflow. adjustCacheSize then takes the added value back out of the local
                // count.
                assert
                    overflow :
                    "Overflow not reported for " + this;

                adjustCacheSize();
                break;

            } catch (UnderflowException ex) {
                setCurrentCacheState(name, CacheState.UNDERFLOW);
                throw ex;
            }

        case UNDERFLOW:
            // In this state only group-by aggregates keep accumulating, and only for groups that
            // are not already underflowing.
            performAddInUnderflow(element);
            break;

        default:
            assert false : "Invalid cache state " + getCurrentCacheState();
            break;
        }
    }

    /**
     * Adds while in UNDERFLOW. A non-group-by aggregate drops the value. So does any group already
     * in the underflowing set, because its local state is incomplete. An UnderflowException from
     * performAdd is swallowed, so one group never aborts the caller.
     */
    private void performAddInUnderflow(DataClassBase value)
        throws EvalException {
        assert getCurrentCacheState() == CacheState.UNDERFLOW : this;

        if (!hasGroupBy()) {
             _LOGGER.debug("Ignoring non-group-by add of {} in UNDERFLOW",
                           value);
            return;
        }

        final DataClassBase key =
            getKeyFromValue(value);
        if (isUnderflowing(key)) {
             _LOGGER.debug("Ignoring group-by add of {} in UNDERFLOW",
                           value);
            return;
        }

        try {
            final boolean overflow =
                performAdd(value);

            if (overflow) {
                adjustCacheSize();
            }

        } catch (UnderflowException ignore) {
        }
    }


    /**
     * remove the value
     * @param value the tuple containing the value to be removed
     * @throws UnderflowException
     */
    public final void remove(Tuple value)
        throws UnderflowException, EvalException {
        assert this.m_lock.isHeldByCurrentThread() : this;

        final DataClassBase element =
            getElement(value);

        _LOGGER.debug("Removing {} in {}", value, getCurrentCacheState());

        switch (getCurrentCacheState()) {
        // An empty cache has nothing to remove, so a remove here is always an error rather than an
        // underflow.
        case INITIAL:
            throw
                new IllegalStateException("Remove not allowed in Initial state: " + value);

        case COMPLETE:
            performRemove(element);
            checkForTransitionToInitialState(element);
            break;

        case OVERFLOW:
            // Unlike COMPLETE, a remove that empties the group here leads to UNDERFLOW rather than
            // back to INITIAL.
            performRemove(element);
            checkForUnderflow();
            break;
        case UNDERFLOW:
            performRemoveInUnderflow(element);
            break;

        default:
            assert false : "Invalid cache state " + getCurrentCacheState();
            break;
        }
    }

    /**
     * Runs after an add has reported overflow. Without group-by the total is always decremented. A
     * group's size is decremented only while it is above 1, so an overflowing add never makes its
     * group look empty. For example, a group at 3 goes to 2, but a group at 1 stays at 1.
     */
    private void adjustCacheSize() {
        assert
            (getCurrentCacheState() == CacheState.OVERFLOW ||
             getCurrentCacheState() == CacheState.UNDERFLOW) :
            this;

        if (hasGroupBy()) {
            if (getSize(getCurrentKey()) > 1) {
                decrementSize(getCurrentKey());
            }
        } else {
            decrementSize();
        }
    }


    /**
     * In OVERFLOW some values exist only outside the local cache. A remove that leaves the current
     * group, or the whole aggregate, at zero therefore means its value can no longer be computed
     * locally. The underflow is raised with add=false, so the size is incremented back to undo the
     * remove.
     */
    private void checkForUnderflow()
        throws UnderflowException {
        assert getCurrentCacheState() == CacheState.OVERFLOW : this;

        final String name =
            "remove-last-value-in-overflow";
        final String message =
            "Cache transitioned to empty in overflow";

        // currentKey has size 0 hence this should transition to underflow.
        if (hasGroupBy()) {
            if (isEmpty(getCurrentKey())) {
                processUnderflowException(
                    name,
                    false,
                    new UnderflowException(message));
            }
        } else if (isEmpty()) {
            processUnderflowException(
                name,
                false,
                new UnderflowException(message));
        }
    }

    /**
     * Called only from COMPLETE. When the total reaches zero the accumulator returns to INITIAL,
     * so the next add is treated as the first one. getCurrentKey() requires doRemove to have set
     * the current key.
     */
    private void checkForTransitionToInitialState(DataClassBase value) {
        // The cache is empty hence this should transition to initial (empty) state.
        if (isEmpty()) {
            setCurrentCacheState("remove", CacheState.INITIAL);
        }

        // Reset the value of an emptied group (or of the whole aggregate)
        // to the initial value for future calculations.
        if (hasGroupBy()) {
            if (isEmpty(getCurrentKey())) {
                setValue(getCurrentKey(), getInitialValue(getCurrentKey()));
            }
        } else {
            if (isEmpty()) {
                this.m_value =
                    getInitialValue(null);
            }
        }
    }


    private void performRemove(DataClassBase element)
        throws EvalException {
        // Cleared for the same reason as in performAdd: doRemove may set each of them once.
        clearCurrentKey();
        clearSavedValue();

        try {
            doRemove(element);

        } catch (UnderflowException ex) {
            processUnderflowException("remove", false, ex);

        } catch (CloneNotSupportedException ex) {
            throw
                new EvalException("Error removing value", ex);
        }
    }


    /**
     * Removes while in UNDERFLOW, following the same rules as performAddInUnderflow: non-group-by
     * removes and removes for underflowing groups are dropped, and any underflow is swallowed.
     */
    private void performRemoveInUnderflow(DataClassBase value)
        throws EvalException {
        assert getCurrentCacheState() == CacheState.UNDERFLOW : this;

        if (!hasGroupBy()) {
             _LOGGER.debug("Ignoring non-group-by remove of {} in UNDERFLOW",
                           value);
            return;
        }

        final DataClassBase key =
            getKeyFromValue(value);
        if (isUnderflowing(key)) {
             _LOGGER.debug("Ignoring group-by remove of {} in UNDERFLOW",
                           value);
            return;
        }

        try {
            performRemove(value);
        } catch (UnderflowException ignore) {
        }
    }


    /**
     * @param name Identifies the caller for logging.
     * @param add True if the modification is due to an add()
     * @param exception the underflow that occurred
     */
    private void processUnderflowException(String name,
                                           boolean add,
                                           UnderflowException exception)
        throws UnderflowException {
        // In COMPLETE every value is held locally, so an underflow reported by the subclass is
        // absorbed here. The add or remove then carries on as if it had succeeded.
        if (getCurrentCacheState() == CacheState.COMPLETE) {
            return;
        }

        if (getCurrentCacheState() == CacheState.UNDERFLOW) {
            // Already underflowing: only group-by aggregates keep
            // processing other groups in this state.
            assert hasGroupBy() : this;
            return;
        }
        UnderflowException ex =
            exception;


        // The state must be UNDERFLOW before addUnderFlowKey runs, because that method asserts it.
        // It must also be set before the caller sees the exception.
        setCurrentCacheState(name, CacheState.UNDERFLOW);

        if (hasGroupBy()) {
            // This line and the steps below call getCurrentKey(), which asserts the key is
            // non-null. The subclass must therefore call setCurrentKey in doAdd or doRemove before
            // it throws.
            ex = updateUnderflowException(ex);

            /* Update the calculated value if a saved value exists. A saved
             * value exists if the doAdd() call resulted in local cache being
             * incremented before throwing the exception.
             */
            if (hasSavedValue()) {
                setValue(getCurrentKey(), getSavedValue());
            }

            /* Reset dirty flag before adjusting the group-by cache size as
             * we hit underflow exception before local cache is incremented.
             * Hence you dont want to write out this value back to cache.
             */
            resetDirty(getCurrentKey());

            addUnderFlowKey(getCurrentKey());
            // The group is recorded as underflowing first, so later adds and removes for it are
            // skipped while in UNDERFLOW. The size change of the failed call is then undone: a
            // failed add is backed out with a decrement, a failed remove with an increment.
            if (add) {
                decrementSize(getCurrentKey());
            } else {
                incrementSize(getCurrentKey());
            }
        } else {
            if (hasSavedValue()) {
                setValue(getSavedValue());
            }

            resetDirty();

            // Undo the size change of the failed modification.
            if (add) {
                decrementSize();
            } else {
                incrementSize();
            }
        }

        throw ex;
    }


    /**
     *
     * @param element
     * @return true if the cache has overflowed.
     * @throws EvalException
     */
    private boolean performAdd(DataClassBase element)
        throws EvalException {
        boolean overflow =
            false;

        // setCurrentKey and setSavedValue assert that their field is null, so both are cleared
        // before every doAdd. Afterwards they refer only to the current call.
        clearCurrentKey();
        clearSavedValue();

        try {
            overflow =
                doAdd(element);

        } catch (UnderflowException ex) {
            processUnderflowException("add", true, ex);

        } catch (CloneNotSupportedException ex) {
            throw
                new EvalException("Error adding value", ex);
        }

        return overflow;
    }

    /**
     *
     * @return The exception containing the information
     * regarding the key.
     */
    private UnderflowException updateUnderflowException(UnderflowException exception) {
        assert hasGroupBy() : this;

        final StringBuilder sb =
            new StringBuilder();
        sb.append(exception.getMessage());
        sb.append(" for group-by key value ");
        sb.append(getKeyTuple(getCurrentKey()));

        // The replacement exception carries the group key and the approximate key size along with
        // the extended message.
        return
            new UnderflowException(getCurrentKey(),
                                   sb.toString(),
                                   getApproximateKeySize()
                                   );
    }

    /**
     * Obtains the DataClassBase from the tuple
     * @param value the tuple containing the value
     * @return DataClassBase containing the value
     * @throws EvalException
     */
    private DataClassBase getElement(Tuple value)
        throws EvalException {
        assert value != null : this;

        DataClassBase element;
        // Data class tuples are unwrapped directly. Other tuples are copied into the single
        // scratch m_cachedValue, so the returned element is overwritten by the next call with a
        // plain tuple. A caller that keeps it beyond the call needs its own copy.
        if (value instanceof DataClassTupleBase) {
            element =
                ((DataClassTupleBase) value).getDataClass();

        } else {
            try {
                this.m_cachedValue.populateFromTuple(null,
                                                     value,
                                                     getEnv());
            } catch (TupleException ex) {
                throw
                    new EvalException("Error populating tuple", ex);
            }
            this.m_cachedValue.changed();

            element =
                this.m_cachedValue;
        }

        return element;
    }

    private DataClassBase getKeyElement(Tuple key)
        throws TupleException {
        assert key != null : this;
        assert this.m_cachedKey != null : this;

        DataClassBase element;
        // As in getElement, plain tuples share the scratch m_cachedKey, so the result is only
        // valid until the next plain key tuple arrives.
        if (key instanceof DataClassTupleBase) {
            element =
                ((DataClassTupleBase) key).getDataClass();

        } else {
            this.m_cachedKey.populateFromTuple(null,
                                               key,
                                               getEnv());
            this.m_cachedKey.changed();

            element =
                this.m_cachedKey;
        }

        return element;
    }


    /**
     * remove the group from this accumulator.
     * @param key the key in the group.
     */
    public final void removeGroup(DataClassBase key) {
        assert hasGroupBy() : this;
        assert key != null : this;
        assert this.m_lock.isHeldByCurrentThread() : this;

        // clearGroup marks a non-empty group dirty. resetDirty then drops that flag and the
        // new-group flag, so the removed group is neither reported nor serialised as dirty.
        // clearKeyIdentifier asserts that the key had an id.
        clearGroup(key);

        resetDirty(key);

        // Clear the identifier so that if the same group re-appears it
        // is given a new one and treated as a new group.
        clearKeyIdentifier(key);
    }


    /**
     * @return A new DataClassTupleBase from the value factory.
     * @see DataClassTupleFactory#newDataClassTuple()
     */
    final DataClassTupleBase createValueTuple() {
        return getValueFactory().newDataClassTuple();
    }


    /**
     * Return the currently saved group by buckets.
     * @return The group keys and their state vector formatted as DataClassWrapperBase.
     */
    protected final Map<DataClassBase, DataClassWrapperBase>
        getGroupByBuckets() {
        assert hasGroupBy() : this;
        return this.m_valueByKey;
    }


    /**
     * Return the current value of the cached group by key.
     * @return the current key
     */
    protected final DataClassBase getCurrentKey() {
        assert hasGroupBy() : this;
        assert this.m_currentKey != null : this;
        return this.m_currentKey;
    }


    /**
     * Save the current key value for the current state vector.
     * @param key the group by expressions.
     */
    public final void setCurrentKey(DataClassBase key) {
        assert hasGroupBy() : this;
        assert key != null : this;
        assert this.m_currentKey == null : this;
        this.m_currentKey = key;
    }


    /**
     * Calculate the groupby key from the input value. Used in the
     * underflow state to check if the group is already underflowing.
     * @param value The value from which the groupby key is extracted.
     * @return The groupby key value.
     * @throws EvalException
     */
    private DataClassBase getKeyFromValue(DataClassBase value)
        throws EvalException {
        assert hasGroupBy() : this;

        DataClassBase key =
            null;
        try {
            // CloneNotSupportedException is treated as impossible. With assertions off, the method
            // returns null instead.
            key =
                doGetKeyFromValue(value);

        } catch (CloneNotSupportedException ex) {
            assert false : ex;
        }

        return key;
    }


    /**
     * Extract the key value from the aggregate value.
     *
     * @return The aggregate key.
     * @throws EvalException
     */
    protected abstract DataClassBase doGetKeyFromValue(DataClassBase value)
        throws EvalException, CloneNotSupportedException;


    /**
     * Clear the cached-current key.
     */
    private void clearCurrentKey() {
        this.m_currentKey =
            null;
    }

    /**
     * @return the saved aggregate value.
     */
    protected final DataClassWrapperBase getSavedValue() {
        assert this.m_savedValue != null : this;
        return this.m_savedValue;
    }

    /**
     * Saves the aggregate value so that it can be restored if the
     * current add or remove ends in an UnderflowException.
     * @param value DataClassBase containing the aggregated value.
     */
    public final void setSavedValue(DataClassWrapperBase value) {
        assert value != null : this;
        assert this.m_savedValue == null : this;
        this.m_savedValue = value;
    }

    private boolean hasSavedValue() {
        return this.m_savedValue != null;
    }

    private void clearSavedValue() {
        this.m_savedValue = null;
    }

    protected abstract DataClassTupleFactory getValueFactory();
    protected abstract Schema getKeySchema();
    public abstract Schema getValueSchema();
    protected abstract Schema getValueTupleSchema();
    /**
     * @return true if the cache has overflowed.
     */
    protected abstract boolean doAdd(DataClassBase v)
        throws EvalException, UnderflowException, CloneNotSupportedException;
    /**
     * The corresponding method in the actual aggregate is called with the
     * argument as the value to be removed from the aggregate. See
     * {@link #doAdd(DataClassBase)}.
     */
    protected abstract void doRemove(DataClassBase v)
        throws EvalException, UnderflowException, CloneNotSupportedException;

    protected abstract DataClassWrapperBase copyUnmanaged(DataClassWrapperBase value)
        throws EvalException;

    /**
     * Return the approximate serialised size (in bytes)
     * of the aggregate key field.
     * @return the approximate serialised key size (in bytes).
     */
    protected abstract int getApproximateKeySize();

    /**
     * Return the approximate serialised size (in bytes)
     * of the aggregate value state vector.
     * @return the approximate serialised value size (in bytes).
     */
    protected abstract int getApproximateValueSize();

    protected abstract DataClassTupleFactory getGroupByKeyTupleFactory();


    /**
     * The aggregate value from the source is merged into this's
     * aggregate value. The runtime should ensure that the exprs and their
     * respective aggregate functions are the same for both this and the
     * source.
     * @throws EvalException
     */
    public final void merge(DataClassBase key,
                            DynAggregateAccumulator source)
        throws EvalException {
        assert hasGroupBy() : this;
        assert key != null : this;
        assert source != null : this;
        // The source's cache state is taken before merging, so it changes even if doMergeValue
        // then fails.
        assert hasGroupBy() == source.hasGroupBy() : this + ":" + source;
        assert describe().equals(source.describe()) : this + ":" + source;
        assert this.m_lock.isHeldByCurrentThread() : this;
        assert source.m_lock.isHeldByCurrentThread() : this;

        setCurrentCacheState("merge", source.getCurrentCacheState());

        try {
            doMergeValue(key,
                         source.getValue(key),
                         source.getSize(key));
        } catch (CloneNotSupportedException ex) {
            throw
                new EvalException(ex);
        }
    }


    /**
     * Sub-classes override to merge data into their internal cache.
     *
     * @param key The key for which the value is being set. Can be null if
     * {@link #hasGroupBy()} is false.
     *
     * @param source The aggregate value from source
     * @throws EvalException
     */
    protected abstract void doMergeValue(DataClassBase key,
                                         DataClassWrapperBase source,
                                         int size)
        throws EvalException, CloneNotSupportedException;


    /**
     * Update the state with the serialised blob Tuple provided.
     * @param blob the serialised blob Tuple containing the state vector
     * @throws StreamBaseException
     */
    void mergeSerialisedBlobTuple(Tuple blob)
        throws StreamBaseException {
        assert blob != null : this;
        // Both readers assert exact schema equality. Any change to BLOB_SERIALISATION_SCHEMA makes
        // blobs with the old layout fail that check.
        assert blob.getSchema().equals(BLOB_SERIALISATION_SCHEMA);

        // The subclass merges its state first. The blob's cache state then replaces the current
        // state rather than being combined with it.
        doMergeSerializedBlobTuple(blob);

        assert CacheState.values().length >= blob.getInt(_ACCUMULATOR_STATE_ORDINAL);
        final CacheState state = CacheState.values()[blob.getInt(_ACCUMULATOR_STATE_ORDINAL)];

        setCurrentCacheState("merge-blob", state);
    }


    /**
     * Subclasses merge the state held in the serialised blob Tuple
     * into their own state.
     * @param blob the serialised blob Tuple containing the state vector
     * @throws StreamBaseException
     */
    protected abstract void doMergeSerializedBlobTuple(Tuple blob)
        throws StreamBaseException;


    /**
     * Perform the calculation on the given state vector.
     * @param savedValue the saved state vector to calculate from
     * @return the DataClassBase containing the calculated value.
     */
    protected abstract DataClassBase calculate(DataClassWrapperBase savedValue)
        throws EvalException;


    /**
     * @return the group-by expressions of this aggregate.
     */
    protected abstract List<String> getGroupByExprs();


    public final Tuple getKeyTuple(DataClassBase key) {
        assert hasGroupBy() : this;
        assert key != null : this;

        final DataClassTupleBase keyTuple =
            getGroupByKeyTupleFactory().newDataClassTuple();
        keyTuple.setDataClass(key);

        return keyTuple;
    }


    /**
     * @param key The key tuple that was used to insert a value into the cache.
     * @return A Tuple containing all the aggregate values for the given key.
     * @throws EvalException
     * @throws TupleException
     */
    Tuple getValue(Tuple key)
        throws EvalException, TupleException {
        assert key != null : this;
        assert hasGroupBy() : this;

        final DataClassBase element =
            getKeyElement(key);

        return getValueAsTuple(element);
    }


    /**
     * Return the value for a given key, or the initial value if the
     * group is empty.
     *
     * @param key group-by expression
     * @return the state vector, or null if there is no value for the key
     */
    public final DataClassWrapperBase getValue(DataClassBase key) {
        assert hasGroupBy() : this;
        assert key != null : this;
        assert this.m_lock.isHeldByCurrentThread() : this;

        final DataClassWrapperBase value =
            getValueByKey(key);

        // A key that was never stored yields null rather than an initial value; getValueAsTuple
        // substitutes one in that case. An empty group yields a fresh initial value instead of its
        // stored state.
        if (value == null) {
            return value;
        }

        if (isEmpty(key)) {
            return
                getInitialValue(key);
        }

        return
            value;
    }


    public final DataClassWrapperBase getValueByKey(DataClassBase key) {
        assert hasGroupBy() : this;
        assert key != null : this;
        return this.m_valueByKey.get(key);
    }


    public final void setValue(DataClassBase key,
                               DataClassWrapperBase value) {
        assert hasGroupBy() : this;
        assert key != null;
        assert value != null;

        this.m_valueByKey.put(key, value);
    }


    public final void setValue(DataClassWrapperBase value) {
        assert !hasGroupBy() : this;
        assert value != null;

        this.m_value =
            value;
    }


    public final DataClassWrapperBase getValue() {
        assert !hasGroupBy() : this;
        return this.m_value;
    }


    /**
     * @return The initial value of the aggregate.
     */
    protected abstract DataClassWrapperBase getInitialValue(DataClassBase key);


    /**
     * Return a human readable description of the aggregate.
     * @return the description
     */
    protected abstract String describe();


    /**
     * Set a new (next) aggregate group identifier.
     * @param key The key we need a new ID for. Must not be null.
     */
    public void setKeyIdentifier(DataClassBase key) {
        assert hasGroupBy() : this;
        assert key != null : this;

        // Ids are handed out once per key, in order: the first key gets 1, the next gets 2. A key
        // that already has an id keeps it. The assertion requires that a key without an id is not
        // already in m_newGroups.
        if (!this.m_idByKey.containsKey(key)) {
            this.m_idByKey.put(key, this.m_nextIdentifier);
            ++this.m_nextIdentifier;

            final boolean added =
                this.m_newGroups.add(key);
            assert added : key;
        }
    }


    /**
     * Set a known aggregate group identifier.
     * @param key The key to set the ID for. Must not be null.
     */
    private void setKeyIdentifier(DataClassBase key, long identifier) {
        assert hasGroupBy() : this;
        assert key != null : this;

        // Installs an id obtained from elsewhere without advancing m_nextIdentifier. A later
        // setKeyIdentifier(key) leaves this id unchanged.
        final Long value =
            this.m_idByKey.put(key, identifier);
        if (value != null) {
            this.m_newGroups.add(key);
        }
    }

    /**
     * Clear the given aggregate group identifier.
     * @param key The key to clear the ID of.
     */
    private void clearKeyIdentifier(DataClassBase key) {
        final Long identifier =
            this.m_idByKey.remove(key);
        assert identifier != null : key;
    }


    /**
     * remove all aggregate values associated with group key
     * from this accumulator.
     * @param key identifies the value to remove.
     */
    public final void clearGroup(DataClassBase key) {
        assert this.m_lock.isHeldByCurrentThread() : this;
        assert hasGroupBy() : this;
        assert key != null : this;

        // Only a group that held values is marked dirty. An already empty group is dropped without
        // being reported.
        if (getSize(key) != 0) {
            markDirty(key);
        }
        resetSize(key);
        this.m_valueByKey.remove(key);
    }

    /**
     * Mark dirty the group held in the serialised blob.
     * @throws StreamBaseException
     */
    public final void markDirty(Tuple blob)
        throws StreamBaseException {
        assert hasGroupBy() : this;
        assert blob != null : this;
        assert this.m_lock.isHeldByCurrentThread() : this;

        doMarkDirty(blob);
    }

    /**
     * Subclasses mark dirty the group held in the serialised blob.
     * @throws StreamBaseException
     */
    protected abstract void doMarkDirty(Tuple blob)
        throws StreamBaseException;


    /**
     * Mark a group dirty; a group without a value gets the initial value.
     * @param key the group-by key.
     */
    public final void markDirty(DataClassBase key) {
        assert hasGroupBy() : this;
        assert key != null : this;
        assert this.m_lock.isHeldByCurrentThread() : this;

        setDirty(key);
        // A key marked dirty without a value gets the initial value and size 0, so later reads and
        // serialisation find an entry for it.
        if (this.m_valueByKey.get(key) == null) {
            this.m_valueByKey.put(key, getInitialValue(key));
            resetSize(key);
        }
    }


    /**
     * Mark used the case where there is no group-by aggregation.
     */
    public final void markDirty() {
        assert ! hasGroupBy() : this;
        assert this.m_lock.isHeldByCurrentThread() : this;

        setDirty();
    }


    /**
     * Return the set of all aggregate keys that are underflowing; these
     * keys have groups that are only partially cached.
     * @return the underflowing key values
     */
    public final Set<DataClassBase> getUnderflowingKeys() {
        assert this.m_lock.isHeldByCurrentThread() : this;
        // Returns the internal set itself, not a copy.
        if (hasGroupBy()) {
            return this.m_underFlowingGroups;
        }

        // Without group-by there are no keys. The shared UNDERFLOWING set is returned in place of
        // the empty set while the whole aggregate underflows.
        if (getCurrentCacheState() == CacheState.UNDERFLOW) {
            return UNDERFLOWING;
        }

        return
            Collections.emptySet();
    }


    /**
     * Return the set of all "dirty" aggregate keys.  Dirty aggregates have been
     * updated (by <add>, for example) since they were fetched.
     * @return a copy of keys that have dirty values
     */
    public final Set<DataClassBase> getDirtyKeys() {
        assert this.m_lock.isHeldByCurrentThread() : this;

        if (hasGroupBy()) {
            // A copy, so clearing or changing dirty flags never disturbs a caller that is
            // iterating the result.
            final Set<DataClassBase> dirtyKeys =
                new HashSet<DataClassBase>(this.m_dirtyKeys);

            return dirtyKeys;
        }

        return
            Collections.<DataClassBase>emptySet();
    }


    /**
     * Unset the dirty bit on all aggregation groups
     * @see #removeGroup(DataClassBase)
     */
    public final void clearAllDirtyFlags() {
        assert this.m_lock.isHeldByCurrentThread() : this;

        if (hasGroupBy()) {
            // Clearing also forgets which groups are new, so they are next serialised with the
            // new-group flag false.
            this.m_dirtyKeys.clear();
            this.m_newGroups.clear();
        } else {
            this.m_dirty =
                false;
        }
    }


    private long getKeyIdentifier(DataClassBase key) {
        assert hasGroupBy() : this;
        assert key != null : this;

        final Long identifier =
            this.m_idByKey.get(key);
        assert identifier != null : this;
        return identifier;
    }

    private long getKeyIdentifier() {
        // Without group-by there is a single group, which always has id 1.
        assert !hasGroupBy() : this;

        return
            _INITIAL_IDENTIFIER;
    }


    private boolean isNewGroup(DataClassBase key) {
        assert hasGroupBy() : this;
        assert key != null : this;

        return
            this.m_newGroups.contains(key);
    }

    final boolean hasNewGroup() {
        return
            !this.m_newGroups.isEmpty();
    }


    public final boolean isUnderflowing() {
        assert ! hasGroupBy() : this;

        return
            getCurrentCacheState().equals(CacheState.UNDERFLOW);
    }


    public final boolean isUnderflowing(DataClassBase key) {
        assert hasGroupBy() : this;
        assert key != null : this;

        final boolean underflow =
            this.m_underFlowingGroups.contains(key);
        // A group may be listed as underflowing only while the whole accumulator is in UNDERFLOW.
        // reset() clears the set on the way back to INITIAL.
        assert
            (!underflow ||
             getCurrentCacheState().equals(CacheState.UNDERFLOW)) :
            this;

        return underflow;
    }



    public final boolean isOverflowing() {
        return getCurrentCacheState() == CacheState.OVERFLOW;
    }


    public final boolean isDirty(DataClassBase key) {
        assert hasGroupBy() : this;
        assert key != null : this;

        return this.m_dirtyKeys.contains(key);
    }

    public final boolean isDirty() {
        assert this.m_lock.isHeldByCurrentThread() : this;

        if (hasGroupBy()) {
            return !this.m_dirtyKeys.isEmpty();
        }

        return this.m_dirty;
    }


    /**
     * Subclasses MUST return true if they have a 
     * group by key.
     * @return false if no group by key functions are defined for this aggregation
     * @see #getGroupByExprs()
     * @see #isDirty()
     */
    public abstract boolean hasGroupBy();


    /**
     * Subclasses that can overflow MUST
     * return true.
     * @return true if the cache has a finite capacity for
     * storing keys and values.
     */
    protected abstract boolean canOverflow();


    /**
     * Subclasses that can underflow MUST
     * return true.
     * @return true if an UnderflowException can be raised.
     */
    protected abstract boolean canUnderflow();

    protected abstract int getCacheSize();


    /**
     * Set the aggregate value from the Tuple blob passed in
     * @param blob the Tuple blob
     * @throws StreamBaseException if the blob is an invalid Tuple.
     */
    public final void setValueFromSerialisedBlob(Tuple blob)
        throws StreamBaseException {
        assert blob != null : this;
        assert blob.getSchema().equals(BLOB_SERIALISATION_SCHEMA);
        assert this.m_lock.isHeldByCurrentThread() : this;

        doSetSerializedBlobValue(blob);

        assert CacheState.values().length >= blob.getInt(_ACCUMULATOR_STATE_ORDINAL);
        final CacheState state = CacheState.values()[blob.getInt(_ACCUMULATOR_STATE_ORDINAL)];

        setCurrentCacheState("set-blob", state);
    }

    protected abstract void doSetSerializedBlobValue(Tuple blob)
        throws StreamBaseException;

    /**
     * Set the value of aggregate state and data class key
     * for group by aggregations.
     * @param value contains the aggregate state
     * @throws StreamBaseException
     */
    public final void setNewValue(DataClassBase key,
                                  DataClassWrapperBase value,
                                  int groupSize,
                                  long identifier)
        throws StreamBaseException {
        // A non-group-by aggregate only ever uses id 1. The installed value is marked dirty either
        // way, so the next dirty read or dirty serialisation includes it.
        if (!hasGroupBy()) {
            assert identifier == _INITIAL_IDENTIFIER : this;
            setValue(value);
            setSize(groupSize);
            setDirty();

        } else {
            setValue(key, value);
            setSize(key, groupSize);
            setKeyIdentifier(key, identifier);
            setDirty(key);
        }
    }


    /**
     * @return the total number of source events contributing to all groups.
     */
    public int getSize() {
        assert this.m_lock.isHeldByCurrentThread() : this;
        return this.m_totalNumberOfValues;
    }


    int getSize(Tuple tuple)
        throws TupleException {
        assert tuple != null : this;
        assert hasGroupBy() : this;

        return getSize(getKeyElement(tuple));
    }


    /**
     * A key that was never seen has size 0 and so counts as empty.
     */
    public final boolean isEmpty(DataClassBase key) {
        assert this.m_lock.isHeldByCurrentThread() : this;
        return getSize(key) <= 0;
    }


    /**
     * With group-by this is the total over all groups, so it is zero only when every group is
     * empty.
     */
    private boolean isEmpty() {
        return this.m_totalNumberOfValues == 0;
    }


    /**
     * @return how many source events contribute to the group of the key.
     */
    public int getSize(DataClassBase key) {
        assert hasGroupBy() : this;
        assert key != null : this;

        final Integer groupSize =
            this.m_groupSize.get(key);
        final int size =
            (groupSize == null ? 0 : groupSize);

        assert size >= 0 : key + ":" + this;
        return size;
    }


    public final void incrementSize() {
        assert !hasGroupBy() : this;
        this.m_totalNumberOfValues++;
    }


    public final void decrementSize() {
        assert !hasGroupBy() : this;
        this.m_totalNumberOfValues--;
        assert this.m_totalNumberOfValues >= 0 : this;
    }


    public final void incrementSize(DataClassBase key) {
        incrementSize(key, 1);
    }

    public final void incrementSize(DataClassBase key, int increment) {
        assert hasGroupBy() : this;
        assert key != null : this;

        // The total and the group size move by the same increment, and an unknown key starts at
        // the increment. For example, total 7 with the group at 2 and an increment of 3 gives
        // total 10 with the group at 5.
        this.m_totalNumberOfValues = this.m_totalNumberOfValues + increment;
        Integer groupSize =
            this.m_groupSize.get(key);
        if (groupSize != null) {
            groupSize =
                (groupSize + increment);
            this.m_groupSize.put(key, groupSize);

        } else {
            this.m_groupSize.put(key, increment);
        }
    }


    public final void decrementSize(DataClassBase key) {
        assert hasGroupBy() : this;
        assert key != null : this;

        Integer groupSize =
            this.m_groupSize.get(key);
        // A group already at 0 stays at 0 and the total is untouched, so repeated decrements never
        // go below zero.
        if (groupSize != null) {
            assert groupSize >= 0 : groupSize + ":" + this;
            if (groupSize != 0) {
                this.m_totalNumberOfValues--;
                --groupSize;
            }
            this.m_groupSize.put(key, groupSize);

        } else {
            // Set group size of key to be 0 so that we can check whether we
            // are decrementing the size of a group that we haven't incremented.
            this.m_groupSize.put(key, 0);
        }
    }


    private void resetSize() {
        this.m_groupSize.clear();
        this.m_totalNumberOfValues =
            0;
    }

    public final void setSize(int size) {
        assert size >= 0 : size;
        assert ! hasGroupBy() : this;
        this.m_totalNumberOfValues = size;
    }

    public final void setSize(DataClassBase key,
                              int size) {
        assert hasGroupBy() : this;
        assert key != null : this;

        // The old group size is backed out of the total before the new one is added. For example,
        // total 10 with this group at 3 and setSize(key, 5) gives total 12.
        final Integer previous =
            this.m_groupSize.put(key, size);
        if (previous != null) {
            this.m_totalNumberOfValues -= previous;  // Back out the old value
        }
        this.m_totalNumberOfValues += size;
    }


    /**
     * Records the group of the key as underflowing.
     * @param key DataClassBase containing the aggregate key
     */
    private void addUnderFlowKey(DataClassBase key) {
        assert hasGroupBy() : this;
        assert getCurrentCacheState().equals(CacheState.UNDERFLOW) : this;

        this.m_underFlowingGroups.add(key);
    }


    /**
     * The value has been changed since it was fetched from cache.
     */
    public final void setDirty() {
        assert !hasGroupBy() : this;
        this.m_dirty =
            true;
    }


    public final void setDirty(DataClassBase key) {
        assert hasGroupBy() : this;
        assert key != null : this;
        this.m_dirtyKeys.add(key);
    }


    /**
     * The valueByKey has been flushed to backing store therefore it is no longer dirty.
     *
     * @see #removeGroup(DataClassBase)
     */
    public final void resetDirty(DataClassBase key) {
        assert hasGroupBy() : this;
        assert key != null : this;
        assert this.m_lock.isHeldByCurrentThread() : this;
        this.m_dirtyKeys.remove(key);
        this.m_newGroups.remove(key);
    }


    protected final void resetDirty() {
        assert !hasGroupBy() : this;
        this.m_dirty =
            false;
    }


    /**
     * Sets the size of the group to 0.
     * @param key valueByKey identifier.
     */
    public final void resetSize(DataClassBase key) {
        setSize(key, 0);
    }


    private Iterable<Entry<DataClassBase, DataClassWrapperBase>> getEntries() {
        if (hasGroupBy()) {
            // With group-by this returns the live entry set of m_valueByKey.
            return this.m_valueByKey.entrySet();
        }

        return
            singleEntry(this.m_value);
    }


    public final RuntimeEnv getEnv() {
        return RuntimeEnv.DEFAULT_STATIC;
    }


    /**
     * The aggregate values from the source are merged into this's
     * aggregate values.
     *
     * @throws EvalException
     */
    public final DynAggregateAccumulator merge(DynAggregateAccumulator source)
        throws EvalException {
        assert hasGroupBy() == source.hasGroupBy() : this + ":" + source;
        assert describe().equals(source.describe()) : this + ":" + source;
        assert this.m_lock.isHeldByCurrentThread() : this;
        assert source.m_lock.isHeldByCurrentThread() : this;

        try {
            for (Entry<DataClassBase, DataClassWrapperBase> e : source.getEntries()) {
                // Non-group-by entries have a null key, so the source's total size is used in
                // place of a group size.
                final int size =
                    (source.hasGroupBy() ?
                     source.getSize(e.getKey()) :
                     source.getSize());
                doMergeValue(e.getKey(),
                             e.getValue(),
                             size);
            }

            // Copy the source's cache-state to this one if the merging has gone fine.
            setCurrentCacheState("merge", source.getCurrentCacheState());

        } catch (CloneNotSupportedException ex) {
            throw
                new EvalException(ex);
        }

        return this;
    }


    /**
     * @return an Iterable of value tuples calculated from all
     * aggregate values.
     * @throws EvalException if the results calculation fails.
     */
    final Iterable<Tuple> getResultsAsTuples()
        throws EvalException {

        // The transform is lazy: calculate runs only as the result is iterated. The group-by
        // getValue asserts the lock, so iterate while holding it. EvalException is wrapped in
        // RuntimeException because Function.apply cannot throw it.
        return
            Iterables.transform(
                getEntries(),
                new Function<Entry<DataClassBase, DataClassWrapperBase>,
                               Tuple>() {
                    @Override
                    public Tuple apply(Entry<DataClassBase, DataClassWrapperBase> entry) {
                        try {
                            final DataClassTupleBase tuple = createValueTuple();
                            tuple.setDataClass(
                                calculate(
                                    hasGroupBy() ?
                                    getValue(entry.getKey()) :
                                    getValue()));
                            return
                                tuple;
                        } catch (EvalException ex) {
                            throw
                                new RuntimeException(ex);
                        }
                    }
                });
    }


    /**
     * Returns the calculated values of all dirty groups in a list.
     * The dirty flags are cleared after this method returns.
     * @throws EvalException
     * @see #clearAllDirtyFlags()
     */
    public final Iterable<Tuple> getDirtyValues()
        throws EvalException {
        assert this.m_lock.isHeldByCurrentThread() : this;

        // When nothing is dirty, nothing is cleared either.
        if (!isDirty()) {
            return
                Collections.emptyList();
        }

        final List<Tuple> values =
            new LinkedList<Tuple>();

        if (hasGroupBy()) {
            for (DataClassBase key : getDirtyKeys()) {
                values.add(getValueAsTuple(key));
            }

        } else {
            values.add(getValueAsTuple());
        }

        // Flags are cleared only after all values are collected. Clearing first would leave
        // getDirtyKeys empty.
        clearAllDirtyFlags();

        return values;
    }


    /**
     * Returns the aggregated value for the corresponding key
     * @param key identifies the value to get.
     * @return The value Tuple for the aggregation group specified by the <code>key</code>.
     * If the <code>key</code> has no value, this returns the value calculated
     * from the initial aggregator state.
     * @throws EvalException
     * @see #getValue(Tuple)
     */
    public final Tuple getValueAsTuple(DataClassBase key)
        throws EvalException {
        assert hasGroupBy() : this;
        assert key != null : this;
        assert this.m_lock.isHeldByCurrentThread() : this;

        final DataClassTupleBase tuple =
            createValueTuple();

        final DataClassWrapperBase valueWrapper =
            getValue(key);
        // For a key with no stored value, the result is calculated from the initial value, so
        // every key produces a tuple.
        final DataClassBase value =
            (valueWrapper == null ?
             calculate(getInitialValue(key)) :
             calculate(valueWrapper));

        assert value != null : key;
        tuple.setDataClass(value);

        return tuple;
    }


    /**
     * Returns the value tuple calculated from the aggregate value
     * of a non-group-by aggregate.
     * @throws EvalException
     */
    final Tuple getValueAsTuple()
        throws EvalException {
        assert ! hasGroupBy() : this;

        final DataClassTupleBase tuple =
            createValueTuple();

        final DataClassWrapperBase valueWrapper =
            getValue();
        assert valueWrapper != null : this;

        final DataClassBase value =
            calculate(valueWrapper);

        assert value != null : this;
        tuple.setDataClass(value);

        return tuple;
    }


    /**
     * @return an Iterable of the calculated values
     */
    final Iterable<DataClassBase> getValues()
        throws EvalException {
        // Same lazy evaluation, lock requirement and exception wrapping as getResultsAsTuples.
        return
            Iterables.transform(
                getEntries(),
                new Function<Entry<DataClassBase, DataClassWrapperBase>,
                               DataClassBase>() {
                    @Override
                    public DataClassBase apply(Entry<DataClassBase, DataClassWrapperBase> entry) {
                        try {
                            return calculate(
                                hasGroupBy() ?
                                getValue(entry.getKey()) :
                                getValue());

                        } catch (EvalException ex) {
                            throw
                                new RuntimeException(ex);
                        }
                    }
                });
    }


    /**
     * Returns a data class tuple that has already been fully calculated
     * from the saved state, so it can be directly output.
     * @return a data class tuple that has already been fully calculated
     * from the saved state, so it can be directly output.
     * @throws EvalException
     */
    final DataClassTupleBase getCalculatedValue()
        throws EvalException {
        assert ! hasGroupBy() : this;

        final DataClassTupleBase value =
            createValueTuple();
        value.setDataClass(calculate(getValue()));

        return
            value;
    }


    public final void lock() {
        // Check that we're not already locked.
        assert ! this.m_lock.isHeldByCurrentThread() : this;
        // The assertion above makes a nested lock() fail when assertions are on, even though
        // ReentrantLock itself would allow re-entry.
        this.m_lock.lock();
    }

    public final void unlock() {
        // Check that we are indeed already locked.
        assert this.m_lock.isHeldByCurrentThread() : this;
        this.m_lock.unlock();
    }

    public final boolean isLocked() {
        return this.m_lock.isHeldByCurrentThread();
    }

    public final boolean tryLock() {
        // There is no assertion here. A thread that already holds the lock gets true and its hold
        // count rises, so each success needs its own unlock().
        return this.m_lock.tryLock();
    }


    /**
     * @throws EvalException
     */
    public final Iterable<Tuple> serialiseAllDirtyValuesToBlobTuples()
        throws EvalException {
        assert this.m_lock.isHeldByCurrentThread() : this;

        final List<Tuple> tuples =
            new LinkedList<Tuple>();

        if (hasGroupBy()) {
            for (DataClassBase key : getDirtyKeys()) {
                // copyUnmanaged gives each blob its own copy of the state. Dirty and new-group
                // flags are cleared only after every blob has been built.
                tuples.add(
                    toSerialisedBlobTuple(
                        BLOB_SERIALISATION_SCHEMA,
                        key,
                        copyUnmanaged(getValue(key)),
                        getSize(key),
                        getKeyIdentifier(key),
                        isNewGroup(key),
                        getApproximateKeySize(),
                        getApproximateValueSize()));
            }

        } else {
            // Non-group-by blobs carry a null key, id 1, a new-group flag of false and a key
            // buffer size of 0.
            tuples.add(
                toSerialisedBlobTuple(
                    BLOB_SERIALISATION_SCHEMA,
                    null,
                    copyUnmanaged(getValue()),
                    getSize(),
                    getKeyIdentifier(),
                    false,
                    0,
                    getApproximateValueSize()));
        }

        clearAllDirtyFlags();

        return
            tuples;
    }


    /**
     * @throws EvalException
     */
    final Iterable<Tuple> serialiseAllValuesToBlobTuples()
        throws EvalException {

        final List<Tuple> tuples =
            new LinkedList<Tuple>();

        // A group of size 0 is written with its initial value. Unlike the dirty variant, this
        // leaves dirty flags as they are.
        for (Entry<DataClassBase, DataClassWrapperBase> entry : getEntries()) {
            final int groupSize =
                (hasGroupBy() ? getSize(entry.getKey()) : this.m_totalNumberOfValues);

            tuples.add(
                toSerialisedBlobTuple(
                    BLOB_SERIALISATION_SCHEMA,
                    entry.getKey(),
                    (groupSize == 0 ?
                     getInitialValue(entry.getKey()) :
                     entry.getValue()),
                    groupSize,
                    (hasGroupBy() ? getKeyIdentifier(entry.getKey()) : getKeyIdentifier()),
                    (hasGroupBy() && isNewGroup(entry.getKey())),
                    getApproximateKeySize(),
                    getApproximateValueSize()));
        }

        return
            tuples;
    }

    /**
     *
     * @param bucket the single value
     */
    private Iterable<Entry<DataClassBase, DataClassWrapperBase>>
        singleEntry(DataClassWrapperBase bucket) {
        // Wraps the non-group-by value so it can be iterated in the same way as the group-by map
        // entries.
        return Arrays.<Entry<DataClassBase, DataClassWrapperBase>>asList(new SingleBucketEntry(bucket));
    }


    /**
     * @param key aggregator group key.
     * @param approxSize Initial size of the underlying Serialisation data buffer.
     * @return A Tuple with all key fields set.
     */
    public static Tuple serialiseKeyToBlobTuple(DataClassBase key,
                                                int approxSize) {
        final Tuple tuple =
            KEY_BLOB_SERIALISATION_SCHEMA.createTuple();

        // approxSize only sets the starting buffer size. The blob covers exactly the bytes
        // written, which are in the platform's native order, so the layout depends on the machine
        // that wrote it.
        final ByteOrderedDataOutput buffer =
            new ByteOrderedDataOutput(approxSize,
                                      ByteOrder.nativeOrder());
        try {
            final int size =
                key.serializeToBytes(buffer,
                                     0);
            tuple.setBlobBuffer(
                GROUPBY_KEY_FIELD_NAME,
                ByteArrayView.makeView(buffer.getBuffer(),
                                       0,
                                       size));
            tuple.setInt(_GROUPBY_SIZE_FIELD_NAME, size);

        } catch (StreamBaseException ex) {
            throw
                new RuntimeException("Error serialising group-by key", ex);
        }

        return
            tuple;
    }


    /**
     *
     * @param key aggregate key.
     * @param value aggregate value.
     * @param size group size.
     * @param id the group id as returned by setKeyIdentifier().
     * @param isNewGroup indicates the group is new to the aggregator
     * @param approxKeySizeBytes Initial size of the key Serialisation data buffer.
     * @param approxValueSizeBytes Initial size of the value Serialisation data buffer.
     * @return A Tuple with all fields set.
     */
    private Tuple toSerialisedBlobTuple(Schema schema,
                                        DataClassBase key,
                                        DataClassWrapperBase value,
                                        int size,
                                        long id,
                                        boolean isNewGroup,
                                        int approxKeySizeBytes,
                                        int approxValueSizeBytes) {
        assert size >= 0 : size + ":" + this;
        assert id >= _INITIAL_IDENTIFIER : id + ":" + this;

        final Tuple tuple =
            schema.createTuple();

        try {
            if (hasGroupBy()) {
                assert key != null : this;
                final ByteOrderedDataOutput keyBuffer =
                    new ByteOrderedDataOutput(approxKeySizeBytes,
                                              ByteOrder.nativeOrder());
                // serializeToBytes returns the number of bytes written, and the view covers only
                // those bytes, not the whole buffer.
                final int keyBufferSize =
                    key.serializeToBytes(keyBuffer,
                                         (int)id);
                tuple.setBlobBuffer(
                    GROUPBY_KEY_FIELD_NAME,
                    ByteArrayView.makeView(keyBuffer.getBuffer(),
                                           0,
                                           keyBufferSize));
                tuple.setInt(_GROUPBY_SIZE_FIELD_NAME, keyBufferSize);

            } else {
                assert key == null : this;
                tuple.setNull(GROUPBY_KEY_FIELD_NAME);
                tuple.setInt(_GROUPBY_SIZE_FIELD_NAME, 0);
            }

            final ByteOrderedDataOutput valueBuffer =
                new ByteOrderedDataOutput(approxValueSizeBytes,
                                          ByteOrder.nativeOrder());
            final int valueBufferSize =
                value.serializeToBytes(valueBuffer,
                                       (int)id);

            tuple.setBlobBuffer(
                VALUE_FIELD_NAME,
                ByteArrayView.makeView(valueBuffer.getBuffer(),
                                       0,
                                       valueBufferSize));
            tuple.setInt(_VALUE_SIZE_FIELD_NAME, valueBufferSize);
            // This field holds the group size, that is the number of contributing values, not a
            // byte count.
            tuple.setInt(KEY_SIZE_FIELD_NAME, size);
            tuple.setLong(ID_FIELD_NAME, id);
            tuple.setBoolean(IS_NEW_GROUP_FIELD_NAME, isNewGroup);
            // The state is stored by ordinal. setValueFromSerialisedBlob and
            // mergeSerialisedBlobTuple read it back through CacheState.values(), which ties stored
            // blobs to the enum's declaration order.
            tuple.setInt(_ACCUMULATOR_STATE_ORDINAL, getCurrentCacheState().ordinal());

        } catch (StreamBaseException ex) {
            throw
                new RuntimeException("Error serialising blob tuple", ex);
        }

        return
            tuple;
    }


    @Override
    public String toString() {
        return "DynAggregateAccumulator [m_cacheState=" + m_cacheState +
            ", m_totalNumberOfValues=" + m_totalNumberOfValues +
            ", canOverflow=" + canOverflow() +
            ", canUnderflow=" + canUnderflow() +
            ", hasGroupBy=" + hasGroupBy() +
            ", cacheSize=" + getCacheSize() +
            ", m_currentKey=" + m_currentKey +
            ", m_lock=" + m_lock + "]";
    }
}
