/*
 * Base for the name after "as" in a target list. It holds a location, defaulting to NOWHERE, and
 * declares how each kind of target validates its expression and reports its leaf name. It also
 * declares how a target expands for star expressions and updates the qualifier tracking state used
 * while a target list is bound. toString delegates to the human-readable form.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/**
 * The output name written after "as": a plain name, a qualified name (q.name) or a star pattern
 * (p_*_s) that names each field a star expression expands to.
 */
public abstract class AsTarget implements LocatedItem {

    private final Location location;

    protected AsTarget(LocatedItem loc) {
        // A null location source gives Location.NOWHERE.
        this.location = loc == null ? Location.NOWHERE : loc.getLocation();
    }

    public Location getLocation() {
        return location;
    }

    /** Checks that the expression can be given this target (a star pattern needs a star expression). */
    public final void validateExpression(SBExpr child) throws ExprException {
        // This final entry point passes the target itself as the root, so implementations
        // validating nested targets can still refer to the outermost one.
        validateExpressionImpl(child, this);
    }

    protected abstract void validateExpressionImpl(SBExpr child, AsTarget rootTarget) throws ExprException;

    public abstract String toHumanString();

    public abstract boolean isStarTarget();

    /**
     * False by default; only subclasses that override it report a qualified name.
     */
    public boolean isQualifiedTarget() {
        return false;
    }

    /** The last name of the target, without qualifiers. */
    public abstract LocatedString getLeafName();

    public abstract AsTarget adjustWithPrefixAndSuffix(LocatedString prefix, LocatedString suffix) throws ExprException;

    /** The plain target for one field (nameForStar) of the expansion of a star target. */
    public abstract AsTarget bindStarTarget(LocatedString nameForStar) throws ExprException;

    /**
     * The four binding operations remove, add, replace or set this target's entry in the tracker,
     * with the bound expression where one is given.
     */
    public abstract void removeFromBinding(TargetListBindingQualifierTracker state) throws ExprException;

    public abstract void includeForBinding(TargetListBindingQualifierTracker state, SBExpr expr) throws ExprException;

    public abstract void replaceInBinding(TargetListBindingQualifierTracker state, SBExpr expr) throws ExprException;

    public abstract void setInBinding(TargetListBindingQualifierTracker state, SBExpr expr) throws ExprException;

    @Override
    public String toString() {
        // Uses the same text as toHumanString, so messages built from string concatenation show
        // the human form.
        return toHumanString();
    }
}
