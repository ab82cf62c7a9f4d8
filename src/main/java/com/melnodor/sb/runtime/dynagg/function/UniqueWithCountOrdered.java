/*
 * Concrete ordered unique-with-count aggregate whose result is the state tuple itself, limited to
 * its first N entries.
 */
package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

public class UniqueWithCountOrdered extends UniqueOrderedBase 
{
	public static String NAME = "_unique_with_count_ordered";
	
	public UniqueWithCountOrdered(Location loc, AggregateExpr arg1, AggregateExpr arg2, AggregateExpr arg3)
	{
		super(NAME, loc, arg1, arg2, arg3, makeStateType(arg1));
	}
	
	@Override
	protected String getResExpr()
	{
		// With N = 2 and values [x, y, z], the result keeps [x, y] and the first two counts and
		// seqNums; a values list of length N or less returns the state unchanged.
		return Msg.format("if length({0}.{1}) <= " + getNumUniqueValues()  +" then {0} " +
				"else tuple(" + 
				"sublist({0}.{1}, 0, " + getNumUniqueValues()  + ") AS values, " + 
				"sublist({0}.{2}, 0, " + getNumUniqueValues()  + ") AS counts, " +
				"sublist({0}.{3}, 0, " + getNumUniqueValues()  + ") AS seqNums)", "_state", STATE_VALUES_FIELD, STATE_COUNTS_FIELD, STATE_ORDERING_FIELD);
	}

	@Override
	public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
			throws ExprException {
		
		// Children map back in constructor order: element type, the N argument, then the sequence
		// id.
		return new UniqueWithCountOrdered(getLocation(), children.get(0), children.get(1), children.get(2));  
	}
}
