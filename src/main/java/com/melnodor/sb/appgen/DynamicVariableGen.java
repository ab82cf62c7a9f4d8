/*
 * Pairs a dynamic variable's field declaration with a supplier of the object that holds it, so
 * generated references select the field on whichever object holds it at that place.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.CFieldDecl;

import java.util.function.Supplier;

/**
 * The generated storage of a dynamic variable: a field (made of the Java fields its type needs)
 * of the module class or of its transactional memory class. The supplier gives the object that
 * holds the field at each place it is referenced.
 */
public class DynamicVariableGen {
    private final CFieldDecl decl;
    private final Supplier<Expr> holder;

    public DynamicVariableGen(CFieldDecl decl, Supplier<Expr> holder) {
        this.decl = decl;
        this.holder = holder;
    }

    public CFieldDecl getFieldDecl() {
        return decl;
    }

    /** The variable's value, on the object that holds it. */
    public CFieldDecl.CSelectedField fieldRef() {
        // The supplier runs on each call, so every reference gets its own freshly built holder
        // expression.
        return decl.select(holder.get());
    }

    /** The variable's value on the given holder object. */
    public CFieldDecl.CSelectedField fieldRef(Expr containingObj) {
        return decl.select(containingObj);
    }
}
