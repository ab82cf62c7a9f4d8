/*
 * Represents one client connection that enqueues tuples. On construction it publishes a connect
 * tuple to the system container's connections stream, and on close it publishes a disconnect
 * tuple. The enqueue method checks the caller's permission the first time each stream path is used
 * and then passes the buffer to that stream's enqueuer. It keeps running tuple and packet totals.
 * When the deadman setting is on, it also records the current enqueuer and thread around each
 * enqueue call. Closing always removes the handle from its node and sets the closed flag.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerManager;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Status;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.xmlrpc.AuthenticationException;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class ConnectionHandleImpl implements Serializable,ConnectionHandle{

	private final ByteString       connectionId;
	private final ContainerManager cm;
	volatile private boolean                      closed = false;
	private final StreamBaseNode node;
	/**
	 * Both totals change only after enqueuer.enqueue returns normally, so a failed enqueue leaves
	 * them as they were.
	 */
	private long                  tuplesEnqueued;
    private long                  enqueuePackets;
    /**
     * These count only while the deadman setting is on. The start count is one ahead of the
     * completed count while an enqueue is running, and stays ahead if that enqueue throws.
     */
    private AtomicLong startEnqueueCount     = new AtomicLong();
    private AtomicLong completedEnqueueCount = new AtomicLong();
    private AtomicReference<Enqueuer> currentEnqueuer 
    	= new AtomicReference<Enqueuer>();
    private AtomicReference<Thread> currentEnqueueThread 
    	= new AtomicReference<Thread>();
    
    @Override
    public long getStartEnqueueCount() {
        return startEnqueueCount.get();
    }
    
    @Override
    public long getCompletedEnqueueCount() {
        return completedEnqueueCount.get();
    }
    @Override
    public Enqueuer getCurrentEnqueuer() {
    	return currentEnqueuer.get();
    }
    @Override
    public Thread getCurrentEnqueueThread() {
    	return currentEnqueueThread.get();
    }
	/**
	 * Acts as a set of stream paths that have passed the permission check; each key maps to
	 * itself.
	 */
	private ConcurrentHashMap<Path, Path> enqueuedStreams = new ConcurrentHashMap<Path, Path>();
	private Status status=Status.OK;
    private final String[] basicAuth;
	/**
	 * When basicAuth is not empty, index 0 holds the user name and index 1 the password passed to
	 * the permission check.
	 */
	public ConnectionHandleImpl(StreamBaseNode node,ContainerManager cm, ByteString connectionId, String[] basicAuth) {
		this.cm = cm;
		this.connectionId=connectionId;
		this.node = node;
		this.basicAuth = basicAuth;
		// The connect tuple is published during construction, before the handle is logged or
		// returned to the caller.
		enqueueConnectionTuple(true);

		
		Msg.debug2("new connectionHandle: {0}",connectionId);
		
	}
	/* (non-Javadoc)
	 * @see com.melnodor.sb.sbd.ConnectionHandle#getConnectionId()
	 */
	@Override
	public ByteString getConnectionId() {
		return connectionId;
	}
	
	/* (non-Javadoc)
	 * @see com.melnodor.sb.sbd.ConnectionHandle#close(Status)
	 */
	@Override
	public void close(Status status) {
        // The status is stored before the disconnect tuple is sent, so getStatus reports it even
        // while close is still running.
        this.status = status;
		try{
		Msg.debug2("closed connectionHandle: {0}", connectionId);
		enqueueConnectionTuple(false);
        }
		finally {
			if (this.node != null) {
				this.node.removeConnectionHandle(connectionId);
			}
			this.closed=true;
		}
	}
	
	/**
	 * Builds a tuple with connectionid, connect and time fields from the stream's schema and
	 * schedules it on the connections stream. A StreamBaseException is logged instead of thrown,
	 * so it cannot fail construction or close. The condition passed to the log call covers a
	 * shutting-down container manager or a disconnect.
	 */
	private void enqueueConnectionTuple(boolean connect){

		try{
			Container systemContainer = this.cm.getSystemContainer();
			com.melnodor.sb.runtime.Module.MetaData metaData = systemContainer.getModule().getMetaData();
			StreamInfo info = metaData.getStream(SystemApp.CONNECTIONS_STREAM, CaptureTransformStrategy.FLATTEN);
			Enqueuer enqueuer = info.getEnqueuer();
			Tuple t = info.getProps().getSchema().createTuple();
			t.setString("connectionid", connectionId.toString());
			t.setBoolean("connect", connect);
			t.setTimestamp("time", Timestamp.now());
			enqueuer.scheduleTuple(t);
		}
		catch(StreamBaseException e){
			Msg.debugOrWarn(cm.isShutdown() || ! connect, "Exception while creating connections Tuple for connection: {0}: {1}", connectionId, e);
		}
		
	}

	@Override
	public boolean isClosed() {
		return closed;
	}
	/**
	 * @return the number of tuples enqueued on this connection
	 */
	@Override
	public long getTuplesEnqueued() {
		return tuplesEnqueued;
	}
		
	
    public static ByteString newConnectionId() {
        // 16 random bytes.
        return ByteString.random(16);
    }
	@Override
	public long getEnqueuePackets() {
		return enqueuePackets;
	}
	
    @Override
    public Set<Path> getEnqueuedStreams() {
        // Returns the key view of the concurrent map, which reflects streams added later.
        return enqueuedStreams.keySet();
    }
    /* (non-Javadoc)
     * @see com.melnodor.sb.sbd.ConnectionHandle#getStatus()
     */
    @Override
    public Status getStatus() {
        return status;
    }
    @Override
    public void enqueue(InetAddress remoteAddress, Enqueuer enqueuer, ChannelBuffer buffer, int numTuples) throws StreamBaseException {
        // permission is checked only on the first enqueue to each stream
        if (!enqueuedStreams.containsKey(enqueuer.getPath())) {
            // An empty or absent credential pair skips the check, and the stream is recorded
            // straight away.
            if (!Util.isEmpty(this.basicAuth)) {
                if (!node.getAuthService().hasPermission(remoteAddress, basicAuth[0], basicAuth[1], XmlRpcCommands.ENQUEUE, Arrays.asList(enqueuer.getPath().toString()))) {
                    // Keep the path unrecorded so the next enqueue to this stream repeats the check.
                    enqueuedStreams.remove(enqueuer.getPath());
                    throw new AuthenticationException(XmlRpcCommands.ENQUEUE,basicAuth[0]);
                }
            }
            // putIfAbsent tolerates two threads that both passed the check for the same path.
            enqueuedStreams.putIfAbsent(enqueuer.getPath(), enqueuer.getPath());
        }
        // The setting is read separately before and after the enqueue, so the two counters can
        // drift if it changes in between.
        if(CompilerProperties.getInstance().SBD.ENABLE_ENQUEUE_DEADMAN) {
            currentEnqueuer.set(enqueuer);
            currentEnqueueThread.set(Thread.currentThread());
            startEnqueueCount.incrementAndGet();
        }

        enqueuer.enqueue(buffer,numTuples);
        
        if(CompilerProperties.getInstance().SBD.ENABLE_ENQUEUE_DEADMAN) {
            completedEnqueueCount.incrementAndGet();
        }
        
        tuplesEnqueued+=numTuples; 
        enqueuePackets++;
    }


}
