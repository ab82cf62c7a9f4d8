/*
 * Defines the statement-holder API shared by blocks and similar containers: appending, prepending,
 * listing, visiting and refactoring statements, plus defaults that build common statements. The
 * defaults reach the container only through add, so each implementation's add decides where these
 * statements end up.
 */
package com.melnodor.sb.codegen.cg;

import com.melnodor.sb.codegen.RefactorContext;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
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

    /**
     * Starts a local declaration in this container: _let(type, name)._eq_(value) adds
     * "type name = value;" and returns the variable (a unique name when name is null).
     */
    default Let _let(Type type, String name) {
        // Only records the container, type and name; nothing is added until _eq_ is called, so a
        // Let dropped without _eq_ leaves the container unchanged.
        return new Let(this, type, name);
    }

    default Let _let(Class<?> type, String name) {
        // Type.forClass gives the cached instance, so _let(int.class, n) and _let(Type.INT, n)
        // declare the same type.
        return new Let(this, Type.forClass(type), name);
    }

    /** Adds "if (cond) { then }" and returns the If. */
    default If _if(Expr cond, Stmt then) {
        If ret = new If();
        ret.addCondition(cond).add(then);
        // add returns its argument, so the caller receives the very If that was added.
        return add(ret);
    }

    /** The pending declaration of _let. */
    final class Let {
        private final IStmtContainer container;
        private final Type type;
        private final String name;

        Let(IStmtContainer container, Type type, String name) {
            this.container = container;
            this.type = type;
            this.name = name;
        }

        /** Adds the declaration with its initial value, and returns the variable. */
        public VarDecl _eq_(Expr value) {
            // add returns its argument, so the VarDecl handed back is both the declaration
            // statement and the variable to use later.
            return container.add(new VarDecl(type, name, value));
        }
    }
}
