package com.melnodor.sb.codegen.cg;

import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

import java.util.List;

/**
 * Anything that holds a list of statements: blocks, method bodies, generation contexts.
 */
public interface IStmtContainer {

    /** Appends the statement and returns it, so calls can be chained. */
    <T extends Stmt> T add(T stmt);

    void insertFirst(Stmt stmt);

    boolean isEmpty();

    List<Stmt> getStatements();

    void accept(IStatementContainerVisitor v);

    void addComment(String comment);

    void doRefactorStatement(RefactorContext context, Type type, Expr ins, boolean isStatic);
}
