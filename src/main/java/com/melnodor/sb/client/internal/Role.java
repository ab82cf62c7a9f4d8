/*
 * Roles form a fixed ladder in which each constant lists every role it includes, directly or
 * through another. hasRole can therefore do one flat scan with no recursion.
 */
package com.melnodor.sb.client.internal;

/**
 * Roles a user may hold in the sbd password file (user:md5:Role,Role). Each role holds itself and
 * the roles listed as included: SBAdmin can do everything, SBUser can enqueue, dequeue and read.
 */
public enum Role {
    SBEnqueue,
    SBDequeue,
    SBUser(SBEnqueue, SBDequeue),
    SBDeveloper(SBUser, SBEnqueue, SBDequeue),
    /**
     * A constant can only name constants declared above it, because enum constants are built in
     * order. A later one would still be null when read here.
     */
    SBAdmin(SBDeveloper, SBUser, SBEnqueue, SBDequeue);

    /** An array: an EnumSet of the enum can't be made while its constants are being created. */
    private final Role[] included;

    private Role(Role... included) {
        this.included = included;
    }

    /**
     * @param required the role a command needs
     * @return true if this role is the required one or includes it
     */
    public boolean hasRole(Role required) {
        if (required == this) {
            return true;
        }
        // Nothing is followed transitively, so each list must be complete: SBAdmin names SBEnqueue
        // itself rather than relying on SBUser.
        for (Role r : included) {
            if (r == required) {
                return true;
            }
        }
        return false;
    }
}
