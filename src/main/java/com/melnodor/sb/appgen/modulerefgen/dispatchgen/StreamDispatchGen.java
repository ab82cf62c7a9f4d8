/*
 * Base of the dispatchers for one input stream of a module reference. The constructor declares a
 * public StreamTarget[] field on the enclosing module, named from the reference and the stream's
 * inner name. generateInitialAssignment fills that field in the STREAMS block with one target per
 * instance, in ModuleDeclGen's order. Subclasses emit per-tuple code that selects targets from the
 * array through targets and target, and return a ModuleDispatchBlock in which the caller adds the
 * enqueue call.
 */
package com.melnodor.sb.appgen.modulerefgen.dispatchgen;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.appgen.AppGenUtil;
import com.melnodor.sb.appgen.modulerefgen.ModuleDeclGen;
import com.melnodor.sb.appgen.modulerefgen.ModuleDispatchBlock;
import com.melnodor.sb.appgen.modulerefgen.ModuleReferenceGen;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.structure.FieldDecl;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.StreamTarget;

import java.lang.reflect.Modifier;

/**
 * Hands the tuples of one input stream of a module reference to its instances. The enclosing
 * module holds, per dispatched stream, an array of the instances' stream targets (filled in the
 * STREAMS init block); each kind of dispatch picks the targets a tuple goes to.
 */
public abstract class StreamDispatchGen {
    private final ModuleReferenceGen refGen;
    private final ModuleDispatchDescriptor.PortDispatchDescriptor descriptor;
    /**
     * Made unique from the reference name and inner stream name, for example dispatch_r_in.
     */
    private final FieldDecl targets;

    protected StreamDispatchGen(ModuleReferenceGen refGen, ModuleDispatchDescriptor.PortDispatchDescriptor descriptor) {
        this.refGen = refGen;
        this.descriptor = descriptor;
        targets = new FieldDecl(StreamTarget[].class, AppGenUtil.mangleUnique("dispatch_"
                + refGen.getModuleReference().getName() + "_" + descriptor.getInnerName()), Modifier.PUBLIC);
        refGen.getContainingModuleClazz().add(targets);
    }

    public ModuleDispatchDescriptor.PortDispatchDescriptor getDispatchDescriptor() {
        return descriptor;
    }

    protected ModuleReferenceGen getModuleReferenceGen() {
        return refGen;
    }

    /**
     * Read live from the module declaration, so it matches the number of elements the init code
     * puts in the array.
     */
    protected int getInstanceCount() {
        return refGen.getModuleDeclGen().getInstanceCount();
    }

    /** The array of the instances' targets, on module. */
    protected Expr targets(Expr module) {
        return targets.ref(module);
    }

    /** The target of instance index (an int expression), on module. */
    protected Expr target(Expr module, Expr index) {
        // index is a generated int expression; it is not range-checked here, so each subclass
        // keeps it within the array.
        return new Op.ArrayRef(targets(module), index);
    }

    /** In streamInit: the array of targets, one per instance, of the instance's inner stream. */
    public void generateInitialAssignment(GenerationContext moduleInit, GenerationContext streamInit) {
        Expr module = new This(refGen.getContainingModuleClazz().getType());
        ModuleDeclGen decl = refGen.getModuleDeclGen();
        int n = decl.getInstanceCount();
        // The array is sized to the instance count first; with zero instances it stays empty and
        // the loop adds nothing.
        streamInit.add(targets.assign(module, new NewArray(Type.forClass(StreamTarget.class), CG.literal(n))));
        // NONE: the queue keeps its tuples as the region's module does
        StorageMethod sm = refGen.getModuleReference().getParallelDescriptor().getParallelRegionQueueStorageMethod();
        // Each target passes tuples on to subscribers (true) and has no field mapper (null).
        for (int i = 0; i < n; i++) {
            Expr instance = decl.getInstance(module, i);
            // The inner name names the stream inside the instance; the outer name, used for the
            // queued case, names it on this module.
            String inner = descriptor.getInnerName().toString();
            // an instance in its own parallel region is fed through its region's queue
            Expr target = refGen.getModuleReference().isParallel()
                    ? instance.call("newQueuedStreamTarget", instance.call("registerQueuedStreamTarget",
                            CG.literal(inner), CG.BOOL_TRUE, CG.Null, module,
                            CG.literal(descriptor.getOuterName().toString())),
                            sm == StorageMethod.NONE ? CG.Null : CG.enumRef(sm))
                    : instance.call("newStreamTarget", CG.literal(inner), CG.BOOL_TRUE, CG.Null,
                            CG.enumRef(CaptureTransformStrategy.RAW));
            // Element i targets instance i, which the index-based dispatchers rely on.
            streamInit.add(new Op.ArrayRef(targets(module), CG.literal(i)).assign(target));
        }
    }

    /** Adds to genCtxt the choice of the instance(s) a tuple goes to; the caller adds the enqueue call. */
    public abstract ModuleDispatchBlock generateStreamDispatch(GenerationContext genCtxt, Expr module);
}
