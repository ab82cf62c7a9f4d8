/*
 * Connects a container to a destination module through a parallel stream target, the queue, so
 * tuples passed to enqueueImpl are handed to that target. The constructor creates the target
 * inside a transaction on the destination module's parallel root. newDataClass uses the field
 * transformer's input type when a transformer is present.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

class AsynchronousContainerConnection extends RuntimeContainerConnection {

    private final StreamTarget queue;

    public AsynchronousContainerConnection(Path queueName, com.melnodor.sb.runtime.Module destModule,
            StreamTarget downstream, ContainerManager.ConnectionPredicate predicate, Path connectionPath,
            FieldTransformer ft) {
        super(destModule, downstream, predicate, connectionPath, ft);

        // Create the queue inside a transaction on the parallel root of the destination module.
        final ParallelModule parallelRoot = destModule.getParallelRoot();

        try {
            // The anonymous transaction keeps the created target in a field, and doIt runs
            // executeTask and then returns that field, so the final queue field can be assigned
            // from the result.
            queue = new AbstractTransaction("creating queue " + queueName,
                    parallelRoot.getTransactionIsolationLevel()) {
                private StreamTarget target;
                @Override
                public void executeTaskImpl() throws StreamBaseException {
                    target = parallelRoot.getParallelBoundarySequencer()
                            .createParallelStreamTarget(queueName, downstream, null);
                }

                StreamTarget doIt() throws StreamBaseException {
                    executeTask();
                    return target;
                }
            }.doIt();

        } catch (StreamBaseException e) {
            // A failure to create the target surfaces as an unchecked exception, and no connection
            // object is produced.
            throw new StreamBaseRuntimeException("error creating new queue", e);
        }
    }

    @Override
    protected void enqueueImpl(DataClassBase dc) throws EvalException {
        queue.enqueue(dc);
    }

    @Override
    public DataClassBase newDataClass() {
        // With a transformer, callers build tuples in the transformer's input type; the queue's
        // own type applies only when there is no transformer.
        if (getFieldTransformer().isPresent()) {
            return getFieldTransformer().get().newInputDataClass();
        } else {
            return queue.newDataClass();
        }
    }

    @Override
    public String toString() {
        return "AsynchronousContainerConnection [queue=" + queue + "] ->" + super.toString();
    }
}
