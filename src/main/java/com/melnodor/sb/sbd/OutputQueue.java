/*
 * Collects serialized tuples for one stream into a shared output buffer and passes per-subscriber
 * events to each subscriber's TupleQueue. A producer holds getLock() and writes through
 * getBuffer(). It then calls Subscription.enqueue with the size, which adds an entry to an event
 * tied to the current buffer. Without a flusher, each enqueue pushes that event at once. Otherwise
 * a QueueFlusher task, started on the first subscribe when the configured interval is nonzero,
 * wakes every interval under the lock, flushes every subscription and swaps in a fresh buffer from
 * the cache; checkQueue does the same early when the buffer grows past the size limit.
 * Subscriptions are keyed by connection id and logical path, and the flusher stops once the last
 * one is removed or the queue closes.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.runtime.filtersub.FSPredicate;
import com.melnodor.sb.runtime.filtersub.FSPredicateManager;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.ByteString;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class represents a queue of tuples that are sent to subscribers.
 * Methods that assert the lock must be called while holding the
 * {@link #getLock} object.
 */
public class OutputQueue {
	/**
	 * One subscriber's view of the stream; as an inner class it shares the outer lock,
	 * currentBuffer and unsubscribe.
	 */
	public class Subscription implements Serializable {
		public static final int STREAM_NAME = 0;
		public static final int LOGICAL_NAME = 1;

		private final Path path;
		private final Path logicalPath;
		private final FSPredicate predicate;
		private final ByteString connectionId;
		private final TupleQueue queue;
		private final boolean hasFlusher;
		private final StreamProperties props;
		private final Container container;

		/**
		 * Event being filled for the current buffer; null when nothing is pending since the last
		 * successful flush; only read or written while holding the lock.
		 */
		private TupleQueueEvent currentBufferInfo;
		/**
		 * Makes close run its body once, even when close is reached again through unsubscribe.
		 */
		private final AtomicBoolean closed = new AtomicBoolean(false);

		Subscription(Container container, 
					 Path path, 
					 Path logicalPath,
					 StreamProperties props, 
					 FSPredicate predicate, 
					 boolean hasFlusher,
					 TupleQueue queue,
					 ByteString connection_id) {
			this.container = container;
			this.path = path;
			this.logicalPath = logicalPath;
			this.props = props;
			this.predicate = predicate;
			this.hasFlusher = hasFlusher;
			this.connectionId = connection_id;
			this.queue = queue;
		}

		public ByteString getConnectionId() {
			return this.connectionId;
		}

		public Path getPath() {
			return path;
		}

		public Path getLogicalPath() {
			return logicalPath;
		}

		/**
		 * Taken from the outer stream info, not from the props passed at subscribe time.
		 */
		public Schema getSchema() {
			return info.getProps().getSchema();
		}

		public StreamProperties getStreamProperties() {
			return props;
		}

		public String getExpression() {
			// Unfiltered subscriptions report an empty string, which getDuplicateSubscription
			// compares against.
			return(predicate == null ? "" : predicate.getExpression());
		}

		public FSPredicate getPredicate() {
			return predicate;
		}

		public Container getContainer() {
			return container;
		}

		/**
		 * Only the expression of an already filtered subscription can change; keeping filtered or
		 * unfiltered status fixed also keeps numUnfilteredSubscriptions accurate.
		 */
		public void resubscribe(String newExpression) throws StreamBaseException {

			if(predicate != null && Util.isEmpty(newExpression)) {
				throw new IllegalArgumentException
				("Can't change a filtered subscription into an "
				 + "unfiltered subscription");
			}
			else if(predicate == null && !Util.isEmpty(newExpression)) {
				throw new IllegalArgumentException
				("Can't change an unfiltered subscription into a "
				 + "filtered subscription");
			}
			else if(predicate == null && Util.isEmpty(newExpression)) {
				return;
			}

			predicate.alter(newExpression);
		}

		/**
		 * This method is not thread-safe.
		 */
		public void enqueue(int size) {
			assertLock();

			// A closed queue or a size of zero or less is dropped without creating an event.
			if(queue.isClosed()) {
				return;
			}
			else if(size <= 0) {
				return;
			}

			// The first enqueue after a flush creates the event from whatever buffer is current,
			// so all its entries refer to that buffer.
			if(currentBufferInfo == null)
				currentBufferInfo = currentBuffer
				.newEvent(Subscription.this);

			currentBufferInfo.addEntry(size);

			// With a flusher, entries accumulate: enqueues of 40, 60 and 20 bytes build one event
			// with three entries, pushed on the next flush by the flusher or checkQueue.
			if(!hasFlusher) {
				flush();
			}
		}
		
