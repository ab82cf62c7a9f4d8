/*
 * Evaluates a binary operator given as a Java operator string, both by emitting Java code and by
 * computing directly. Each path gives null if either operand is null. For integer / and % it then
 * fails with an EvalException on a zero divisor before applying the operator. The direct path
 * switches on the runtime Java type of the left operand. Node equality and hashing include the
 * operator.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * A binary arithmetic or bit operator on two numbers of the same type (the operator table
 * coerces them first): + - * / % and the bit operators, written as their Java operator. The
 * result has the operands' type and is null when either operand is null.
 */
public class CArithOp extends CBinaryExpr {

    protected final String javaOp;

    public CArithOp(Location loc, AggregateExpr left, AggregateExpr right, String javaOp, double precedence) {
        // The result type is taken from the left child alone.
        super(loc, left.getType(), left, right, precedence);
        this.javaOp = javaOp;
    }

    /** The evaluation error of an int or long / or % by zero (Java would throw ArithmeticException). */
    static final String DIVIDE_BY_ZERO = "/ by zero";

    /** True for / and % on ints or longs, which fail on a zero divisor. */
    private boolean isIntegerDivision() {
        return ("/".equals(javaOp) || "%".equals(javaOp)) && (getType().equals(CType.INT) || getType().equals(CType.LONG));
    }

    public String getJavaOp() {
        return javaOp;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CValue left = getLeftChild().calculate(genCtxt);
        CValue right = getRightChild().calculate(genCtxt);
        CVarDecl res = new CVarDecl(getType());
        res.add(genCtxt);
        GenerationContext nonNull = ExprUtil.genHandleNullCase(genCtxt, Op.OR(left.nullExpr(), right.nullExpr()), res);
        // The divisor expression is built once and used both in the zero test and in the
        // operation.
        Expr divisor = right.toExternalExpression(nonNull);
        if (isIntegerDivision()) {
            // Throws before computing, so generated code fails with an EvalException carrying the
            // same message as direct evaluation.
            GenerationContext zero = nonNull.startIf(Op.EQ_0(divisor));
            zero.add(new Throw(EvalException.class, DIVIDE_BY_ZERO));
            zero.endIf();
        }
        // Floating-point / and % have no zero check, so Java yields infinity or NaN there.
        Expr value = new Op.BinArithOp(javaOp, left.toExternalExpression(nonNull), divisor);
        res.assignFrom(nonNull, getType().fromExternalExpression(nonNull, value));
        return res;
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        Object l = getLeftChild().getCurrentValue(env);
        Object r = getRightChild().getCurrentValue(env);
        if (l == null || r == null)
            return null;
        return apply(javaOp, (Number) l, (Number) r, getLocation());
    }

    /** a op b in the Java type of a and b (both Integer, Long or Double). */
    static Object apply(String op, Number a, Number b, Location loc) throws EvalException {
        // The check follows a's type, so 7 / 0 and 7L % 0 fail, while 7.0 / 0 returns infinity.
        if (("/".equals(op) || "%".equals(op)) && (a instanceof Integer || a instanceof Long) && b.longValue() == 0)
            throw new EvalException(loc, DIVIDE_BY_ZERO);
        // An ArithmeticException from the operation is rethrown as an EvalException at this
        // location, with the same message.
        try {
            if (a instanceof Integer) {
                int x = a.intValue(), y = b.intValue();
                switch (op) {
                case "+": return x + y;
                case "-": return x - y;
                case "*": return x * y;
                case "/": return x / y;
                case "%": return x % y;
                case "&": return x & y;
                case "|": return x | y;
                case "^": return x ^ y;
                // Java masks int shift counts to five bits and long shift counts to six, so for
                // ints 1 << 33 is 2.
                case "<<": return x << y;
                case ">>": return x >> y;
                case ">>>": return x >>> y;
                default: break;
                }
            } else if (a instanceof Long) {
                long x = a.longValue(), y = b.longValue();
                switch (op) {
                case "+": return x + y;
                case "-": return x - y;
                case "*": return x * y;
                case "/": return x / y;
                case "%": return x % y;
                case "&": return x & y;
                case "|": return x | y;
                case "^": return x ^ y;
                case "<<": return x << y;
                case ">>": return x >> y;
                case ">>>": return x >>> y;
                default: break;
                }
            } else {
                double x = a.doubleValue(), y = b.doubleValue();
                switch (op) {
                case "+": return x + y;
                case "-": return x - y;
                case "*": return x * y;
                case "/": return x / y;
                case "%": return x % y;
                default: break;
                }
            }
        } catch (ArithmeticException e) {
            throw new EvalException(loc, e.getMessage(), e);
        }
        // Reached only when the operator matches none of the cases for a's Java type.
        throw new EvalException(loc, "Operator " + op + " does not apply to " + a.getClass().getSimpleName());
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

    @Override
    protected String getStringRepImpl() {
        return printChild(0) + " " + javaOp + " " + printChild(1);
    }

    @Override
    public CArithOp copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new CArithOp(getLocation(), children.get(0), children.get(1), javaOp, getPrecedence());
    }

    @Override
    public boolean exprEquals(com.melnodor.sb.expr.TypedExpr o) {
        // The operator is compared along with the children, so a + b and a - b are not equal.
        return o instanceof CArithOp && javaOp.equals(((CArithOp) o).javaOp) && super.exprEquals(o);
    }

    @Override
    public int exprHashCode() {
        // Mixes the operator into the parent's hash, so nodes that exprEquals treats as equal also
        // hash the same.
        return super.exprHashCode() * 31 + javaOp.hashCode();
    }
}
