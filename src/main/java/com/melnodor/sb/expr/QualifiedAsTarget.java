package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/**
 * An AsTarget with a stream qualifier in front of another target.
 */
public class QualifiedAsTarget extends AsTarget {
    private final LocatedString qualifier;
    private final AsTarget target;

    public QualifiedAsTarget(LocatedString qualifier, AsTarget target) {
        // The location spans both the qualifier and the target.
        super(Location.superSet(qualifier, target));
        // The assert runs only with assertions enabled. equals and hashCode dereference both
        // fields.
        assert qualifier != null && target != null;
        this.qualifier = qualifier;
        this.target = target;
    }

    /**
     * Delegates validation of {@code child} to the qualified target.
     * 
     * @throws ExprException if the qualified target rejects {@code child}
     */
    @Override
    protected void validateExpressionImpl(SBExpr child, AsTarget rootTarget)
            throws ExprException {
        // The qualifier plays no part in validation.
        target.validateExpressionImpl(child, rootTarget);
    }

    /**
     * Returns the stream qualifier associated with this target.
     */
    public LocatedString getQualifier() {
        return qualifier;
    }

    /**
     * Returns the target that this qualifier applies to.
     */
    public AsTarget getTarget() {
        return target;
    }

    /**
     * {@inheritDoc}
     * 
     * This is the qualifier, a dot and the target's human-readable name. */
    @Override
    public String toHumanString() {
        return qualifier.getString() + "." + target.toHumanString();
    }

    /**
     * Returns whether the qualified target is a star target.
     */
    @Override
    public boolean isStarTarget() {
        return target.isStarTarget();
    }

    /**
     * {@inheritDoc}
     *
     * Removes the qualified target from the binding state. */
    @Override
    public void removeFromBinding(TargetListBindingQualifierTracker bstate)
            throws ExprException {
        bstate.removeQualifiedAsTarget(qualifier, target);
    }

    /**
     * {@inheritDoc}
     * 
     * Includes the qualified target in the binding state.
     */
    @Override
    public void includeForBinding(TargetListBindingQualifierTracker bstate,
            SBExpr bcol)
            throws ExprException {
        bstate.includeQualifiedAsTarget(qualifier, target, bcol);
    }

    /**
     * {@inheritDoc}
     * 
     * Replaces the qualified target in the binding state.
     */
    @Override
    public void replaceInBinding(TargetListBindingQualifierTracker bstate,
            SBExpr bcol)
            throws ExprException {
        bstate.replaceQualifiedAsTarget(qualifier, target, bcol);
    }

    /**
     * {@inheritDoc}
     * 
     * Sets the qualified target in the binding state.
     */
    @Override
    public void setInBinding(TargetListBindingQualifierTracker bstate,
            SBExpr bcol)
            throws ExprException {
        bstate.setQualifiedAsTarget(qualifier, target, bcol);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public AsTarget adjustWithPrefixAndSuffix(LocatedString prefix,
            LocatedString suffix) {
        // Prefix and suffix apply to the qualifier only. For example, prefix "p_", qualifier "in"
        // and suffix "_s" give "p_in_s" with the target unchanged.
        return new QualifiedAsTarget(
                LocatedString.concat(prefix, qualifier, suffix),
                target);
    }

    /** {@inheritDoc} */
    @Override
    public AsTarget bindStarTarget(LocatedString star)
            throws ExprException {
        // Star binding changes only the target. The same qualifier is kept.
        return new QualifiedAsTarget(qualifier,target.bindStarTarget(star));
    }

    @Override
    public LocatedString getLeafName() {
        // The leaf name comes from the target alone, without the qualifier.
        return target.getLeafName();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof QualifiedAsTarget) {
            QualifiedAsTarget t = (QualifiedAsTarget)obj;
            // Two qualified targets are equal only when both qualifier and target are equal,
            // matching hashCode.
            return t.qualifier.equals(qualifier) && t.target.equals(target);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares.
        return qualifier.hashCode()+97*target.hashCode();
    }
    
    /**
     * Returns {@code true}
     */
    @Override
    public boolean isQualifiedTarget() {
        return true;
    }
}
