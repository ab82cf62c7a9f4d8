/*
 * Supplies the source path expression for an imported table reached through a container
 * connection; the rest of the generation comes from ImportQueryTableGen.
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
 * Generates a table bound through a container connection: its source path names the table in
 * another container (container name first), or, with a single component, a table of this
 * module's container.
 */
public class ConnectionTableGen extends ImportQueryTableGen {
    public ConnectionTableGen(ItemGenerationContext itemGenCtxt, ImportQueryTable table, App app) {
        super(itemGenCtxt, table, app);
    }

    @Override
    protected Expr sourcePathExpr() {
        // Without a table source, or without a path on it, the generated code gets null as the
        // source path.
        if (getImportTable().getTableSource() == null || getImportTable().getTableSource().getPath() == null) {
            return CG.Null;
        }
        Path source = getImportTable().getTableSource().getPath();
        // The path is resolved at run time: the generated code calls TablePaths.connection with
        // its own instance and the string form of the path.
        return CG.staticCall(TablePaths.class, "connection", new This(), CG.literal(source.toString()));
    }
}
