package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Told of every change of the rows of a table.
 */
public interface TableDeltaListener {
    /**
     * @param oldValue the row before the change (null for an insert)
     * @param newValue the row after the change (null for a delete)
     */
    void notifyTableDelta(RuntimeTable table, DeltaStreamOperation operation, DataClassBase oldValue,
                          DataClassBase newValue) throws EvalException;
}
