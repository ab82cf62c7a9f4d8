/*
 * Ranks box kinds; OutputStreamIr reports OUTPUT_STREAM, which sits between OPERATOR and
 * ERROR_STREAM.
 */
package com.melnodor.sb.ir;

/**
 * Orders boxes of equal dependency rank: streams and data first, then operators and references,
 * outputs last.
 */
public enum SortPriority
{
    INPUT_STREAM,
    DATA,
    MODULE_REFERENCE,
    OPERATOR,
    OUTPUT_STREAM,
    ERROR_STREAM
}
