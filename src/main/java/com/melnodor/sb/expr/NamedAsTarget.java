/*
 * Represents an as-target that is one plain name and applies that name to the target-list binding
 * tracker. Star expressions are included under the name directly, while other expressions are
 * included with a declaration; binding this target to a star target always throws. Equality and
 * hash code depend only on the name.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

public class NamedAsTarget extends AsTarget {
    private final LocatedString name;

    public NamedAsTarget(LocatedString name) {
        super(name);
        assert(name != null);
        this.name = name;
    }

    public LocatedString getName() {
        return name;
    }

    @Override
    protected void validateExpressionImpl(SBExpr child, AsTarget rootTarget) throws ExprException {
    }

    @Override
    public String toHumanString() {
        return name.getString();
    }

    @Override
    public boolean isStarTarget() {
        return false;
    }

    @Override
    public void removeFromBinding(TargetListBindingQualifierTracker state) throws ExprException {
        state.removeNamedAsTarget(name);
    }

    @Override
    public void includeForBinding(TargetListBindingQualifierTracker state, SBExpr expr) throws ExprException {
        if (expr.isStarExpr())
            state.includeNamedAsTarget(name, expr, true);
        else
            state.includeNamedAsTargetWithDeclare(name, expr);
    }

    @Override
    public void replaceInBinding(TargetListBindingQualifierTracker state, SBExpr expr) throws ExprException {
        state.replaceNamedAsTarget(name, expr);
    }

    @Override
    public void setInBinding(TargetListBindingQualifierTracker state, SBExpr expr) throws ExprException {
        state.setNamedAsTarget(name, expr);
    }

    @Override
    public AsTarget adjustWithPrefixAndSuffix(LocatedString prefix, LocatedString suffix) {
        // Example: prefix "p_", name "x" and suffix "_s" give a new target named p_x_s.
        return new NamedAsTarget(LocatedString.concat(prefix, name, suffix));
    }

    @Override
    public AsTarget bindStarTarget(LocatedString nameForStar) throws ExprException {
        throw new ExprException(getLocation(), Msg.format("Simple target {0} cannot target a star expression", name));
    }

    @Override
    public LocatedString getLeafName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o instanceof NamedAsTarget) {
            NamedAsTarget other = (NamedAsTarget)o;
            // Only the name is compared, matching hashCode, so targets with equal names are
            // interchangeable as map or set keys.
            return other.name.equals(name);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
