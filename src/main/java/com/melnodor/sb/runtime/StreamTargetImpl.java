/*
 * Base class for stream targets that holds the path used by getPath and toString. Subclasses
 * supply newDataClass and enqueue.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.Path;

/**
 * Base of stream targets: holds the target's path.
 */
public abstract class StreamTargetImpl implements StreamTarget {
    private final Path path;

    protected StreamTargetImpl(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    @Override
    public String toString() {
        // getSimpleName is empty for an anonymous subclass, which then prints as "[path]".
        return getClass().getSimpleName() + "[" + path + "]";
    }
}
