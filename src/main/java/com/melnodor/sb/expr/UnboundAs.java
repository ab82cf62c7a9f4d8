/*
 * Unbound "expr AS target" node. A plain target binds the child and attaches the target, giving
 * one expression. A star target instead expands to a list. The qualifier is taken from this node
 * or from its child, it is bound and must be a tuple, and one named sub-tuple expression is made
 * per schema field. Without a qualifier the context's default wildcard expressions are used. The
 * child is then re-bound once per entry with that entry substituted, and each result gets a target
 * built from the entry's name. Star targets reject all single-result binding paths, so they must
 * be bound through bindList.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.LocatedStringMap;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This unbound expression represents an "expr AS target" expression.
 * 
 * It also handles wildcard (star) targets: such an expression binds to a list
 * of named expressions, one for each field of the wildcard qualifier (or one
 * for each default wildcard expression of the context when there is no
 * qualifier). The qualifiers of this expression and of its child must match.
 */
public class UnboundAs extends UnboundExpr {
    private final AsTarget  target;
    
    public UnboundAs(SBExpr child, AsTarget target) throws ExprException {
        this(Location.superSet(child, target), child, target);
    }

    /**
     * Validation runs inside the constructor, so a child that does not suit the target fails at
     * construction time.
     */
    public UnboundAs(LocatedItem loc, SBExpr child,  AsTarget target) throws ExprException {
        super(loc.getLocation(), Arrays.asList(child));
        this.target = target;
        target.validateExpression(child);
    }

    private UnboundExpr getChild() {
        // The cast relies on the child being unbound.
        return (UnboundExpr)this.getChild(0);
    }
    
    public SBExpr getExprStarQualifier() {
    	return getChild().getStarQualifier();
    }
    
    @Override
    public List<AggregateExpr> bindList(ExprContext ctxt) throws ExprException {
        if (!target.isStarTarget()) {
            return Arrays.asList(bindSingle(ctxt));
        }
        // its a star expression:
        UnboundExpr child = getChild();
        // Fails when this node and its child carry different qualifiers.
        SBExpr unboundQualifier = getAndVerifyQualifierForChild(child);
        
        // bind the qualifier we are to go over
        List<AggregateExpr> references = new ArrayList<AggregateExpr>();
        if (unboundQualifier != null) {
            AggregateExpr boundQualifier = unboundQualifier.bindSingle(ctxt);
            // Only a tuple-typed qualifier has fields to expand; any other type is rejected with
            // the bound qualifier's name.
            if (!(boundQualifier.getType() instanceof CTupleType)) {
                throw new ExprException(
                                        unboundQualifier.getLocation(),
                                        Msg.format("Illegal wildcard qualifier: {0}",
                                                                            boundQualifier.getName()));
            }

            // we will selectively unpack all the elements of the output
            CTupleType qualifierType = (CTupleType)boundQualifier.getType();
            // For a qualifier t whose schema has fields (a, b) this yields two references named a
            // and b, both located at the qualifier.
            for (Schema.Field f : qualifierType.getSchema().getFields()) {
                LocatedString ls = LocatedString.wrap(f.getName(), unboundQualifier.getLocation());
                AggregateExpr ref = boundQualifier.createSubTupleExpr(f).createNamedExpr(ls);
                references.add(ref);
            }
        } else {
            references.addAll(ctxt.getDefaultWildcardExprs());
        }
        
        List<AggregateExpr> ret = new ArrayList<AggregateExpr>();
        for (AggregateExpr reference : references) {
            // The target name comes from the reference but takes the target's location, so errors
            // point at the AS clause.
            LocatedString fieldName = LocatedString.wrap(reference.getNameString(),
                                                                  target.getLocation());
            // The child is bound again for each reference, with its wildcard positions replaced by
            // that reference.
            AggregateExpr bound = child.bindWithSubstitution(ctxt, reference);
            ret.add(bound.unconditionallyCreateTargetedExpr(target.bindStarTarget(fieldName)));
        }
        return ret ;
    }

