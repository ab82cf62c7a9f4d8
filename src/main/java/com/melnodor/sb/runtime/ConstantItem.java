/*
 * Defines a named constant of an application, holding its expression and, through its base class,
 * a tuple handle. getReference builds a fresh field reference that reports each use of the
 * constant to a usage collector, which is how dependencies on constants are found. visit
 * dispatches to the visitor's constant method.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.util.LocatedString;

/**
 * A named constant of an application: an expression evaluated once (at compile time when it is
 * statically evaluatable, otherwise when the container starts).
 */
public class ConstantItem extends ConstantNamedSchemaItem {
    /**
     * Package-visible and fixed at construction. The reference's type is taken from it.
     */
    final CExpr expr;

    public ConstantItem(App owner, LocatedString name, CExpr expr, TupleHandle handle) {
        super(owner, name, "constant", handle);
        this.expr = expr;
    }

    public ConstantItem(App owner, LocatedString name, CExpr expr) {
        // A null handle makes the base class create one named from the constant's name.
        this(owner, name, expr, null);
    }

    @Override
    public CExpr getExpr() {
        return expr;
    }

    /**
     * @return a new reference to the constant; resolving it marks the constant used and records
     * the use (type CONSTANT) with the expression context's usage collector
     */
    @Override
    public TupleFieldRef getReference() {
        // Inside the anonymous subclass, this means the reference, so the constant is captured
        // first.
        final ConstantItem self = this;
        // The reference points at the field named after the constant in this item's tuple, using
        // the expression's type. For a constant rate, it refers to field rate under the item's
        // handle.
        TupleFieldRef ref = new TupleFieldRef(getLocatedName().getLocation(), expr.getType(), handle, getName()) {
            @Override
            public void markUsed(ExprUsageCollector collector) {
                super.markUsed(collector);
                // With a null collector, only the base marking happens and no use is recorded.
                if (collector != null) {
                    collector.recordUse(ExprUsageCollector.Type.CONSTANT, self);
                }
            }
        };
        // Links the reference back to this constant as its source.
        ref.setSource(this);
        return ref;
    }

    public String describeType() {
        return "constant";
    }

    /**
     * Double dispatch: the visitor's constant method is called with this item and the given
     * context.
     */
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitConstant(this, visitContext);
    }
}
