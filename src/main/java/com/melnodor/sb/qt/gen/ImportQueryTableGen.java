/*
 * Builds the generation step for a module table whose rows live in another table. newTableExpr is
 * the override the QueryTableGen base uses to make the table object. It emits a constructor call
 * on implClass with the table's path, its hidden and visible schemas, HEAP storage, the module
 * instance and the target path. Subclasses only decide that target path, through sourcePathExpr.
 * setImplClass has to be called before newTableExpr runs, or the default class is generated.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.qt.runtime.ProxyRuntimeTable;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ImportQueryTable;

/**
 * Generates a table of a module that stands for a table held elsewhere (an input table bound by
 * the parent module, a table of a sub-module, a table reached through a container connection): a
 * {@link ProxyRuntimeTable} (or the class set with {@link #setImplClass}, which must have the
 * ProxyRuntimeTable constructor) registered with the module, which finds its target table by full
 * path on first use. Subclasses give the target's path ({@link #sourcePathExpr()}).
 */
public abstract class ImportQueryTableGen extends QueryTableGen {
    private final ImportQueryTable importTable;
    private final App app;
    /**
     * Defaults to ProxyRuntimeTable. Whatever class is set here is constructed with the six
     * arguments newTableExpr passes, so it needs a constructor that accepts them.
     */
    private Class<? extends RuntimeTable> implClass = ProxyRuntimeTable.class;

    protected ImportQueryTableGen(ItemGenerationContext itemGenCtxt, ImportQueryTable table, App app) {
        super(itemGenCtxt, table);
        this.importTable = table;
        this.app = app;
    }

    public ImportQueryTable getImportTable() {
        return importTable;
    }

    public App getApp() {
        return app;
    }

    /** @param implClass the proxy class (ProxyRuntimeTable or MappingProxyRuntimeTable) */
    public void setImplClass(Class<? extends RuntimeTable> implClass) {
        this.implClass = implClass;
    }

    public Class<? extends RuntimeTable> getImplClass() {
        return implClass;
    }

    /**
     * @return the expression (in the module class) giving the full path of the target table at
     *         runtime, or null code when it is not known when the module starts
     */
    protected abstract Expr sourcePathExpr();

    @Override
    protected Expr newTableExpr() throws StreamBaseException {
        // The argument order is fixed by the proxy constructor: path, hidden schema, visible
        // schema, storage, owning module (this), then the target path, which may be null code.
        return new New(implClass, pathExpr(), CG.literal(importTable.getHiddenSchema()),
            CG.literal(importTable.getSchema()), CG.literal(StorageMethod.HEAP), new This(), sourcePathExpr());
    }
}
