/*
 * Registers, per pair of source and destination streams, what is needed to pass tuples between
 * parallel regions through a queue, keyed by a derived path. Registration comes first;
 * resolveQueuedTargets then forces each destination target to be built, and newQueuedStreamTarget
 * wraps a registered destination in a parallel stream target from the destination's sequencer. The
 * map is guarded by this object's lock, but target creation runs outside it.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps track, for a container, of the streams fed through queues between parallel regions.
 * Modules register them while they are set up; the sources then ask for the target that
 * writes into the queue of the destination's parallel region.
 */
public class QueuedTargetHandler {
    /**
     * Insertion-ordered, so resolution and toString follow registration order; keys come from
     * RegisteredTargetInfo.targetPath.
     */
    private final Map<Path, RegisteredTargetInfo> registered = new LinkedHashMap<Path, RegisteredTargetInfo>();

    /** @return the path naming the queue */
    public synchronized Path registerQueuedStreamTarget(Module destModule, String destStream, boolean callOutputs,
                                                        FieldTransformer fieldTransformer, CallQueueTarget source,
                                                        String sourceStream) {
        Path path = RegisteredTargetInfo.targetPath(destModule, destStream, source, sourceStream);
        // A repeat registration for the same path keeps the first entry, so its callOutputs and
        // transformer stay in force; the path is returned either way.
        if (!registered.containsKey(path)) {
            registered.put(path, new RegisteredTargetInfo(destModule, destStream, callOutputs, fieldTransformer, source,
                sourceStream));
        }
        return path;
    }

    /** Makes the destination targets of every queue registered so far (once the modules exist). */
    public void resolveQueuedTargets() {
        List<RegisteredTargetInfo> infos;
        synchronized (this) {
            // Entries are copied under the lock and targets built without it, so registration is
            // not blocked by target creation; entries added after the copy are not resolved in
            // this call.
            infos = new ArrayList<RegisteredTargetInfo>(registered.values());
        }
        for (RegisteredTargetInfo info : infos) {
            info.getDestTarget();
        }
    }

    public StreamTarget newQueuedStreamTarget(Path targetPath) {
        return newQueuedStreamTarget(targetPath, null);
    }

    /**
     * @param sm where the queue keeps its tuples, or null for the destination region's default
     * @return a target that puts tuples into the queue registered under targetPath
     */
    public StreamTarget newQueuedStreamTarget(Path targetPath, StorageMethod sm) {
        RegisteredTargetInfo info;
        synchronized (this) {
            info = registered.get(targetPath);
        }
        // A path that was never registered fails with IllegalStateException.
        if (info == null) {
            throw new IllegalStateException("No queued stream target registered at " + targetPath);
        }
        // The queue target comes from the destination's parallel root, and the registered field
        // transformer is handed to it with the destination target.
        return info.destModule.getParallelRoot().getParallelBoundarySequencer()
            .createParallelStreamTarget(targetPath, info.getDestTarget(), info.fieldTransformer, sm);
    }

    @Override
    public synchronized String toString() {
        return "QueuedTargetHandler" + registered.values();
    }
}
