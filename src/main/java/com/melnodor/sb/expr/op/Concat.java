/*
 * Implements string concatenation for "+": initialize registers three signatures in an operator
 * table, and instantiateExact coerces both matched arguments to strings and builds the expression
 * node. The node generates code through calculateImpl and evaluates directly through
 * calculateCurrentValue, and both yield null when either operand is null.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

public class Concat extends CTypedOp {

    private Concat(CType l, CType r) {
        super("+", Util.asArray(l, r));
    }

    @Override
    public AggregateExpr instantiateExact(Location loc, ExprContext ctxt,
            AggregateExpr[] args) throws ExprException {
        // The coercion lets the String casts in calculateCurrentValue rely on string values from
        // both children.
        AggregateExpr left = COpTable.coerceToString(args[0]);
        AggregateExpr right = COpTable.coerceToString(args[1]);
        return new COp.CopBasedCExpr(loc, ctxt, CType.STRING, left, right) {

            @Override
            public boolean isPurelyFunctional() {
                return true;
            }

            @Override
            public String getFunctionName() {
                if (ExprUtil.isHandleExoticIdentifiers()) {
                    return "+";
                }
                return super.getFunctionName();
            }

            @Override
            protected CValue calculateImpl(GenerationContext block) {
                CValue left = getChild(0).calculate(block);
                CValue right = getChild(1).calculate(block);
                CVarDecl res = new CVarDecl(CType.STRING);
                // The result is declared before the null check, so the null branch and the concat
                // assignment both target one variable.
                res.add(block);

                // The OR of both null flags drives the branch, and the returned context is where
                // concat is emitted.
                GenerationContext nonNullCtxt = ExprUtil.genHandleNullCase(
                        block, Op.OR(left.nullExpr(), right.nullExpr()), res);
                res.assignFrom(nonNullCtxt,
                        StrGen.toCV(
                                StrGen.toCG(left).call("concat",
                                        StrGen.toCG(right))));
                return res;
            }

            @Override
            protected Object calculateCurrentValue(RuntimeEnv env)
                    throws ExprException, EvalException {
                String left = (String) getLeftChild().getCurrentValue(env);
                String right = (String) getRightChild().getCurrentValue(env);
                // A null operand gives null rather than the "null" text that Java's + would
                // produce.
                if (left == null || right == null) {
                    return null;
                }
                return left + right;
            }

        };
    }

    static <K> void initialize(K key, COpTable<K> ops) {
        // The first entry types both sides as string, and the next two give null for one position.
        ops.add(key, new Concat(CType.STRING, CType.STRING));
        ops.add(key, new Concat(null, CType.STRING));
        ops.add(key, new Concat(CType.STRING, null));
    }

}
