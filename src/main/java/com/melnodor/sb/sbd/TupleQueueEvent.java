/*
 * Describes a batch of serialized tuples for one subscription as start offsets and lengths inside
 * a shared, reference-counted OutputBuffer, without copying them. reset takes a reference on the
 * buffer, and addEntry records the tuple that was just written and ends at the buffer's current
 * position. dequeueTuples copies every recorded range into a target ByteBuffer and then calls done
 * on the buffer. bufferSize gives the byte total that TupleQueue uses for its memory accounting.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Msg;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.Arrays;

class TupleQueueEvent {
    public enum EventStatus {
        GOOD, WAKEUP};
        private int []lengths = null;
        private int [] startPos = null;
        private OutputQueue.Subscription subscription;
        /**
         * Holds both the number of recorded tuples and the next free slot in the parallel lengths
         * and startPos arrays.
         */
        private int index; // count of tuples
        private int totalBytes;
        private OutputBuffer buffer;
        private EventStatus eventStatus;

        TupleQueueEvent(OutputBuffer buffer, OutputQueue.Subscription subscription, EventStatus eventStatus) {
            // Allocates a capacity of 10 before the first reset; later resets keep that capacity.
            checkSize(10);
            reset(buffer, subscription, eventStatus);
        }

        /**
         * Entries are cleared only by zeroing index and totalBytes; existing array slots are
         * overwritten by later addEntry calls.
         */
        public void reset(OutputBuffer buffer, OutputQueue.Subscription subscription, EventStatus eventStatus) {
            this.buffer = buffer;
            buffer.incrementRefCount();
            this.subscription = subscription;
            this.index = 0;
            this.totalBytes = 0;
            this.eventStatus = eventStatus;
        }

        public EventStatus getEventStatus() {
            return eventStatus;
        }

        public void addEntry(int size) {
            // The tuple must already be written; for example, a position of 300 and a size of 100
            // give a start of 200.
            int start = buffer.getBuffer().getPosition() - size;
            checkSize(index+1);
            if (Msg.debug2()) {
                Msg.debug2("addEnqueueEntry: size {0}, start {1}, pos {2}", size, start, index); //$NON-NLS-1$
            }
            lengths[index] = size;
            startPos[index] = start;
            index++;
            totalBytes += size;
            dumpEvent("addEntry");
        }

        /**
         * Growth at least doubles the capacity, so a length of 10 that needs 11 slots grows to 20,
         * which keeps repeated addEntry calls cheap.
         */
        private void checkSize(int newsize) {
            if (lengths == null) {
                lengths = new int[newsize];
                startPos = new int[newsize];
            } else if (newsize > lengths.length) {
                // Grow to at least double the current size.
                int growTo = Math.max(newsize, lengths.length << 1);
                lengths = Arrays.copyOf(lengths, growTo);
                startPos = Arrays.copyOf(startPos, growTo);
            }
        }

        public OutputQueue.Subscription getSubscription() {
            return subscription;
        }

        /**
         * All or nothing: if totalBytes exceeds targetBuffer.remaining(), nothing is copied and
         * the exception carries totalBytes; otherwise every tuple is copied in order and the tuple
         * count is returned.
         */
        public int dequeueTuples(ByteBuffer targetBuffer) throws DequeueBufferTooSmallException {


            if (totalBytes > targetBuffer.remaining()) {
                throw new DequeueBufferTooSmallException(Msg.format("Connection: {0}, Stream {1} does not have enough buffer space", //$NON-NLS-1$
                                                          subscription.getConnectionId(), subscription.getPath()), totalBytes);
            }

            dumpEvent("dequeue");
            for (int i = 0; i < index; i++) {
                targetBuffer.put(buffer.getBuffer().getBuffer(), startPos[i], lengths[i]);
            }
            int retIndex = index;
            // Called only after all ranges have been copied out of the shared buffer.
            buffer.done();
            return retIndex;
        }

        /**
         * Only when DEBUG_TUPLE_QUEUE_EVENT is set: each tuple's bytes are decoded with the
         * default charset and URL-encoded so the bytes appear in the notice as readable text.
         */
        public void dumpEvent(String tag) {
            if (CompilerProperties.getInstance().SBD.DEBUG_TUPLE_QUEUE_EVENT) {
                for (int i = 0; i < index; i++) {
                    String tuple = new String(buffer.getBuffer().getBuffer(), startPos[i], lengths[i]);
                    Msg.notice("{0}/{1}: {2}: buf: {3} startpos: {4} length: {5} conn: {6} tup: {7}", //$NON-NLS-1$ //$NON-NLS-2$
                               tag, i, System.identityHashCode(this), System.identityHashCode(buffer.getBuffer().getBuffer()),
                               startPos[i], lengths[i], subscription.getConnectionId(), URLEncoder.encode(tuple));

                }
            }
        }

        public int bufferSize() {
            return totalBytes;
        }
}
