/*
 * Computes the full path of a table seen from a module: one level up in the parent, one level down
 * in a named child, or through a container connection resolved from the topmost module. Each
 * method is a lookup on the module tree and does not read table data.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.util.Path;

/**
 * The full paths of the tables that generated placeholder tables stand for, computed when the
 * module starts (see {@link ProxyRuntimeTable}, which finds its target by full path).
 */
public final class TablePaths {
    private TablePaths() {
    }

    /** @return the path of the table name of module's parent, or null for a top-level module */
    public static Path inParent(Module module, String name) {
        Module parent = module.getParent();
        return parent == null ? null : parent.getPathUnchecked(name);
    }

    /** @return the path of the table name of module's sub-module child */
    public static Path inChild(Module module, String child, String name) {
        return module.getPathUnchecked(child).child(name);
    }

    /**
     * @return the path of a table reached through a container connection: a path with more than
     *         one component is taken as full (container first), a single name as a table of the
     *         module's container's top module
     */
    public static Path connection(Module module, String path) {
        Path p = new Path(path);
        // A path such as a.b has two components and is returned as given. A bare name is resolved
        // from the topmost ancestor, found by following getParent until it returns null.
        if (p.getNumComponents() > 1) {
            return p;
        }
        Module top = module;
        while (top.getParent() != null) {
            top = top.getParent();
        }
        return top.getPathUnchecked(path);
    }
}
