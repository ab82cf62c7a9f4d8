package com.melnodor.sb.sbd;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.containers.NonExistentContainerException;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * <p>This class handles a single dequeue mailbox.  It holds the 
 * subscriptions and calls the container and stream objects to 
 * subscribe and/or dequeue tuples from the streams.</p>
 *
 */

public class DequeueHandle implements NetworkHandle, StreamPropertiesCache {

    public static final int MAX_CLIENT_PAGES_DEFAULT = 2048;

    public static final int DEQUEUE_STREAMHASH_OFFSET = 8;

    public enum DequeueResult { GOOD, TIMEOUT, CLOSED };

    /**
     * Makes close() run once. isClosed() reports the queue's state instead.
     */
    private final AtomicBoolean                closed        = new AtomicBoolean(false);
    private final TupleQueue                   queue;
    private final ByteString                   connectionId;
    private final ContainerManager             containerManager;
    private final boolean                      DEBUG         = Msg.debug();
    private final boolean                      DEBUG2        = Msg.debug2();
    private final Subscriptions                subscriptions;
    //used for logical name to the stream properties cache
    private final Map<Object,StreamProperties> logicalStreamPropsCache = 
        Collections.synchronizedMap(new HashMap<Object,StreamProperties>());
    private final StreamBaseNode               node;
    private       long                         dequeuePackets=0, tuplesDequeued=0;
    private Status status=Status.OK;

    /**
     * Subscriptions keyed by logical path. Each successful add and each removal schedules a tuple
     * on the system subscriptions stream.
     */
    private class Subscriptions {
        
        private Map<Path, OutputQueue.Subscription> _subscriptions = Collections.synchronizedMap(new HashMap<Path, OutputQueue.Subscription>());
        private final ContainerManager _cm;
        private boolean _closed = false;  // True if this object has been close()d and returns errors on put().
        
        

        Subscriptions(ContainerManager cm) {
            super();
            this._cm = cm;
        }

        void flushAll() {
            synchronized (this._subscriptions) {
                for (OutputQueue.Subscription sub : this._subscriptions.values()) {
                    sub.externalFlush();
                }
            }
        }

        /**
         * A null subscription is ignored and returns false. Once closeSubscriptions() has run, a
         * new subscription is closed here instead of stored, so it cannot outlive the handle. The
         * subscribe tuple is scheduled outside the lock.
         */
        boolean put(Path path, OutputQueue.Subscription s) {
            boolean added = false;
            if (s != null) {
                synchronized (this._subscriptions) {
                    if (!this._closed) {
                        this._subscriptions.put(path, s);
                        added = true;
                    }
                }
                if (added) {
                    enqueueSubscriptionTuple(s, true);
                } else {
                    // This can only happen if the object is closed. We expect that close() latches the _closed flag in case any are put()'d while we are closing.
                    s.close(); // Failed to add to list so close here
                }
            }
            return added;
        }

        /// Close the subscriptions for further ops
        void closeSubscriptions() {
            // Latch, snapshot and clear all happen under one lock, so no put() can slip in
            // between. Closing happens outside the lock.
            List<OutputQueue.Subscription> subs;
            synchronized(this._subscriptions) {
                _closed = true;
                subs = getSubscriptionList(); // List of current subscriptions
                // Clear so if some try to put() after the _closed diagnostic will not find anything in this 
                // set
                this._subscriptions.clear();
            }
            for (OutputQueue.Subscription s : subs) {
                try {
                    s.close();
                }
                finally {
                    // The unsubscribe tuple is scheduled even when close() throws.
                    enqueueSubscriptionTuple(s, false);
                }
            }
            return;
        }

        OutputQueue.Subscription remove(Path p) {
            OutputQueue.Subscription s = _subscriptions.remove(p);
            if (s != null) {
                try {
                    s.close();
                }
                finally {
                    // Scheduled even if close() throws, so the subscriptions stream still records
                    // the removal.
                    enqueueSubscriptionTuple(s, false);
                }
            }
            return s;
        }

        OutputQueue.Subscription get(Path p) {
            return this._subscriptions.get(p);
        }
        
        List<OutputQueue.Subscription> getSubscriptionList() {
            synchronized (_subscriptions) {
                return new ArrayList<OutputQueue.Subscription>(_subscriptions.values());
            }
        }

        String[] getSubscriptions() {
            synchronized (this._subscriptions) {
                String[] ret = new String[this._subscriptions.size()];
                int i = 0;
                for (Iterator<Path> iter = this._subscriptions.keySet().iterator(); iter.hasNext();) {
                    ret[i++] = iter.next().toString();
                }
                Arrays.sort(ret); // Sort alphabetically so the caller can either compare this to another list or do a binary search on it.
                return ret;
            }
        }

