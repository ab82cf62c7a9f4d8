/*
 * Builds the avg aggregate and the avgif operator. The running state is an unnamed tuple (sum,
 * count). sum is DOUBLE when the input is INT or LONG and the input type otherwise; count is an
 * int starting at 0. Increment, decrement, result, aggregate-state and merge are text expressions
 * filled in by MessageFormat, with {0} and {1} standing for the state and argument names. A null
 * argument leaves the state unchanged, and the result is null while sum is null or count is zero.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CIntValue;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CLogicalOp;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

/**
 * Want to avg(col);
 */
public class Avg extends BasicAgg {

    public static final String NAME = "avg";
	
	public static final String NAME_AVG_IF = "avgif";
	
	/**
	 * avgif takes a value and a bool condition, and averages only the values whose condition
	 * holds.
	 */
	public static final COp AVG_IF = new COp() {

		@Override
		public long score(TypedExpr[] args, boolean canCoerceAll) {
			switch (args.length) {
			case 2:
				// Scores 0 only for exactly two arguments where the first type is stddev-able and
				// the second is BOOL; every other shape scores Long.MAX_VALUE.
				if(args[0].getType().isStdDevable() && args[1].getType().equals(CType.BOOL)){
					return 0;
				}
				break;
			}
			return Long.MAX_VALUE;
		}

		@Override
		public AggregateExpr instantiate(Location loc, ExprContext ctxt,
				AggregateExpr[] args) throws ExprException {
			// Rows whose condition is not true feed a null of the value's type, and Avg ignores
			// nulls. For example, values 3, -1, 5 with condition x > 0 feed 3, null, 5, giving sum
			// 8 and count 2, so the result is 4.0.
			AggregateExpr arg = new CLogicalOp.If(loc, args[1], args[0], CValue.nullValue(args[0].getType()));
			return new Avg(loc, arg);
		}

		@Override
		protected String getFunctionName() {
			return Avg.NAME_AVG_IF;
		}
		
	};
	
    /**
     * INT and LONG are widened to DOUBLE so the division in the result keeps fractions: ints 1 and
     * 2 give 3.0 / 2 = 1.5 rather than 1.
     */
    private static CType makeType(AggregateExpr arg) {
        CType type = arg.getType();
        if (type.equals(CType.INT) || type.equals(CType.LONG)) {
            type = CType.DOUBLE;
        }
        return type;
    }
	
	private static CTupleType makeStateType(AggregateExpr arg) {
	    // XXX keep this in sync with makeType()
	    CompleteDataType sumType = makeType(arg).createCompleteDataType();
	    
        Schema.Field sumField = new Schema.Field("sum", sumType);
        Schema.Field countField = new Schema.Field("count", CompleteDataType.forInt());
        return CTupleType.forSchema(new Schema(null, sumField, countField));
	}
	
	public Avg(Location loc, AggregateExpr field){
        super(NAME, loc, field, makeType(field), false);
	}

    @Override
    protected CValue getInitialStateImpl() {
        // The state starts with a null sum of the result type and a count of 0.
        return new CTupleValue(
                getLocation(), 
                makeStateType(args[0]), 
                new CValue[] { makeType(args[0]).createNullValue(), new CIntValue(getLocation(), 0) });
    }

    @Override
    protected String getIncrExprImpl() {
        // When sum is null, sum becomes the argument itself, which may also be null. The count
        // grows only for non-null arguments. For example, (null, 0) with argument 4 becomes (4,
        // 1), and a null argument leaves (4, 1) unchanged.
        final String incrExpr = 
            "tuple( " + 
            "(if isnull({0}.sum) then {1} else if isnull({1}) then {0}.sum else {0}.sum + {1}) as sum, " + 
            "if isnull({1}) then {0}.count else {0}.count + 1 as count)";
        return MessageFormat.format(incrExpr, "_state", "_arg");

    }

    @Override
    protected String getDecrExprImpl() {
        // Mirrors the increment step. On a null sum it stores the negated argument, and the count
        // drops only for non-null arguments.
        final String decrExpr = 
            "tuple( " +
            "(if isnull({0}.sum) then -{1} else if isnull({1}) then {0}.sum else {0}.sum - {1}) as sum, " +
            "if isnull({1}) then {0}.count else {0}.count - 1 as count)";
        return MessageFormat.format(decrExpr, "_state", "_arg");
    }

    @Override
    protected String getResultExprImpl() {
        // The count == 0 test keeps decrements that empty the window from dividing by zero.
        final String resultExpr = 
            "if isnull({0}.sum) then null else if {0}.count==0 then null else {0}.sum/{0}.count";
        return MessageFormat.format(resultExpr, "_state");
    }

    @Override
    protected String getAggStateExprImpl() {
        final String aggStateExpr = "tuple(sum({1}) as {0}.sum, count({1}) as {0}.count)";
        return MessageFormat.format(aggStateExpr, "_state", "_arg");
    }

    @Override
    protected String getMergeExprImpl() {
        // Sums combine with nulls treated as absent, while the counts are added directly.
        final String mergeExpr = 
            "tuple(" +
            "if isnull({0}.sum) then {1}.sum else if isnull({1}.sum) then {0}.sum else {0}.sum + {1}.sum as sum, " +
            "{0}.count + {1}.count as count)";
        return MessageFormat.format(mergeExpr, "_state1", "_state2");
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
            throws ExprException {
        // The result and state types are recomputed from the new child.
        return new Avg(getLocation(), children.get(0));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }

}
