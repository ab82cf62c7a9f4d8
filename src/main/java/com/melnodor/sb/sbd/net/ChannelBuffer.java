/*
 * Buffers bytes read from a ReadableByteChannel and serves them back through the typed get
 * methods, a String or an InputStream. Two ByteBuffer views share one storage area: writeBuffer's
 * position marks where the next channel read lands, and readBuffer's position and limit frame the
 * unread bytes. readFrom appends at the write position and then widens the read limit by the count
 * read. It compacts or grows first when the write view is full. Callers consume bytes through the
 * read view, and compact, compactExpand or shrink move unread bytes to offset 0 so that more data
 * fits.
 */
package com.melnodor.sb.sbd.net;

import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.ByteBufferUtils;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.StringManipulator;
import com.melnodor.sb.util.internal.InternalProperties;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;

/**
 * Buffer manager that handles reading data from a ReadableByteChannel 
 * 
 */
public class ChannelBuffer
{
    /** For reading data from ReadableByteChannel's */
    private ByteBuffer writeBuffer;

    /** For reading data out of the buffer */
    private ByteBuffer readBuffer;

    /**
     * Chosen once in the constructor; allocate and shrink both follow it, so the buffer stays
     * direct or heap for its whole life.
     */
    private final boolean useDirect;

    /**
     * Counts how often calcNewSize computed a size equal to the current capacity, so the max-size
     * error is logged only the first time.
     */
    private int maxGrowWarning = 0;

    /**
     * C'TORS
     */

    public ChannelBuffer(int capacity, boolean useDirect) {
        // Must be set before allocate, which reads it to choose a direct or heap buffer.
        this.useDirect = useDirect;
        allocate(capacity);
        // Sets the read limit to 0 so a fresh buffer reports no readable bytes until readFrom
        // fills it.
        clear();
    }

    public ChannelBuffer(int capacity) {
        this(capacity, InternalProperties.System.DIRECT_BYTEBUFFERS);
    }

    public ChannelBuffer(boolean useDirect) {
        this(CompilerProperties.getInstance().CHANNELBUFFER.INITIAL_READ_BUFFER_SIZE, useDirect);
    }

    public ChannelBuffer() {
        this(InternalProperties.System.DIRECT_BYTEBUFFERS);
    }

    private void allocate(int capacity) {
        // The native byte order makes getInt, getLong and the like decode in the platform order.
        writeBuffer = useDirect ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
        writeBuffer.order(ByteOrder.nativeOrder());
        // The duplicate shares storage but keeps its own position and limit, so reading never
        // moves the write position.
        readBuffer = writeBuffer.duplicate();
        // The order is copied onto the duplicate so that both views decode multi-byte values the
        // same way.
        readBuffer.order(writeBuffer.order());

    }
    public int capacity() {
        return readBuffer.capacity();
    }

    /**
     * Clear the buffer and prepare it for reading.<br>
     * post-condition: <code>position  = 0 and</code>
     *                 <code>limit     = 0 and</code>
     *                 <code>wposition = 0 and</code>
     *                 <code>wlimit    = capacity</code>
     * @return this Buffer
     */
    public ChannelBuffer clear() {
        writeBuffer.clear();
        readBuffer.limit(0);
        return this;
    }


    /**
     * Allocate a new buffer of size newCapacity and transfer existing data to
     * it, keeping the read position and limit.
     */
    public void grow(int newCapacity) {
        // ByteBufferUtils.grow supplies the new write view; readBuffer still points at the old
        // storage until it is rebuilt below.
        writeBuffer = ByteBufferUtils.grow(writeBuffer, newCapacity);
        // The read position and limit are saved first, because the rebuilt duplicate starts with
        // the write view's own position and limit.
        int readPos = readBuffer.position();
        int readLimit = readBuffer.limit();
        readBuffer = writeBuffer.duplicate();
        readBuffer.order(writeBuffer.order());
        readBuffer.position(readPos);
        // The unread bytes stay at the same offsets, so callers holding absolute indices, such as
        // get(int), still see the same data.
        readBuffer.limit(readLimit);
        if (Msg.debug2()) Msg.debug2("Grow new: {0}, {1}", newCapacity, this);
    }

