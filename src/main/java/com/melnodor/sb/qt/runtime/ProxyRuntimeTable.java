/*
 * A placeholder runtime table that stands in for another table, found by path through the
 * containing module and resolved lazily on first use. It forwards data, cursor and several
 * metadata calls to that target. Resolution looks up sourcePath, checks the target's schemas and
 * storage method, installs the target, and walks on through chains of proxies. A set of visited
 * proxies detects loops; a loop shuts this proxy down, clears its target and throws. Rows and
 * tuple adapters come from a factory built on this proxy's own schemas. Delta listeners are held
 * locally and fed by one internal listener registered on the current target, which is moved
 * whenever a new target is installed.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.DataClassTupleFactory;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.io.Reader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A Table that points to a real table. Used for placeholder tables.
 */
public class ProxyRuntimeTable implements RuntimeTable {

    /**
     * Absolute path of this proxy; it appears in error messages, log output and the tuple handle
     * names.
     */
    private final Path path;
    /**
     * Full path that resolveAndInstall looks up through containingModule; when it is null,
     * resolution throws instead of looking anything up.
     */
    private final Path sourcePath;
    private final Schema hiddenSchema;
    private final Schema visibleSchema;
    private final com.melnodor.sb.runtime.Module containingModule;
    /**
     * Built once in the constructor from this proxy's schemas, so createRow and createTupleAdapter
     * work even when no target is installed.
     */
    private final DataClassTupleFactory rowFactory;
    private final TupleHandle tupleHandle;
    private final TupleHandle oldTupleHandle;
    private final StorageMethod storageMethod;

    /**
     * The table this one points at. It must have schemas matching this one.
     */
    private RuntimeTable target = null;
    /**
     * Set true by installTarget and false by shutdown or a failed safeCheckAndResolve. It starts
     * false, so isValid() reports false until a target is installed.
     */
    private boolean isValid;
    /**
     * Copy-on-write, so the internal listener can iterate it while other threads add or remove
     * listeners.
     */
    final private List<TableDeltaListener> listeners = new CopyOnWriteArrayList<TableDeltaListener>();
    /**
     * The single listener registered on the target on behalf of every entry in listeners; it is
     * non-null only while it is registered with the current target.
     */
    private TableDeltaListener myListener = null;

    /**
     * Create a proxy table with the given containing module, path, and schemas.
     * Use the containing module to create Tuples.
     * 
     * @param path
     *            absolute path for new table
     * @param hiddenSchema
     *            hidden schema of the table
     * @param visibleSchema
     *            visible schema of the table
     * @param storageMethod
     *            storage method of the table
     * @param containingModule
     *            module supplying the type environment for the table
     * @param sourcePath
     *            path of the table this one points at
     */
    public ProxyRuntimeTable(Path path, Schema hiddenSchema,
            Schema visibleSchema, StorageMethod storageMethod,
            com.melnodor.sb.runtime.Module containingModule, Path sourcePath) {
        assert containingModule != null;
        this.path = path;
        this.hiddenSchema = hiddenSchema;
        this.storageMethod = storageMethod;
        this.containingModule = containingModule;
        // getCaptureManager reads containingModule, which is why that field is assigned before
        // this call.
        this.rowFactory = DataClassFactories.getTupleFactory(visibleSchema,
                hiddenSchema, containingModule.getEnv(), getCaptureManager());
        // Taken from a tuple made by the factory rather than from the argument, so it matches what
        // createTupleAdapter produces.
        this.visibleSchema = rowFactory.newDataClassTuple().getSchema();
        // Both handle names join the two paths: for proxy /a/p and source /a/t they are
        // "ProxyRuntimeTable:/a/p->/a/t" and the same name with ":old" appended.
        this.tupleHandle = new TupleHandle("ProxyRuntimeTable:" + path + "->"
                + sourcePath);
        this.oldTupleHandle = new TupleHandle("ProxyRuntimeTable:" + path
                + "->" + sourcePath + ":old");
        this.sourcePath = sourcePath;
    }

    protected List<TableDeltaListener> getListeners() {
        return listeners;
    }

    @Override
    public String getDescription() {
        // These metadata getters do not attempt resolution; with no installed target they answer
        // an empty string or false.
        if (target == null) {
            return "";
        }
        return target.getDescription();
    }

    @Override
    public boolean isShared() {
        if (target == null) {
            return false;
        }
        return target.isShared();
    }

    @Override
    public boolean isDeltaStreamEnabled() {
        if (target == null) {
            return false;
        }
        return target.isDeltaStreamEnabled();
    }

