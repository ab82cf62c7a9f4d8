/*
 * Gives generated tuple classes one constructor that binds the schema and always passes false to
 * the Tuple constructor.
 */
package com.melnodor.sb;

/**
 * A tuple whose storage is generated code (a data class): the *Impl accessors of {@link Tuple}
 * are overridden by the generated subclass, and the base keeps no value array.
 */
public abstract class CompiledTuple extends Tuple {
    private static final long serialVersionUID = 1L;

    protected CompiledTuple(Schema schema) {
        super(schema, false);
    }
}
