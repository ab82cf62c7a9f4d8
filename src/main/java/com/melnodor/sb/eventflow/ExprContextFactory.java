package com.melnodor.sb.eventflow;

import com.melnodor.sb.expr.ExprContext;

/**
 * Something that can make the expression context its expressions are typechecked in (an
 * application: its constants, dynamic variables, functions and typecheck environment).
 */
public interface ExprContextFactory {

    /** A new context knowing the names visible everywhere in this scope. */
    ExprContext newExprContext();
}
