/*
 * Implements the binary node for timestamp operands that CStandardOps.timestampArith builds. The
 * constructor fixes the result type from the operator and the right operand's type. method() maps
 * operator and types to one of the public static helpers below: generated code calls that helper
 * by name through CG.staticCall, and calculateCurrentValue calls it directly, so both paths share
 * the same checks. Each helper turns an IllegalArgumentException or ArithmeticException from
 * Timestamp into an EvalException, which the interpreted path rethrows with the node's location.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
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
 * Arithmetic on timestamps ({@link Timestamp}): timestamp + interval and interval + interval
 * ("+"), timestamp - interval, timestamp - timestamp (an interval) and interval - interval ("-"),
 * interval * number, number * interval and interval / number (an interval), and interval /
 * interval (a double). The kind of a timestamp (point in time or interval) is known only at run
 * time, so a wrong kind (two points in time added, say) is an evaluation error. The result is
 * null when either operand is null.
 */
public class CTimestampOp extends CBinaryExpr {

    /**
     * The operator text is one of +, -, * and /; it selects the helper and is part of equality and
     * hashing.
     */
    private final String op;

    public CTimestampOp(Location loc, AggregateExpr left, AggregateExpr right, String op, double precedence) {
        super(loc, resultType(left, right, op), left, right, precedence);
        this.op = op;
    }

    /** A double for interval / interval, else a timestamp. */
    private static CType resultType(AggregateExpr left, AggregateExpr right, String op) {
        // Only / with a timestamp divisor yields a double: (timestamp, timestamp) under / is a
        // ratio, while (timestamp, double) under / and every +, - and * give a timestamp.
        return "/".equals(op) && right.getType().equals(CType.TIMESTAMP) ? CType.DOUBLE : CType.TIMESTAMP;
    }

    /** The name of the static method below that computes op for operands of these types. */
    private String method() {
        // The string returned is the literal name of a static helper, used both for the generated
        // call and for the interpreted switch, so renaming a helper breaks both.
        switch (op) {
        case "+":
            return "add";
        case "-":
            return "subtract";
        case "*":
            // For *, a timestamp on the left means interval * number; otherwise the number is on
            // the left, and multiplyLeft swaps the operands.
            return getLeftChild().getType().equals(CType.TIMESTAMP) ? "multiply" : "multiplyLeft";
        default:
            // Any other op is /, split by the result type that resultType chose.
            return getType().equals(CType.DOUBLE) ? "ratio" : "divide";
        }
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CValue left = getLeftChild().calculate(genCtxt);
        CValue right = getRightChild().calculate(genCtxt);
        CVarDecl res = new CVarDecl(getType());
        res.add(genCtxt);
        // res is null when either side is null; the helper call is generated only in the non-null
        // context.
        GenerationContext nonNull = ExprUtil.genHandleNullCase(genCtxt, Op.OR(left.nullExpr(), right.nullExpr()), res);
        // Generated code calls the helper on this class with both operands' external forms, so the
        // helpers must stay public and static.
        Expr value = CG.staticCall(CTimestampOp.class, method(), left.toExternalExpression(nonNull), right.toExternalExpression(nonNull));
        res.assignFrom(nonNull, getType().fromExternalExpression(nonNull, value));
        return res;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        Object l = getLeftChild().getCurrentValue(env);
        Object r = getRightChild().getCurrentValue(env);
        // Nulls short-circuit before any cast, matching the generated code.
        if (l == null || r == null)
            return null;
        try {
            switch (method()) {
            case "add":
                return add((Timestamp) l, (Timestamp) r);
            case "subtract":
                return subtract((Timestamp) l, (Timestamp) r);
            case "multiply":
                // A numeric operand may be any Number and is widened to double, so an int 3
                // multiplies an interval by 3.0.
                return multiply((Timestamp) l, ((Number) r).doubleValue());
            case "multiplyLeft":
                return multiplyLeft(((Number) l).doubleValue(), (Timestamp) r);
            case "ratio":
                return ratio((Timestamp) l, (Timestamp) r);
            default:
                return divide((Timestamp) l, ((Number) r).doubleValue());
            }
        } catch (EvalException e) {
            // The helpers throw EvalException without a location, so it is rethrown here with this
            // node's location and the same message.
            throw new EvalException(getLocation(), e.getMessage());
        }
    }

    // ------------------------------------------------------------ run time (called by generated code)

    public static Timestamp add(Timestamp a, Timestamp b) throws EvalException {
        // Timestamp.add decides which kinds may be added; its IllegalArgumentException becomes an
        // EvalException with the same message.
        try {
            return a.add(b);
        } catch (IllegalArgumentException e) {
            throw new EvalException(e.getMessage());
        }
    }

    /**
     * Subtract and multiply convert the exception the same way.
     */
    public static Timestamp subtract(Timestamp a, Timestamp b) throws EvalException {
        try {
            return a.subtract(b);
        } catch (IllegalArgumentException e) {
            throw new EvalException(e.getMessage());
        }
    }

    public static Timestamp multiply(Timestamp a, double factor) throws EvalException {
        try {
            return a.multiply(factor);
        } catch (IllegalArgumentException e) {
            throw new EvalException(e.getMessage());
        }
    }

    /**
     * number * interval is interval * number with the operands swapped.
     */
    public static Timestamp multiplyLeft(double factor, Timestamp a) throws EvalException {
        return multiply(a, factor);
    }

    public static Timestamp divide(Timestamp a, double divisor) throws EvalException {
        try {
            // An ArithmeticException from Timestamp.divide is converted as well.
            return a.divide(divisor);
        } catch (IllegalArgumentException | ArithmeticException e) {
            throw new EvalException(e.getMessage());
        }
    }

    public static double ratio(Timestamp a, Timestamp b) throws EvalException {
        try {
            // A point in time is refused as the divisor before Timestamp.divide is called, with
            // its own message.
            if (!b.isInterval())
                throw new IllegalArgumentException("Cannot divide by an absolute timestamp");
            // Returns the double ratio, so an interval of 90 seconds over one of 30 seconds gives
            // 3.0.
            return a.divide(b);
        } catch (IllegalArgumentException | ArithmeticException e) {
            throw new EvalException(e.getMessage());
        }
    }

    // ------------------------------------------------------------ expression

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    protected String getStringRepImpl() {
        // Prints as left, op, right through printChild, such as t + seconds(5).
        return printChild(0) + " " + op + " " + printChild(1);
    }

    @Override
    public CTimestampOp copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The result type is recomputed from the new children through the constructor; operator
        // and precedence are kept.
        return new CTimestampOp(getLocation(), children.get(0), children.get(1), op, getPrecedence());
    }

    @Override
    public boolean exprEquals(TypedExpr o) {
        // Nodes with the same children but different operators, such as a + b and a - b, are not
        // equal.
        return o instanceof CTimestampOp && op.equals(((CTimestampOp) o).op) && super.exprEquals(o);
    }

    @Override
    public int exprHashCode() {
        // Mixes the operator into the inherited hash so that it agrees with exprEquals.
        return super.exprHashCode() * 31 + op.hashCode();
    }
}
