/*
 * An immutable value that pairs a source type with a path. Equality and the hash cover both
 * fields, and a null path equals only another null path, so instances can serve as map keys.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.Path;

/**
 * The source of an imported query table: the source kind and the path of the table it refers to
 * (e.g. "module.table" for a sub-module table).
 */
public final class TableSourceDefinition {
    private final TableSourceType type;
    private final Path path;

    public TableSourceDefinition(TableSourceType type, Path path) {
        // type must not be null. This check runs only with assertions enabled, and hashCode
        // dereferences type.
        assert type != null;
        this.type = type;
        this.path = path;
    }

    public TableSourceType getType() {
        return type;
    }

    public Path getPath() {
        return path;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TableSourceDefinition)) {
            return false;
        }
        TableSourceDefinition d = (TableSourceDefinition) o;
        return type == d.type && (path == null ? d.path == null : path.equals(d.path));
    }

    @Override
    public int hashCode() {
        // For example, a null path gives type.hashCode() * 31.
        return type.hashCode() * 31 + (path == null ? 0 : path.hashCode());
    }

    @Override
    public String toString() {
        // A null path prints as, for example, "CONCRETE:null".
        return type + ":" + path;
    }
}
