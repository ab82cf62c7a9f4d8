/*
 * A serializable base for aggregate windows. init and release are empty hooks to override, and the
 * environment accessors are abstract. The accumulate and calculate methods belong to subclasses,
 * not to this class.
 */
package com.melnodor.sb.operator;

import java.io.Serializable;

/**
 * Base of user-written aggregate functions. A window is created per group; the server calls
 * {@code init()}, then the subclass's {@code accumulate(...)} for each tuple entering the
 * window, {@code calculate()} to get the result, and {@code release()} when the window closes.
 */
public abstract class BaseAggregateWindow implements Serializable {
    /**
     * Part of the serialized form of every window subclass.
     */
    private static final long serialVersionUID = 1L;

    /** Called before the window receives its first value. */
    public void init() {
    }

    /** Called when the window is no longer needed. */
    public void release() {
    }

    /** Gives the window the environment it runs in (called before {@link #init()}). */
    public abstract void setRuntimeEnv(Object env);

    /** @return the environment given by {@link #setRuntimeEnv(Object)} */
    public abstract Object getEnv();
}
