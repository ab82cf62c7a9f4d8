/*
 * A plain enum with no behaviour of its own; callers compare its constants directly.
 */
package com.melnodor.sb.runtime;

/**
 * The legacy "shared-table" setting of a query table: NONE (private), INPUT (a placeholder
 * bound to an outer table), OUTPUT (shared with the enclosing module) or INOUT (both).
 */
public enum TableSharingType {
    NONE,
    INPUT,
    OUTPUT,
    INOUT
}
