/*
 * Carries the state of one refactoring pass down a chain of contexts. The root comes from the
 * public constructor, forClass adds a class, push adds a method and setTop adds its body, and each
 * keeps a link to the context it came from. Contexts made by forClass and setTop share their
 * parent's moved-variable map, while push starts a fresh one. So clearing it in
 * initializeRefactoringMarkers affects every context derived from that method context without
 * another push. refactorBlock then visits the statements, which can call back into
 * getRefactoredInstance and the getters to learn about the enclosing method.
 */
package com.melnodor.sb.codegen;

import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.stmt.Block;
import com.melnodor.sb.codegen.cg.stmt.Stmt;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The context of a refactoring pass over generated methods (CODEGEN.ALLOW_REFACTORING). It
 * knows the class and method being refactored, the method's parameters and declared exceptions,
 * and which variables were moved out of the method body: such a variable is then reached through
 * the instance that holds it (see {@link #getRefactoredInstance}).
 * <p>
 * Each statement of a method body is visited once (Stmt.doRefactorStatement), which records these
 * facts on the statement tree. This context keeps every statement in its method: no variable is
 * moved, so code generated with refactoring on is the same code as without it.
 */
public class RefactorContext {
    /** Name of the local that generated methods declare for "this" (see DataClassTupleGen). */
    private static final String INSTANCE_VAR_NAME = "_instance";

    /**
     * The context this one was derived from; null only for the root made by the public
     * constructor.
     */
    private final RefactorContext parent;
    private final ClassDecl classDecl;
    private final VarDecl[] args;
    private final Set<Type> exceptions;
    private final String methodName;
    private final Block top;
    /**
     * Keyed by VarDecl identity (every path builds or inherits an IdentityHashMap), so two
     * distinct declarations that compare equal stay apart; forClass and setTop children share this
     * same map instance.
     */
    private final Map<VarDecl, Expr> movedVariables;

    public RefactorContext() {
        // Root: no class, method name or body, no parameters or exceptions, and a map of its own.
        this(null, null, new VarDecl[0], Collections.<Type>emptySet(), null, null, new IdentityHashMap<VarDecl, Expr>());
    }

    private RefactorContext(RefactorContext parent, ClassDecl classDecl, VarDecl[] args, Set<Type> exceptions,
            String methodName, Block top, Map<VarDecl, Expr> movedVariables) {
        this.parent = parent;
        this.classDecl = classDecl;
        this.args = args;
        this.exceptions = exceptions;
        this.methodName = methodName;
        this.top = top;
        this.movedVariables = movedVariables;
    }

    public static String getInstanceVarName() {
        return INSTANCE_VAR_NAME;
    }

    /** The context for the methods of a class. */
    public RefactorContext forClass(ClassDecl clazz) {
        return new RefactorContext(this, clazz, args, exceptions, methodName, top, movedVariables);
    }

    /** The context for a method with these parameters and declared exceptions. */
    public RefactorContext push(VarDecl[] methodArgs, Set<Type> methodExceptions, String name) {
        // A null parameter array becomes empty, so getArgs never gives null for a method context;
        // exceptions are copied into a new set, so the caller's set is not changed through this
        // context and must not be null.
        return new RefactorContext(this, classDecl, methodArgs == null ? new VarDecl[0] : methodArgs,
                new HashSet<>(methodExceptions), name, top, new IdentityHashMap<VarDecl, Expr>());
    }

    /** The context for refactoring the given top block (a method body). */
    public RefactorContext setTop(String name, Block block) {
        // A null name keeps the inherited method name, e.g. setTop(null, body) after push(args,
        // ex, "m") still reports "m" in refactoring errors.
        return new RefactorContext(this, classDecl, args, exceptions, name == null ? methodName : name, block, movedVariables);
    }

    /** Resets what is known about the variables of the method before its body is visited. */
    public void initializeRefactoringMarkers(MethodDecl method) {
        // Clears the map in place, so every context sharing it through forClass or setTop sees it
        // empty as well.
        movedVariables.clear();
    }

    /**
     * Visits every statement of block once, in order, with the method's return type.
     */
    public void refactorBlock(Block block) {
        // The return type is read once from the block and handed to every statement.
        Type retType = block.getRetType();
        for (Stmt s : block.getStatements()) {
            try {
                // Skipping statements that already report isRefactored keeps a statement from
                // being visited a second time.
                if (!s.isRefactored()) {
                    // No instance expression and a non-static context are passed, so the statement
                    // starts at method level.
                    s.doRefactorStatement(this, retType, null, false);
                }
            } catch (RuntimeException e) {
                // RefactorException is itself a RuntimeException, so if a statement's refactoring
                // reaches refactorBlock again and fails, each enclosing level wraps it once more,
                // giving a cause chain from the outer statement down to the inner one.
                throw new RefactorException("Error refactoring statement " + s + " of " + methodName, e);
            }
        }
    }

    /**
     * The instance through which var is reached when it was moved out of the method, or null when
     * var is still a local of the method.
     */
    public Expr getRefactoredInstance(Expr instance, VarDecl var) {
        // Lookup is by identity of var in this context's map; a var not in it gives null.
        return movedVariables.get(var);
    }

    public VarDecl[] getArgs() {
        // The array itself is returned, not a copy.
        return args;
    }

    public Set<Type> getExceptions() {
        return exceptions;
    }

    public String getMethodName() {
        return methodName;
    }

    public ClassDecl getClassDecl() {
        return classDecl;
    }

    public Block getTop() {
        return top;
    }

    public RefactorContext getParent() {
        return parent;
    }
}
