/*
 * Defines a callback that receives each use an expression makes of a constant, a named schema or a
 * built-in function. The type says what kind of use it is and what the second argument holds.
 */
package com.melnodor.sb.runtime;

/**
 * Told which application items and built-in functions the expressions of a context use (e.g. to
 * find the constants and schemas an expression depends on).
 */
public interface ExprUsageCollector {
    /** The kinds of thing an expression can use. */
    enum Type {
        /** A constant; the object is the {@link ConstantItem}. */
        CONSTANT,
        /** A named schema (as a constructor); the object is the Schema. */
        SCHEMA,
        /** A built-in function; the object is its name. */
        BUILTIN,
        /** A built-in aggregate function; the object is its name. */
        BUILTIN_AGGREGATE
    }

    /**
     * The object's class depends on type: a ConstantItem, a Schema, or a function name. In this
     * code, constants and schemas report here each time their reference is marked used.
     */
    void recordUse(Type type, Object what);
}
