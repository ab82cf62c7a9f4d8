/*
 * Builds count as expression strings that BasicAgg evaluates. The state starts at zero(); incr
 * adds one() and decr subtracts it, both skipping null arguments when an argument is present.
 * merge adds two partial counts, and the result is the state itself. CountLong switches the type
 * by overriding zero and one, and countif is rewritten into count over a conditional.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CLogicalOp;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * count() (the number of rows) or count(e) (the number of rows where e is not null), as an int;
 * 0 when there are none. countif(c) counts the rows where the bool c is true.
 */
public class Count extends BasicAgg {

    public static final String NAME = "count";
    public static final String NAME_COUNT_IF = "countif";

    /** countif(condition): count(if condition then true else null). */
    public static final COp COUNT_IF = new COp() {
        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll) {
            return args.length == 1 && CType.BOOL.equals(args[0].getType()) ? 0 : Long.MAX_VALUE;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
            AggregateExpr arg = new CLogicalOp.If(loc, args[0], CValue.literal(true), CValue.nullValue(CType.BOOL));
            return new Count(loc, arg);
        }

        @Override
        protected String getFunctionName() {
            return NAME_COUNT_IF;
        }
    };

    public Count(Location loc) {
        // A null argument gives count(), which counts every row.
        this(NAME, loc, null, CType.INT);
    }

    public Count(Location loc, AggregateExpr arg) {
        this(NAME, loc, arg, CType.INT);
    }

    protected Count(String name, Location loc, AggregateExpr arg, CType type) {
        super(name, loc, arg, type, false);
    }

    /** The state's zero and one, of the result type. */
    protected CValue zero() {
        return CValue.literal(0);
    }

    protected String one() {
        return "1";
    }

    private boolean hasArg() {
        return args.length > 0;
    }

    @Override
    protected CValue getInitialStateImpl() {
        return zero();
    }

    @Override
    protected String getIncrExprImpl() {
        // Example for count(e) over e = 5, null, 7: the state goes 0, 1, 1, 2.
        return hasArg() ? "if isnull(_arg) then _state else _state + " + one() : "_state + " + one();
    }

    @Override
    protected String getDecrExprImpl() {
        // Mirrors the increment exactly, so a row leaving a window undoes what its arrival added.
        return hasArg() ? "if isnull(_arg) then _state else _state - " + one() : "_state - " + one();
    }

    @Override
    protected String getResultExprImpl() {
        return "_state";
    }

    @Override
    protected String getAggStateExprImpl() {
        // Emits the call with or without _arg, matching the form in which the aggregate was
        // written.
        return getFunctionName() + (hasArg() ? "(_arg)" : "()");
    }

    @Override
    protected String getMergeExprImpl() {
        // Partial counts over disjoint rows simply add: 3 and 4 merge to 7.
        return "_state1 + _state2";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // With no children this is the count() form; otherwise the first child is the argument.
        return children.isEmpty() ? new Count(getLocation()) : new Count(getLocation(), children.get(0));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }
}
