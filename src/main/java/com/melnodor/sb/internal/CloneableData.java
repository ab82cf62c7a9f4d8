package com.melnodor.sb.internal;

/**
 * Marks generated data objects (data classes, function values) whose clone() gives an
 * independent copy of the data they hold.
 */
public interface CloneableData extends Cloneable {
}
