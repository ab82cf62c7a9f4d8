/*
 * Accumulates profiling time for a module, by method. registerMethod hands out ids counting up
 * from 1 and records each name; 0 is kept for NO_METHOD. A caller sets currentMethod to a
 * registered id, and each tick then adds the elapsed nanoseconds to that id's slot in timesArray,
 * to the running total and to the tick count. getTime reads one slot, and print writes the totals
 * and every id's time to standard output.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final public class ProfileState implements Serializable {
    public static final int NO_METHOD = 0;
    
    private Map<Integer,String> idMap = 
        Collections.synchronizedMap(new HashMap<Integer,String>());
    private AtomicInteger nextId = 
        new AtomicInteger(1);
    public volatile int currentMethod = NO_METHOD;
    
    private int ticks;
    private long[] timesArray;    
    private long totalNanoTime;
    private final Path modulePath;
    
    public ProfileState(Path modulePath) {
        this.ticks = 0;
        this.totalNanoTime = 0;
        this.modulePath = modulePath;
    }
    
    public String getMethod(int id) {
        // Id 0 is never put in idMap, so it gets a fixed label here instead of the exception
        // below.
        if (id == NO_METHOD) return "(none)"; //$NON-NLS-1$
        
        String method = idMap.get(id);
        
        if (method == null) {
            throw new IllegalArgumentException
                (Msg.format("Unknown method ID {0}", id)); //$NON-NLS-1$
        }
        return method;
    }
    
    public int registerMethod(String method) {
        // getAndIncrement gives each call a distinct id, and the first call returns 1.
        int id = nextId.getAndIncrement();
        idMap.put(id, method);
        return id;
    }
    
    public int getTicks() {
        return ticks;
    }
    
    public long getTotalTime() {
        return totalNanoTime;
    }
    
    public long getTime(int method) {
        long[] times;
        if ((times = timesArray) != null) {
            // The array is created lazily with length nextId at first use. For example, after two
            // registrations its length is 3, covering ids 0 through 2. A later id has no time yet.
            return method < times.length ? times[method] : 0;
        }
        else {
            int length = nextId.get();
            
            timesArray = new long[length];
            //times is automatically initialized to 0 by Java
            return 0;
        }
    }
    
    public void print() {
        System.out.println(Msg.format("{0}: ticks {1}, totalNS {2}", modulePath, ticks, totalNanoTime)); //$NON-NLS-1$
        
        int nextid = nextId.get();
        
        for (int methId = 0; methId < nextid; methId++) {
            // This runs over every id from 0; ids with no time yet print as 0.
            System.out.println(getMethod(methId) + " -> " + getTime(methId)); //$NON-NLS-1$
        }
    }
    
    public void tick(long nanoTime) {
        long[] times;
        // Read the volatile field once, so the bounds check and the add use the same id.
        int method = currentMethod;
        if ((times = timesArray) != null && method < times.length) {
            times[method] += nanoTime;
        }
        else {
            int length = nextId.get();
            
            // Grow the array to the current nextId and keep the earlier sums. For example, after
            // three registrations nextId is 4. If the array has length 2 (ids 0 and 1) and
            // currentMethod is 2, the copy has length 4 and keeps both old sums, and slot 2 then
            // gets the time.
            timesArray = times == null ? new long[length] : Arrays.copyOf(times, length);
            timesArray[method] += nanoTime;
        }
        
        totalNanoTime += nanoTime;
        ++ticks;
    }
}
