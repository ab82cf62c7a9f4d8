/*
 * Models a function literal body as an expression whose children are its statements, typed by the
 * last statement. Generating code calculates every statement in order and yields the last value.
 * The text form joins statements with semicolons and wraps definitions in @define(...).
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * The statements of a function literal's body: definitions, then expressions. They are computed
 * in order and the value is the last one's.
 */
public class CFunctionBodyExpr extends CExpr {

    public CFunctionBodyExpr(Location loc, List<AggregateExpr> statements) {
        // statements must not be empty: the type comes from the last element, and an empty list
        // throws from get(-1).
        super(loc, statements.get(statements.size() - 1).getType(), statements.toArray(new AggregateExpr[statements.size()]));
    }

    /** True when the body defines name itself (with @define). */
    public boolean isLocallyDefined(String name) {
        for (AggregateExpr s : getChildrenArray()) {
            // Names are compared by their plain string, ignoring location.
            if (s instanceof DeclareExpr && ((DeclareExpr) s).getName().getString().equals(name))
                return true;
        }
        return false;
    }

    /** The statement whose value the body has. */
    public AggregateExpr getResultExpr() {
        return getChild(getChildCount() - 1);
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CValue ret = null;
        for (AggregateExpr s : getChildrenArray())
            ret = s.calculate(genCtxt);
        return ret;
    }

    @Override
    public boolean isPurelyFunctional() {
        for (AggregateExpr s : getChildrenArray()) {
            if (!s.isPurelyFunctional())
                return false;
        }
        return true;
    }

    @Override
    protected String getStringRepImpl() {
        StringBuilder sb = new StringBuilder();
        for (AggregateExpr s : getChildrenArray()) {
            if (sb.length() > 0)
                sb.append("; ");
            sb.append(s instanceof DeclareExpr ? "@define(" + s.getStringRep() + ")" : s.getStringRep());
        }
        return sb.toString();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new CFunctionBodyExpr(getLocation(), children);
    }
}
