/*
 * The type parameters put the result type first: To comes before From.
 */
package com.melnodor.sb.util;

/** Converts a value of type From into a value of type To (see {@link Util#transform}). */
public interface Converter<To, From> {

    To convert(From input);
}
