/*
 * Carries, along with its message, the group key of the aggregate group that could no longer be
 * maintained incrementally and an approximate byte size of that key, so the catcher knows which
 * group to recompute.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * Thrown by an incremental aggregate over a table when removing a value leaves it without the
 * information to compute its result (e.g. the maximum was removed), so the aggregate must be
 * recomputed from the rows.
 */
public class UnderflowException extends EvalException {
    private static final long serialVersionUID = 1L;
    /**
     * The key is transient, so it is not written when the exception is serialized.
     */
    private final transient DataClassBase groupKey;
    private final int approximateKeySize;

    public UnderflowException(String message) {
        // The message-only form records no key and a key size of 0.
        this(null, message, 0);
    }

    /**
     * @param groupKey the group-by key of the group that underflowed, or null
     * @param approximateKeySize the approximate size of the key in bytes
     */
    public UnderflowException(DataClassBase groupKey, String message, int approximateKeySize) {
        super(message);
        this.groupKey = groupKey;
        this.approximateKeySize = approximateKeySize;
    }

    public DataClassBase getGroupKey() {
        return groupKey;
    }

    public int getApproximateKeySize() {
        return approximateKeySize;
    }
}
