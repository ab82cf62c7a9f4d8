package com.melnodor.sb.sbd.net.handlers;

import com.melnodor.sb.NotSupportedException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.sbd.DequeueContext;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.sbd.net.HttpRequestMessage;
import com.melnodor.sb.sbd.net.NetServer;
import com.melnodor.sb.sbd.net.StreamBaseHTTPServer;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Superclass for all protocol handlers for the X-SB method of HTTP requests,
 * used on POST or GET methods to post or get tuples
 */
public abstract class Base_TupleNetHandler extends Base_BinaryNetHandler {

	private static final Logger logger = LoggerFactory.getLogger((new Object() {
	}.getClass().getEnclosingClass()));

	/**
	 * batchCount is the number of complete packets that needMoreData has gathered and not yet
	 * processed. batchLength is their total bytes, counted from the buffer position. process
	 * resets both to 0.
	 */
	private int batchCount = 0;
	private int batchLength = 0;

	/**
	 * Each batch header holds a tuple count, a 16-byte stream hash and a tuple size, in that
	 * order, after the header that readHeaderPacket consumes.
	 */
	private final EnqueueProcessor enqueueProcessor = new BaseEnqueueProcessor() {
		private final byte[] uuidBuffer = new byte[16];
		private StreamInfo streamInfo;
		private int numTuples;

		@Override
		public Enqueuer getEnqueuer() throws StreamBaseException {
			return streamInfo.getEnqueuer();
		}

		@Override
		public int getNumberTuples() {
			return numTuples;
		}

		@Override
		public void moveNextTupleBatch() throws StreamBaseException {
			// Must run first: it moves to the packet start and consumes the packet header, so the
			// reads below continue right after it.
			super.moveNextTupleBatch();
			ChannelBuffer buffer = getBuffer();
			numTuples = buffer.getInt();
			buffer.get(uuidBuffer);
			// Resolved on every batch, so consecutive batches in one delivery may target different
			// streams.
			streamInfo = getHTTPServer().getServer().getNode().getContainerManager().getStreamInfoForHash(uuidBuffer);
			// Read only to move the position past this field.
			@SuppressWarnings("unused")
			final int tupleSize = buffer.getInt();
		}
	};

	/**
	 * EnqueueProcessor Interface
	 */
	protected interface EnqueueProcessor {
		public Enqueuer getEnqueuer() throws StreamBaseException;

		public int getNumberTuples();

		public void moveNextTupleBatch() throws StreamBaseException;

		public boolean hasNextTupleBatch();

		public void processTuples(StreamBaseHTTPServer.SBHTTPConnection connection) throws StreamBaseException;
	}

	/**
	 * Base EnqueueProcessor implementation
	 */
	protected abstract class BaseEnqueueProcessor implements EnqueueProcessor {
		/**
		 * -1 means no batch has been entered yet, so the first move starts at the current position
		 * instead of skipping.
		 */
		private int packetLength = -1;
		private int initialPosition;

		/**
		 * We have another tuple batch if batchCount is greater than 0
		 */
		@Override
		public boolean hasNextTupleBatch() {
			return batchCount > 0;
		}

		/**
		 * Move the pointers to the next Tuple Batch.
		 */
		@Override
		public void moveNextTupleBatch() throws StreamBaseException {
			ChannelBuffer buffer = getBuffer();
			if (packetLength != -1) {
				// Jumps to the next packet by its start plus its full length, whatever the enqueue
				// consumed. For example, start 100 and length 40 gives 140.
				buffer.position(initialPosition + packetLength);
			}
			initialPosition = buffer.position();
			packetLength = readHeaderPacket(buffer);
			batchCount--;
		}