    @Override
    public String getDataLocation() {
        if (target == null) {
            return "";
        }
        return target.getDataLocation();
    }

    @Override
    public StorageMethod getStorageMethod() {
        // Returns the constructor's value, not the target's; checkValidTarget compares the two.
        return storageMethod;
    }

    @Override
    public boolean truncateOnStartup() {
        if (target == null) {
            return false;
        }
        return target.truncateOnStartup();
    }

    @Override
    public boolean isDataDistributed() {
        if (target == null) {
            return false;
        }
        return target.isDataDistributed();
    }

    @Override
    public String getDataDistributionPolicy() {
        if (target == null) {
            return "";
        }
        return target.getDataDistributionPolicy();
    }

    @Override
    public String getDataMapperType() {
        if (target == null) {
            return "";
        }
        return target.getDataMapperType();
    }

    /**
     * Called by resolveAndInstall before installTarget. Schemas are compared with sameFieldsAs.
     * The storage rule runs one way: a transactional-memory proxy needs a transactional-memory
     * target, while a proxy with any other method accepts any target.
     */
    void checkValidTarget(RuntimeTable t) throws EvalException {
        // referenceLoopDetected always throws, so the schema checks run only when t is another
        // table.
        if (t == this) {
            referenceLoopDetected();
        }
        if (!t.getVisibleSchema().sameFieldsAs(getVisibleSchema())) {
            throw new EvalException(Msg.format("Placeholder table {0} with "
                    + "visible schema {1} could not connect to "
                    + "table {2} with schema {3} because of a schema mismatch.",
                    path, getVisibleSchema().toHumanString(),
                    t.getPath(), t.getVisibleSchema().toHumanString()));
        }
        if (!t.getHiddenSchema().sameFieldsAs(getHiddenSchema())) {
            throw new EvalException(Msg.format("Placeholder table {0} with "
                    + "hidden schema {1} could not connect to "
                    + "table {2} with schema {3} because of a schema mismatch.",
                    path, getHiddenSchema().toHumanString(),
                    t.getPath(), t.getHiddenSchema().toHumanString()));
        }
        if (getStorageMethod() == StorageMethod.TRANSACTIONAL_MEMORY && 
                t.getStorageMethod() != StorageMethod.TRANSACTIONAL_MEMORY) {
            throw new EvalException(Msg.format("Placeholder table {0} with "
                    + "storage type {1} could not connect to "
                    + "table {2} with storage type {3} because of a storage type mismatch.",
                    path, getStorageMethod(),
                    t.getPath(), t.getStorageMethod()));
        }
    }

    /**
     * Resolves only when the current chain is not valid, using a fresh visited set each time;
     * isTargetValid may itself throw when it meets a loop.
     */
    private void checkAndResolveTable() throws EvalException {
        if (!isTargetValid()) {
            safelyResolveTable(new HashSet<ProxyRuntimeTable>());
        }
    }

    /**
     * For callers that cannot throw EvalException. A failed resolution only clears isValid and
     * leaves target as it was, so these callers then test target for null.
     */
    private void safeCheckAndResolve() {
        try {
            checkAndResolveTable();
        } catch (EvalException e) {
            isValid = false;
        }
    }

    /**
     * Resolve this table and every proxy along its target chain, failing if a
     * reference loop is detected.
     * 
     * @param chain proxies already visited
     */
    private synchronized void safelyResolveTable(
            Set<ProxyRuntimeTable> chain) throws EvalException {
        // add returns false when this proxy was already visited in this resolution. For A->B->A, A
        // and B are added, then adding A again fails.
        if (!chain.add(this)) {
            referenceLoopDetected();
        }
        // resolveAndInstall returns early when this link is already valid. A proxy target is then
        // resolved with the same set, so the whole chain is fixed or the loop is caught.
        resolveAndInstall();
        if (target instanceof ProxyRuntimeTable) {
            ((ProxyRuntimeTable) target).safelyResolveTable(chain);
        }
    }

    private void checkTable() throws EvalException {
        // The data operations below find the target on first use, as cursor registration does:
        // a primary-key lookup registers no cursor.
        checkAndResolveTable();
    }

    /**
     * Re-checks validity after taking the lock, because another thread may have installed a target
     * between the caller's check and now.
     */
    private synchronized void resolveAndInstall() throws EvalException {
        if (isTargetValid()) {
            return; // someone else fixed it
        }
        if (sourcePath == null) {
            throw new EvalException(Msg.format("Placeholder table at {0} is not configured with concrete table path.", path));
        }
        RuntimeTable t;
        try {
            // A failed lookup becomes an EvalException naming both paths, with the lookup
            // exception kept as its cause.
            t = containingModule.getTableByFullPath(sourcePath);
        } catch (StreamBaseException e) {
            throw new EvalException(Msg.format("Placeholder table {0} "
                    + "points to {1} which cannot be found", path, sourcePath),
                    e);
        }
        // A failing check throws before installation, so the previous target stays in place.
        checkValidTarget(t);
        installTarget(t);
    }

