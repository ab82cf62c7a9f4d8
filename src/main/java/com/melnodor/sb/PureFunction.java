package com.melnodor.sb;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static Java method callable from expressions as pure: its result depends only on its
 * arguments and it has no side effects, so calls with constant arguments may be evaluated once at
 * compile time and their results cached.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PureFunction {
}