		/**
		 * This method is not thread-safe.
		 * 
		 * @return true if the current buffer was able to be pushed onto the queue,  
		 * 			otherwise false.
		 */
		boolean flush() {
			assertLock();
			boolean flushed = false;
			// Returns false when there is no event or it has no entries, leaving state unchanged.
			if(currentBufferInfo != null && currentBufferInfo.bufferSize() > 0) {
				if(addEvent(currentBufferInfo)) {
					// Cleared only after a successful push; if the queue closed during the push,
					// the event stays pending.
					currentBufferInfo = null;
					flushed = true;
				}
			}
			return flushed;
		}

		boolean externalFlush() {
			// Lets callers that do not already hold the lock flush.
			synchronized (getLock()) {
				return flush();
			}
		}

		public void close() {
			if(!closed.getAndSet(true)) {
				if(predicate != null) {
					predicate.delete();
				}
				// unsubscribe removes this subscription and calls close again; that nested call
				// returns at once because closed is already true.
				unsubscribe(connectionId, logicalPath);
			}
		}
		
		boolean sameSubscription(ByteString connection_id, Path logicalPath) {
			return connection_id.equals(getConnectionId()) 
					&& logicalPath.equals(getLogicalPath());
		}
		
		/**
		 * Retries the push after each interrupt until it succeeds, or returns false once the queue
		 * reports closed.
		 */
		private boolean addEvent(TupleQueueEvent tp) {
			tp.dumpEvent("enqueue");
			while(true) {
				try {
					queue.push(tp);
					break;
				}
				catch(InterruptedException e) {
					Msg.debug(e);
					if(queue.isClosed()) {
						return false;
					}
				}
			}
			return true;
		}

		public void assertLock() {
			// Checked only when assertions are enabled.
			assert Thread.holdsLock(getLock());
		}

		public void wakeUp() {
			// Pushes an empty WAKEUP event directly, without touching currentBufferInfo; the push
			// result is ignored.
			addEvent(currentBuffer.emptyEvent(Subscription.this, TupleQueueEvent.EventStatus.WAKEUP));
		}
	}

	/**
	 * Copy-on-write lets notifyAllSubscriptions and getSubscriptions iterate without the lock,
	 * while changes are made under it.
	 */
	private final CopyOnWriteArrayList<Subscription> subscriptionList = 
		new CopyOnWriteArrayList<Subscription>();	
	private final Object lock = new Object();
	/**
	 * Volatile because hasUnfilteredSubscriptions reads it without the lock.
	 */
	private volatile int numUnfilteredSubscriptions = 0;
	protected final StreamInfo info;

	private final FSPredicateManager predicateFactory;
	private OutputBuffer currentBuffer;
	private boolean closed;
	/**
	 * Null means no flusher runs; subscribe also uses it to set each new subscription's
	 * hasFlusher.
	 */
	private QueueFlusher queueFlusher;
	private Future<Exception> queueFlusherFuture;

	private final ExecutorService executorService;
	
	private final OutputBufferCache cache;
	
	public OutputQueue(RuntimeEnv env,
	                   StreamInfo info,  
					   FSPredicateManager predicateFactory) 
	throws StreamBaseException {
		this.info = info;
		this.cache = new OutputBufferCache(env, info.getProps().getSchema().getByteOrder());
		currentBuffer = cache.newBuffer();
		executorService = env.getExecutorService();
		this.predicateFactory = predicateFactory;
	}

	private void startFlusher() {
		synchronized (getLock()) {
			// Interval is looked up for this stream's path; zero disables the flusher.
			long queueFlushInterval 
				= CompilerProperties.getInstance().SBD.calcQueueFlushInterval(
					getPath().toString());

			if(queueFlushInterval != 0) {
				// Only one flusher per queue; later subscribes reuse it.
				if(queueFlusher == null) {
					Msg.debug2("{0} starting output queue flusher: {1}", 
							   getPath(),
							   queueFlushInterval);
				
					// start flush thread
					this.queueFlusher = new QueueFlusher(queueFlushInterval);
					// The future is kept so stopFlusher can wait for the task to end.
					this.queueFlusherFuture = this.executorService.submit(queueFlusher);
				}
			}
			else {
				Msg.debug2("{0} not starting flusher: {1}", 
						   getPath(),
						   queueFlushInterval);
			}
		}
	}