        void closeSubscriptionsForContainer(String containerName)
                throws NonExistentContainerException {
            Msg.debug("closeSubscriptionsForContainer: {0}: {1}", containerName,
                    connectionId);

            // Iterates a snapshot because unsubscribe() mutates the live map.
            List<OutputQueue.Subscription> subs = getSubscriptionList();

            boolean removed = false;
            for (OutputQueue.Subscription s : subs) {
                if (containerName.equals(s.getLogicalPath().getFirstComponent())) {
                    Msg.debug("removing subscription: {0}", s.getLogicalPath());
                    unsubscribe(s.getLogicalPath());
                    removed = true;
                }
            }

            if (removed) {
                // Subscriptions left under the system container's _internal_control path do not
                // keep the handle open. For example, if removing container "app" leaves only that
                // control path, it is unsubscribed too and the handle closes with Status.CLOSED.
                Path p = new Path(this._cm.getSystemContainer().getName()
                        + "._internal_control");
                boolean bclose = false;

                if (_subscriptions.size() == 0) {
                    bclose = true;
                }

                if (_subscriptions.size() == 1
                        && _subscriptions.containsKey(p)) {
                    bclose = true;
                    unsubscribe(p);
                }

                if (bclose) {
                    Msg.debug("No subscriptions left after container: {0} removed. Closing dequeue handle: {1}",
                            containerName,connectionId);
                    close(Status.CLOSED);
                }
            }

        }

        /**
         * Builds a subscriptions-stream tuple (connectionid, path, logicalPath, subscribe, time).
         * Errors are logged at debug level during shutdown or on unsubscribe, and as warnings
         * otherwise.
         */
        private void enqueueSubscriptionTuple(OutputQueue.Subscription s, boolean subscribe) {
            try{
                Container systemContainer = this._cm.getSystemContainer();
                com.melnodor.sb.runtime.Module.MetaData metaData = systemContainer.getModule().getMetaData();
                StreamInfo info = metaData.getStream(SystemApp.SUBSCRIPTIONS_STREAM, CaptureTransformStrategy.FLATTEN);
                Enqueuer enqueuer = info.getEnqueuer();
                Tuple t = info.getProps().getSchema().createTuple();
                t.setString("connectionid", connectionId.toString());
                t.setString("path", s.getPath().toString());
                t.setString("logicalPath", s.getLogicalPath().toString());
                t.setBoolean("subscribe", subscribe);
                t.setTimestamp("time", Timestamp.now());
                enqueuer.scheduleTuple(t);
            }
            catch(StreamBaseException e){
                Msg.debugOrWarn(this._cm.isShutdown() || ! subscribe, "Exception while creating Subscription Tuple for path: {0}: {1}", s.getPath(), e);
            }
        }
        
    };
    

    public DequeueHandle(StreamBaseNode node, ContainerManager cm, ByteString connection_id) throws StreamBaseException {
        queue            = new TupleQueue(cm.getEnv(), this);
        containerManager = cm;
        connectionId     = connection_id;
        subscriptions    = new Subscriptions(containerManager);
        this.node        = node;

    }
    
    @Override
	public ByteString getConnectionId() {
        return connectionId;
    }

