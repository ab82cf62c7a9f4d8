/*
 * Feeds tuples into one stream of a module. Tuples come in as Tuple objects, as ready data class
 * instances, or as serialized bytes from the network. Each tuple is parsed into a data class and
 * handed to the subclass's enqueueImpl together with the to-internal transformer and its output
 * data class. init must run, and its queued completion task must finish, before any enqueue,
 * because only that task sets bufferDC, transformer and enqDC. The enqueue entry points hold the
 * parallel root's lock and run each tuple or buffer in a transaction. External callers are first
 * gated by externalEnqueueOK.
 */
package com.melnodor.sb.runtime;

import com.lanbeto.platform.Transaction;
import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.codegen.artifact.ArtifactTaskManager;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.ApplicationNotRunningException;
import com.melnodor.sb.sbd.EnqueueDisabledException;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.util.ByteArrayUtils;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.lang.reflect.Modifier;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * Base class for enqueuing data to a stream on a module.
 */
public abstract class Enqueuer {
    /**
     * Scratch buffer in native byte order with 1024 bytes of starting room, reused for every
     * serialized tuple and copied network buffer, so it is written only while the parallel root's
     * lock is held.
     */
    private final ByteOrderedDataOutput enqueueData = new ByteOrderedDataOutput(1024, ByteOrder.nativeOrder());
    private final Path path;
    private StreamInfo streamInfo;
    private final Module module;
    /**
     * bufferDC, enqDC and transformer stay null until the completion task queued in init has run.
     */
    private DataClassBase  bufferDC;
    private DataClassBase enqDC;
    private FieldTransformer transformer;
    private final CaptureTransformStrategy strategy;
    private final String transactionName; 

    public Enqueuer(final Module module, final String streamName, final CaptureTransformStrategy strategy) {
        this.module = module;
        // The stream name becomes the last path component, which init uses to look up stream
        // metadata.
        path = module.getPath().child(streamName);
        this.strategy = strategy;
        transactionName = "Stream: " + path.toString();
        
        // Fail at start in debug mode 
        assert (getClass().getEnclosingClass() == null || Modifier.isStatic(this.getClass().getModifiers())) :
            "sub-class of Enqueuer MUST NOT be a non-static inner class"; 
    }

    public void init() throws StreamBaseException {
        // The RAW stream info supplies the untransformed schema that the transformers are built
        // against; streamInfo itself is looked up with the configured strategy.
        StreamInfo rawInfo = module.getMetaData().getStream(path.getLastComponent(), CaptureTransformStrategy.RAW);
        streamInfo = module.getMetaData().getStream(path.getLastComponent(), strategy);
        assert streamInfo != null : Msg.format("StreamInfo is null for: {0}", path);
        
        CaptureManager cm = module.getCaptureManager();
        assert cm != null;

        Schema scm = rawInfo.getProps().getSchema();
        ArtifactTaskManager atm = MainModule.getArtifactTaskManager();
        // These calls only queue tasks; the completion task registered after them reads their
        // results from the capture manager.
        atm.makeFullTransformerFromInternalTasks(cm, strategy, scm);
        atm.makeFullTransformerToInternalTasks(cm, strategy, rawInfo.getProps().getSchema());
        atm.makeSharedDataClassTask(scm);
        atm.addCompletionTask(() -> {
            FieldTransformer fromInternalTrans =  cm.getFullTransformerFromInternal(strategy, scm);
            // Incoming bytes are parsed into bufferDC, so with no from-internal transformer it is
            // a plain data class for the raw schema.
            bufferDC = (fromInternalTrans == null)
                    ? DataClassFactories.getDataClass(scm)
                    : fromInternalTrans.newOutputDataClass();
            // The transformer may be null, in which case enqDC is likewise a plain data class for
            // the raw schema.
            transformer = cm.getFullTransformerToInternal(strategy, rawInfo.getProps().getSchema());
            enqDC = (transformer == null)
                    ? DataClassFactories.getDataClass(scm)
                    : transformer.newOutputDataClass();
        });
    }

    public Path getPath() {
        return path;
    }

    public StreamInfo getStreamInfo() {
        return streamInfo;
    }

    protected DataClassBase getBufferDataClass() {
        return bufferDC;
    }

