/*
 * Carries comment text as a statement that normally emits nothing. createBlockStatement returns
 * null, which Block leaves out, unless the text is non-empty and the location is a
 * JaninoUtil.StackFrameLocations. In that case it emits an empty statement at that location.
 */
package com.melnodor.sb.codegen.cg.stmt;

import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;

import org.codehaus.janino.Java;

/**
 * A comment in the generated code. It produces no code; when statement comments are on
 * (CODEGEN.COMMENT_STATEMENTS) it becomes an empty statement whose location carries the text, which
 * LocatedUnparseVisitor prints.
 */
public class Comment extends Stmt {
    public static final Comment EMPTY_COMMENT = new Comment("");

    private final String text;

    public Comment(String text) {
        this.text = text;
        // The text is passed to addComment at construction as well as kept in text.
        addComment(text);
    }

    public String getText() {
        return text;
    }

    /**
     * There are no nested expressions, so refactoring has nothing to visit.
     */
    @Override
    protected void refactorStatement(RefactorContext context, Type type, Expr instance, boolean isStatic) {
    }

    @Override
    public Java.BlockStatement createBlockStatement(OptimizationContext opCtxt) {
        if (text.isEmpty() || !(getLocation() instanceof JaninoUtil.StackFrameLocations)) {
            return null;
        }
        return new Java.EmptyStatement(getLocation());
    }

    @Override
    public String toString() {
        return "// " + text;
    }
}
