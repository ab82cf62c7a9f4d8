/*
 * Delivers each tuple that passed filtering and mapping by calling the destination stream's
 * enqueue directly. The destination's processing therefore runs on the sending thread, and any
 * EvalException it throws returns to the sender.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

/**
 * A container connection that runs the destination on the source's thread: each tuple goes
 * straight to the destination stream (only between different containers).
 */
class SynchronousContainerConnection extends RuntimeContainerConnection {

    SynchronousContainerConnection(com.melnodor.sb.runtime.Module destModule, StreamTarget downstream,
                                   ContainerManager.ConnectionPredicate predicate, Path connectionPath, FieldTransformer ft) {
        super(destModule, downstream, predicate, connectionPath, ft);
    }

    @Override
    protected void enqueueImpl(DataClassBase dc) throws EvalException {
        getDownstream().enqueue(dc);
    }

    @Override
    public DataClassBase newDataClass() {
        // With mapping, the sender fills objects of the transformer's input class, because enqueue
        // transforms them afterwards; without mapping it fills the destination's own data class.
        return getFieldTransformer().isPresent() ? getFieldTransformer().get().newInputDataClass() : getDownstream().newDataClass();
    }
}
