/*
 * Callback that receives each statement of a container, one call per statement.
 */
package com.melnodor.sb.codegen.cg;

import com.melnodor.sb.codegen.cg.stmt.Stmt;

/**
 * Visits the statements of an {@link IStmtContainer} in order.
 */
public interface IStatementContainerVisitor {
    void visit(Stmt stmt);
}
