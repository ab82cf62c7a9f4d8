/*
 * Evaluates a prefix operator both as generated Java and in the interpreter. The result type is
 * BOOL for "!" and the operand's type for the others. In both paths a null operand gives a null
 * result, and "+" passes the operand through untouched. Not is a subclass that only changes the
 * printed form to "not b" and keeps that form when copied. Equality and hashing include the
 * operator, so expressions with the same operand but a different operator do not compare equal.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * A prefix operator: "-" and "+" on numbers, "~" on int and long bits, "!" (not) on booleans.
 * The result has the operand's type and is null when the operand is null.
 */
public class CUnaryOp extends CExpr {

    protected final String javaOp;

    public CUnaryOp(Location loc, AggregateExpr operand, String javaOp) {
        // The type is fixed at construction from the operator; for "-", "~" and "+" an int operand
        // gives an int result.
        super(loc, "!".equals(javaOp) ? CType.BOOL : operand.getType(), operand);
        this.javaOp = javaOp;
    }

    /** "not b". */
    public static class Not extends CUnaryOp {
        public Not(Location loc, AggregateExpr operand) {
            super(loc, operand, "!");
        }

        @Override
        protected String getStringRepImpl() {
            return "not " + printChild(0);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // Copying as Not, not as a plain CUnaryOp, keeps the "not" spelling when children are
            // replaced.
            return new Not(getLocation(), children.get(0));
        }
    }

    public String getJavaOp() {
        return javaOp;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CValue v = getOnlyChild().calculate(genCtxt);
        // Unary plus returns the operand's value itself, so no variable or null check is
        // generated.
        if ("+".equals(javaOp))
            return v;
        CVarDecl res = new CVarDecl(getType());
        res.add(genCtxt);
        // Code added through nonNull is reached only when the operand is not null, matching the
        // early null return in calculateCurrentValue.
        GenerationContext nonNull = ExprUtil.genHandleNullCase(genCtxt, v.nullExpr(), res);
        Expr e = v.toExternalExpression(nonNull);
        // Any operator other than "-" and "~" is generated as a logical NOT, so this chain relies
        // on the operator set described for the class.
        Expr value = "-".equals(javaOp) ? new Op.UMinus(e) : "~".equals(javaOp) ? new Op.BitNot(e) : Op.NOT(e);
        // The Java-level result is converted back to this expression's type before it is stored in
        // res.
        res.assignFrom(nonNull, getType().fromExternalExpression(nonNull, value));
        return res;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        Object v = getOnlyChild().getCurrentValue(env);
        if (v == null)
            return null;
        switch (javaOp) {
        case "!":
            return !((Boolean) v);
        case "+":
            return v;
        case "~":
            // "~" is expected only on int or long; any non-Integer value is cast to Long.
            return v instanceof Integer ? (Object) ~((Integer) v) : (Object) ~((Long) v);
        default:
            // Negation keeps the boxed type. For example, Long 5 gives Long -5, and a value that
            // is neither Integer nor Long is treated as Double.
            if (v instanceof Integer)
                return -((Integer) v);
            if (v instanceof Long)
                return -((Long) v);
            return -((Double) v);
        }
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    public double getPrecedence() {
        return 100;
    }

    @Override
    public double getPrecedenceRequiredForChild(int childNum) {
        // The child needs the same precedence as this operator, which is what lets printChild
        // decide whether the operand is parenthesized.
        return 100;
    }

    @Override
    protected String getStringRepImpl() {
        return javaOp + printChild(0);
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new CUnaryOp(getLocation(), children.get(0), javaOp);
    }

    @Override
    public boolean exprEquals(TypedExpr o) {
        // Comparing javaOp keeps -x and ~x from counting as equal expressions.
        return o instanceof CUnaryOp && javaOp.equals(((CUnaryOp) o).javaOp) && super.exprEquals(o);
    }

    @Override
    public int exprHashCode() {
        // The operator is folded into the hash so it stays consistent with exprEquals.
        return super.exprHashCode() * 31 + javaOp.hashCode();
    }
}
