/*
 * Buffers copies of input tuples and writes them to the database as JDBC batches instead of one
 * statement per tuple. Each input is copied into batchedData, and once the batch size is reached
 * execRetryLoop runs execute, which moves up to batchSize items into currentBatch under lock, adds
 * each to the prepared statement, executes and commits. Written items move to scratchSpace so
 * copyInput can reuse their objects. An optional background task flushes pending data when no
 * batch has been written within the batch timeout, shutdown flushes the rest, and errors go to the
 * error handler instead of being thrown.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.ModuleRunnable;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JdbcBatchUpdate extends JdbcUpdate {

    private final static Logger _LOGGER = LoggerFactory.getLogger(JdbcBatchUpdate.class);

    private final BatchBGExecutor batchExecutor;

    private final Object lock = new Object();

    private final Queue<DataClassBase> batchedData;

    private final Queue<DataClassBase> currentBatch;

    /**
     * Holds objects from written or dropped batches so later inputs can be copied into them
     * instead of cloned.
     */
    private final Queue<DataClassBase> scratchSpace; //Free elements in currentBatch go here.

    public JdbcBatchUpdate(RuntimeEnv runtimeEnv, ParallelModule parallelModule, String sql, DataSourceInfo dataSourceInfo,
            boolean useCallableStatements, boolean usePrepareCall, String originalDataSourceEncoding, int queryTimeoutMs)
      throws StreamBaseException
    {
        super(runtimeEnv, parallelModule, sql, dataSourceInfo, useCallableStatements,
                usePrepareCall, originalDataSourceEncoding, queryTimeoutMs);
        int batchSize = dataSourceInfo.getBatchSize();
        _LOGGER.debug("Batch size: {}", batchSize);
        batchedData = new LinkedBlockingQueue<DataClassBase>();
        // The fixed capacity matches the batch size, and the fill loop in execute stops at that
        // size, so adds to this queue never exceed it.
        currentBatch = new ArrayBlockingQueue<DataClassBase>(batchSize);
        scratchSpace = new LinkedBlockingQueue<DataClassBase>();
        // A batch timeout of zero or less disables the background flush, leaving only a full batch
        // or shutdown to trigger a write.
        if(getDataSourceInfo().getBatchTimeout() > 0) {
            batchExecutor = new BatchBGExecutor(parallelModule, getDataSourceInfo().getBatchTimeout());
        } else {
            batchExecutor = null;
        }
    }

    /**
     * Unlike the base run, this neither executes nor releases the connection per tuple, so outputs
     * are produced before the row has been written.
     */
    @Override
    public void run(DataClassBase input) throws EvalException {
        try {
            setStatementFromInput(input);
            produceOutputs(input);
        } catch (Exception ex) {
            throwEvalException(ex);
        }
    }

    @Override
    protected void setStatementFromInput(DataClassBase input) throws EvalException {
        // Null input adds nothing. Otherwise, with a batch size of 100, the 100th queued input
        // triggers a write of all 100 rows.
        if (input != null) {
            batchedData.add(copyInput(input));
            if(batchedData.size() >= getDataSourceInfo().getBatchSize()) {
                try {
                    execRetryLoop(null);
                } catch (Exception e) {
                    throwEvalException(e);
                }
            }
        }
    }

    @Override
    protected void execute() throws SQLException, StreamBaseException {
        int batchSize = getDataSourceInfo().getBatchSize();
        // The loop repeats until nothing is pending, so 250 queued items with a batch size of 100
        // are written as batches of 100, 100 and 50.
        do {
            synchronized(lock) {
                int index = 0;
                // If a previous attempt failed and is being retried, currentBatch still holds its
                // items, so they are sent again and only topped up from batchedData.
                while(!batchedData.isEmpty() && currentBatch.size() < batchSize) {
                    currentBatch.add(batchedData.poll());
                }
                for(DataClassBase dcb : currentBatch){
                    addBatchItem(dcb);
                    index++;
                }
                // Each batch is committed on its own, so a later failing batch does not undo
                // earlier ones.
                executeBatch();
                _LOGGER.debug("Wrote batch containing {} items for {}", index, this);
                if(batchExecutor != null) {
                    batchExecutor.wroteBatch();
                }
                freeBatchSpace();
            }
        } while(!batchedData.isEmpty());
    }

    /**
     * Execute Batch statement, and then commit the transaction.
     */
    protected void executeBatch() throws SQLException, StreamBaseException {

        getPreparedStatement().executeBatch();
        commit();
    }

    protected void addBatchItem(DataClassBase input) throws SQLException, StreamBaseException {

        callSetStatement(input);
        getPreparedStatement().addBatch();
    }

    /**
     * Moves data from currentBatch to scratchSpace, and clears currentBatch.
     */
    private void freeBatchSpace() {
        synchronized(lock) {
            scratchSpace.addAll(currentBatch);
            currentBatch.clear();
        }
    }

    @Override
    protected void throwExecException(Exception e) throws Exception {
        // Once a failure is final, the items of the failed batch leave currentBatch and their
        // objects are recycled, so they are not written again.
        freeBatchSpace();
        super.throwExecException(e);
    }

    @Override
    protected void initConnection(Connection conn) throws SQLException {
        super.initConnection(conn);
        // With auto-commit off, the base commit actually commits each executed batch.
        if(!getUseCallableStatements()) {
            // using prepared statement
            conn.setAutoCommit(false); // needed for batch execution
        }
    }

    @Override
    public void shutdown() {
        try {
            // Pending rows are flushed before the base shutdown closes the statement and
            // connection.
            execRetryLoop(null);
        } catch (Exception e) {
            _LOGGER.error("Shutdown failed for {}: {}", this, e.getMessage(), e);
        } finally {
            releaseConnection();
        }
        super.shutdown();
    }

    /* Errors are reported through the error handler instead of being thrown, since batched
    inputs are not tied to the tuple currently being processed. */
    @Override
    protected void throwEvalException(Exception e)
        throws EvalException
    {
        // As a result, failures during buffering or flushing do not propagate to the caller of
        // run.
        if(e instanceof EvalException) {
            callHandleError((EvalException)e);
        } else {
            callHandleError(new EvalException(e));
        }
    }

    /**
     * Copy the DCB, reusing a free DataClassBase from scratchSpace if one is available.
     *
     * @param dcb
     * @return copied dcb
     * @throws EvalException if cloning is not supported
     */
    private DataClassBase copyInput(DataClassBase dcb) throws EvalException {
        // A recycled object is overwritten with assignThis; a clone is made only when none is
        // free.
        DataClassBase ret = scratchSpace.poll();
        if(ret == null) {
            try {
                ret = dcb.clone();
            } catch (CloneNotSupportedException e) {
                throw new EvalException(e);
            }
        }
        else {
            ret.assignThis(dcb);
        }
        return ret;
    }

    private class BatchBGExecutor implements ModuleRunnable {

        private ParallelModule module;

        private long sleepTimeMS;

        private volatile long lastWriteTime = 0; // a timestamp (long: unix epoch time)

        public BatchBGExecutor(ParallelModule module, long sleepTimeMS) {
            this.sleepTimeMS = sleepTimeMS;
            this.module = module;
            lastWriteTime = System.currentTimeMillis();
            // The first check is scheduled one timeout after construction.
            module.schedule(Timestamp.msecs(0L, lastWriteTime + sleepTimeMS), this);
        }

        @Override
        public void run() throws EvalException {
            // Writes pending data only if no batch was written within the last sleepTimeMS.
            long delta = System.currentTimeMillis() - getLastWriteTime();
            _LOGGER.trace("BatchBGExecutor.run");

            long nextTime;
            // With a 1000 ms timeout and the last write 400 ms ago, delta is 400, so no flush
            // happens and the next check is scheduled 600 ms later, one full timeout after that
            // write.
            if (delta >= sleepTimeMS) {
                try {
                    _LOGGER.trace("Writing batch");
                    if(!batchedData.isEmpty()) {
                        execRetryLoop(null);
                    }
                } catch (Exception e) {
                    throwEvalException(e);
                } finally {
                    // Releasing here lets a pooled connection go back to the pool between timed
                    // flushes.
                    releaseConnection();
                }
                nextTime = System.currentTimeMillis() + sleepTimeMS;
            }
            else {
                nextTime = System.currentTimeMillis() + sleepTimeMS - delta;
            }
            module.schedule(Timestamp.msecs(0L, nextTime), this);
        }

        public synchronized void wroteBatch() {
            lastWriteTime = System.currentTimeMillis();
        }

        private synchronized long getLastWriteTime() {
            return lastWriteTime;
        }
    }
}
