/*
 * Binds one function name and one list of argument types to the aggregate class that implements
 * it; CClassOp does all the work.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.op.CClassOp;
import com.melnodor.sb.expr.type.CType;

/**
 * The binding of a window aggregate implemented by a class taking (Location, AggregateExpr...)
 * for one list of argument types; a function name registered several times with different
 * argument lists (exp_moving_avg, alpha, beta) gets one SimpleWindow per list.
 */
public class SimpleWindow extends CClassOp {

    public SimpleWindow(String functionName, Class<? extends AggregateExpr> aggregateClass, CType[] argTypes) {
        super(functionName, aggregateClass, argTypes);
    }
}
