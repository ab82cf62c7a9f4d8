/*
 * Builds the expression node that looks up one member of a BSON blob, both as generated Java code
 * and as direct evaluation. Both paths give null when either child is null. Otherwise they pass
 * the blob and the key to BSONUtil, which does the lookup. They use the by-position lookup when
 * the key child is typed int and the by-name lookup otherwise.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.runtime.BSONUtil;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * A member of a BSON document held in a blob: blob.name or blob[name] (a string key) or
 * blob[i] (an int position, for arrays); the member's BSON value, as a blob. Null when the blob
 * or the key is null; an evaluation error when there is no such member.
 */
public class BSONMemberReference extends CExpr {

    public BSONMemberReference(Location loc, AggregateExpr blob, AggregateExpr key) {
        super(loc, CType.BLOB, blob, key);
    }

    /**
     * The choice rests on the key's static type, so a long or string key goes to the by-name
     * lookup; both evaluation paths depend on this one test.
     */
    private boolean byPosition() {
        return CType.INT.equals(getChild(1).getType());
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CValue blob = getChild(0).calculate(genCtxt);
        CValue key = getChild(1).calculate(genCtxt);
        CVarDecl res = new CVarDecl(getType());
        res.add(genCtxt);
        // The generated code assigns null to res when either operand is null, and only the
        // returned context goes on with both values known to be non-null, so the lookup call is
        // emitted there.
        GenerationContext nonNull = ExprUtil.genHandleNullCase(genCtxt, Op.OR(blob.nullExpr(), key.nullExpr()), res);
        Expr call = CG.staticCall(BSONUtil.class, byPosition() ? "indexFieldByPosition" : "indexFieldByName",
                blob.toExternalExpression(nonNull), key.toExternalExpression(nonNull));
        res.assignFrom(nonNull, getType().fromExternalExpression(nonNull, call));
        return res;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        Object blob = getChild(0).getCurrentValue(env);
        Object key = getChild(1).getCurrentValue(env);
        if (blob == null || key == null)
            return null;
        // The by-name path takes key.toString(), so a non-string key is looked up by its text; the
        // casts need the blob value to be a ByteArrayView and a position key to be an Integer.
        return byPosition() ? BSONUtil.indexFieldByPosition((ByteArrayView) blob, (Integer) key)
                : BSONUtil.indexFieldByName((ByteArrayView) blob, key.toString());
    }

    @Override
    public boolean isPurelyFunctional() {
        return getChild(0).isPurelyFunctional() && getChild(1).isPurelyFunctional();
    }

    @Override
    protected String getStringRepImpl() {
        // Always printed in the bracket form, whichever kind of key is used.
        return getChild(0).getStringRep() + "[" + getChild(1).getStringRep() + "]";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new BSONMemberReference(getLocation(), children.get(0), children.get(1));
    }
}
