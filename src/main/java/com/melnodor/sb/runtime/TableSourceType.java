/*
 * A plain enum; TableSourceDefinition pairs one of these with a path and compares them by
 * identity.
 */
package com.melnodor.sb.runtime;

/**
 * Where the rows of a query table come from: the table itself (CONCRETE), an outer table it is
 * bound to (INPUT), a table of a sub-module (SUBMODULE), or another table named by a connection
 * path (CONNECTION).
 */
public enum TableSourceType {
    CONCRETE,
    INPUT,
    SUBMODULE,
    CONNECTION
}
