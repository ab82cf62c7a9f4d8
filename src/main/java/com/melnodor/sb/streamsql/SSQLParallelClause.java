/*
 * Holds the PARALLEL settings of an APPLY and turns them into a dispatch descriptor marked
 * parallel, carrying the count, the key and this clause's location.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.util.LocatedString;

/** PARALLEL [[name]] [count] [BY key] of an APPLY statement. */
public class SSQLParallelClause extends SSQLElement {

    private String name;
    /**
     * Stays one when no count is given.
     */
    private int dataParallelCount = 1;
    private LocatedString dataParallelKey;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDataParallelCount(int count) {
        this.dataParallelCount = count;
    }

    public int getDataParallelCount() {
        return dataParallelCount;
    }

    public void setDataParallelKey(LocatedString key) {
        this.dataParallelKey = key;
    }

    public LocatedString getDataParallelKey() {
        return dataParallelKey;
    }

    /** A dispatch descriptor for a parallel region with this count and key. */
    public ModuleDispatchDescriptor getDispatchDescriptor() {
        // The descriptor reflects the values at call time, so the setters must run before this.
        return new ModuleDispatchDescriptor(true, dataParallelCount, dataParallelKey, getLocation(), null);
    }
}