	private SBExpr getAndVerifyQualifierForChild(UnboundExpr child) throws ExprException {
		// A qualifier on only one side is used as is, no qualifier on either side means a plain *,
		// and qualifiers on both sides must be equal.
		if (hasStarQualifier() && !child.hasStarQualifier()) {
		    // only this expression has a qualifier, use it
		    return this.getStarQualifier();
		} else if (!hasStarQualifier() && child.hasStarQualifier()) {
		    // this is the qualifier we use for the child
		    return child.getStarQualifier();
		} else if (!hasStarQualifier() && !child.hasStarQualifier()) {
		    // this is the unqualified * case:
		    return null;
		} else if(this.getStarQualifier().equals(child.getStarQualifier())) {
			return this.getStarQualifier();
		} else {
		    // both have qualifiers, but they're not equal
		    throw new ExprException(child, "qualifiers must match!");
		}
	}

    @Override
    public AggregateExpr bindSingle(ExprContext ctxt) throws ExprException {
        if (!target.isStarTarget()) {
            return super.bindSingle(ctxt);
        } else {
            throw new UnsupportedOperationException(
                                                    "Wildcard rules do not work in non-list contexts.");
        }
    }

    @Override
    public AggregateExpr bindWithSubstitution(ExprContext ctxt, AggregateExpr subst)
                                                                                    throws ExprException {
        if (!target.isStarTarget()) { return super.bindWithSubstitution(ctxt, subst); }
        throw new UnsupportedOperationException(
                                                "Wildcard rules do not work in non-list contexts");
    }

    @Override
    protected AggregateExpr constructBoundVersion(ExprContext ctxt,
                                                  List<AggregateExpr> boundChildren)
                                                                                    throws ExprException {
        if (target.isStarTarget()) { throw new UnsupportedOperationException(
                                                                             "Star rules do not have bound versions; they bind to lists of named expressions"); }
        // A non-star target needs exactly one bound child; a wildcard child that binds to several
        // expressions lands here.
        if (boundChildren.size() != 1) { throw new ExprException(
                                                                 this,
                                                                 Msg.format("Wildcard in expression {0} must have matching wildcard in field name {1}.",
                                                                                                                     getChild(),
                                                                                                                     target)); }
        return boundChildren.get(0).unconditionallyCreateTargetedExpr(target);
    }

    @Override
    public boolean isList() {
        // Reporting a list makes a parent's bindSingle collect every expanded entry through
        // bindList.
        return target.isStarTarget();
    }

    @Override
    public boolean isStarExpr() {
        // A star target takes up the wildcard itself, so parents do not see this node as a star
        // expression.
        if (target.isStarTarget()) {
            return false;
        }
        return getChild().isStarExpr();
    }

    @Override
    public SBExpr createTargetedExpr(AsTarget target) throws ExprException {
        // Returns this node only when the requested target equals both its target and its
        // qualified target; otherwise another AS node is wrapped around this one.
        if (target.equals(getTarget()) && target.equals(getQualifiedTarget())) {
            return this;
        }
        return unconditionallyCreateTargetedExpr(target);
    }

    @Override
    protected String getStringRepImpl(LocatedStringMap aliases) {
        return getChild().getStringRep(aliases) + " AS " +
               ExprUtil.createFieldAlias(target.toHumanString());
    }

    @Override
    public LocatedString getName() {
        // The node's name is the leaf name of its target.
        return target.getLeafName();
    }

    public AsTarget getTarget() {
        return target;
    }

    public SBExpr copyWithDifferentChildren(List<SBExpr> children)
                                                                  throws ExprException {
        assert(children.size() == 1);
        // The copy keeps the same target, but its location is recomputed from the new child and
        // the target.
        return new UnboundAs(children.get(0), target);
    }

}
