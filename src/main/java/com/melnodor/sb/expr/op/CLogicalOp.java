/*
 * Builds the nodes for and, or and if. Each has two matching paths: calculateImpl emits nested ifs
 * through a GenerationContext, and calculateCurrentValue computes the same result on Java values.
 * And and Or share one implementation that is parameterised by the boolean value that decides the
 * result; both paths evaluate the right side only when the left does not decide. If coerces its
 * branches to a common type at construction and takes the false branch whenever the condition is
 * not true.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * "and", "or" (with the three-valued logic of SQL: false and null is false, true or null is
 * true, otherwise null taints the result) and "if c then a else b". The right side of and/or
 * and the branch not taken of an if are not evaluated.
 */
public final class CLogicalOp {

    private CLogicalOp() {
    }

    private abstract static class AndOr extends CBinaryExpr {
        /**
         * For and, false is the deciding value; for or (isAnd false), true is.
         */
        private final boolean isAnd;

        AndOr(Location loc, AggregateExpr left, AggregateExpr right, boolean isAnd) {
            super(loc, CType.BOOL, left, right, isAnd ? 40 : 30);
            this.isAnd = isAnd;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            // and: a false side decides (false); or: a true side decides (true); otherwise a null
            // side makes the result null, and two sides that do not decide give the other value
            boolean decides = !isAnd;
            CValue left = getLeftChild().calculate(genCtxt);
            // res starts as the null bool, which remains the result when no branch below assigns
            // it.
            CVarDecl res = new CVarDecl(CType.BOOL, CG.unique("logical"), genCtxt, CType.BOOL.createNullValue());
            Expr l = left.toExternalExpression(genCtxt);
            // The left side alone decides when it is non-null and equal to the deciding value:
            // false for and, true for or.
            GenerationContext leftDecides = genCtxt.startIf(Op.AND(Op.NOT(left.nullExpr()), decides ? l : Op.NOT(l)));
            res.assignFrom(leftDecides, CValue.literal(decides));
            GenerationContext otherwise = leftDecides.addElse();
            // The right side is computed only inside the else branch, so its code never runs once
            // the left side has decided.
            CValue right = getRightChild().calculate(otherwise);
            Expr r = right.toExternalExpression(otherwise);
            GenerationContext rightDecides = otherwise.startIf(Op.AND(Op.NOT(right.nullExpr()), decides ? r : Op.NOT(r)));
            res.assignFrom(rightDecides, CValue.literal(decides));
            // When neither side decides and both are non-null, both hold the other value, so the
            // result is !decides. If either is null, no branch assigns and res stays null. For
            // and, null and true stays null, while true and true gives true.
            GenerationContext bothKnown = rightDecides.addElseIf(Op.AND(Op.NOT(left.nullExpr()), Op.NOT(right.nullExpr())));
            res.assignFrom(bothKnown, CValue.literal(!decides));
            // The inner if is closed before the outer one, and both are closed before res is
            // returned.
            bothKnown.endIf();
            otherwise.endIf();
            return res;
        }

        @Override
        protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
            boolean decides = !isAnd;
            Object l = getLeftChild().getCurrentValue(env);
            // Example for or, where true decides: null or true passes the left test and returns
            // true on the right; false or null reaches the last line and gives null; false or
            // false gives false.
            if (l != null && (Boolean) l == decides)
                return decides;
            Object r = getRightChild().getCurrentValue(env);
            if (r != null && (Boolean) r == decides)
                return decides;
            return l == null || r == null ? null : !decides;
        }

        @Override
        public boolean isPurelyFunctional() {
            return getLeftChild().isPurelyFunctional() && getRightChild().isPurelyFunctional();
        }

        @Override
        protected String getStringRepImpl() {
            return printChild(0) + (isAnd ? " and " : " or ") + printChild(1);
        }
    }

    public static class And extends AndOr {
        public And(Location loc, AggregateExpr left, AggregateExpr right) {
            super(loc, left, right, true);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new And(getLocation(), children.get(0), children.get(1));
        }
    }

    public static class Or extends AndOr {
        public Or(Location loc, AggregateExpr left, AggregateExpr right) {
            super(loc, left, right, false);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            return new Or(getLocation(), children.get(0), children.get(1));
        }
    }

    /**
     * "if c then a else b": a when c is true, b when c is false or null. The branches are
     * coerced to the narrowest type both fit.
     */
    public static class If extends CExpr {

        public If(Location loc, AggregateExpr cond, AggregateExpr trueValue, AggregateExpr falseValue) {
            // Children are the condition, then the true branch, then the false branch, each branch
            // coerced to the result type; getCondition, getTrueValue and getFalseValue rely on
            // this order.
            super(loc, resultType(trueValue, falseValue), cond, coerceBranch(trueValue, falseValue), coerceBranch(falseValue, trueValue));
        }

        private static CType resultType(AggregateExpr a, AggregateExpr b) {
            CType t = Coercer.findSuperType(new CType[] { a.getType(), b.getType() });
            // Branches with no common type end construction with an IllegalArgumentException, not
            // an ExprException.
            if (t == null)
                throw new IllegalArgumentException("The branches of an if have no common type: " + a.getType() + " and " + b.getType());
            return t;
        }

        private static AggregateExpr coerceBranch(AggregateExpr branch, AggregateExpr other) {
            // resultType is computed again with the operands swapped, so each branch is coerced to
            // the common type of the pair.
            return Coercer.coerce(branch, resultType(branch, other));
        }

        public AggregateExpr getCondition() {
            return getChild(0);
        }

        public AggregateExpr getTrueValue() {
            return getChild(1);
        }

        public AggregateExpr getFalseValue() {
            return getChild(2);
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            CValue cond = getChild(0).calculate(genCtxt);
            // res is declared with a null initial value, and each branch then assigns it from its
            // own child, which is computed only inside that branch.
            CVarDecl res = new CVarDecl(getType(), CG.unique("ifValue"), genCtxt, getType().createNullValue());
            // A null condition counts as false, so if null then a else b gives b.
            GenerationContext whenTrue = genCtxt.startIf(Op.AND(Op.NOT(cond.nullExpr()), cond.toExternalExpression(genCtxt)));
            res.assignFrom(whenTrue, getChild(1).calculate(whenTrue));
            GenerationContext whenFalse = whenTrue.addElse();
            res.assignFrom(whenFalse, getChild(2).calculate(whenFalse));
            whenFalse.endIf();
            return res;
        }

        @Override
        protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
            Object c = getChild(0).getCurrentValue(env);
            // Boolean.TRUE.equals is false for null, which matches the generated test on the
            // condition.
            return Boolean.TRUE.equals(c) ? getChild(1).getCurrentValue(env) : getChild(2).getCurrentValue(env);
        }

        @Override
        public boolean isPurelyFunctional() {
            return getChild(0).isPurelyFunctional() && getChild(1).isPurelyFunctional() && getChild(2).isPurelyFunctional();
        }

        @Override
        public double getPrecedence() {
            return 20;
        }

        @Override
        public double getPrecedenceRequiredForChild(int childNum) {
            return 20;
        }

        @Override
        protected String getStringRepImpl() {
            return "if " + printChild(0) + " then " + printChild(1) + " else " + printChild(2);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
            // Rebuilding through the constructor recomputes the result type and coerces the new
            // branches.
            return new If(getLocation(), children.get(0), children.get(1), children.get(2));
        }
    }

}
