/*
 * Builds an unlock operator on a lock set by reusing the lock expression's construction and
 * reporting a different operator kind.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.LockSet;

/** {@code UNLOCK lockset FROM stream ON key}: releases the lock each tuple's key holds. */
public class SSQLUnlockExpression extends SSQLLockExpression {

    public SSQLUnlockExpression(SSQLStream stream, LockSet lockSet) throws StreamBaseException {
        super(stream, lockSet);
    }

    @Override
    protected String getKind() {
        return "unlock";
    }
}
