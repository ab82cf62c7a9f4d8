package com.melnodor.sb.codegen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class or method whose stack frames are passed over when the origin of a generated
 * statement is recorded for statement comments (CODEGEN.COMMENT_STATEMENTS): the comment then
 * names the caller instead.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface SkipForCodeGenComments {
}
