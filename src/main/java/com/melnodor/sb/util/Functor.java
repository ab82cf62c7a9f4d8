/*
 * A callback that returns one result per argument and may throw any exception.
 */
package com.melnodor.sb.util;

/** A function object run on each element of something (e.g. each operator of a module). */
public interface Functor<A, R> {

    R run(A arg) throws Exception;
}
