/*
 * Declares a lookup from a class name to a Java operator class, failing with
 * ClassNotFoundException.
 */
package com.melnodor.sb.runtime;

/**
 * Loads Java operator classes by name (from the class path of the application's environment).
 */
public interface JavaOperatorClassProvider {
    Class<? extends com.melnodor.sb.operator.Operator> loadJavaOperatorClass(String name) throws ClassNotFoundException;
}
