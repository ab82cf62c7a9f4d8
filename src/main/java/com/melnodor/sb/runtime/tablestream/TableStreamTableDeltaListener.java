/*
 * Forwards a table's row changes to one subscriber. notifyTableDelta picks the affected row and
 * filters it through the subscriber's FSPredicate. It maps the operation to a transfer-control
 * code, then wraps the row in the shared outTuple and sends it to that single subscription.
 * shutDown stops further sends and releases the predicate's reference.
 */
package com.melnodor.sb.runtime.tablestream;

import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.DeltaStreamOperation;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.qt.runtime.TableDeltaListener;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.filtersub.FSPredicate;
import com.melnodor.sb.sbd.OutputQueue;

/**
 * Sends the changes of a table to one subscriber of the table's stream (after its snapshot):
 * each inserted, updated or deleted row that passes the subscriber's predicate, marked with the
 * kind of change.
 */
public class TableStreamTableDeltaListener implements TableDeltaListener {
    private final TableOutputQueue queue;
    private final OutputQueue.Subscription subscription;
    private final FSPredicate predicate;
    /**
     * One output tuple reused for every change, so it is locked while it is filled and sent.
     */
    private final DataClassTupleBase outTuple;
    /**
     * Volatile so a shutDown on another thread is seen by the next notification.
     */
    private volatile boolean shutDown;

    public TableStreamTableDeltaListener(TableOutputQueue queue, OutputQueue.Subscription subscription,
                                         FSPredicate predicate, DataClassTupleBase outTuple) {
        this.queue = queue;
        this.subscription = subscription;
        this.predicate = predicate;
        this.outTuple = outTuple;
    }

    public void notifyTableDelta(RuntimeTable table, DeltaStreamOperation operation, DataClassBase oldValue,
                                 DataClassBase newValue) throws EvalException {
        if (shutDown) {
            return;
        }
        // A deletion reports the row as it was (oldValue); inserts and updates report the row as
        // it is now (newValue).
        DataClassBase row = operation == DeltaStreamOperation.DELETE ? oldValue : newValue;
        if (row == null) {
            // A change without a row to report is skipped.
            return;
        }
        // With no predicate every row is sent. With one, the row must evaluate to true.
        if (predicate != null && !predicate.evaluate(row)) {
            return;
        }
        int control;
        switch (operation) {
        case INSERT:
            control = TableOutputQueue.TRANSFERCONTROL_INSERT;
            break;
        case UPDATE:
            control = TableOutputQueue.TRANSFERCONTROL_UPDATE;
            break;
        // DELETE and any other operation value both map to the delete code.
        default:
            control = TableOutputQueue.TRANSFERCONTROL_DELETE;
            break;
        }
        try {
            // Locking the shared outTuple keeps concurrent notifications from mixing one row's
            // fields with another's.
            synchronized (outTuple) {
                // Each change gets a fresh adapter from the table, set to wrap the row.
                DataClassTupleBase rowTuple = table.createTupleAdapter();
                rowTuple.setDataClass(row);
                outTuple.setInt(TableOutputQueue.TRANSFER_CONTROL_FIELD, control);
                outTuple.setTuple(TableOutputQueue.CONTAINED_DATA_FIELD, rowTuple);
                queue.sendToOneSubscription(subscription, outTuple);
            }
        } catch (com.melnodor.sb.TupleException e) {
            // TupleException from filling or sending is rethrown as an EvalException.
            throw new EvalException(e);
        }
    }

    /** Stops sending; the listener is being removed. */
    public void shutDown() {
        // The flag is set first, so notifications that arrive after it return before using the
        // predicate being deleted.
        shutDown = true;
        if (predicate != null) {
            // Releases this subscriber's reference on the shared predicate implementation.
            predicate.delete();
        }
    }
}
