/*
 * Delivers each tuple written to a stream to the downstream operator target and to client
 * subscribers through an output queue, in the tuple layout of one capture strategy. Processors of
 * the same stream share an array, so a tuple entering one is passed to every sibling, converted to
 * the sibling's layout when its strategy differs and it has a queue. Client delivery serializes
 * the tuple once into the queue buffer under the queue lock, evaluates filter predicates and hands
 * the byte size to each matching subscription. Closing sets a volatile flag that turns later sends
 * into no-ops.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.filtersub.FSPredicateImpl;
import com.melnodor.sb.sbd.OutputQueue;

/**
 * Sends the tuples of one stream, in the layout of one capture strategy, onward: to the stream's
 * targets (the operators reading it) and to the clients subscribed to it (through its output
 * queue, applying their filter predicates). The processors of a stream's strategies share one
 * array; the tuples enter through the RAW one, which hands each tuple, converted, to the others.
 */
public class OutputStreamProcessor {
    protected final Module module;
    protected final CaptureTransformStrategy cts;
    protected final StreamTarget target;
    protected final Module.StreamConnections connections;
    protected final OutputQueue outputQueue;
    private final OutputStreamProcessor[] allProcessors;
    /**
     * Volatile so a close on one thread is seen by sends on others; it is read without holding the
     * queue lock.
     */
    private volatile boolean closed;

    public OutputStreamProcessor(Module module, CaptureTransformStrategy cts, StreamTarget target,
                                 Module.StreamConnections connections, OutputQueue outputQueue,
                                 OutputStreamProcessor[] allProcessors) {
        this.module = module;
        this.cts = cts;
        this.target = target;
        this.connections = connections;
        this.outputQueue = outputQueue;
        this.allProcessors = allProcessors;
    }

    public CaptureTransformStrategy getCaptureTransformStrategy() {
        return cts;
    }

    public OutputQueue getOutputQueue() {
        return outputQueue;
    }

    /** A tuple written to the stream: passed to its targets, then to every subscriber. */
    public void sendInput(DataClassBase tuple) throws EvalException {
        // After close, tuples are dropped without error.
        if (closed) {
            return;
        }
        // The target is null when no operator reads the stream; subscribers still receive the
        // tuple.
        if (target != null) {
            target.enqueue(tuple);
        }
        sendAllOutputs(tuple);
    }

    /** Passes the tuple to the subscribers of every capture strategy's layout. */
    public void sendAllOutputs(DataClassBase tuple) throws EvalException {
        // Without a shared array only this processor's own subscribers are served.
        if (allProcessors == null) {
            sendOutput(tuple);
            return;
        }
        for (OutputStreamProcessor p : allProcessors) {
            if (p == null) {
                continue;
            }
            DataClassBase t = tuple;
            // Conversion is skipped for this processor, for siblings with the same strategy, and
            // for siblings without a queue, since sendOutput returns at once for those.
            if (p != this && p.cts != cts && p.outputQueue != null) {
                t = convert(p.cts, tuple);
            }
            p.sendOutput(t);
        }
    }

    private DataClassBase convert(CaptureTransformStrategy to, DataClassBase tuple) throws EvalException {
        try {
            // The source schema comes from this processor's queue when it has one, otherwise from
            // the stream connections.
            Schema schema = outputQueue != null ? outputQueue.getStreamInfo().getSchema()
                : connections.streamInfo.getSchema();
            FieldTransformer ft = CaptureManager.findCaptureManager(module).getFullTransformerFromInternal(to, schema);
            // When no transformer is found the tuple is passed on as it is.
            return ft == null ? tuple : ft.transform(tuple);
        } catch (com.melnodor.sb.StreamBaseException e) {
            throw new EvalException(e);
        }
    }

    /** Sends the tuple (in this processor's layout) to the subscribers whose predicates accept it. */
    protected void sendOutput(DataClassBase tuple) throws EvalException {
        // Early exit before taking the lock when nobody can receive the tuple.
        if (outputQueue == null || closed || !outputQueue.hasSubscriptions()) {
            return;
        }
        // Predicate evaluation, id assignment, serialization into the shared buffer and enqueueing
        // all happen under the queue lock, so one tuple's steps are not interleaved with
        // another's.
        synchronized (outputQueue.getLock()) {
            if (outputQueue.getPredicateManager() != null) {
                // Predicates are evaluated before the subscriptions are visited so that
                // isSatisfied below reflects this tuple.
                for (FSPredicateImpl p : outputQueue.getPredicateManager().getTempPredicateImplList()) {
                    p.evaluate(tuple);
                }
            }
            // Each serialized tuple takes the next id from the stream info; size is the byte count
            // written into the buffer and is what each subscription is handed.
            int tupleId = outputQueue.getStreamInfo().getNextTupleId();
            int size = tuple.serializeToBytes(outputQueue.getBuffer(), tupleId);
            // The closed state is tested after checkQueue, so a queue closed by then receives no
            // subscription entries.
            outputQueue.checkQueue();
            if (!outputQueue.closed()) {
                for (OutputQueue.Subscription s : outputQueue.getSubscriptions()) {
                    // A subscription without a predicate takes every tuple.
                    if (s.getPredicate() == null || s.getPredicate().isSatisfied()) {
                        s.enqueue(size);
                    }
                }
                outputQueue.doneAllSubscriptions();
            }
        }
    }

    /** @return a stream target writing into the stream through this processor */
    public StreamTarget asStreamTarget() {
        // newDataClass delegates to the target, while enqueue goes through sendInput so that
        // writes reach the targets and subscribers alike.
        return new StreamTargetImpl(target != null ? target.getPath() : connections.streamInfo.getPath()) {
            public DataClassBase newDataClass() {
                return target.newDataClass();
            }

            public void enqueue(DataClassBase dc) throws EvalException {
                sendInput(dc);
            }
        };
    }

    /** Stops the processor and closes its output queue. */
    public void close() {
        // The flag is set before the queue is closed so sends racing with close stop at their next
        // check.
        closed = true;
        if (outputQueue != null) {
            outputQueue.close();
        }
    }

    @Override
    public String toString() {
        return "OutputStreamProcessor[" + connections + ", " + cts + "]";
    }
}