    // Enqueue serialized tuples and perform any needed field transforms
    protected void enqueue(final byte[] buffer, final ByteArrayUtils bau, int position, final int numTuples) throws StreamBaseException {
        module.getParallelRoot().isEnqueueOK();
        int fieldOffset = 0;
        // The same bufferDC is refilled on each pass, and populateFromBytes returns the bytes
        // consumed. For example, tuples of 40 and 56 bytes starting at 0 are parsed at 0 and then
        // at 40, ending at 96.
        for (int i = 0; i < numTuples; i++) {
            fieldOffset = bufferDC.populateFromBytes(buffer, bau, position, module.getEnv());
            // The tuple id is bumped before enqueueImpl, so the subclass sees the new id for this
            // tuple.
            module.getParallelRoot().incrementTupleId();
            enqueueImpl(bufferDC, transformer, enqDC);
            position += fieldOffset;
        }
    }
    
    /**
     * A caller that already has a data class skips byte parsing entirely.
     */
    protected void enqueue(final DataClassBase dataClass) throws StreamBaseException {
        module.getParallelRoot().isEnqueueOK();
        module.getParallelRoot().incrementTupleId();
        enqueueImpl(dataClass, transformer, enqDC);
    }

    protected abstract void enqueueImpl(DataClassBase dataClass, FieldTransformer transformerP, DataClassBase enqDCP) throws StreamBaseException;

    public ParallelModule getParallelRoot() {
        return module.getParallelRoot();
    }

    public Module getModule() {
        return module;
    }

    /**
     * Holding the lock for the whole loop keeps the batch from interleaving with other enqueues on
     * this parallel root. enqueueTuple takes the same lock again, so the lock must let its holder
     * re-acquire it.
     */
    public void enqueue(List<? extends Tuple> tuples) throws StreamBaseException {
        final Lock l = getParallelRoot().getLock();
        l.lock();
        try {
            for (int i = 0; i < tuples.size(); i++) 
                enqueueTuple(tuples.get(i));                
        } finally {
            l.unlock();
        }
    }
    
    public void enqueue(final Tuple tuple) throws StreamBaseException {
        final Lock l = getParallelRoot().getLock();
        l.lock();
        try {
            enqueueTuple(tuple);
        } finally {
            l.unlock();
        }
    }
    
    private void enqueueTuple(Tuple tuple) throws StreamBaseException {
        final Lock l = getParallelRoot().getLock();
        l.lock();
        try {            
            // Each tuple gets its own transaction. A failure inside it arrives as
            // InvocationRunException, is logged at debug level and is not rethrown, so a batch
            // goes on with the next tuple.
            new AbstractTransaction(this.transactionName, module.getTransactionIsolationLevel()) {
                @Override
                public void executeTaskImpl() throws StreamBaseException {
                    // Data class backed tuples are enqueued directly without a serialize and parse
                    // round trip.
                    if (tuple instanceof DataClassTupleBase) 
                        Enqueuer.this.enqueue(((DataClassTupleBase) tuple).getDataClass());
                    else {
                        // Resetting to 0 lets the tuple be serialized at the start of the scratch
                        // buffer and then parsed back as exactly one tuple from offset 0 in native
                        // order.
                        enqueueData.setPosition(0);
                        tuple.serialize(enqueueData);
                        Enqueuer.this.enqueue(enqueueData.getBuffer(), ByteArrayUtils.get(ByteOrder.nativeOrder()), 0, 1);
                    }
                    // Runs inside the transaction, so an exception it throws ends this tuple's
                    // transaction the same way an enqueue failure would.
                    module.checkExceptions();
                }
            }.executeTask();
        } catch (Transaction.InvocationRunException e) {
            assert(e.getCause() != null) : e;
            Msg.debug("Transaction rolled back because of {0}", e.getCause().getLocalizedMessage());
        } finally {
            l.unlock();
        }
    }

    // handle data received from network
    public void enqueue(final ChannelBuffer buffer, final int numTuples) throws StreamBaseException {
        final Lock l = getParallelRoot().getLock();
        l.lock();
        byte[] array;
        int position;
        // A heap buffer is read in place from its backing array; for example, arrayOffset 16 and
        // position 8 give a start of 24. A buffer without an array is copied into the scratch
        // buffer, grown first by the remaining byte count, and read from 0.
        if ( buffer.hasArray() ) {
            array = buffer.array();
            position = buffer.arrayOffset() + buffer.position();
        } else {
            enqueueData.setPosition(0);
            enqueueData.advance(buffer.remaining());
            buffer.get(enqueueData.getBuffer(), 0, buffer.remaining());
            array = enqueueData.getBuffer();
            position = 0;
        }
        try {
            new AbstractTransaction(this.transactionName, module.getTransactionIsolationLevel()) {
                @Override
                public void executeTaskImpl() throws StreamBaseException {
                    // The parser is chosen from the buffer's own byte order, not native order, so
                    // network data in either order is decoded correctly.
                    Enqueuer.this.enqueue(array, ByteArrayUtils.get(buffer.order()), position, numTuples);
                    module.checkExceptions();
                }
            }.executeTask();
        } catch (Transaction.InvocationRunException e) {
            assert(e.getCause() != null) : e;
            Msg.debug("Transaction rolled back because of {0}", e.getCause().getLocalizedMessage());
        } finally {
            l.unlock();
        }
    }
    
