/*
 * Turns an assignable expression and a value into the statement that assigns that value to it.
 */
package com.melnodor.sb.codegen.cg;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.stmt.Stmt;

/**
 * An expression that can stand on the left side of an assignment.
 */
public interface IAssignable {
    Stmt assign(Expr value);
}
