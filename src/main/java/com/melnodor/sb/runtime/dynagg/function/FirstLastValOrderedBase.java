/*
 * Builds expression strings for an ordered aggregate that keeps (id, value) pairs in a list and
 * reports the value of the pair that a subclass's access function picks once the list is sorted by
 * id. Increments append pairs until DEFAULT_CACHE_SIZE are held, then sort and cut to the
 * subclass's getStart()..getEnd() window, while decrements remove one exact pair. The comparator
 * used by result and merge reads stateElementSchema, which only getInitialStateImpl sets, so that
 * method must run first.
 */
package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.aggregate.BasicAgg;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;

@NeedsSubTupleTransform(true)
abstract class FirstLastValOrderedBase extends BasicAgg
{
	/**
	 * The constructor passes args as {id, arg}, so index 0 and _arg name the id, and index 1 and
	 * _arg1 the value.
	 */
	private static final int ID_IDX         = 0;
	private static final int VALUE_IDX      = 1;
	private static final String ID = "_arg", VALUE = "_arg1";
	
	private Schema stateElementSchema = null;
	
	FirstLastValOrderedBase(Location loc, String name, AggregateExpr arg, AggregateExpr id)
	{
		// The result type is the value's type; the LONG check on the id runs only with assertions
		// enabled.
		super(name, loc, new AggregateExpr[] {id, arg}, arg.getType(), true);
		
		assert id.getType() == CType.LONG : "invalid ordering identifier type "+id;
	}
	
	protected abstract int getStart();
	protected abstract int getEnd();
	protected abstract String getAccessFunction();
	
	@Override
    public boolean canOverflow()
	{
	    return true;
	}
	
	
	@Override
	public int getCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	@Override
	protected CValue getInitialStateImpl() {
		
		stateElementSchema = new Schema("elementSchema", Arrays.asList(
				new Schema.Field(ID, args[ID_IDX].getType().createCompleteDataType()), 
				new Schema.Field(VALUE,args[VALUE_IDX].getType().createCompleteDataType())));
		
		return CListType.forType(CTupleType.forSchema(stateElementSchema)).createNullValue();
	}
		
	@Override
	protected	String getIncrExprImpl() 
	{
	    // A null id or value leaves the state as it is, so such rows never enter the cache.
	    return Msg.format("if isnull({1}) || isnull({2}) " 
			    + " then {0} "
				+ "else if isnull({0}) then list(tuple ({1} AS {1}, {2} AS {2}) ) "
				+ "else (if length({0}) < {3} then append ({0}, tuple ({1} AS {1}, {2} AS {2}) ) else {4} )",
				"_state", ID, VALUE, DEFAULT_CACHE_SIZE, getResizedListExpr());
	}
	
	@Override
    protected String getDecrExprImpl()
    {
        // A null or empty state, or an exact pair not in the list, throws underflow rather than
        // being skipped.
        return Msg.format("if isnull({0}) || length({0}) < 1 || isnull(indexof({0}, tuple({1} AS {1}, {2} AS {2}))) " 
                + "then _throwunderflow(\" underflow \") " 
                + "else removeelement( {0}, indexof({0}, tuple({1} AS {1}, {2} AS {2})) )",
                "_state", ID, VALUE);
    }

	@Override
	protected	String getResultExprImpl() 
	{	
		// {1} takes the value field from the tuple that the access function returns from the
		// id-sorted list.
		return Msg.format("if isnull({0}) || length({0}) == 0 then null "
				+ "else "
				+ "{2}( sort({0}, {3}) ).{1}",
				"_state", VALUE, getAccessFunction(), buildCompareFunction());
	}

	@Override
	protected String getAggStateExprImpl()
	{
		return Msg.format("{2}({0}, {1})", ID, VALUE, getFunctionName());
	}

	@Override
	protected String getMergeExprImpl()
	{
		return Msg.format("if isnull({0}) || length({0}) == 0 then " 
				+ "{1}" 
				+ " else if isnull({1}) || length({1}) == 0 then "
				+ "{0} " 
				+ "else mergelist(list({0}, {1}), true, {2})", 
				"_state1", "_state2", buildCompareFunction());
	}

	
	
	private final String getResizedListExpr()
	{
		// The new pair is appended before sorting, so it competes for the kept window like any
		// stored pair.
		return Msg.format("sublist(sort(append ({0}, tuple ({1} AS {1}, {2} AS {2}) ) ), {3}, {4})", "_state", ID, VALUE, getStart(), getEnd());
	}
	
	private final String buildCompareFunction()
	{
		String tupleSchema = stateElementSchema.toHumanString();
		// Compares ids only: ids 3 and 7 give -1, 7 and 3 give 1, and equal ids give 0 whatever
		// their values.
		String func = "function (left " + tupleSchema + ", right " + tupleSchema + ") { if left."+ID+" < right."+ID+" then - 1 else if left."+ID+" > right."+ID+" then 1 else 0 }"; 
		
		return func;
	}
}
