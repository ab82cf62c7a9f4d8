/*
 * Lets a generated declaration collect annotations given by class, and report them back as Type
 * values.
 */
package com.melnodor.sb.codegen.cg;

import java.lang.annotation.Annotation;
import java.util.List;

/**
 * A declaration that can carry marker annotations.
 */
public interface IAnnotateable {
    void addAnnotation(Class<? extends Annotation> clazz);

    List<Type> getAnnotations();
}
