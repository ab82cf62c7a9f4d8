/*
 * Wrapper base for owner-kept values that, unlike its parent, refuses to be built without an owner
 * path.
 */
package com.melnodor.sb.dataclass;

/**
 * Base class of the managed data class wrappers: wrappers whose value is kept with the
 * transactional state of its owner (path and partition). Their constructors always take the owner's
 * path and partition.
 */
public abstract class ManagedDataClassWrapperBase extends DataClassWrapperBase {

    protected ManagedDataClassWrapperBase(String path, String partition) {
        super(path, partition);
        // The check can only run after super, so the fields are already set when it throws;
        // partition may still be null.
        if (path == null) {
            throw new IllegalArgumentException("a managed data class needs the path of its owner");
        }
    }
}