    /**
     * Compact the buffer for reading more data.<br>
     * pre-condition:  <code>limit    >= position</code>
     * post-condition: <code>position  = 0 and</code>
     *                 <code>limit     = number of unread bytes and</code>
     *                 <code>wposition = limit and</code>
     *                 <code>wlimit    = capacity           </code>
     * @return this Buffer
     */
    public ChannelBuffer compact() {
        if (Msg.debug2()) Msg.debug2("before compact: {0}", this);
        // Moves the unread bytes to offset 0. For example, with capacity 100, read position 60 and
        // limit 100, the 40 unread bytes go to 0..39 and the position becomes 40.
        readBuffer.compact();
        // Turns the compacted position into the read limit and then rewinds, giving position 0 and
        // limit 40 in that example.
        readBuffer.limit(readBuffer.position());
        readBuffer.position(0);
        // The next channel read lands right after the kept bytes, at 40, and may fill up to the
        // full capacity.
        writeBuffer.position(readBuffer.limit());
        writeBuffer.limit(writeBuffer.capacity());
        if (Msg.debug2()) Msg.debug2("After compact: {0}", this);
        return this;
    }

    public ChannelBuffer shrink()
    {
        if (Msg.debug2()) Msg.debug2("before shrink: {0}", this);
        int remainingReadBytes = readBuffer.remaining();
        // The new size is never below the configured initial size, and never below the unread byte
        // count, so no unread data is lost.
        int newSize = Math.max(CompilerProperties.getInstance().CHANNELBUFFER.INITIAL_READ_BUFFER_SIZE, 
                               remainingReadBytes);
        if (newSize < readBuffer.capacity())
        {
            // Only a strictly smaller size allocates a new buffer; otherwise the bytes are just
            // compacted in place.
            ByteBuffer newBuffer = useDirect ? ByteBuffer.allocateDirect(newSize) : ByteBuffer.allocate(newSize);
            newBuffer.order(readBuffer.order());
            // Copies only the unread bytes, from readBuffer's position to its limit, to the start
            // of the new buffer.
            newBuffer.put(readBuffer);
            readBuffer = newBuffer;
            // flip gives the read view position 0 and a limit equal to the number of copied bytes.
            readBuffer.flip();
            writeBuffer = readBuffer.duplicate();
            writeBuffer.order(readBuffer.order());
            // The write view resumes right after the copied bytes, so the two views again share
            // one area.
            writeBuffer.position(remainingReadBytes);
            writeBuffer.limit(writeBuffer.capacity());
        }
        else
        {
            compact();
        }
        if (Msg.debug2()) Msg.debug2("After shrink: {0}", this);
        return this;
    }

    /** Compact or expand so the buffer has the needed free space for writing
     */
    public void compactExpand(int neededSize) {
        // Nothing happens when enough free space already exists after the write position.
        if (neededSize > remainingWriteSpace()) {
            if (Msg.debug2()) Msg.debug2("compactExpand: needed: {0} buf: {1}", neededSize, this);
            compact();
            // Compacting may free enough space on its own; the buffer grows only when it does not.
            if (neededSize > remainingWriteSpace()) {
                // Grows by exactly the shortfall. For example, capacity 100 with 40 bytes free
                // after compact and neededSize 50 grows to 50 - 40 + 100 = 110, which leaves 50
                // bytes free.
                grow(neededSize - remainingWriteSpace() + capacity());
            }
        }
    }

    /** Maybe compact or expand so we can read more data off the channel.
     * @return # bytes read. If fewer bytes than the number requested it's not
     * an error, just a sign that there is no more data to be read at the moment.
     * @throws EOFException if the channel is at EOF
     * @throws IOException if the channel is closed
     */
    public int readFrom(ReadableByteChannel channel) throws IOException {
        // Reclaiming space happens only when the write view is full; otherwise the channel read
        // goes straight into the free space.
        if (!writeBuffer.hasRemaining()) {
            // Compacts when the share of capacity already consumed exceeds the configured minimum.
            // For example, position 600 of capacity 1000 gives 60 percent; with a lower minimum
            // the buffer compacts, otherwise it grows.
            if (readBuffer.position() * 100 / readBuffer.capacity() >
                CompilerProperties.getInstance().CHANNELBUFFER.RECLAIMED_PERCENTAGE_MINIMUM){
                compact();
            } else {
                grow(calcNewSize());
            }
        }

        // A non-blocking channel may return 0, which is passed back to the caller as is.
        int bytesRead = channel.read(writeBuffer);
        if (bytesRead == -1) {
            throw new EOFException(Msg.format("End of file from: {0}", channel));
        }
        // Only the bytes just read become visible to readers; the read position is untouched.
        readBuffer.limit(readBuffer.limit()+bytesRead);
        if (Msg.debug2()) Msg.debug2("BytesRead: {0}: writeBuf: {1}, readBuf: {2}", bytesRead,
                                                                                   ByteBufferUtils.dump(writeBuffer),
                                                                                   ByteBufferUtils.dump(readBuffer));
        return bytesRead;
    }

