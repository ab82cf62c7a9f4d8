/*
 * Emits the code that obtains objects of one generated type for an operator. alloc appends a local
 * initialised with a new instance and returns it for later statements to use, while free appends
 * only a comment. type, name and managed are exposed through getters. poolRows, concurrent and
 * externalState appear in toString, and externalState also selects the constructor that takes two
 * nulls.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Comment;
import com.melnodor.sb.runtime.Pool;

/**
 * Generates the getting and giving back of objects of one generated class (tuple holders,
 * windows, group-by buckets) for an operator. Generated code makes a new object on each alloc and
 * leaves a freed one to the garbage collector (whether pooling was asked for or not); the pool's
 * name is kept for the generated comments.
 */
public class ObjectPoolGenerator {
    private final Type type;
    private final boolean managed;
    private final String name;
    private final boolean poolRows;
    private final Pool.Concurrent concurrent;
    private final boolean externalState;

    public ObjectPoolGenerator(OpGenerator owner, Type type, boolean managed, String name, boolean poolRows,
            Pool.Concurrent concurrent, boolean externalState) {
        this.type = type;
        this.managed = managed;
        this.name = name;
        this.poolRows = poolRows;
        this.concurrent = concurrent;
        this.externalState = externalState;
    }

    /**
     * Adds to block a local holding a new object of the pool's class and returns it.
     * @param autoDelete whether the object is never given back (it lives as long as its owner)
     */
    public Expr alloc(IStmtContainer block, boolean autoDelete) {
        // objects with external state (group-by buckets) take a path and partition, null when not managed
        VarDecl v = new VarDecl(type, null, externalState ? new New(type, CG.Null, CG.Null) : new New(type));
        // The VarDecl is added as a statement and also returned as the expression that reads the
        // local, so callers refer to the new object through it.
        block.add(v);
        return v;
    }

    /** Gives obj back to the pool: nothing to generate, the object is dropped. */
    public void free(IStmtContainer block, Expr obj) {
        // Only a comment is added; obj does not appear in the generated code.
        block.add(new Comment("pool " + name + ": object given back"));
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public boolean isManaged() {
        return managed;
    }

    @Override
    public String toString() {
        // Shows every setting, marking external state only when it is set.
        return "ObjectPoolGenerator[" + name + ", " + type + ", poolRows=" + poolRows + ", " + concurrent
                + (externalState ? ", external" : "") + "]";
    }
}
