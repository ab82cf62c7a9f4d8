/*
 * Key wrapper that makes equivalent expressions equal in hash maps: hashing uses the expression's
 * exprHashCode, and equality uses isExprEquivalent.
 */
package com.melnodor.sb.expr;

/**
 * A key for caching the code computed for an expression: equivalent expressions (the same
 * computation, see {@link TypedExpr#isExprEquivalent}) are equal keys.
 */
public final class HashHolder {

    private final AggregateExpr expr;
    private final int hash;

    public HashHolder(AggregateExpr expr) {
        this.expr = expr;
        // The hash is computed once here, so the expression must not change while the holder is in
        // use as a key.
        this.hash = expr.exprHashCode();
    }

    public AggregateExpr getExpr() {
        return expr;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing the hashes first skips the equivalence check for most unequal keys.
        return o instanceof HashHolder && ((HashHolder) o).hash == hash && expr.isExprEquivalent(((HashHolder) o).expr);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return expr.getStringRep();
    }
}