    @Override
    public DataClassBase getPrimary(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        // checkTable either resolves or throws, so target is non-null past this call.
        checkTable();
        return target.getPrimary(pkey, queryScope);
    }

    @Override
    public void deleteAll(QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        checkTable();
        target.deleteAll(queryScope);
    }

    @Override
    public void update(DataClassBase oldValue, DataClassBase newValue) throws EvalException {
        checkTable();
        target.update(oldValue, newValue);
    }

    @Override
    public void insert(DataClassBase oldValue, DataClassBase newValue) throws EvalException {
        checkTable();
        target.insert(oldValue, newValue);
    }

    @Override
    public void notifyDelete(DataClassBase oldValue) throws EvalException {
        checkTable();
        target.notifyDelete(oldValue);
    }

    @Override
    public DataClassBase delete(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        checkTable();
        return target.delete(pkey, queryScope);
    }

    @Override
    public DataClassTupleBase createTupleAdapter() {
        // Needs no target; the proxy's own factory builds the adapter.
        return rowFactory.newDataClassTuple();
    }

    @Override
    public long getTableModifyCount() throws EvalException {
        // Resolves before reading so the count is the target's; a resolution failure propagates as
        // EvalException.
        checkAndResolveTable();
        return target.getTableModifyCount();
    }

    @Override
    public Tuple[] unsafeGetRows(int startIndex, int count) {
        try {
            checkAndResolveTable();
        } catch (EvalException e) {
            // unsafeGetRows declares no checked exception, so a resolution failure is wrapped in a
            // RuntimeException.
            throw new RuntimeException(e);
        }
        return target.unsafeGetRows(startIndex, count);
    }

    @Override
    public void unregisterModifyCursor(RuntimeCursor rc) throws EvalException {
        // Unregistering never triggers resolution; with no valid target the cursor is only logged.
        if (isTargetValid()) {
            target.unregisterModifyCursor(rc);
        } else {
            Msg.warn("Table {0} unregistered a modify cursor without a valid target", this);
        }
    }

    @Override
    public void unregisterModifyCursor(RuntimeCursor rc, DeadlockNode dn) throws EvalException {
        if (isTargetValid()) {
            target.unregisterModifyCursor(rc, dn);
        } else {
            Msg.warn("Table {0} unregistered a modify cursor without a valid target", this);
        }
    }

    /**
     * Makes at most two attempts. When InvalidTableException is thrown, the internal listener is
     * detached from the target and target is cleared, so the next checkAndResolveTable looks the
     * path up again. Two failures in a row rethrow the last exception with target null. Other
     * EvalExceptions propagate at once.
     */
    private void resolveAndRegister(RuntimeCursor rc, boolean write)
            throws EvalException {
        InvalidTableException toThrow = null;
        int times = 0;
        while (times < 2) {
            try {
                checkAndResolveTable();
                if (write) {
                    target.registerModifyCursor(rc);
                } else {
                    target.registerReadCursor(rc);
                }
            } catch (InvalidTableException e) {
                // target invalidated from under us
                // fine, we'll leave it unregistered and re-register.
                if (myListener != null && target != null) {
                    target.unregisterTableDeltaListener(myListener);
                    myListener = null;
                }
                target = null;
                toThrow = e;
                times++;
                continue;
            }
            // Success discards any exception left by the first attempt.
            toThrow = null;
            return;
        }
        if (toThrow != null) {
            assert target == null;
            throw toThrow;
        }
    }

    @Override
    public void registerModifyCursor(RuntimeCursor rc) throws EvalException {
        resolveAndRegister(rc, true);
    }

    @Override
    public void unregisterReadCursor(RuntimeCursor rc) throws EvalException {
        if (isTargetValid()) {
            target.unregisterReadCursor(rc);
        } else {
            Msg.warn("Table {0} unregistered a read cursor without a valid target", this);
        }
    }

    @Override
    public void registerReadCursor(RuntimeCursor rc) throws EvalException {
        resolveAndRegister(rc, false);
    }

    @Override
    public Schema getVisibleSchema() {
        return visibleSchema;
    }

    @Override
    public Schema getHiddenSchema() {
        return hiddenSchema;
    }