    public StreamProperties subscribe(Path streamPath, Path logicalPath, String expression, CaptureTransformStrategy transformStrategy)
    throws StreamBaseException {
        if (Msg.debug())
            Msg.debug("Subscribe: {0} logical: {1}, expr: {2}", streamPath, logicalPath, expression);
        // An empty logical path means the subscription is keyed by the stream path itself.
        if (logicalPath.getNumComponents() == 0){
            logicalPath = streamPath;
        }
		// Only a single subscription per stream is allowed for the same alias name:
        OutputQueue.Subscription s = subscriptions.get( logicalPath );

        if (s != null) { // Subscription already exists:
            Msg.debug("Resubscribing {0} as {1} with {2}",streamPath,logicalPath,expression);

			// A resubscribe under the same alias only replaces the filter expression. The same
			// alias on a different stream is rejected.
			if(s.getPath().equals(streamPath)){  // We let it happen if streamPaths are the same
				s.resubscribe(expression);
         
                return s.getStreamProperties();
            }
            else{
            	throw new AlreadySubscribedException(logicalPath.toString(), s.getPath().toString(), streamPath.toString());
            }
        }

        StreamProperties props = null;
        if (!queue.isClosed()) {
            // Both paths need at least a container and a stream component, and the same container,
            // because the container is looked up from the logical path.
            assert (logicalPath.getNumComponents() >= 2 &&
                    streamPath.getNumComponents() >= 2 &&
                    logicalPath.getFirstComponent().equals(streamPath.getFirstComponent()));
            
            Container container = containerManager.getContainer(logicalPath.getFirstComponent());
            // Disabled dequeue is refused at subscribe time. dequeue() checks again per event,
            // since the status can change later.
            if (container.getDequeueStatus().equals(Container.StreamStatus.DISABLED)) {
                throw new DequeueDisabledException(streamPath, getConnectionId());
            }            
            OutputQueue outputQueue = container.getModule().getOutputQueue(streamPath, transformStrategy);
            if (outputQueue == null) {
                // If that failed on a flattened stream, still try to look up as nested.  This handles the case of
                // a flattened stream that has fields which conflict once they are flattened.  We catch that when
                // we look up how to dequeue it, but we can still look up a nested version.  This will be very
                // helpful for a wildcard dequeue.
                if (transformStrategy == CaptureTransformStrategy.FLATTEN) {
                    // The RAW lookup here only decides which error is thrown. A FLATTEN subscribe
                    // never falls back to a raw queue.
                    outputQueue = container.getModule().getOutputQueue(streamPath, CaptureTransformStrategy.RAW);
                    if (outputQueue != null) {
                        throw new StreamBaseException(Msg.format(
                                "Stream {0} has a field conflict when flattened.  Try dequeuing from it using the NEST strategy instead.",
                                streamPath));
                    }
                }
                throw new NoSuchComponentException(NoSuchComponentException.STREAM,logicalPath.toString());
            }

            com.melnodor.sb.runtime.Module.MetaData metaData = container.getModule().getMetaData();
            StreamInfo stream = metaData.getStream(streamPath, transformStrategy);
            props = stream.getProps();
            // An aliased subscription gets its own properties that carry the logical path. The
            // cache entry and the client's view then use the alias, not the real stream path.
            if (!logicalPath.equals(streamPath)) {
                props = new StreamProperties(logicalPath, props.getSchema(), 
                        props.isInputStream(), props.isOutputStream(), transformStrategy);
            }
            
            //add a mapping from the logical name to the stream props
            add(props);

            s = outputQueue.subscribe(container,
                    logicalPath, props, expression, queue, connectionId);
			
			// put() fails only after the handle started closing. The subscription is already
			// closed by put(), and null is returned.
			if(!subscriptions.put(logicalPath, s)){
				// subscription failure
				props = null;
			}
        }
        else {
        	Msg.debug("DequeueHandle queue was closed");
        }
        // Null when the queue was closed or the subscription could not be registered.
        return props;
    }

    @Override
	public void close(Status status) {
        // The queue is closed before the subscriptions are torn down, so a blocked pop() returns
        // null and dequeue() reports CLOSED.
        if (!closed.getAndSet(true)) {
            this.status=status;
        	try{
                if (DEBUG)
                    Msg.debug("java dequeue close {0}", connectionId);
                queue.close();
                subscriptions.closeSubscriptions();
                logicalStreamPropsCache.clear();
            }
            finally{
                // Deregistration happens even if tearing down the queue or subscriptions throws.
                if (this.node != null) {
                    this.node.removeDequeueHandle(connectionId);
                }
        	}
        }
    }

    /**
     * unsubscribe a from a logical stream name
     * 
     * @param logicalName
     */
    public void unsubscribe(String logicalName) {
        unsubscribe(new Path(logicalName));
    }

    /**
     * Unsubscribe a from a logical stream name
     * 
     * @param logicalPath
     */
    public void unsubscribe(Path logicalPath) {
        subscriptions.remove(logicalPath);
        remove(logicalPath);        //remove logical name from StreamProperties cache
    }

    @Override
	public boolean isClosed() {
        return queue.isClosed();
    }

