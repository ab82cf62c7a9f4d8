/*
 * Has one method, evaluate, which returns true for objects that pass.
 */
package com.melnodor.sb.util;

/** A test on objects, used to filter or search them. */
public interface Predicate<T> {

    boolean evaluate(T object);
}
