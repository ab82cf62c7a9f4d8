/*
 * Implements the table operations shared by every storage. The public insert, update and delete
 * fill hidden fields and call the subclass's abstract *Impl storage methods. They then pass
 * through changed, which counts the modification and tells each registered listener. Indexes are
 * looked up by their position in indexes, where index 0 is the primary key. Cursors are registered
 * with a materialization manager made on first use. loadInitialData turns CSV, TSV or JSON text
 * into rows that go through the ordinary insert, so preloaded rows notify listeners like any other
 * rows.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.ConcreteQueryTable;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Path;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The base of the tables a running module holds (on the heap or in transactional memory).
 * It keeps the table's description, its indexes (the first being the primary key), the
 * listeners told of row changes, and the materialization manager that keeps open cursors
 * consistent while rows change. Subclasses store the rows ({@code *Impl} methods).
 */
public abstract class RuntimeTableImpl<T extends RuntimeIndex> implements RuntimeTable {
    /**
     * Filled by subclasses; an index's position is its number, so getIndex(0) and getPrimaryIndex
     * both read the first entry.
     */
    protected final List<T> indexes = new ArrayList<T>();

    private final com.melnodor.sb.runtime.Module containingModule;
    private final Path path;
    private final StorageMethod storageMethod;
    private final Schema hiddenSchema;
    private final Schema visibleSchema;
    private final boolean truncateOnStartUp;
    private final String description;
    private final boolean shared;
    private final String dataLocation;
    private final boolean dataDistributed;
    private final String dataDistributionPolicy;
    private final String dataMapperType;
    private final boolean readOnly;
    private final TupleHandle tupleHandle;
    private final TupleHandle oldTupleHandle;
    /**
     * Copy-on-write, so changed iterates over a snapshot: a listener added or removed during
     * notification takes effect from the next change, and registering needs no lock.
     */
    private final List<TableDeltaListener> listeners = new CopyOnWriteArrayList<TableDeltaListener>();
    /**
     * Raised once per reported change and once per deleteAll; getTableModifyCount reads it.
     */
    private final AtomicLong modifyCount = new AtomicLong();
    /**
     * Created on first use by getMaterializationManager, under the table's monitor.
     */
    private MaterializationManager matMan;
    private PlannableTable plannableTable;

    public RuntimeTableImpl(com.melnodor.sb.runtime.Module containingModule, Path path, StorageMethod storageMethod,
                            Schema hiddenSchema, Schema visibleSchema, boolean truncateOnStartUp, String description,
                            boolean isShared, String dataLocation, boolean isDataDistributed,
                            String dataDistributionPolicy, String dataMapperType, boolean readOnly) {
        this.containingModule = containingModule;
        this.path = path;
        this.storageMethod = storageMethod;
        this.hiddenSchema = hiddenSchema;
        this.visibleSchema = visibleSchema;
        this.truncateOnStartUp = truncateOnStartUp;
        this.description = description;
        this.shared = isShared;
        this.dataLocation = dataLocation;
        this.dataDistributed = isDataDistributed;
        this.dataDistributionPolicy = dataDistributionPolicy;
        this.dataMapperType = dataMapperType;
        this.readOnly = readOnly;
        // Both handles are named after the table path: one for the current row, and one, prefixed
        // Old, for the replaced row.
        this.tupleHandle = new TupleHandle("Table_" + path);
        this.oldTupleHandle = new TupleHandle("OldTable_" + path);
    }

    // ---- storage, implemented by subclasses ---------------------------------------------------

    /** @return the row whose primary key equals pkey's, or null */
    protected abstract DataClassBase getPrimaryImpl(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope)
        throws EvalException;

    /** Stores a row (whose primary key is not in the table). */
    protected abstract void insertImpl(DataClassBase row) throws EvalException;

    /** Removes and returns the row with pkey's primary key, or null. */
    protected abstract DataClassBase deleteImpl(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope)
        throws EvalException;

    protected abstract void deleteAllImpl(QueryTypecheckInfo.QueryScope queryScope) throws EvalException;

    /** Releases the rows when the table shuts down. */
    public abstract void shutdownCleanup() throws EvalException;

    /** @return the manager of this table's open cursors (made once) */
    protected MaterializationManager matManImpl() {
        // Subclasses override this to supply another manager; it is called at most once, from
        // getMaterializationManager.
        return new SynchronizedMaterializationManager(this);
    }

