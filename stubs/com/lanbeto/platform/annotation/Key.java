// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A key of a managed type: named, over the given fields. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Key {
    String name();
    String[] fields();
    boolean unique() default true;
    boolean ordered() default false;
    boolean mutable() default false;
}
