/*
 * Distinguishes inserted, updated and deleted rows; RuntimeTableImpl.changed passes one per
 * change.
 */
package com.melnodor.sb.qt.runtime;

/**
 * The kind of change of a table row, as reported to {@link TableDeltaListener}s and on a
 * table's delta stream.
 */
public enum DeltaStreamOperation {
    INSERT,
    UPDATE,
    DELETE
}