    @Override
    public boolean isConcrete() {
        return false;
    }

    @Override
    public Path getPath() {
        return path;
    }

    @Override
    public com.melnodor.sb.runtime.Module getContainingModule() {
        return containingModule;
    }

    @Override
    public CaptureManager getCaptureManager() {
        // Delegates to the module; the constructor calls this before most fields are set, so it
        // must depend only on containingModule.
        return getContainingModule().getCaptureManager();
    }

    @Override
    public boolean isReadOnly() {
        // When no target can be reached, the proxy reports itself read-only.
        safeCheckAndResolve();
        if (target == null) {
            return true;
        }
        return target.isReadOnly();
    }

    @Override
    public RuntimeIndex getIndex(int indexNum) throws EvalException {
        checkAndResolveTable();
        // Resolution failures surface here as EvalException, which the cursor factory methods
        // below pass on.
        return target.getIndex(indexNum);
    }

    @Override
    public List<? extends RuntimeIndex> getIndexes() {
        safeCheckAndResolve();
        if (target == null) {
            // Returns null, not an empty list, when no target could be resolved.
            return null;
        }
        return target.getIndexes();
    }

    @Override
    public DataClassBase createRow() {
        return rowFactory.newDataClass();
    }

    @Override
    public int size(boolean slowAndAccurate) {
        // Only an accurate request triggers resolution; otherwise an unresolved or invalid target
        // reports size 0.
        if (slowAndAccurate) {
            safeCheckAndResolve();
        }
        if ((target != null) && (target.isValid())) {
            return target.size(slowAndAccurate);
        } else {
            return 0;
        }
    }

    @Override
    public void flushLogs() throws EvalException {
        safeCheckAndResolve();
        if (target != null) {
            // With no target, flushing does nothing rather than failing.
            target.flushLogs();
        }
    }

    @Override
    public void recycleRow(DataClassBase row) {
        safeCheckAndResolve();
        if (target != null) {
            target.recycleRow(row);
        }
    }

    @Override
    public void shutdown() {
        // Marks the proxy invalid but keeps target, so isValid() answers false until installTarget
        // runs again.
        isValid = false;
        if (myListener != null) {
            target.unregisterTableDeltaListener(myListener);
            myListener  = null;
        }
    }

    @Override
    public synchronized void registerTableDeltaListener(TableDeltaListener listener) {
        // The listener is kept even when resolution fails; updateTableDeltaListener attaches the
        // internal listener once a target exists, including on a later installTarget.
        safeCheckAndResolve();
        listeners.add(listener);
        updateTableDeltaListener();
    }

    private void updateTableDeltaListener() {
        // Registers at most one internal listener on the target, however many local listeners are
        // held.
        if (myListener == null && listeners.size() > 0 && target != null) {
            myListener = createTableDeltaListener();
            target.registerTableDeltaListener(myListener);
        }
    }

    /**
     * Protected hook that supplies the listener registered on the target.
     */
    protected TableDeltaListener createTableDeltaListener() {
        return new InternalDeltaStreamTableListener();
    }
    
    /** Propagates delta messages on. */
    private class InternalDeltaStreamTableListener implements TableDeltaListener {
        @Override
        public void notifyTableDelta(RuntimeTable table,
                DeltaStreamOperation operation, DataClassBase oldValue,
                DataClassBase newValue) throws EvalException {
            // The table argument comes unchanged from the target, so listeners see the target
            // table rather than this proxy.
            for (TableDeltaListener listener : listeners) {
                listener.notifyTableDelta(table, operation, oldValue, newValue);
            }
        }
    }

    @Override
    synchronized public void unregisterTableDeltaListener(TableDeltaListener listener) {
        listeners.remove(listener);
        // The internal listener is detached from the target only when the last local listener is
        // removed.
        if (listeners.size() == 0 && myListener != null) {
            target.unregisterTableDeltaListener(myListener);
            myListener = null;
        }
    }

    @Override
    public String toString() {
        return Msg.format("proxy: {0} to {1}", getPath(), Util.toString(target));
    }

    /**
     * Order matters: the internal listener is taken off the old target before switching, or the
     * old target would keep forwarding deltas. Listeners waiting in the list are then attached to
     * the new target.
     */
    protected synchronized void installTarget(RuntimeTable target) throws EvalException {
        assert target != null;
        Msg.debug("installing {0} in {1}", target.getPath(), getPath());
        if (myListener != null) {
            // listener must be unlisted before changing the target
            if (this.target != null) {
                this.target.unregisterTableDeltaListener(myListener);
            }
            myListener = null;
        }
        // Uses equals, stricter than the sameFieldsAs test in checkValidTarget, and runs only with
        // assertions enabled.
        assertCompatibleSchemas(target);
        this.target = target;
        this.isValid = true;
        updateTableDeltaListener();
    }