    /**
     * Defers the enqueue to the parallel module's scheduler. The runnable re-checks canEnqueue
     * under the lock and only logs, at debug level if stopped and warn otherwise, when enqueueing
     * is refused or fails, since run can only throw EvalException.
     */
    public void scheduleTuple(final Tuple t) {
        final ParallelModule pm = getParallelRoot();        
        pm.schedule(new com.melnodor.sb.runtime.ModuleRunnable() {
            @Override
            public void run() throws EvalException {
                try {
                    final Lock l = pm.getLock();
                    l.lock();
                    try {
                        if ( pm.canEnqueue())
                            Enqueuer.this.enqueue(t);
                        else
                            Msg.debugOrWarn(pm.isStopped(), "Unable to enqueue Tuple to stream: {0}", Enqueuer.this.getStreamInfo().getProps().getPath());
                    } finally {
                        l.unlock();
                    }
                } catch (StreamBaseException e) {
                    Msg.debugOrWarn(pm.isStopped(), "Exception while enqueueing Tuple to stream: {0}: {1}", 
                                    Enqueuer.this.getStreamInfo().getProps().getPath(), ErrorFormatter.format(e));
                }
            }
        });
    }
    
    public void externalEnqueue(final List<Tuple> tuples, final int clientType, final ByteString connectionId) throws StreamBaseException {
        final ParallelModule pm = getParallelRoot();
        final Lock l = pm.getLock();
        l.lock();
        try {
            // A false result drops the tuples without an error to the caller.
            if ( externalEnqueueOK(clientType, connectionId))
                enqueue(tuples);
        } finally {
            l.unlock();
        }        
    }
    
    public void externalEnqueue(final Tuple tuple, final int clientType, final ByteString connectionId) throws StreamBaseException {
        final ParallelModule pm = getParallelRoot();
        final Lock l = pm.getLock();
        l.lock();
        try {            
            if ( externalEnqueueOK(clientType,connectionId))
                enqueue(tuple);
        } finally {
            l.unlock();
        }
    }
    
    public boolean externalEnqueueOK(final int clientType, final ByteString connectionId) throws StreamBaseException {
        final ParallelModule pm = getParallelRoot();
        final StreamInfo streamInfo = getStreamInfo();
        final Container c = pm.getMainModule().getContainer();
        // waitForStart reports whether the module is running. Its result is used below only to
        // tell a stopped module from one still starting.
        final boolean running = pm.waitForStart();
        
        // These stream checks throw before any container state is looked at, so a bad target
        // stream is reported even when the container is down.
        if ( !streamInfo.isInputStream())
            throw new StreamBaseException("Cannot enqueue to non-input stream " + Util.quote(streamInfo.getProps().getQualifiedName()) + 
            " (it has an upstream operator)");

        // Internally generated streams are rejected only when clientType is 0.
        if(clientType == 0){
            if (streamInfo.isInternallyGenerated()){
                throw new StreamBaseException("Unable to enqueue on internal stream: " + streamInfo.getProps().getQualifiedName());
            }
        }

        // Container shutdown, or a stopped module that is not running, makes the enqueue a silent
        // drop rather than an error.
        if ( c.getContainerManager().isShutdown() || (!running && pm.isStopped()))
            return false;
        
        if ( !pm.canEnqueue()) {
            Msg.debug("Container {0} in state {1}", c.getName(), pm.getState());
            throw new ApplicationNotRunningException(Msg.format("Container {0} is not running", c.getName()));
        }
        // ENABLED allows the enqueue. DROP_TUPLES drops it with a debug log. DISABLED throws an
        // exception naming the path and connection. Any other status is reported as unknown.
        Container.StreamStatus enqueueStatus = c.getEnqueueStatus();        
        if ( enqueueStatus.equals(Container.StreamStatus.ENABLED))
            return true;
        else if ( enqueueStatus.equals(Container.StreamStatus.DROP_TUPLES)) {
            Msg.debug2("Dropping tuples for stream: {}", streamInfo.getProps().getPath());
            return false;
        } else if ( enqueueStatus.equals(Container.StreamStatus.DISABLED))
            throw new EnqueueDisabledException(streamInfo.getProps().getPath(), connectionId);
        else 
            throw new StreamBaseException(Msg.format("Unknown Stream Status: {0}", enqueueStatus));
    }
}
