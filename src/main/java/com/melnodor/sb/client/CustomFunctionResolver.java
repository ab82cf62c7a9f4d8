/*
 * Runtime retention lets the resolver name and its arguments be read by reflection from the
 * annotated method, and the target limits the annotation to methods.
 */
package com.melnodor.sb.client;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a custom function whose return type is worked out at typecheck time by a resolver method
 * of the same class. value is the resolver's name; with args, the resolver takes one String[] and
 * receives them.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CustomFunctionResolver {
    String value();

    /**
     * Defaults to an empty array, so args only need to be given for a resolver that takes them.
     */
    String[] args() default {};
}
