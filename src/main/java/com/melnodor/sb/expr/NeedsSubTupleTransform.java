/*
 * Runtime-retained annotation for types, readable by reflection; its boolean value says whether
 * the annotated expression class needs the field-by-field copy described above.
 */
package com.melnodor.sb.expr;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an expression class whose tuple values must be copied field by field (transformed into
 * the sub-tuple layout) when they are kept as state.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NeedsSubTupleTransform {
    boolean value();
}
