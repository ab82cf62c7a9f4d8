package com.melnodor.sb.containers;

import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.regex.Pattern;

/**
 * Options for how tracing is done.
 */
public class TraceOptions {
    public static enum Status {TRUE, FALSE, GENERATE};
    
    /** Is tracing turned on? */
    public final Status traceOn;
    
    /** Pattern to match against stream names.  Null means trace all streams */ 
    public final Pattern streamPattern;
    
    /** Prefix for files */
    public final String filenameBase;
    
    /** Allow the tracer to overwrite the file */
    public final boolean overwriteFiles;
    
    public final boolean compress;
    
    public final boolean buffered;
    
    /**
     * The name is matched case-insensitively. An unknown name makes valueOf throw
     * IllegalArgumentException.
     */
    public TraceOptions(String traceTuples) {
        this(Status.valueOf(traceTuples.toUpperCase()));
    }
    
    /**
     * Make a TraceOptions with default values. Tracing will 
     * trace all streams, not overwrite, and not compress.
     * 
     * @param traceOn
     */
    public TraceOptions(Status traceOn) {
        this(traceOn, null /* all streams */, null, 
                false /* do not overwrite */, false /* do not compress */,
                true /* buffered */);
    }
    
    /**
     * Make a TraceOptions with default values. Tracing will 
     * trace all streams, not overwrite, and not compress.
     * 
     * @param traceOn
     */
    public TraceOptions(boolean traceOn) {
        this(traceOn, null /* all streams */, null, 
                false /* do not overwrite */, false /* do not compress */,
                true /* buffered */);
    }

    /**
     * @param traceOn
     * @param streamNames
     * @param filenameBase
     * @param overwriteFiles
     * @param compress
     * @param buffered
     */
    public TraceOptions(boolean traceOn, String streamNames, String filenameBase, boolean overwriteFiles, boolean compress, boolean buffered) {
        this(traceOn ? Status.TRUE : Status.FALSE, streamNames, filenameBase, overwriteFiles, compress, buffered);
    }

    /**
     * @param traceOn
     * @param streamNames
     * @param filenameBase
     * @param overwriteFiles
     * @param compress
     * @param buffered
     */
    public TraceOptions(Status traceOn, String streamNames, String filenameBase, boolean overwriteFiles, boolean compress, boolean buffered) {
        this.traceOn = traceOn;
        // An empty pattern means all streams are traced. An invalid regex throws
        // PatternSyntaxException at construction.
        this.streamPattern =  Util.isEmpty(streamNames) ? null : Pattern.compile(streamNames);
        this.filenameBase = filenameBase;
        this.overwriteFiles = overwriteFiles;
        this.compress = compress;
        this.buffered = buffered;
    }
    
    @Override
    public String toString() {
        return Msg.format("traceOn={0}; streamPattern={1}; filenameBase={2}; overwriteFiles={3}; compress={4}; buffered={5}",
                traceOn, streamPattern, filenameBase, overwriteFiles, compress, buffered);
    }
    
    public static final boolean shouldGenerate() {
        // TRACE_TUPLES must match an enum name exactly; unlike the String constructor, it is not
        // upper-cased here.
        Status status = Status.valueOf(CompilerProperties.getInstance().APPGEN.TRACE_TUPLES);                
        // Any TRACE_CONTAINERS entry upgrades FALSE to TRUE, so trace code is generated whenever
        // the descriptor constructor could force tracing on.
        if (status == Status.FALSE && !Util.isEmpty(CompilerProperties.getInstance().APPGEN.TRACE_CONTAINERS)) status = Status.TRUE;
        // GENERATE also counts, so trace code is generated without enabling tracing.
        return status == Status.TRUE || status == Status.GENERATE;
    }     
}
