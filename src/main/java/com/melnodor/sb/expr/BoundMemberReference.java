package com.melnodor.sb.expr;

import com.melnodor.sb.expr.op.BSONMemberReference;
import com.melnodor.sb.expr.type.CBlobType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A bound member reference refers to a name from a known state that can be handled
 * for calculation as fixed for purposes of extracting the value of the member from
 * the current state.
 */
public class BoundMemberReference extends CExpr {
	private LocatedString name;

	/** Creates a bound member reference
	 * @param loc the location of this bound member reference
	 * @param src the expression for the entire stucture being referenced
	 * @param name the string name of the member
	 */
	public BoundMemberReference(Location loc, AggregateExpr src, LocatedString name) {
		// Invariant - 0-th child of this must be a CTupleType
		super(loc, ((CTupleType)(src.getType())).getMemberType(name.getString()), src);
		this.name = name;
	}

	@Override
	public boolean isPurelyFunctional() {
		return true;
	}

	@Override
	public boolean isCacheable() {
		return true;
	}

	@Override
	protected String getStringRepImpl() {
		String qualifierRep = printChild(0);
		// With no qualifier, the bare name is printed without a dot and without identifier
		// escaping.
		if (Util.isEmpty(qualifierRep)) {
			return name.getString();
		}
		return Util.inputSpecialCase (qualifierRep) + "." + ExprUtil.handleExoticIdentifier(name.getString());
	}

	@Override
	public double getPrecedence() {
		// Binds tightest among these forms; the child requires the same level 110.
		return 110;
	}

	@Override
	public double getPrecedenceRequiredForChild(int childNum) {
		return 110;
	}

	@Override
	protected CValue calculateImpl(GenerationContext genCtxt) {
		AggregateExpr unwrappedParent = getOnlyChild().getUnwrappedVersion();
		// A partial tuple supplies the member directly, without computing the whole parent tuple.
		if (unwrappedParent instanceof TargetListBindingQualifierTracker.PartialTupleExpr) {
			return ((TargetListBindingQualifierTracker.PartialTupleExpr)unwrappedParent).getMemberValue(genCtxt, name.getString());
		}
		CValue parent = unwrappedParent.calculateImpl(genCtxt);
		return getParentType().getMemberValue(parent, name.getString());
	}



	/**
	 * @param src
	 *            the AggregateExpr whose value is to be passed on with the given
	 *            name
	 * @param name
	 *            the name visible outside to which the source's value (or a cast
	 *            thereof) is assigned
	 * @return a new expression if there is a viable result for the previous input
	 * @throws ExprException
	 *             if the incoming parent is not a Tuple
	 */
	public static CExpr validateAndCreate (
			AggregateExpr src,
			LocatedString name)
					throws ExprException {
	    // A blob source becomes a BSON lookup keyed by the field name as a string. Its location
	    // spans both the source and the name.
	    if (src.getType() instanceof CBlobType) {
	        // Rewrite "blob".field as "blob"[field]
	        return new BSONMemberReference(
	                Location.superSet(src, name), src, new CStringValue(name.getLocation(), name.getString()));
	    }
	    if (!(src.getType() instanceof CTupleType)) {
	        throw new ExprException(src.getLocation(),
	                Msg.format("Expression ''{0}'' is not of type tuple, " +
	                        "cannot retrieve sub-field named {1}",
	                        Util.inputSpecialCase(src.getStringRep()),
	                        name));
	    }
	    CTupleType s = (CTupleType) src.getType();
	    // The error lists every valid field name of the tuple schema.
	    if (! s.hasField(name.getString())) {
	        throw new ExprException(name.getLocation(),
	                Msg.format("{0} has no sub-field named {1}, valid fields: {2}",
	                        Util.inputSpecialCase(src.getStringRep()),
	                        name,
	                        Arrays.asList(s.getSchema().getFieldNames())));
	    }
	    // Creation is left to the tuple type, so the result need not be a BoundMemberReference.
	    return s.createMemberExpr(name, src);
	}

	@Override
	public LocatedString getName() {
		return name;
	}

	@Override
	public <T extends AggregateExpr> List<T> subExprsOfType(Class<T> typ) {
		List<T> candidate = super.subExprsOfType(typ);
		// Falls back to the resolved sub-expression only when the normal search finds nothing.
		if (Util.isEmpty(candidate)) {
			return getSubExpr().subExprsOfType(typ);
		}
		return candidate;
	}

	@Override
	public TupleFieldRef getInnerFieldReference() {
		return getSubExpr().getInnerFieldReference();
	}

	/**
	 * A member of a tuple variable whose members are field references (a stream's or table's
	 * fields under a qualifier, e.g. input.x) unwraps to that field reference, so that callers
	 * looking for fields (query planning) see one.
	 */
	@Override
	public AggregateExpr getUnwrappedVersion() {
		AggregateExpr parent = getOnlyChild().getUnwrappedVersion();
		if (parent instanceof CTupleExpr) {
			int i = getParentType().getField(name.getString()).getIndex();
			if (i < parent.getChildCount()) {
				AggregateExpr member = parent.getChild(i).getUnwrappedVersion();
				if (member instanceof TupleFieldRef && member.getType().equals(getType())) {
					return member;
				}
			}
		}
		return this;
	}

	public AggregateExpr getSubExpr() {
		CTupleType pt = getParentType();
		return getOnlyChild().createSubTupleExpr(pt.getField(name.getString()));
	}

	private CTupleType getParentType() {
		return (CTupleType) getOnlyChild().getType();
	}

	@Override
	public AggregateExpr substitute(TupleHandle handle, Map<String, AggregateExpr> substitutes)
			throws ExprException {
		// Matching is by printed form. When parentheses are needed, the substitute from the map is
		// marked and rewrapped in place, so the map's own entry changes.
		if (substitutes.containsKey(getStringRep())) {
			AggregateExpr ret = substitutes.get(getStringRep());
			if (needsParens()) {
				ret.setNeedsParens(true);
				ret.setStringRep("(" + ret.getStringRep() + ")");
			}
			return ret;
		}
		return super.substitute(handle, substitutes);
	}

	@Override
	public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
		// Only the first child is used; the member name is kept.
		return new BoundMemberReference(getLocation(), children.get(0), name);
	}

	@Override
	protected TypedExpr getEquivalentExpr() {
		return getSubExpr();
	}

	@Override
	public boolean exprEquals(TypedExpr o) {
		if (o instanceof BoundMemberReference) {
			BoundMemberReference that = (BoundMemberReference) o;
			// Equal only when the names and the superclass comparison both agree.
			return Util.equals(name, that.name) && super.exprEquals(o);
		}
		return false;
	}

	@Override
	public int exprHashCode() {
		return name.hashCode() ^ super.exprHashCode();
	}
}
