/*
 * Bundles the three things a dispatcher hands back to its caller: the generation context where the
 * enqueue call goes, the stream-target expression to call it on, and whether the call is wanted.
 * Dispatchers build it with shouldDispatch equal to "there is at least one instance".
 */
package com.melnodor.sb.appgen.modulerefgen;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.expr.GenerationContext;

/**
 * Where a dispatcher wants a tuple handed to a module instance: the code context to add the call
 * in, the object (a stream target of the instance) to call enqueue on, and whether to call at all.
 */
public class ModuleDispatchBlock {
    private final GenerationContext genCtxt;
    private final Expr dispatchInstance;
    /**
     * False when the reference has no instances, so the caller can skip emitting the enqueue call.
     */
    private final boolean shouldDispatch;

    public ModuleDispatchBlock(GenerationContext genCtxt, Expr dispatchInstance, boolean shouldDispatch) {
        this.genCtxt = genCtxt;
        this.dispatchInstance = dispatchInstance;
        this.shouldDispatch = shouldDispatch;
    }

    public GenerationContext getGenerationContext() {
        return genCtxt;
    }

    public Expr getDispatchInstance() {
        return dispatchInstance;
    }

    public boolean shouldDispatch() {
        return shouldDispatch;
    }

    /**
     * Adds to the carried context and returns the same statement for chaining; it needs a non-null
     * context.
     */
    public <T extends Stmt> T add(T stmt) {
        return genCtxt.add(stmt);
    }
}
