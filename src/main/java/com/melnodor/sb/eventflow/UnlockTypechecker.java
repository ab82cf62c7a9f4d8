/*
 * Reuses the lock operator's typechecking unchanged, except that the isUnlock hook returns true.
 */
package com.melnodor.sb.eventflow;

/**
 * Typechecker for the unlock operator: the same parameters as the lock operator (lockset and
 * key.N), releasing the key's lock instead of taking it.
 */
@TypeChecker("unlock")
public class UnlockTypechecker extends LockTypechecker {

    @Override
    protected boolean isUnlock() {
        return true;
    }
}