		/**
		 * Process all batches of tuples.
		 */
		@Override
		public void processTuples(StreamBaseHTTPServer.SBHTTPConnection connection) throws StreamBaseException {
			if (!hasNextTupleBatch()) {
				return;
			}
			// Clears the length left from the previous process call so the first move does not
			// skip ahead.
			packetLength = -1;
			moveNextTupleBatch();
			// The outer loop exists to take a different parallel root's lock. The inner loop
			// enqueues every batch that shares the current root under one lock hold.
			outer: 
			while (true) {
				Enqueuer enqueuer = getEnqueuer();
				final ParallelModule pm = enqueuer.getParallelRoot();
				final Lock l = pm.getLock();
				l.lock();
				try {
					// If refused, the lock is released and the same batch is tried again on the
					// next outer pass. Nothing advances in between.
					if (enqueuer.externalEnqueueOK(connection.getClientType(), connection.getConnectionId())) {
						do {
							long startNano = 0;
							if (CompilerProperties.getInstance().SBD.ENABLE_ENQUEUE_PACKET_LOG) {
								startNano = System.nanoTime();
							}
							// Remote addresses that are not IP addresses pass null.
							final InetSocketAddress isa = connection.getRemoteAddress() instanceof InetSocketAddress
									? (InetSocketAddress) connection.getRemoteAddress()
									: null;
							connection.getConnectionHandle().enqueue((isa == null ? null : isa.getAddress()), enqueuer,
									getBuffer(), getNumberTuples());
							if (CompilerProperties.getInstance().SBD.ENABLE_ENQUEUE_PACKET_LOG) {
								Msg.notice(Msg.format("Enqueue from: {0} on {1}, Tuples: {2}, Time: {3} uS, packet size: {4}",
										connection.getRemoteAddress().toString(), enqueuer.getPath().toString(),
										getNumberTuples(), (System.nanoTime() - startNano) / 1000, packetLength));
							}
							if (!hasNextTupleBatch()) {
								// Leaves both loops; the finally block still releases the lock.
								break outer;
							}
							moveNextTupleBatch();
							enqueuer = getEnqueuer();
							// A new root means the old lock must be released and the new one taken
							// before enqueuing.
							if (pm != enqueuer.getParallelRoot()) {
								break; // obtain the new parallel root lock
							}
						} while (true);
					}
				} finally {
					l.unlock();
				}
			}
		}
	}

	/**
	 * Create a new instance.
	 * 
	 * @param server        the server
	 * @param request       the HTTP request
	 * @param buffer        the ByteBuffer
	 * @param protocolVersion the protocol version
	 * @throws StreamBaseException on error
	 */
	public Base_TupleNetHandler(StreamBaseHTTPServer server, HttpRequestMessage request, ChannelBuffer buffer,
			int protocolVersion) throws StreamBaseException {
		super(server, request, buffer, protocolVersion);

		// X-SB bodies are length-prefixed packets, so a content-length header is rejected.
		if (request.getHeader("content-length") != null) {
			throw new StreamBaseException(Msg.format("Unexpected content-length {0} found in header for method: {1}",
					request.getHeader("content-length"), getName()));
		}
		// All packets are length prefixed.
		// We compact the read buffer and will use it from the beginning to collect
		// packets.
		// If there is more than one packet in the buffer, we process whatever we can
		// and try not to read again so that the server thread can get to any other
		// channels.
		getBuffer().clear();
	}

	/**
	 * @return name of protocol.
	 */
	@Override
	public String getName() {
		return "X-SB";
	}

