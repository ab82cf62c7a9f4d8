/*
 * Annotation that gives an IR class its XML element name; runtime retention lets ListDesc.create
 * read it by reflection.
 */
package com.melnodor.sb.ir.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the XML element an IR class is read from and written to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ElementDescriptor
{
    String name();
}
