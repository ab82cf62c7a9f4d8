/*
 * Generates an import table whose rows come from a table of a child module. The superclass does
 * all the generation, and this class supplies only the expression that finds the source table at
 * runtime: a call to TablePaths.inChild with the generated object, the first component of the
 * source path and its last component.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.qt.runtime.TablePaths;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ImportQueryTable;
import com.melnodor.sb.util.Path;

/**
 * Generates a table of a module that exposes a table of one of its sub-modules (the table's
 * source path: the module reference's name, then the table's name in the sub-module).
 */
public class SubmoduleTableGen extends ImportQueryTableGen {
    public SubmoduleTableGen(ItemGenerationContext itemGenCtxt, ImportQueryTable table, App app) {
        super(itemGenCtxt, table, app);
    }

    @Override
    protected Expr sourcePathExpr() {
        Path source = getImportTable().getTableSource().getPath();
        // Only the first and last path components reach the call. For a source path m.t this emits
        // inChild(this, "m", "t").
        return CG.staticCall(TablePaths.class, "inChild", new This(), CG.literal(source.getFirstComponent()),
            CG.literal(source.getLastComponent()));
    }
}
