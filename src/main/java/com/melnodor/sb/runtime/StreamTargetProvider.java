/*
 * The interface a module offers to the code that connects streams. Targets within the module come
 * straight from newStreamTarget. A feed from another parallel region takes two steps:
 * registerQueuedStreamTarget on the destination module returns a queue path, and that path is then
 * passed to newQueuedStreamTarget to get the writer. Registration must therefore come before that
 * lookup. createStatSnapshot lets statistics collection add this module's tuples to a shared
 * StatSnapshot.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.util.Path;

/**
 * A module as seen by the code connecting streams: it makes targets for its streams, and queued
 * targets for streams fed from another parallel region.
 */
public interface StreamTargetProvider {
    /**
     * @param callStreamOutputs whether the target also passes the tuples to the stream's outputs (dequeuers)
     * @param fieldTransformer converts tuples of another layout to the stream's, or null
     */
    StreamTarget newStreamTarget(String streamName, boolean callStreamOutputs, FieldTransformer fieldTransformer,
                                 CaptureTransformStrategy cts);

    /**
     * Registers that the stream destStream of this module is fed, through a queue, from the
     * stream sourceStream of sourceModule.
     * @return the path of the queue
     */
    Path registerQueuedStreamTarget(String destStream, boolean callOutputs, FieldTransformer fieldTransformer,
                                    CallQueueTarget sourceModule, String sourceStream);

    /** @return the target that writes into the queue registered under targetPath */
    StreamTarget newQueuedStreamTarget(Path targetPath);

    /**
     * An overload of the one-path form that also takes a StorageMethod.
     */
    StreamTarget newQueuedStreamTarget(Path targetPath, StorageMethod sm);

    /** Adds the statistics of the module (and its children) to the snapshot. */
    void createStatSnapshot(StatSnapshot snapshot) throws TupleException;
}
