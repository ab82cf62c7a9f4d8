package com.melnodor.sb.runtime;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

/**
 * Where the tuples written to a stream go: the generated code of the operators reading the
 * stream, a queue into another parallel region, or a client dequeuer.
 */
public interface StreamTarget {
    /** @return the path of the stream (or queue) the target stands for */
    Path getPath();

    /** @return a new, empty tuple of the data class the target accepts */
    DataClassBase newDataClass();

    /** Passes a tuple to the target. */
    void enqueue(DataClassBase dc) throws EvalException;
}
