// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.internal;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a managed type whose instances stay on the engine that created them. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Pinned {
}