    /** Dequeue waits until tuples come in on the mailbox and dequeues 1 or more
     * tuples from the same stream.  
     * @param ctxt The DequeueContext to dequeue tuples into
     * @return GOOD if tuples were dequeued, TIMEOUT on timeout, CLOSED if the queue was closed
     */
    public DequeueResult dequeue(DequeueContext ctxt) throws StreamBaseException {
        TupleQueueEvent event = null;
        if (DEBUG2)
            Msg.debug("Dequeue: waiting for activity on mailbox: {0}", connectionId);
        // Keeps popping until an event yields tuples for the client. Events with no tuples, or
        // whose container is in DROP_TUPLES, are consumed silently and the wait starts again.
        while (true) {        //wait for activity on mailbox
        	try {
            event = queue.pop(ctxt.getTimeout());  // event will be null on timeout or if the queue was closed
        	} catch (InterruptedException e) {
                Msg.debug(e);
                // An interrupt ends the wait only if the queue is closed. Otherwise the pop is
                // retried with the full timeout.
                if (queue.isClosed())
                    break;  // exit from the enclosing while(true)
                continue;  // retry the pop
        	}
            if (event == null) {  // timed out or the dequeue handle was closed by another thread
               if (!queue.isClosed()) {
                   return DequeueResult.TIMEOUT;
               }
               if (DEBUG) {
                   Msg.debug("Dequeue mailbox returned null: {0}", connectionId);
               }
               return DequeueResult.CLOSED;
            }
    
            OutputQueue.Subscription s = event.getSubscription();
            // The context is reset to this event's stream schema before any tuples are copied in,
            // because consecutive events can come from different streams.
            ctxt.resetForWrite(s.getStreamProperties());
            if (DEBUG2)
                Msg.debug("Dequeue: {0} {1}", connectionId, s.getPath());
            // Events whose status is not GOOD copy no tuples, so they end in the zero-tuple path
            // and the loop continues.
            if (event.getEventStatus() == TupleQueueEvent.EventStatus.GOOD) {
                try {
                    ctxt.dequeueTuples(event);
                } catch (DequeueBufferTooSmallException e) {
                    // the buffer was too small to handle the tuples.  Put the 
                    // event back in the queue and then throw an exception so we exit the loop
                    while (true) {
                        // The event goes back at the head of the queue, so a retry with a larger
                        // buffer gets the same tuples in their original order. On interrupt the
                        // push is retried unless the queue is closed; either way the original
                        // exception is rethrown.
                        try { queue.pushFirst(event);
                        } catch (InterruptedException e1) {
                            Msg.debug(e1);
                            if (!queue.isClosed()) {
                                continue;  // retry the while(true) loop
                            }
                        }
                        throw e;  // let the exception propagate
                    }
                }
            }
            if (DEBUG2)
                Msg.debug("JavaDequeue: {0}: num_tuples: {1}", s.getPath(), ctxt.getNumTuples());
            // The container's status is read per event. DISABLED fails the call, while DROP_TUPLES
            // discards the event and keeps waiting.
            Container.StreamStatus dequeueStatus = s.getContainer().getDequeueStatus();
            if (Container.StreamStatus.ENABLED.equals(dequeueStatus)) {
                if (ctxt.getNumTuples() > 0) {
                    ctxt.setLeadershipStatus(containerManager.getEnv().getLeadershipStatus().toInt());
                    if (DEBUG2)
                        Msg.debug("end dequeue: dequeuing tuples: {0}", connectionId);
                    tuplesDequeued += ctxt.getNumTuples();
                    dequeuePackets++;
                    return DequeueResult.GOOD;
                }
            } else if (Container.StreamStatus.DROP_TUPLES.equals(dequeueStatus)) {
                if (DEBUG2) {
                    Msg.debug("end dequeue: dropping tuples: {0}", connectionId);
                }
            } else if (Container.StreamStatus.DISABLED.equals(dequeueStatus)) {
                throw new DequeueDisabledException(s.getLogicalPath(), getConnectionId());
            } else {
                throw new StreamBaseException(Msg.format("Unknown Stream Status: {0}", dequeueStatus));
            }
        }
        // Reached only through an interrupt seen while the queue was closed.
        if (queue.isClosed()) {   
            if (DEBUG) {
                Msg.debug("Dequeue mailbox returned null: {0}", connectionId);
            }
            return DequeueResult.CLOSED;
         } else {
             return DequeueResult.TIMEOUT;
         }
        
    }

    public String[] getSubscriptions() {
        return this.subscriptions.getSubscriptions();
    }

    public int getMemoryUsed() {
        return queue.getMemoryUsed();
    }

    public void closeForContainer(String containerName)
            throws NonExistentContainerException {
        this.subscriptions.closeSubscriptionsForContainer(containerName);
    }

    public void flush() {
        this.subscriptions.flushAll();
    }

    public boolean canDequeue() {
        // True once at least one event is waiting in the queue.
        return (queue.size() == 0) ? false : true;
    }

    @Override
    public StreamProperties add(StreamProperties props) {
    	// Returns the previous entry for the path. The hash entry is overwritten too.
    	StreamProperties returnProps = logicalStreamPropsCache.put(props.getPath(), props);
        logicalStreamPropsCache.put(new ByteString(props.getHash()), props);
        return returnProps;
    }

    @Override
    public StreamProperties get(ByteString hash) {
        return logicalStreamPropsCache.get(hash);
    }

    @Override
    public StreamProperties get(Path path) {
        return logicalStreamPropsCache.get(path);
    }

    @Override
    public boolean remove(Path path) {
        // Both keys are dropped together. The hash key is derived from the removed properties, so
        // nothing is removed when the path is absent.
        StreamProperties props = logicalStreamPropsCache.remove(path);
        if ( props != null) {
        	logicalStreamPropsCache.remove(new ByteString(props.getHash()));
        }
        return props != null;
    }

	public long getTuplesDequeued() {
		return tuplesDequeued;
	}

	public long getDequeuePackets() {
		return dequeuePackets;
	}

	@Override
    public Status getStatus() {
        return status;
    }
    
}
