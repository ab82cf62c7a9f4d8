/*
 * Supplies the target path of an input table: the parent module's table named by the override,
 * found at runtime by TablePaths.inParent from the module instance.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.qt.runtime.TablePaths;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ImportQueryTable;

/**
 * Generates an input (placeholder) table of a module: it stands for the table of the parent
 * module that the module reference binds to it (the table's override); an unbound placeholder
 * has no target.
 */
public class InputTableGen extends ImportQueryTableGen {
    public InputTableGen(ItemGenerationContext itemGenCtxt, ImportQueryTable table, App app) {
        super(itemGenCtxt, table, app);
    }

    @Override
    protected Expr sourcePathExpr() {
        String outer = getImportTable().getOverrideName();
        // With no override the placeholder is unbound, so the proxy is built with a null target
        // path.
        if (outer == null) {
            return CG.Null;
        }
        return CG.staticCall(TablePaths.class, "inParent", new This(), CG.literal(outer));
    }
}
