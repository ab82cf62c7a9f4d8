/*
 * Gives a tuple item the name its fields are qualified by within a statement.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.expr.TupleItem;

/**
 * A stream or table read by a statement, under the name its fields are qualified with (the
 * alias when one was given).
 */
public interface SSQLAliasedTupleItem extends TupleItem {

    String getName();
}