	/**
	 * Check to see if we have collected all packets but will continue to look for
	 * another packet if we currently do not have enough data to process them.
	 * 
	 * @return true if more data is needed before the batch can be processed
	 */
	@Override
	public boolean needMoreData() {
		ChannelBuffer buffer = getBuffer();

		for (;;) {
			// Start of the next packet not yet batched: the buffer position plus the bytes already
			// batched.
			int currentPosition = buffer.position() + batchLength;
			// 8 bytes is the packet header, with the length int first.
			if (batchLength + 8 > buffer.remaining()) {
				// not enough to read the header, need more data
				buffer.compactExpand(8);
				if (logger.isTraceEnabled())
					logger.trace("Need more data not enough to read header: buf: {}", buffer);
				return true;
			}

			// The length includes its own 4 bytes.
			final int packetLength = buffer.getInt(currentPosition + 0); // first int is packet length (including packet
																			// length)
			final boolean moreBatches = morePacketsInBatch(currentPosition, buffer); // return true if there are more
																						// packets for this batch
			checkMaxPacketLength(packetLength);

			// increase the buffer if packet length is greater than current size
			buffer.compactExpand(packetLength);
			currentPosition = buffer.position() + batchLength;

			// not enough data to process a packet
			if (buffer.remaining() < (batchLength + packetLength)) {
				// Already counted packets stay in batchCount and batchLength, so the next call
				// resumes at this packet.
				return true;
			}

			// add the packet to the batch
			batchLength += packetLength;
			batchCount++;

			// More packets to process? continue the loop
			if (!moreBatches)
				break;

			// Do not read more in one channel delivery
			if (batchLength + 8 > buffer.remaining()) {
				// Stop at a partial header instead of waiting for it; the complete packets are
				// processed first.
				break;
			}

			// The long multiply avoids int overflow. For example, a limit of 1,000,000 stops
			// gathering once a batch passes 2,000,000 bytes.
			if (batchLength > CompilerProperties.getInstance().SBD.MAX_INPUT_PACKET_SIZE * 2L) {
				break; // batch size getting large, process what we have
			}
		}

		return false; // we have enough divide into packets
	}

	/**
	 * Process the packet if we have enough data to process a packet.
	 * 
	 * @param connection the connection
	 * @return this handler
	 * @exception StreamBaseException on error
	 */
	@Override
	public NetServer.MessageHandler process(NetServer.Connection connection) throws java.io.IOException, StreamBaseException {
		ChannelBuffer buffer = getBuffer();
		// The finally block moves past the whole batch even if enqueuing throws. For example,
		// start 100 with three 40-byte packets ends at 220.
		final int initialPosition = buffer.position();
		try {
			getEnqueueProcessor().processTuples((StreamBaseHTTPServer.SBHTTPConnection) connection);

		} finally {
			// Position the buffer for the next batch.
			buffer.position(initialPosition + batchLength);
			// Both are reset so needMoreData starts the next batch from the new position.
			batchCount = batchLength = 0;
		}
		return this;
	}

	/**
	 * @return the enqueue processor
	 */
	protected EnqueueProcessor getEnqueueProcessor() {
		return enqueueProcessor;
	}

	/**
	 * Write the packed tuples in output format specific to the implementation
	 * protocol.
	 * 
	 * @param connection  the connection
	 * @param dequeueInfo the DequeueContext to write
	 * @throws IOException on error
	 */
	public abstract void writePackedTuples(StreamBaseHTTPServer.SBHTTPConnection connection, DequeueContext dequeueInfo)
			throws IOException;

	/**
	 * Checks if has more packets in a batch
	 * 
	 * @param currentPosition the current position
	 * @param buffer the ChannelBuffer to check
	 * @return true if has more packets in a batch
	 */
	protected abstract boolean morePacketsInBatch(int currentPosition, ChannelBuffer buffer);

	/**
	 * Reads the header packet of a batch
	 * 
	 * @param buffer the ChannelBuffer to read
	 * @return the length of the packet.
	 * @throws NotSupportedException on error
	 */
	protected abstract int readHeaderPacket(ChannelBuffer buffer) throws NotSupportedException;

	/***
	 * Create a DequeueInfo appropriate for this protocol
	 * 
	 * @param bufferSize the buffer size
	 * 
	 * @return a DequeueContext for this protocol
	 */
	@Override
	public DequeueContext newDequeueContext(int bufferSize) {
		return new DequeueContext(bufferSize, 32,
				CompilerProperties.getInstance().HTTP_SERVER.DEQUEUE_MAILBOX_TIMEOUT);
	}
}
