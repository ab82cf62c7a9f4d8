/*
 * Represents an AS target holding a wildcard, written prefix*suffix, which must pair with a star
 * expression and is later turned into concrete names. A missing prefix or suffix becomes an empty
 * string at construction, so every method can concatenate the parts directly.
 * adjustWithPrefixAndSuffix wraps more text around the existing parts. The binding methods hand
 * the prefix and suffix to a TargetListBindingQualifierTracker. bindStarTarget substitutes a given
 * name for the star to produce a NamedAsTarget.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

public class StarTarget extends AsTarget
{
    private final LocatedString prefix;
    private final LocatedString suffix;

    public StarTarget(LocatedItem loc) throws ExprException {
        this(loc, null, null);
    }

    public StarTarget(LocatedItem loc, LocatedString prefix, LocatedString suffix) throws ExprException
    {
        // The location covers loc together with whichever of prefix and suffix are given.
        super(Location.superSet(loc, prefix, suffix));
        // prefix & suffix are optional. If either or both are missing, fill them in with "".
        // This makes several of the methods down below slightly simpler.
        this.prefix = (prefix == null ? LocatedString.wrap("", loc) : prefix);
        this.suffix = (suffix == null ? LocatedString.wrap("", loc) : suffix);
    }

    public LocatedString getPrefix() { return prefix; }
    public LocatedString getSuffix() { return suffix; }

    @Override
    protected void validateExpressionImpl(SBExpr child, AsTarget rootTarget) throws ExprException
    {
        // A wildcard target is accepted only for a star child; for an expression x AS a_*, the
        // check fails because x is not a star expression.
        if (!child.isStarExpr()) {
            throw new ExprException(this, Msg.format("Wildcard in field name must have matching wildcard in expression. Given: {0} AS {1}",
                        child.getStringRep(), rootTarget.toHumanString()));
        }
    }

    @Override
    public String toHumanString()
    {
        return prefix.getString() + "*" + suffix.getString();
    }

    @Override
    public boolean isStarTarget()
    {
        return true;
    }

    @Override
    public LocatedString getLeafName()
    {
        return LocatedString.wrap(toHumanString(), getLocation());
    }

    @Override
    public AsTarget adjustWithPrefixAndSuffix(LocatedString newPrefix, LocatedString newSuffix) throws ExprException
    {
        // The new prefix goes outside the existing one and the new suffix after the existing one:
        // prefix "a_" and suffix "_z" adjusted with "p_" and "_s" give p_a_*_z_s.
        return new StarTarget(this, LocatedString.concat(newPrefix, prefix), LocatedString.concat(suffix, newSuffix));
    }

    @Override
    public void removeFromBinding(TargetListBindingQualifierTracker state) throws ExprException
    {
        state.removeStarTarget(prefix, suffix);
    }

    @Override
    public void includeForBinding(TargetListBindingQualifierTracker state, SBExpr expr) throws ExprException
    {
        state.includeStarTarget(prefix, suffix, expr);
    }

    @Override
    public void replaceInBinding(TargetListBindingQualifierTracker state, SBExpr expr) throws ExprException
    {
        state.replaceStarTarget(prefix, suffix, expr);
    }

    @Override
    public void setInBinding(TargetListBindingQualifierTracker state, SBExpr expr) throws ExprException
    {
        state.setStarTarget(prefix, suffix, expr);
    }

    @Override
    public AsTarget bindStarTarget(LocatedString nameForStar) throws ExprException
    {
        // Both parts are checked before concatenation, so an empty prefix or suffix reaches
        // Util.isValidIdentifier as an empty string, never as null.
        if (!Util.isValidIdentifier(prefix, true))
            throw new ExprException(prefix, Msg.format("Prefix \"{0}\" is not a valid identifier", prefix));
        if (!Util.isValidIdentifier(suffix, true))
            throw new ExprException(suffix, Msg.format("Suffix \"{0}\" is not a valid identifier", suffix));
        // With prefix "a_", suffix "_z" and nameForStar "price", the result is the named target
        // a_price_z.
        return new NamedAsTarget(LocatedString.concat(prefix, nameForStar, suffix));
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (o instanceof StarTarget) {
            final StarTarget other = (StarTarget) o;
            // Equality depends only on prefix and suffix, not on the location passed to the
            // superclass constructor.
            return other.prefix.equals(prefix)
                   && other.suffix.equals(suffix);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal targets get equal hash codes.
        return prefix.hashCode() + 37*suffix.hashCode();
    }
}
