/*
 * Describes a queue source between parallel regions by its path and the region whose thread runs
 * it.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.Path;

/**
 * Something that can be the source of a queue between parallel regions (a module or a Java
 * operator): it has a path and belongs to a parallel region.
 */
public interface CallQueueTarget {
    Path getPath();

    /** @return the parallel region (module) whose thread runs this target's work */
    ParallelModule getParallelRoot();
}
