/*
 * Provides a rewriter that walks an expression tree bottom-up for a fixed set of field names.
 * transformExpr first rewrites the children. Then, at a node that is a relational comparison or a
 * contains, startswith or endswith call, it checks whether any operand is a string reference to
 * one of the fields. If one is, every string-typed operand of that node is wrapped in the
 * standard-function lower(). A node is copied only when one of its operands changed; otherwise the
 * original object is returned.
 */
package com.melnodor.sb.functions;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.op.CRelExpr;
import com.melnodor.sb.expr.op.CStandardFunctions;
import com.melnodor.sb.expr.type.CType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Makes expressions compare some string fields case-insensitively: every comparison (==, !=,
 * &lt;, ...) and every contains/startswith/endswith/in one of whose operands is one of those
 * fields compares lower(left) with lower(right) instead.
 */
public final class RewritePredicateCaseInsensitive {

    private RewritePredicateCaseInsensitive() {
    }

    /** A rewriter for one set of fields, usable on any number of expressions. */
    public static class ReuseableRewriteCaseIns {
        private final Set<String> fields;

        public ReuseableRewriteCaseIns(java.util.Collection<String> caseInsensitiveFields) {
            // The names are copied into a set, so later changes to the caller's collection do not
            // affect this rewriter.
            this.fields = new HashSet<String>(caseInsensitiveFields);
        }

        /** The expression with its comparisons on the fields made case-insensitive (expr itself when none is). */
        public AggregateExpr transformExpr(AggregateExpr expr) throws ExprException {
            // A null expression, or an empty field set, is returned as it is.
            if (expr == null || fields.isEmpty())
                return expr;
            boolean changed = false;
            List<AggregateExpr> children = new ArrayList<AggregateExpr>(expr.getChildCount());
            for (int i = 0; i < expr.getChildCount(); i++) {
                AggregateExpr c = expr.getChild(i);
                AggregateExpr t = transformExpr(c);
                // This is an identity test: transformExpr returns the very same object when
                // nothing below it changed, so != detects a rewrite.
                changed |= t != c;
                children.add(t);
            }
            // The test runs on the already-rewritten operands. For example, with name in the set,
            // name == 'Bob' has two string operands and becomes lower(name) == lower('Bob').
            // Operands that are not strings, such as an int, are left as they are.
            if (isComparison(expr) && anyOnField(children)) {
                for (int i = 0; i < children.size(); i++) {
                    AggregateExpr c = children.get(i);
                    if (c != null && CType.STRING.equals(c.getType())) {
                        children.set(i, CStandardFunctions.get().find(c.getLocation(), "lower", null,
                                new AggregateExpr[] { c }, null));
                        changed = true;
                    }
                }
            }
            // An unchanged subtree keeps its identity, which is what the parent's != test above
            // depends on.
            return changed ? expr.copyWithDifferentChildren(children) : expr;
        }

        private static boolean isComparison(AggregateExpr e) {
            // The node is unwrapped before its class is checked, so a wrapped comparison still
            // counts.
            AggregateExpr u = e.getUnwrappedVersion();
            return u instanceof CRelExpr || u instanceof StringFunctions.ContainsFunction
                    || u instanceof StringFunctions.StartsWithFunction || u instanceof StringFunctions.EndsWithFunction;
        }

        private boolean anyOnField(List<AggregateExpr> operands) {
            for (AggregateExpr o : operands) {
                if (o == null)
                    continue;
                AggregateExpr u = o.getUnwrappedVersion();
                // Only an operand that is itself a field reference matches. Something like
                // concat(name, 'x') does not trigger the rewrite, even though it contains a listed
                // field.
                if (u instanceof TupleFieldRef && CType.STRING.equals(u.getType())
                        && fields.contains(((TupleFieldRef) u).getFieldName()))
                    return true;
            }
            return false;
        }
    }
}
