/*
 * Declares, for one output stream of a module instance, a public StreamTarget field on the
 * enclosing module, then emits the code that fills the field and the code that gives it to the
 * instance. For a non-parallel reference, register fills the field with a direct target and create
 * only copies it into a local. For a parallel reference, register emits nothing and create fills
 * the field with a queued target. In the non-parallel case, register's statement must therefore
 * run before create's.
 */
package com.melnodor.sb.appgen.modulerefgen;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.runtime.StreamTarget;

import java.lang.reflect.Modifier;

/**
 * The way back out of a module instance: a stream target of the enclosing module's stream
 * (through a field transformer when the schemas differ), which is added to the targets of the
 * instance's output stream.
 */
public class StreamTargetGen {
    /**
     * Name of the enclosing module's stream that receives the instance's tuples.
     */
    private final String streamInThisApp;
    private final Expr fieldMapper;
    private final Expr callOutputs;
    private final Expr dispatchInstance;
    private final String streamInSubApp;
    /**
     * Holds the target on the enclosing module; its name is made unique from the reference and
     * instance stream names, for example target_r_out.
     */
    private final FieldDecl field;
    /**
     * Fixed at construction from the reference; it decides which of register and create builds the
     * target.
     */
    private final boolean parallel;

    /**
     * @param fieldMapper a FieldTransformer from the instance's layout to this module's, or null
     * @param callOutputs whether the target also passes the tuples to the stream's subscribers
     */
    public StreamTargetGen(ModuleReferenceGen gen, String streamInThisApp, Expr fieldMapper, Expr callOutputs,
            Expr dispatchInstance, String streamInSubApp) {
        this.streamInThisApp = streamInThisApp;
        this.fieldMapper = fieldMapper;
        this.callOutputs = callOutputs;
        this.dispatchInstance = dispatchInstance;
        this.streamInSubApp = streamInSubApp;
        field = new FieldDecl(StreamTarget.class, AppGenUtil.mangleUnique("target_"
                + gen.getModuleReference().getName() + "_" + streamInSubApp), Modifier.PUBLIC);
        gen.getContainingModuleClazz().add(field);
        parallel = gen.getModuleReference().isParallel();
    }

    /**
     * Adds to block: field = module.newStreamTarget(streamInThisApp, callOutputs, fieldMapper, RAW); for an
     * instance in its own parallel region, create sets field to a queued target instead.
     */
    public void register(Expr module, IStmtContainer block) {
        // Parallel targets are built in create instead, so building one here as well would make
        // the target twice.
        if (parallel) {
            return;
        }
        // RAW is passed as the capture transform strategy, and the field mapper may be null when
        // the layouts match.
        block.add(field.assign(module, module.call("newStreamTarget", CG.literal(streamInThisApp), callOutputs,
                fieldMapper, CG.enumRef(CaptureTransformStrategy.RAW))));
    }

    /**
     * Adds to block the setting of targetDecl to the registered target, and returns targetDecl (the
     * target to add to the instance's stream).
     */
    public Expr create(Expr module, Expr instance, VarDecl targetDecl, IStmtContainer block) {
        if (parallel) {
            // the instance runs in its own parallel region: its tuples come back through this module's queue
            block.add(field.assign(module, module.call("newQueuedStreamTarget", module.call("registerQueuedStreamTarget",
                    CG.literal(streamInThisApp), callOutputs, fieldMapper, instance, CG.literal(streamInSubApp)))));
        }
        // In both branches the local is read from the field, so callers get the same kind of
        // expression whether the target is direct or queued.
        block.add(targetDecl.assign(field.ref(module)));
        return targetDecl.ref();
    }

    public String getStreamInSubApp() {
        return streamInSubApp;
    }

    public Expr getDispatchInstance() {
        return dispatchInstance;
    }
}
