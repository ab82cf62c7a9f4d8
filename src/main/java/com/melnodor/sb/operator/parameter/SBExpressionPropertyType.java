package com.melnodor.sb.operator.parameter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Gives the StreamBase type (e.g. "list(string)") of an expression property whose Java type does
 * not name one; put on the property's read method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SBExpressionPropertyType {
    String value();
}
