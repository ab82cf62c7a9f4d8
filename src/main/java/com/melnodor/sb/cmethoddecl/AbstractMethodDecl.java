/*
 * Base for generated method declarations. The constructor stores the shared fields and then calls
 * the abstract setupMethodDecl, so a subclass builds its method before its own constructor body
 * and field initialisers run. addThrows and addToDeclaration forward to getMethod(), getSimpleDecl
 * to getSimpleDecls(), and both call forms go through createCallSite. setupMethodDecl must leave
 * these ready.
 */
package com.melnodor.sb.cmethoddecl;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.OptimizationContext;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;

import org.codehaus.commons.compiler.CompileException;
import org.codehaus.janino.Java;

/**
 * What all CMethodDecl implementations share: name, return type, modifiers and enclosing class.
 * The subclass builds the actual method in setupMethodDecl, which the constructor calls.
 */
public abstract class AbstractMethodDecl implements CMethodDecl {
    private final Class<?> returnType;
    private final String name;
    private final int modifiers;
    private final int maxRealArguments;
    private final ClassDecl enclosingClass;
    /** Whether the plain arguments are left out when the arguments are passed on. */
    protected final boolean ignoreSimpleTypes;

    protected AbstractMethodDecl(Class<?> ret, String name, int modifiers, Type[] simpleTypes, CType[] types,
            int maxRealArguments, ClassDecl enclosingClass) {
        // The short form allows refactoring and keeps the plain arguments.
        this(ret, name, modifiers, simpleTypes, types, maxRealArguments, enclosingClass, true, false);
    }

    protected AbstractMethodDecl(Class<?> ret, String name, int modifiers, Type[] simpleTypes, CType[] types,
            int maxRealArguments, ClassDecl enclosingClass, boolean allowRefactoring, boolean ignoreSimpleTypes) {
        this.returnType = ret;
        this.name = name;
        this.modifiers = modifiers;
        this.maxRealArguments = maxRealArguments;
        this.enclosingClass = enclosingClass;
        // All fields are set before setupMethodDecl runs, so an override can already read them,
        // ignoreSimpleTypes included.
        this.ignoreSimpleTypes = ignoreSimpleTypes;
        // A null simpleTypes becomes Type.NO_TYPES, so setupMethodDecl always receives an array.
        setupMethodDecl(name, modifiers, simpleTypes == null ? Type.NO_TYPES : simpleTypes, types,
                maxRealArguments, allowRefactoring);
    }

    /** Builds the method; called once from the constructor. */
    protected abstract void setupMethodDecl(String name, int modifiers, Type[] simpleTypes, CType[] types,
            int maxRealArguments, boolean allowRefactoring);

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getReturnType() {
        return returnType;
    }

    @Override
    public int getModifiers() {
        return modifiers;
    }

    public int getMaxRealArguments() {
        return maxRealArguments;
    }

    @Override
    public ClassDecl getEnclosingClass() {
        return enclosingClass;
    }

    @Override
    public CMethodDecl addThrows(Class<?> exception) {
        // Returns this so throws clauses can be chained onto the declaration.
        getMethod().addThrows(exception);
        return this;
    }

    @Override
    public Expr getSimpleDecl(int i) {
        // i must index getSimpleDecls(); an out-of-range i throws ArrayIndexOutOfBoundsException.
        return getSimpleDecls()[i];
    }

    @Override
    public void defineFields(GenerationContext ctxt, TupleItem item) {
        Schema schema = item.getSchema();
        CValue[] values = getCArgs();
        // The check runs only with assertions on; without it, a length mismatch would fail or
        // leave fields undefined in the loop below.
        assert values.length == schema.getFieldCount() : item + ": " + values.length + " values";
        for (int i = 0; i < values.length; i++) {
            // Values pair with schema fields by position: value i defines field i under its schema
            // name on the item's tuple handle.
            ctxt.defineField(item.getTupleHandle(), schema.getField(i).getName(), values[i]);
        }
    }

    @Override
    public Expr callPassThrough(GenerationContext genCtxt, Expr obj, CMethodArguments args, Expr... simpleArgs) {
        // This and callCopyArgs differ only in the argument form handed to createCallSite; both
        // then call the site on obj.
        return createCallSite(genCtxt, args, simpleArgs).call(genCtxt, obj);
    }

    @Override
    public Expr callCopyArgs(GenerationContext genCtxt, Expr obj, CValue[] args, Expr... simpleArgs) {
        return createCallSite(genCtxt, args, simpleArgs).call(genCtxt, obj);
    }

    @Override
    public void addToDeclaration(Java.AbstractTypeDeclaration decl, OptimizationContext opCtxt) throws CompileException {
        getMethod().addToDeclaration(decl, opCtxt);
    }

    @Override
    public String toString() {
        // Prints the bare name with no signature, so overloads look identical in messages.
        return name;
    }
}