    public void assertCompatibleSchemas(RuntimeTable target) {
        assert getVisibleSchema().equals(target.getVisibleSchema());
    }

    public RuntimeTable getTarget() {
        return target;
    }

    @Override
    public PlannableTable getPlannableTable() throws StreamBaseException {
        safeCheckAndResolve();
        // isValid walks the whole chain, so planning needs a valid concrete table at its end.
        if (isValid()) {
            // The plannable table wraps this proxy, so planned queries still go through the
            // forwarding methods.
            return new RuntimePlannableTable(this);
        } else {
            throw new StreamBaseException(Msg.format("Table {0} is not connected to a concrete table and cannot plan queries.", getPath()));
        }
    }

    @Override
    public TupleHandle getTupleHandle() {
        return tupleHandle;
    }

    @Override
    public TupleHandle getOldTupleHandle() {
        return oldTupleHandle;
    }

    @Override
    public void loadInitialData(Reader reader, QueryTypecheckInfo.PreloadFormat format,
            QueryTypecheckInfo.PreloadHeaderHandling headerHandling) throws StreamBaseException {
        // A proxy holds no rows of its own, so preloading always fails.
        throw new UnsupportedOperationException("Initial data loading not supported by proxy tables");
    }
    
    /**
     * @return true if target is not null and not transistively self referencing
     * @throws EvalException 
     */
    private boolean isTargetValid() throws EvalException {
        // Unlike isValid(), a loop found here propagates as EvalException after
        // referenceLoopDetected has cleared target.
        if (target == null) {
            return false;
        }
        HashSet<ProxyRuntimeTable> hs = new HashSet<ProxyRuntimeTable>();
        return loopDetectingIsValid(hs);
    }

    @Override
    public boolean isValid() {
        // The local flag is checked first so an invalidated proxy answers without walking the
        // chain; a loop is reported as false.
        if ((!isValid) || (target == null)) {
            return false; // any level of proxy asked, answer is no
        }
        try {
            return loopDetectingIsValid(new HashSet<ProxyRuntimeTable>());
        } catch (EvalException e) {
            return false;
        }
    }


    /**
     * Each proxy on the chain is added to the set; the first concrete table answers through its
     * own isValid, and any invalid proxy along the way makes the whole chain false.
     */
    private boolean loopDetectingIsValid(HashSet<ProxyRuntimeTable> set) throws EvalException {
        if (!set.add(this)) {
            referenceLoopDetected();
        }
        if ((!isValid) || (target == null)) {
            return false;
        }
        if (target instanceof ProxyRuntimeTable) {
            return ((ProxyRuntimeTable) target).loopDetectingIsValid(set);
        } else {
            return target.isValid();
        }
    }

    /**
     * Inform that a reference loop is invalid. Invalidate this and
     * throw an exception.
     * @throws EvalException always
     */
    private void referenceLoopDetected() throws EvalException {
        // shutdown runs before target is cleared because it needs target to detach the internal
        // listener.
        shutdown(); // disable any listeners now
        target = null; // ripcord the target from the table.
        throw new EvalException(Msg.format("ProxyTable {0} attempting to create a reference loop.", getPath()));
    }

    @Override
    public ReadTransaction openReadTransaction() {
        // The caller must ensure validity; it is checked only by assertion and no resolution
        // happens here.
        assert isValid();
        return target.openReadTransaction();
    }

    @Override
    public RuntimeCursor createEqualityCursor(int indexNum, QueryTypecheckInfo.QueryScope queryScope)
            throws EvalException {
        // getIndex resolves the target first, so the cursor comes from the target's own index.
        return getIndex(indexNum).createEqualityCursor(queryScope);
    }

    @Override
    public RuntimeCursor createInCursor(int indexNum, QueryTypecheckInfo.QueryScope queryScope)
            throws EvalException {
        return getIndex(indexNum).createInCursor(queryScope);
    }

    @Override
    public RuntimeCursor createRangeCursor(int indexNum, Direction dir, QueryTypecheckInfo.QueryScope queryScope)
            throws EvalException {
        return getIndex(indexNum).createRangeCursor(dir, queryScope);
    }

    @Override
    public RuntimeCursor createAllRowsCursor(int indexNum, Direction dir,
            QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        return getIndex(indexNum).createAllRowsCursor(dir, queryScope);
    }

}
