package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.qt.gen.PlannableTable;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.DeadlockNode;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.io.Reader;
import java.util.List;

/**
 *  Interface into the internals of a runtime table.
 */
public interface RuntimeTable {

    /**
     * The plannable view the query planner works from.
     */
    public PlannableTable getPlannableTable() throws StreamBaseException;
    public boolean isValid();

    /**
     * Handle for the current row's values.
     */
    public TupleHandle getTupleHandle();
    /** Get the tuple handle for old values that can be joined on with the current values in triggers */
    public TupleHandle getOldTupleHandle();
    public Schema getVisibleSchema();
    public Schema getHiddenSchema();

    public boolean isConcrete();

    public Path getPath();

    /** Get the outermost module in which this table has been resolved. */
    public com.melnodor.sb.runtime.Module getContainingModule();

    /** Return true if the table is read-only and cannot be modified. */
    public boolean isReadOnly();

    public String getDescription();

    public boolean isShared();

    public boolean isDeltaStreamEnabled();

    public String getDataLocation();

    /** Get the physical storage method of the table.
     *  This is a better method than {@link #isShared()} for storage
     *  method as it accounts for additional storage types.
     */
    public StorageMethod getStorageMethod();

    /** Whether to truncate the table upon engine startup. */
    public boolean truncateOnStartup();

    public boolean isDataDistributed();

    public String getDataDistributionPolicy();

    /** Return the java name of the data mapper for this table.
     *
     *  @return The full class name of the data mapper.
     */
    public String getDataMapperType();

    /**
     * RuntimePlannableTable treats the first index in this list as the primary index and builds
     * its own index list in the same order.
     */
    public List<? extends RuntimeIndex> getIndexes();

    /**
     * Fails with EvalException rather than returning null.
     */
    public RuntimeIndex getIndex(int i) throws EvalException;

    public DataClassBase createRow();
    public DataClassTupleBase createTupleAdapter();
    public void recycleRow(DataClassBase row);

    /** Return the number of rows in the runtime table.
     *
     *  @param quick If true, a quick but potentially inaccurate value of the
     *      number of rows will be returned, if such a value is available.  If
     *      quick is false, a potentially slow but accurate value of the current
     *      number of rows will be returned.
     */
    public int size(boolean quick);

    /**
     * Read cursors registered here are expected to be unregistered with the matching call when
     * done.
     */
    public void registerReadCursor(RuntimeCursor rc) throws EvalException;
    public void unregisterReadCursor(RuntimeCursor rc) throws EvalException;
    
    /**
     * Modify cursors are paired with the unregister calls below. The overload taking a
     * DeadlockNode names the node explicitly instead of leaving it to the cursor.
     */
    public void registerModifyCursor(RuntimeCursor rc) throws EvalException;
    public void unregisterModifyCursor(RuntimeCursor rc) throws EvalException;
    public void unregisterModifyCursor(RuntimeCursor rc, DeadlockNode dn) throws EvalException;

    /**
     * Row lookup and changes. They take the calling query's scope, or the row the change is made
     * against, and report failures as EvalException.
     */
    public DataClassBase getPrimary(DataClassBase query, QueryTypecheckInfo.QueryScope queryScope) throws EvalException;
    public DataClassBase delete(DataClassBase query, QueryTypecheckInfo.QueryScope queryScope) throws EvalException;
    public void deleteAll(QueryTypecheckInfo.QueryScope queryScope) throws EvalException;
    public void update(DataClassBase existingRow, DataClassBase updated) throws EvalException;
    public void insert(DataClassBase newRow, DataClassBase updated) throws EvalException;

    /** Given a compiled restriction, set up a cursor over the table to iterate over those rows which
     *  match the restriction.
     *
     *  @param queryScope The calling query's scope, which is used for notifying the querying thread of aborts
     *    and for managing query results after the query has been suspended.
     */
    public RuntimeCursor createEqualityCursor(int indexNum, QueryTypecheckInfo.QueryScope queryScope) throws EvalException;
    /**
     * Each cursor factory takes an index number, so the index must exist in getIndexes.
     */
    public RuntimeCursor createInCursor(int indexNum, QueryTypecheckInfo.QueryScope queryScope) throws EvalException;
    public RuntimeCursor createRangeCursor(int indexNum, Direction direction, QueryTypecheckInfo.QueryScope queryScope) throws EvalException;
    public RuntimeCursor createAllRowsCursor(int indexNum, Direction direction, QueryTypecheckInfo.QueryScope queryScope) throws EvalException;


    public void registerTableDeltaListener(TableDeltaListener listener);

    public void unregisterTableDeltaListener(TableDeltaListener listener);

    public void notifyDelete(DataClassBase row) throws EvalException;

    public CaptureManager getCaptureManager();

    public void flushLogs() throws EvalException;

    public void shutdown();

    public Tuple[] unsafeGetRows(int offset, int length);

    public void loadInitialData(Reader reader, 
                                QueryTypecheckInfo.PreloadFormat format, 
                                QueryTypecheckInfo.PreloadHeaderHandling header) 
                                                 throws StreamBaseException;
    
    /**
     * Opens a transaction for reading the table.
     */
    public ReadTransaction openReadTransaction();

    public long getTableModifyCount() throws EvalException;

    /**
     * Thrown when no valid table is found at a path; the message names that path.
     */
    public static class InvalidTableException extends EvalException {
        private static final long serialVersionUID = -3280851032474718493L;
        public InvalidTableException(Path path) {
            super(Msg.format("No valid table found at path {0}",path)); 
        }
    }
    
}
