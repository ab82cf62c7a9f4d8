/*
 * Produces one finished code-generation object when build() is called.
 */
package com.melnodor.sb.codegen.cg;

/**
 * Builder of a code-generation object.
 */
public interface IBuilder<T> {
    T build();
}
