/*
 * Chooses which of the two compared values findElement matches names against.
 */
package com.melnodor.sb.ir.diff;

/**
 * Which side of a change to look at: the current (new) value or the old one.
 */
public enum ChangeSide
{
    CURRENT,
    OLD
}
