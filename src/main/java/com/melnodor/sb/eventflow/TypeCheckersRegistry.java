package com.melnodor.sb.eventflow;

/**
 * Finds the typechecker of an operator type.
 */
public interface TypeCheckersRegistry {

    /** A new typechecker for operators of the type (case-insensitive), or null for an unknown type. */
    OpTypechecker getTypechecker(String type);
}
