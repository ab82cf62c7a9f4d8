/*
 * Carries tuples from a stream in one container to a stream in another. enqueue first applies the
 * optional predicate, then the optional FieldTransformer, and finally calls the subclass's
 * enqueueImpl, which decides how the tuple reaches the destination. Subclasses reach the
 * destination stream, the destination module and the transformer through the protected getters.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.StreamTarget;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Path;

import java.util.Optional;

/**
 * The running end of a container connection: the source stream's tuples pass the connection's
 * where-predicate, are mapped to the destination schema when the two differ, and are handed to
 * the destination (enqueueImpl).
 */
abstract class RuntimeContainerConnection implements StreamTarget {
    private final com.melnodor.sb.runtime.Module destModule;
    private final StreamTarget downstream;
    private final ContainerManager.ConnectionPredicate predicate;
    private final Path connectionPath;
    /**
     * Empty when the constructor was given a null transformer; tuples are then handed on exactly
     * as they arrived.
     */
    private final Optional<FieldTransformer> fieldTransformer;

    protected RuntimeContainerConnection(com.melnodor.sb.runtime.Module destModule, StreamTarget downstream,
                                         ContainerManager.ConnectionPredicate predicate, Path connectionPath, FieldTransformer ft) {
        this.destModule = destModule;
        this.downstream = downstream;
        this.predicate = predicate;
        this.connectionPath = connectionPath;
        this.fieldTransformer = Optional.ofNullable(ft);
    }

    @Override
    public Path getPath() {
        return connectionPath;
    }

    /**
     * Drops tuples the predicate refuses, maps the rest to the destination schema and passes
     * them on.
     */
    @Override
    public void enqueue(DataClassBase dc) throws EvalException {
        // A null predicate lets every tuple through. The predicate sees the tuple in the source
        // schema, before any mapping is done.
        if (predicate != null && !predicate.evaluate(dc)) {
            return;
        }
        // Only tuples that passed the filter are transformed, so refused tuples cost no
        // conversion.
        enqueueImpl(fieldTransformer.isPresent() ? fieldTransformer.get().transform(dc) : dc);
    }

    /** Hands a tuple, already in the destination's schema, to the destination. */
    protected abstract void enqueueImpl(DataClassBase dc) throws EvalException;

    protected Optional<FieldTransformer> getFieldTransformer() {
        return fieldTransformer;
    }

    protected StreamTarget getDownstream() {
        return downstream;
    }

    protected com.melnodor.sb.runtime.Module getDestModule() {
        return destModule;
    }

    @Override
    public String toString() {
        // Reads downstream's path, so a connection built with a null downstream cannot be printed.
        return "RuntimeContainerConnection [path=" + connectionPath + ", downstream=" + downstream.getPath()
            + (predicate != null ? ", with predicate" : "") + (fieldTransformer.isPresent() ? ", mapped" : "") + "]";
    }
}