    /** Fills the hidden fields of a row (values of index expressions, metadata) before it is stored. */
    protected void fillHiddenFields(DataClassBase row) throws EvalException {
    }

    protected final synchronized MaterializationManager getMaterializationManager() {
        // The method is synchronized, so two threads racing for the first cursor registration
        // still get one manager.
        if (matMan == null) {
            matMan = matManImpl();
        }
        return matMan;
    }

    // ---- description ------------------------------------------------------------------------

    public PlannableTable getPlannableTable() throws StreamBaseException {
        // Built on the first call and kept for later calls.
        if (plannableTable == null) {
            plannableTable = new RuntimePlannableTable(this);
        }
        return plannableTable;
    }

    public boolean isValid() {
        // Validity comes from the manager, so asking creates the manager if no cursor has done so
        // yet.
        return getMaterializationManager().isValid();
    }

    public TupleHandle getTupleHandle() {
        return tupleHandle;
    }

    public TupleHandle getOldTupleHandle() {
        return oldTupleHandle;
    }

    public Schema getVisibleSchema() {
        return visibleSchema;
    }

    public Schema getHiddenSchema() {
        return hiddenSchema;
    }

    public boolean isConcrete() {
        return true;
    }

    public Path getPath() {
        return path;
    }

    public com.melnodor.sb.runtime.Module getContainingModule() {
        return containingModule;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public String getDescription() {
        return description;
    }

    public boolean isShared() {
        return shared;
    }

    public boolean isDeltaStreamEnabled() {
        // True as soon as one listener is registered, and false again once the last one is
        // removed.
        return !listeners.isEmpty();
    }

    public String getDataLocation() {
        return dataLocation;
    }

    public StorageMethod getStorageMethod() {
        return storageMethod;
    }

    public boolean truncateOnStartup() {
        return truncateOnStartUp;
    }

    public boolean isDataDistributed() {
        return dataDistributed;
    }

    public String getDataDistributionPolicy() {
        return dataDistributionPolicy;
    }

    public String getDataMapperType() {
        return dataMapperType;
    }

    public List<? extends RuntimeIndex> getIndexes() {
        return indexes;
    }

    public T getIndex(int i) {
        return indexes.get(i);
    }

    public T getPrimaryIndex() {
        // The primary index is always the first; with no indexes this throws
        // IndexOutOfBoundsException.
        return indexes.get(0);
    }

    public void recycleRow(DataClassBase row) {
    }

    public CaptureManager getCaptureManager() {
        // Tables outside any module have no capture manager.
        return containingModule == null ? null : containingModule.getCaptureManager();
    }

    public long getTableModifyCount() {
        return modifyCount.get();
    }

    /**
     * @return whether the current thread holds the lock under which the table is modified: the
     *         lock of the parallel region the containing module runs in (always true for a table
     *         outside any module)
     */
    public boolean isLocked() {
        // No module means there is no parallel region to lock, and a module without a parallel
        // root is treated the same way.
        if (containingModule == null) {
            return true;
        }
        com.melnodor.sb.runtime.ParallelModule root = containingModule.getParallelRoot();
        return root == null || root.getLock().isHeldByCurrentThread();
    }

    public ReadTransaction openReadTransaction() {
        // Null means no read transaction is needed, as the ReadTransaction contract allows.
        return null;
    }

    public void flushLogs() throws EvalException {
    }

    // ---- cursors ----------------------------------------------------------------------------

    public void registerReadCursor(RuntimeCursor rc) throws EvalException {
        // Binding comes first, so the cursor has already been reset for this thread when the
        // manager registers it.
        bindLockCursor(rc);
        getMaterializationManager().registerReadCursor(rc);
    }

    /**
     * A cursor that reads no table (the lock cursor of a TableAccessor, made once and used by
     * whatever thread calls it) is reset first, which ties it to the calling thread's deadlock node.
     */
    private static void bindLockCursor(RuntimeCursor rc) throws EvalException {
        if (rc.getConcreteRuntimeTable() == null) {
            rc.reset();
        }
    }

    public void unregisterReadCursor(RuntimeCursor rc) throws EvalException {
        getMaterializationManager().unregisterReadCursor(rc);
    }

    public void registerModifyCursor(RuntimeCursor rc) throws EvalException {
        bindLockCursor(rc);
        getMaterializationManager().registerModifyCursor(rc);
    }

    public void unregisterModifyCursor(RuntimeCursor rc) throws EvalException {
        getMaterializationManager().unregisterModifyCursor(rc);
    }

    public void unregisterModifyCursor(RuntimeCursor rc, DeadlockNode dn) throws EvalException {
        getMaterializationManager().unregisterModifyCursor(rc);
    }

    public RuntimeCursor createEqualityCursor(int indexNum, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        // Looks the index up by number and asks it for a scoped cursor; a number past the last
        // index throws from the list.
        return getIndex(indexNum).createEqualityCursor(queryScope);
    }

    public RuntimeCursor createInCursor(int indexNum, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        return getIndex(indexNum).createInCursor(queryScope);
    }

    public RuntimeCursor createRangeCursor(int indexNum, Direction direction, QueryTypecheckInfo.QueryScope queryScope)
            throws EvalException {
        return getIndex(indexNum).createRangeCursor(direction, queryScope);
    }

    public RuntimeCursor createAllRowsCursor(int indexNum, Direction direction, QueryTypecheckInfo.QueryScope queryScope)
            throws EvalException {
        return getIndex(indexNum).createAllRowsCursor(direction, queryScope);
    }

    // ---- reading and writing rows -------------------------------------------------------------
    // (a read-only table, e.g. a materialized window's, is written by its own operator only: the
    // query typechecker and the table accessor refuse other writes)

    private void changed(DeltaStreamOperation op, DataClassBase oldValue, DataClassBase newValue) throws EvalException {
        // The count rises before the listeners run, so a listener that reads getTableModifyCount
        // already sees this change.
        modifyCount.incrementAndGet();
        for (TableDeltaListener l : listeners) {
            // Listeners run in registration order on the calling thread. An exception from one
            // stops the rest and reaches the caller, with the row already stored.
            l.notifyTableDelta(this, op, oldValue, newValue);
        }
    }

    public DataClassBase getPrimary(DataClassBase query, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        return getPrimaryImpl(query, queryScope);
    }

    /**
     * Stores newRow. When oldRow is given (or a row with newRow's primary key exists) that row is
     * replaced and listeners see an UPDATE, otherwise an INSERT.
     */
    public void insert(DataClassBase oldRow, DataClassBase newRow) throws EvalException {
        // Hidden fields are filled before the lookup and the store, so the stored row is complete.
        fillHiddenFields(newRow);
        // Example: newRow has primary key 7 and oldRow is null. If key 7 is stored, that row is
        // found, deleted and reported as the old value of an UPDATE; otherwise the change is an
        // INSERT with no old value.
        DataClassBase old = oldRow != null ? oldRow : getPrimaryImpl(newRow, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
        if (old != null) {
            deleteImpl(old, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
        }
        insertImpl(newRow);
        changed(old != null ? DeltaStreamOperation.UPDATE : DeltaStreamOperation.INSERT, old, newRow);
    }

    /** Replaces existingRow by updated (which may have another primary key). */
    public void update(DataClassBase existingRow, DataClassBase updated) throws EvalException {
        // The existing row is removed first, so an unchanged primary key does not clash with
        // itself in the lookup below.
        DataClassBase old = deleteImpl(existingRow, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
        fillHiddenFields(updated);
        // A different row that already holds updated's primary key is removed and reported as a
        // DELETE before the UPDATE. For example, moving the row with key 1 to key 2 while key 2
        // exists gives DELETE(row 2), then UPDATE(row 1, updated).
        DataClassBase clash = getPrimaryImpl(updated, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
        if (clash != null) {
            deleteImpl(clash, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
            notifyDelete(clash);
        }
        insertImpl(updated);
        // When deleteImpl returned nothing, existingRow itself is reported as the old value.
        changed(DeltaStreamOperation.UPDATE, old != null ? old : existingRow, updated);
    }

    public DataClassBase delete(DataClassBase query, QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        DataClassBase row = deleteImpl(query, queryScope);
        // A query that matches no row changes nothing and reports nothing, leaving the count as it
        // was.
        if (row != null) {
            changed(DeltaStreamOperation.DELETE, row, null);
        }
        return row;
    }

    public void deleteAll(QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
        // All rows go in one call, and the count rises once however many rows were removed.
        deleteAllImpl(queryScope);
        modifyCount.incrementAndGet();
    }

    /** Tells the listeners (and the modification count) that oldValue was replaced by newValue. */
    protected void notifyUpdate(DataClassBase oldValue, DataClassBase newValue) throws EvalException {
        // For subclasses that change rows themselves and must still report the change; it does
        // what insert and update do after storing.
        changed(DeltaStreamOperation.UPDATE, oldValue, newValue);
    }

    /** Tells the listeners (and the modification count) that row was inserted. */
    protected void notifyInsert(DataClassBase row) throws EvalException {
        changed(DeltaStreamOperation.INSERT, null, row);
    }

    public void notifyDelete(DataClassBase row) throws EvalException {
        // Public, unlike the other notify methods; update also uses it for a row displaced by a
        // primary key clash.
        changed(DeltaStreamOperation.DELETE, row, null);
    }

    public void registerTableDeltaListener(TableDeltaListener listener) {
        listeners.add(listener);
    }

    public void unregisterTableDeltaListener(TableDeltaListener listener) {
        listeners.remove(listener);
    }

    protected List<TableDeltaListener> getTableDeltaListeners() {
        return listeners;
    }

    public void shutdown() {
        // The manager shuts down before the rows are released. A failure to release them is logged
        // as a warning, so an EvalException never leaves shutdown.
        getMaterializationManager().shutdown();
        try {
            shutdownCleanup();
        } catch (EvalException e) {
            com.melnodor.sb.util.Msg.warn("Shutting down table {0}: {1}", path, e.getMessage());
        }
    }

    /**
     * Loads rows given as text: CSV or TSV (one row per line, fields in the order of the visible
     * schema; the first line is skipped when the header is to be ignored) or JSON (rows as
     * objects or arrays, separated by commas, without an enclosing array).
     */
    public void loadInitialData(Reader reader, QueryTypecheckInfo.PreloadFormat format,
                                QueryTypecheckInfo.PreloadHeaderHandling header) throws StreamBaseException {
        BufferedReader in = new BufferedReader(reader);
        try {
            // JSON text is read whole, since one row may span several lines; text that is only
            // whitespace loads nothing.
            if (format == QueryTypecheckInfo.PreloadFormat.JSON) {
                StringBuilder sb = new StringBuilder();
                for (String line; (line = in.readLine()) != null;) {
                    sb.append(line).append('\n');
                }
                String text = sb.toString().trim();
                if (text.isEmpty()) {
                    return;
                }
                // the rows without an enclosing array, as the typecheck reads them
                for (com.melnodor.sb.Tuple t : TupleJSONUtil.getTuplesFromJSON(visibleSchema,
                        ConcreteQueryTable.fixupInitJson(text))) {
                    insertFrom(t);
                }
                return;
            }
            // CSV gets the default CSV format, and any other non-JSON format is read as
            // tab-separated.
            CSV.FormatInfo fi = format == QueryTypecheckInfo.PreloadFormat.CSV ? CSV.DEFAULT_FORMAT : CSV.TAB_FORMAT_INFO;
            boolean skip = header == QueryTypecheckInfo.PreloadHeaderHandling.IGNORE;
            for (String line; (line = in.readLine()) != null;) {
                // Only the very first line is dropped, blank or not, and the flag is cleared at
                // once.
                if (skip) {
                    skip = false;
                    continue;
                }
                // Blank lines are skipped anywhere after the header.
                if (line.trim().isEmpty()) {
                    continue;
                }
                DataClassTupleBase row = createTupleAdapter();
                row.setDataClass(createRow());
                // The fields are parsed straight into the new row through its tuple adapter.
                CSV.readCSVLine(line, fi, row);
                // Loaded with no old row, so a later line with the same primary key replaces an
                // earlier one and is reported as an UPDATE.
                insert(null, row.getDataClass());
            }
        } catch (IOException e) {
            // Read errors become a StreamBaseException that names the table path.
            throw new StreamBaseException("Reading initial data of table " + path + ": " + e.getMessage(), e);
        }
    }

    private void insertFrom(com.melnodor.sb.Tuple t) throws StreamBaseException {
        // Copies the visible fields by position; the tuple was parsed against visibleSchema, so
        // the positions match. Hidden fields are left to insert's fillHiddenFields.
        DataClassTupleBase row = createTupleAdapter();
        row.setDataClass(createRow());
        for (int i = 0; i < visibleSchema.getFieldCount(); i++) {
            row.setField(i, t.getField(i));
        }
        insert(null, row.getDataClass());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + path + "]";
    }
}
