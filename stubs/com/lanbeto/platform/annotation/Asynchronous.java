// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import com.lanbeto.platform.Transaction;

/** A method the node runs in its own transaction; the stand-in runs it in place. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Asynchronous {
    Transaction.IsolationLevel isolationLevel() default Transaction.IsolationLevel.SERIALIZABLE;
}