	private void stopFlusher(boolean force) {
		Future<Exception> qfFuture = null;
		synchronized (getLock()) {
			// Unless forced, the flusher stops only when no subscriptions remain.
			if((force || subscriptionList.size() == 0)
			   && queueFlusher != null) {
				queueFlusher.close();
				Msg.debug2("{0} stopping flusher", getPath());
				qfFuture = queueFlusherFuture;
				// Once this is null, subscriptions created later get hasFlusher false and push on
				// every enqueue.
				queueFlusher = null;
			}
		}
		
		// The wait happens outside the lock because the flusher needs the lock to see isClosed and
		// leave its loop; waiting inside would stall for the whole timeout.
		if(qfFuture != null) {
			try {
				// Waits at most five seconds; interruption, task failure and timeout are only
				// logged.
				qfFuture.get(5, TimeUnit.SECONDS);
			} 
			catch(InterruptedException e) {
				Msg.debug(e);
			} 
			catch(ExecutionException e) {
				Msg.debug(e);
			}
			catch(TimeoutException e) {
				Msg.debug(e);
			}
		}
	}

	private final class QueueFlusher implements Callable<Exception> {
		private long flushInterval;
		private boolean isClosed = false;

		QueueFlusher(long flushInterval) {
			this.flushInterval = flushInterval;
		}
		
		void close() {
			synchronized (getLock()) {
				this.isClosed = true;
				// Wakes the flusher from its timed wait so it sees isClosed without sleeping out
				// the interval.
				getLock().notify();
			}
		}
		
		public Exception call() {
			Msg.debug("Starting QueueFlusher: {0}", getPath());
			
			try {
				synchronized (getLock()) {
					// Flushes once before the first wait, then after each wake-up until closed.
					do {
						flushSubscriptions();
					
						try {
							// Waiting releases the lock, so producers can write while the flusher
							// sleeps.
							getLock().wait(flushInterval);
						}
						catch(InterruptedException e) {
							Msg.debug(e);
						}
					} while(!this.isClosed);
				}
			}
			catch (Exception e) {
				Msg.debug(e);
				Msg.warn("QueueFlusher reports exception: {0}", 
						 ErrorFormatter.format(e));
				// An exception ends the flusher; the task yields null either way.
				return null;
			}
			finally {
				Msg.debug("Stopping QueueFlusher: {0}", getPath());
			}
			
			return null;
		}
	}
	
	private void flushSubscriptions() {
		assert Thread.holdsLock(getLock());

		// Position zero means nothing was written since the last swap, so the buffer is kept.
		if (currentBuffer.getBuffer().getPosition() != 0) {
			for (Subscription s : subscriptionList) {
				s.flush();
			}
	
			// The buffer is finished only after every subscription has pushed its event for it,
			// and a new one is taken from the cache.
			currentBuffer.done();
			currentBuffer = cache.newBuffer();
		}
	}

	public void checkQueue() {
		assert Thread.holdsLock(getLock());

		// Flushes early only when a flusher exists; without one, each enqueue has already pushed
		// its event.
		if(currentBuffer
			.getBuffer()
			.getPosition() > CompilerProperties
	                      .getInstance()
	                      .SBD
	                      .MAX_OUTPUT_QUEUE_SIZE
	                  	  && queueFlusher != null) {
			
			if(Msg.debug2())
				Msg.debug2("{0}: Queue backing up {1}, flushing", 
						   getPath(), 
						   currentBuffer.getBuffer().getPosition());
			flushSubscriptions();
		}
	}
	
	public FSPredicateManager getPredicateManager() {
		return predicateFactory;
	}

	public StreamInfo getInfo() {
		return info;
	}

	public Path getPath() {
		return info.getProps().getPath();
	}

	public StreamInfo getStreamInfo() {
		return info;
	}

	public ByteOrderedDataOutput getBuffer() {
		assert currentBuffer != null;
		return currentBuffer.getBuffer();
	}

	public List<Subscription> getSubscriptions() {
		// Returns the live list; iterating it sees a snapshot taken when iteration starts.
		return subscriptionList;
	}

	public Object getLock() {
		return lock;
	}

	public boolean hasSubscriptions() {
		return !subscriptionList.isEmpty();
	}

	public boolean hasUnfilteredSubscriptions() {
		return numUnfilteredSubscriptions > 0;
	}

