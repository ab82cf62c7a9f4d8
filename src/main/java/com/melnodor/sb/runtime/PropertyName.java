/*
 * Runtime-retained field annotation carrying a property name, so reflection can read the name
 * while the program runs.
 */
package com.melnodor.sb.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the system property a field of {@link CompilerProperties} is read from.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PropertyName {
    String value();
}
