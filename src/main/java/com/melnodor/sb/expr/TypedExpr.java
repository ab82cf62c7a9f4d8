/*
 * Serves as the base of typed nodes: it holds a changeable CType and defines the equivalence
 * protocol. isExprEquivalent maps both sides through getEquivalentExpr and accepts identical
 * results. Otherwise it asks the left side's exprEquals. Subclasses extend exprEquals and
 * exprHashCode together, as TargetedExpr does, so that equivalent expressions hash alike.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.LocatedString;

import java.util.Objects;

/**
 * Something in the expression tree that has a type: bound expressions and field declarations.
 * Two typed expressions are equivalent when they compute the same thing, which is decided by
 * {@link #exprEquals(TypedExpr)} on their equivalent forms.
 */
public abstract class TypedExpr {

    /**
     * Not final: subclasses may change it after construction through setType.
     */
    private CType type;

    protected TypedExpr(CType type) {
        this.type = type;
    }

    public CType getType() {
        return type;
    }

    protected void setType(CType type) {
        this.type = type;
    }

    /** The name of the value, where it has one (a field, a variable); null otherwise. */
    public LocatedString getName() {
        return null;
    }

    /** The expression without wrappers (names, saved text) around it; this by default. */
    public TypedExpr getUnwrappedVersion() {
        return this;
    }

    /** True for an expression given its output name explicitly ("expr as name"). */
    public boolean isExplicitlyNamed() {
        return false;
    }

    /** The number of Java declarations that hold one value of this type (one per class of the type). */
    public int getDeclCount() {
        // Unlike exprHashCode, this dereferences the type, so it needs a non-null type.
        return type.getClassCount();
    }

    /**
     * The expression this one stands for when comparing for equivalence; an expression that is a
     * view of another (a member reference of a tuple, say) returns that other expression.
     */
    protected TypedExpr getEquivalentExpr() {
        return this;
    }

    /** True when this and o compute the same value: same type, and whatever subclasses add. */
    protected boolean exprEquals(TypedExpr o) {
        // Objects.equals treats two null types as equal.
        return o != null && Objects.equals(getType(), o.getType());
    }

    public int exprHashCode() {
        return type == null ? 0 : type.hashCode();
    }

    public boolean isExprEquivalent(TypedExpr o) {
        if (o == null)
            return false;
        TypedExpr a = getEquivalentExpr();
        TypedExpr b = o.getEquivalentExpr();
        // Only a's exprEquals is consulted, so the result can depend on argument order if an
        // override is not symmetric.
        return a == b || a.exprEquals(b);
    }
}
