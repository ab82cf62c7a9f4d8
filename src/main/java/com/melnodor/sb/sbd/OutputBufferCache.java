/*
 * Recycles OutputBuffer objects so their byte buffers and event lists are reused instead of
 * reallocated. newBuffer either takes a pooled buffer and resets it, which brings its reference
 * count from 0 back to 1, or builds a fresh one at the configured page size. When a buffer's count
 * drops to zero, OutputBuffer.done hands it to done, which offers it back to the queue. The
 * page-pool max-pooled-buffers setting picks the queue type.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.SinkHoleQueue;

import java.nio.ByteOrder;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OutputBufferCache
{
    private final Queue<OutputBuffer> cache;
    private final int defaultPageSize;
    private final ByteOrder byteOrder;
    /**
     * Static, so the deprecated-parameter check runs once per JVM rather than once per cache.
     */
    private static boolean maxPooledPagesNoLongerUsed = false;
    
    OutputBufferCache(RuntimeEnv env, final ByteOrder byteOrder) throws StreamBaseException
    {
        this.byteOrder = byteOrder;
        checkMaxPooledPages(env);
        this.defaultPageSize = env.getConfFile().getIntParameter(4096, 
                new String[] {"page-pool", "page-size"});
        
        // Create the cache of 1024 buffers, if not set.
        int maxBuffers = env.getConfFile().getIntParameter(1024, 
                new String[] {"page-pool", "max-pooled-buffers"});        
        // With the default of 1024, up to 1024 idle buffers are kept; offer returns false when the
        // queue is full, and the surplus buffer is left for garbage collection. Zero means
        // unbounded, and any negative value selects SinkHoleQueue.
        if (maxBuffers > 0) {
            cache = new ArrayBlockingQueue<OutputBuffer>(maxBuffers);
        } 
        else if (maxBuffers == 0) {
            cache = new ConcurrentLinkedQueue<OutputBuffer>();
        } 
        else {
            cache = new SinkHoleQueue<OutputBuffer>();
        }
    }

    /** "max-pooled-pages" config param was deprecated and replaced by "max-pooled-buffers" */
    private void checkMaxPooledPages(RuntimeEnv env) throws StreamBaseException
    {
        if (!maxPooledPagesNoLongerUsed) {
            maxPooledPagesNoLongerUsed = true;
            // Integer.MIN_VALUE is the default, so any other value means the old parameter is
            // still present in the config file.
            int maxPages = env.getConfFile().getIntParameter(Integer.MIN_VALUE, 
                    new String[] {"page-pool", "max-pooled-pages"});        
            if (maxPages != Integer.MIN_VALUE) {
                Msg.warn("config file \u003cpage-pool\u003e section: Parameter \"{0}\" no longer used.  See \"{1}\"",
                         "max-pooled-pages", "max-pooled-buffers");
            }
        }
    }

    OutputBuffer newBuffer()
    {
        OutputBuffer newBuffer = cache.poll();
        if (newBuffer == null) {
            newBuffer = new OutputBuffer(defaultPageSize, byteOrder, this);
        }
        else {
            newBuffer.reset();
        }
        assert newBuffer.refCount() == 1 : Msg.format("Expected refcount of 1, got {0}", newBuffer.refCount());
        return newBuffer;
    }

    public void done(OutputBuffer buffer)
    {
        assert buffer.refCount() == 0 : Msg.format("Expected refcount of 0, got {0}", buffer.refCount());
        cache.offer(buffer);
    }

    public int size() {
    	return cache.size();
    }
    
    public void clear() {
    	cache.clear();
    }
}