	public Subscription subscribe(Container container, 
								  Path logicalPath,
								  StreamProperties props, 
								  String expression,
			                      TupleQueue queue,
			                      ByteString connection_id) 
	throws StreamBaseException {
		Subscription subscription = null;
		FSPredicate predicate = null;

		//if we have an expression, we'll create the predicate outside 
		//of the outputqueue lock.  We first check whether there is
		//already a subscription for this connection and logical path
		if(!Util.isEmpty(expression)) {
			synchronized (getLock()) {
				subscription = 
					getDuplicateSubscription(connection_id, logicalPath, 
						expression);
				if(subscription != null) {
					return subscription;
				}
			}
			
			// The predicate is built without the lock, so another subscribe may add the same
			// subscription meanwhile; the check below repeats under the lock.
			predicate = predicateFactory.create(expression);
		}

		synchronized (getLock()) {
			//if the queue has been closed, drop the subscribe as the 
			//queue has been shutdown
			if(closed) {
				// Returns null once the queue is closed.
				return null;
			}
			subscription = 
				getDuplicateSubscription(connection_id, logicalPath, expression);
			
			if(subscription != null) {
				// A duplicate was found on the recheck, so the predicate just built is deleted.
				if(predicate != null)
					predicate.delete();
				return subscription;
			}
			// Started before construction so hasFlusher reflects whether a flusher is now running.
			startFlusher();
			subscription = new Subscription(container,
											getPath(), 
									  		logicalPath,
									  		props, 
									  		predicate, 
									  		this.queueFlusher != null, 
									  		queue,
									  		connection_id);
			Msg.debug2("adding subscription: {0}: {1}", 
					   getPath(), 
					   connection_id);
	
			subscriptionList.add(subscription);
			if(predicate == null) {
				numUnfilteredSubscriptions++;
			}
		}
		
		return subscription;
	}
	
	private Subscription getDuplicateSubscription(ByteString connection_id,
												  Path logicalPath, 
												  String expression)
	throws AlreadySubscribedException {
		Subscription s = getSubscription(connection_id, logicalPath);
		if(s == null) {
			return null;
		}
		// Reuses a subscription with the same expression string, or one where both are unfiltered;
		// an existing "x > 1" with a new "x > 2" throws AlreadySubscribedException.
		if(s.getExpression().equals(expression)
		   || (s.getPredicate() == null && Util.isEmpty(expression))) {
			return s;
		}
		throw new AlreadySubscribedException(
 			AlreadySubscribedException.LOGICAL_STREAM, 
 			logicalPath.toString());
	}
	
	private Subscription getSubscription(ByteString connection_id, Path logicalPath) {
		for (Subscription s : subscriptionList) {
			if (s.sameSubscription(connection_id, logicalPath)) {
				return s;
			}
		}
		return null;
	}

	protected boolean unsubscribe(ByteString connection_id, Path logicalPath) {
		boolean removed = false;
		Subscription s = null;
		synchronized (getLock()) {
			// An index loop lets remove(i) take out exactly the matched element.
			for (int i = 0; i < subscriptionList.size(); i++) {
				s = subscriptionList.get(i);
				if (s.sameSubscription(connection_id, logicalPath)) {
					Msg.debug2("removing subscription: {0}: {1}", 
							   getPath(),
							   connection_id);
					subscriptionList.remove(i);
					if(s.getPredicate() == null) {
						numUnfilteredSubscriptions--;
					}
					s.close();
					removed = true;
					break;
				}
			}
		}
		
		if (removed) {
			// Called after releasing the lock, since stopFlusher may wait for the flusher task.
			stopFlusher(false);
		}
		return removed;
	}

	public boolean closed() {
		return closed;
	}

	public void close() {
		List<Subscription> subscriptions;
		
		synchronized (getLock()) {
			closed = true;

			// Copy and clear happen under the lock; closes run afterwards, and each close's
			// unsubscribe finds nothing to remove.
			subscriptions = new ArrayList<Subscription>(subscriptionList);
			numUnfilteredSubscriptions = 0;
			subscriptionList.clear();
		}

		stopFlusher(true);
		
		for (Subscription subscription : subscriptions) {
			try {
				subscription.close();
			}
			catch (Exception e) {
				Msg.error("Exception while trying to close subscription: {0}", e.getMessage());
			}
		}
		
		subscriptions.clear();
	}

	public void notifyAllSubscriptions() {
		for (Subscription s : subscriptionList) {
			s.wakeUp();
		}
	}

	public void doneAllSubscriptions() {
		// Without a flusher, each enqueue has already pushed its event, so the buffer can be
		// finished and replaced here.
		if(queueFlusher == null) {
			//if we don't have a queue flusher, then we flush the buffer
			//as soon as we get it
			currentBuffer.done();
			currentBuffer = cache.newBuffer();
		}
	}

	public void clearCache() {
		cache.clear();
	}

	public String getStats() {
		QueueFlusher qf = queueFlusher;
		// -1 marks no flusher and is shown as "(none)".
		long queueFlushInterval = qf == null ? -1 : qf.flushInterval;

		return Msg.format("path={0}; subscriptions={1,number,#}; " +
						  "flushInterval={2}; cacheEntries={3}",
						  getPath(),
						  subscriptionList.size(),
						  queueFlushInterval == -1 ? "(none)" 
								  				   : queueFlushInterval,
						  cache.size());
	}
}
