/*
 * Holds a field selection written as a.b before it is bound. The only child is the aggregate a,
 * and the located name is b. Binding passes the bound child and the name to
 * BoundMemberReference.validateAndCreate, which does the checking. Equality and hashing use the
 * name's string and the child, so two references that differ only in location are equal.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;

import java.util.Arrays;
import java.util.List;

/**
 * "a.b": the field b of the tuple a (or of a stream's tuple when a names the stream).
 */
public class UnboundMemberReference extends UnboundExpr {

    private final LocatedString name;

    public UnboundMemberReference(SBExpr aggr, LocatedString name) throws ExprException {
        // The location spans from the aggregate to the name, so a message points at the whole a.b.
        super(Location.superSet(aggr, name), Arrays.asList(aggr));
        this.name = name;
    }

    @Override
    public LocatedString getName() {
        return name;
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt, List<AggregateExpr> boundChildren) throws ExprException {
        AggregateExpr ret = BoundMemberReference.validateAndCreate(boundChildren.get(0), name);
        // The bound expression keeps the text as written here, not text rebuilt from its bound
        // parts.
        ret.setStringRep(getStringRep());
        return ret;
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        return getChild(0).getStringRep(aliases) + "." + ExprUtil.handleExoticIdentifier(name.getString());
    }

    @Override
    public SBExpr copyWithDifferentChildren(List<SBExpr> children) throws ExprException {
        // The name is kept, and the location is computed again from the new child and the name.
        return new UnboundMemberReference(children.get(0), name);
    }

    @Override
    public SBExpr refactor(RefactorContext refactorCtxt) throws ExprException {
        // The refactor context decides how a member reference is rewritten; this node only hands
        // itself over.
        return refactorCtxt.refactorMemberReference(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UnboundMemberReference))
            return false;
        UnboundMemberReference that = (UnboundMemberReference) o;
        return that.name.getString().equals(name.getString()) && that.getChild(0).equals(getChild(0));
    }

    @Override
    public int hashCode() {
        return name.getString().hashCode() * 31 + getChild(0).hashCode();
    }
}
