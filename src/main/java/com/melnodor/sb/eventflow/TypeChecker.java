/*
 * Annotation carrying the operator type name that an OpTypechecker handles.
 */
package com.melnodor.sb.eventflow;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the operator type (as written in applications, e.g. "filter") that an
 * {@link OpTypechecker} checks.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TypeChecker {
    /**
     * Retained at runtime, so the type name can be read reflectively from the typechecker class.
     */
    String value();
}