    private int calcNewSize()
    {
        // Above the large-buffer threshold the capacity is multiplied by the configured factor
        // instead of doubled.
        if (capacity() > CompilerProperties.getInstance().CHANNELBUFFER.LARGE_BUFFER) {
            int newSize = (int) (capacity()*CompilerProperties.getInstance().CHANNELBUFFER.LARGE_BUFFER_GROWTH_FACTOR);
            // If the factor yields the same size, the buffer cannot grow any further; the error is
            // logged only once per buffer.
            if (newSize == writeBuffer.capacity()) {
                if (maxGrowWarning++ == 0) {
                    Msg.error("readFrom: write buffer is at max size {0}", this);
                }
            }
            return newSize;
        } else if (capacity() == 0) {
            return CompilerProperties.getInstance().CHANNELBUFFER.INITIAL_READ_BUFFER_SIZE;
        } else {
            // Doubling, for example 1024 to 2048, for buffers at or below the threshold.
            return capacity() * 2;
        }
    }

    /**
     * @return human readable
     */
    public String toString() {
        return Msg.format("write: {0}, read: {1}", ByteBufferUtils.dump(writeBuffer), ByteBufferUtils.dump(readBuffer));
    }

    public int remaining() {
        return readBuffer.remaining();
    }

    public int limit() {
        return readBuffer.limit();
    }

    public int position() {
        return readBuffer.position();
    }

    public ChannelBuffer position(int newPosition) {
        readBuffer.position(newPosition);
        return this;
    }

    public int remainingReadSpace() {
        // Measured to the capacity, not the limit, so this counts unread bytes plus space not yet
        // filled.
        return readBuffer.capacity() - readBuffer.position();
    }

    public int remainingWriteSpace() {
        // Free space after the write position, without counting bytes that compact could reclaim.
        return writeBuffer.capacity() - writeBuffer.position();
    }

    public boolean hasRemaining() {
        return readBuffer.hasRemaining();
    }

    public ByteOrder order() {
        return readBuffer.order();
    }

    public ChannelBuffer get(byte[] buf) {
        readBuffer.get(buf);
        return this;
    }

    public ChannelBuffer get(byte[] dst, int offset, int length) {
        readBuffer.get(dst, offset, length);
        return this;
    }
    public byte get() {
        return readBuffer.get();
    }

    public byte get(int pos) {
        // Absolute read at an index in the shared storage; the read position does not change.
        return readBuffer.get(pos);
    }

    public char getChar() {
        return readBuffer.getChar();
    }

    public char getChar(int index){ return readBuffer.getChar(index); }

    public double getDouble(){ return readBuffer.getDouble(); }

    public double getDouble(int index){ return readBuffer.getDouble(index); }

    public float getFloat(){ return readBuffer.getFloat(); }

    public float getFloat(int index){ return readBuffer.getFloat(index); }

    public int getInt(){ return readBuffer.getInt(); }

    public int getInt(int index)  {  return readBuffer.getInt(index); }

    public long getLong(){  return readBuffer.getLong(); }

    public long getLong(int index){  return readBuffer.getLong(index); }

    public short getShort(){ return readBuffer.getShort(); }

    public short getShort(int index){ return readBuffer.getShort(index); }

    public boolean hasArray() { return readBuffer.hasArray(); }

    public byte[] array() { return readBuffer.array(); }

    public int arrayOffset() { return readBuffer.arrayOffset(); }

    public String asString() {
        StringManipulator sms = StringManipulator.getManipulator();
        // Uses the backing array directly, so it requires a heap buffer (hasArray true). It
        // converts only the unread range and leaves the position where it was.
        return sms.bytesToString(array(), arrayOffset() + position(), remaining());
    }

    public InputStream asInputStream() {
        // The returned stream consumes readBuffer directly, so bytes read through it are gone for
        // get() too, and the reverse.
        return new InputStream() {
            public int available() throws IOException {
                return readBuffer.remaining();
            }
            public void reset() throws IOException {
                // Rewinds to offset 0 of the storage rather than to a marked point, so bytes
                // already consumed become readable again.
                readBuffer.rewind();
            }
            public long skip(long n) throws IOException {
                long skipped = 0;
                // Skipping stops at the read limit, so the returned count may be less than n.
                while (n-- > 0 && readBuffer.remaining() > 0) {
                    readBuffer.get();
                    skipped ++;
                }
                return skipped;
            }

            @Override
            public int read() throws IOException {
                if (!readBuffer.hasRemaining()) return -1;
                // unsigned value so that a 0xFF byte is not taken for end of stream
                return readBuffer.get() & 0xFF;
            }

            @Override
            public int read(byte[] bytes, int off, int len) throws IOException {
                if (!readBuffer.hasRemaining()) return -1;
                // Returns at most the unread byte count and never blocks waiting for more data.
                len = Math.min(len, readBuffer.remaining());
                readBuffer.get(bytes, off, len);
                return len;
            }
        };
    }
}
