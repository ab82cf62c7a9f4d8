/*
 * Holds one registration of a stream queued between parallel regions: destination module and
 * stream, source and source stream, plus the transformer and callOutputs flag. The static
 * targetPath derives the queue's unique key, and the destination target is created once on demand
 * and cached.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.util.Path;

/**
 * One stream fed through a queue from another parallel region: where the tuples go (a stream of
 * a module) and where they come from (a stream of a module or Java operator).
 */
public final class RegisteredTargetInfo {
    /**
     * Package-private finals read directly by QueuedTargetHandler.
     */
    final Module destModule;
    final String destStream;
    final boolean callOutputs;
    final FieldTransformer fieldTransformer;
    final CallQueueTarget source;
    final String sourceStream;
    private StreamTarget destTarget;

    RegisteredTargetInfo(Module destModule, String destStream, boolean callOutputs, FieldTransformer fieldTransformer,
                         CallQueueTarget source, String sourceStream) {
        this.destModule = destModule;
        this.destStream = destStream;
        this.callOutputs = callOutputs;
        this.fieldTransformer = fieldTransformer;
        this.source = source;
        this.sourceStream = sourceStream;
    }

    /** @return the path naming the queue from source's stream sourceStream to destModule's destStream */
    public static Path targetPath(Module destModule, String destStream, CallQueueTarget source, String sourceStream) {
        // Example: source path a.b with stream out into stream in of module m gives m's path, then
        // in, then from_a_b_out; dots become underscores so the source path fits in a single child
        // name.
        return destModule.getPath().child(destStream).child("from_" + source.getPath().toString().replace('.', '_')
            + "_" + sourceStream);
    }

    /** @return the target in the destination module the queued tuples are passed to (already converted by the queue) */
    synchronized StreamTarget getDestTarget() {
        // Synchronized so concurrent callers share one target, which is always made with the RAW
        // strategy.
        if (destTarget == null) {
            destTarget = destModule.newStreamTarget(destStream, callOutputs, null, CaptureTransformStrategy.RAW);
        }
        return destTarget;
    }

    @Override
    public String toString() {
        return source.getPath() + "." + sourceStream + " -> " + destModule.getPath() + "." + destStream;
    }
}
