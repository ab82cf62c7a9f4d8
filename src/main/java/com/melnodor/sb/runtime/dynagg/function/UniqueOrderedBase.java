/*
 * Builds the state and expression strings for an aggregate that tracks distinct values, each with
 * a count and a list of sequence ids. The state is one tuple of three parallel lists, values,
 * counts and seqNums, where index i of each describes the same value, so every increment,
 * decrement and merge edits all three in step. The second argument must be a static int N, and the
 * cache holds N plus DEFAULT_CACHE_SIZE values. Merge concatenates two states, zips them into
 * per-value tuples, sorts those by first sequence id and folds equal values together; subclasses
 * supply only the result expression.
 */
package com.melnodor.sb.runtime.dynagg.function;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.aggregate.BasicAgg;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

abstract class UniqueOrderedBase extends BasicAgg {

	/**
	 * Select + or - in getIncrDecrCountsExpr.
	 */
	private final static boolean _INCR = true;
	private final static boolean _DECR = false;
	
	/**
	 * Braces for the foldleft function body go in as format arguments so Msg.format does not read
	 * them as placeholders.
	 */
	private final static String _OPEN_BRACKET = "{";
	private final static String _CLOSE_BRACKET = "}";
	/**
	 * These templates carry their own double quotes, so once formatted they drop into expressions
	 * as string literals.
	 */
	private final static String _TOO_FEW_VALUES = "\"less than numuniq ({0}) elements for {1}\"";
	private final static String _NO_STATE = "\"no state for {0}\"";
	
	private final static String _ILLEGAL_ARG = "aggregate function \"{0}\" requires an int literal as its second argument";
	
	protected final static String STATE_VALUES_FIELD = "values";
	protected final static String STATE_COUNTS_FIELD = "counts";
	protected final static String STATE_ORDERING_FIELD = "seqNums";
	
	private final int numberUniqueValues;
	/**
	 * With N = 3 this is 3 + DEFAULT_CACHE_SIZE; incr stops taking new values once the values list
	 * reaches it.
	 */
	private final int totalCacheSize;
	private final String argType;
	private final String illegalArgMsg;
	private final String underflowNoStateMsg;
	private final String underflowBelowNMsg;
	
	protected UniqueOrderedBase(String functionName, Location loc, AggregateExpr elementType, AggregateExpr values, AggregateExpr id, CType returnType)
	{
		super(functionName, loc, new AggregateExpr[] { elementType, values,  id}, returnType, true);
		illegalArgMsg = Msg.format(_ILLEGAL_ARG, getFunctionName());
		try {
			// A non-Integer static value, or one that cannot be evaluated, becomes an
			// IllegalArgumentException naming the function.
			Object val = args[1].getStaticValue();
			if (! (val instanceof Integer) )
				throw new IllegalArgumentException(illegalArgMsg);
			
			numberUniqueValues = (int) (Integer) val;
			totalCacheSize = numberUniqueValues + DEFAULT_CACHE_SIZE;
		} catch (ExprException e) {
			throw new IllegalArgumentException(illegalArgMsg);
		} catch (EvalException e) {
			throw new IllegalArgumentException(illegalArgMsg);
		}
		
		underflowBelowNMsg = Msg.format(_TOO_FEW_VALUES, numberUniqueValues, getFunctionName());
		underflowNoStateMsg = Msg.format(_NO_STATE, getFunctionName());
		// argType types the values field inside merge's fold function and its empty starting
		// lists.
		argType = elementType.getType().toStringExternal();
	}
	
	protected static CType makeListType(AggregateExpr toType) {
		return CListType.forType(toType.getType());
	}
	
	protected static CTupleType makeStateType(AggregateExpr type)
	{
		// values is a list of the element type, counts a list of int, and seqNums a list of long
		// lists, one inner list per value.
		CompleteDataType listType = makeListType(type).createCompleteDataType(); 
		Schema.Field values = new Schema.Field(STATE_VALUES_FIELD, listType);
		Schema.Field counts = new Schema.Field(STATE_COUNTS_FIELD, CompleteDataType.forIntList());
		Schema.Field ordering = new Schema.Field(STATE_ORDERING_FIELD, CompleteDataType.forList(CompleteDataType.forLongList()));
		
		return CTupleType.forSchema(new Schema(null, values, counts, ordering));
	}
	
	int getNumUniqueValues() {
		return numberUniqueValues;
	}
	
	@Override
	public CValue getInitialState() {
		// All three lists start null; incr checks values for null to build the first one-element
		// state.
		return new CTupleValue(getLocation(), makeStateType(args[0]),
		new CValue[] {
				makeListType(args[0]).createNullValue(),
				CType.LIST.createNullValue(),
				CListType.forType(CListType.LONG_LIST).createNullValue()
		});
	}
	
	@Override
    public boolean canOverflow()
	{
	    return true;
	}
	
	@Override
	public int getCacheSize() {
		return totalCacheSize;
	}

	/**
	 * These helpers return fragments with {0} and {2} left open; they work only inside a template
	 * formatted with the argument at {0} and the state at {2}.
	 */
	private static String getIncrDecrCountsExpr(boolean isIncr)
	{
		String op = isIncr ? "+" : "-";
		// Example: with values [a, b] and counts [2, 5], an incr of b finds index 1 and replaces 5
		// with 6.
		return "replaceelement({2}.counts, indexof({2}."+ STATE_VALUES_FIELD +", {0}), " + getCountsValAtIndex() + op + " 1) AS counts";
	}
	
	private static String getCountsValAtIndex()
	{
		return "{2}."+STATE_COUNTS_FIELD+"[indexof({2}."+STATE_VALUES_FIELD+", {0})]";
	}
	
	private Schema getZippedSchema()
	{
		// Schema of one zipped element: a single value, its int count and its long list of
		// sequence ids.
		return new Schema(null, 
				new Schema.Field(STATE_VALUES_FIELD, args[0].getType().createCompleteDataType()), 
				new Schema.Field(STATE_COUNTS_FIELD, CompleteDataType.forInt()),
				new Schema.Field(STATE_ORDERING_FIELD, CompleteDataType.forLongList())); 
	}
	
	private static String getRemoveStateEltExpr(String fieldName)
	{
		// Removes the entry at the value's index; it is applied to all three lists so they stay
		// aligned.
		return "removeelement({2}." +  fieldName + ", indexof({2}."+STATE_VALUES_FIELD+",{0})) AS " + fieldName;
	}

	@Override
	public String	getIncrExpr() {
		// Once values reach the cache size, the state is truncated and an incoming new value is
		// dropped. For a known value, the count rises by one, and its id is merged into the
		// sequence list only while that list is shorter than DEFAULT_CACHE_SIZE. A new value
		// starts with count 1 and an empty sequence list when the id is null.
		return Msg.format("if isnull({0}) then {2} " +
					"else if isnull({2}.values) then if isnull({3}) then tuple([{0}] AS values, [1] AS counts, [emptylist(long())] AS seqNums) else tuple([{0}] AS values, [1] AS counts, [[{3}]] AS seqNums) "  +
					"else if length({2}.values) >= " + getCacheSize() + " && !contains({2}.values, {0}) then tuple(" +
					"sublist({2}.values, 0, " + getCacheSize() + ") AS values, " +
					"sublist({2}.counts, 0, " + totalCacheSize + ") AS counts, " + 
					"sublist({2}.seqNums, 0, " + totalCacheSize + ") AS seqNums) " +
					"else if contains({2}.values, {0}) then " + 
					" if isnull({3}) then tuple({2}.values AS values, " + getIncrDecrCountsExpr(_INCR)+", {2}.seqNums as seqNums) " + 
					" else if length({2}.seqNums[indexof({2}.values, {0})]) < {4} then " + 
					"tuple({2}.values AS values, " + getIncrDecrCountsExpr(_INCR) + ", replaceelement({2}.seqNums, indexof({2}.values, {0}), mergelist(list({2}.seqNums[indexof({2}.values, {0})], [{3}]), true)) AS seqNums) "+ 
					"else tuple({2}.values AS values, " + getIncrDecrCountsExpr(_INCR) + ", " +  
					"replaceelement({2}.seqNums, indexof({2}.values, {0}), sublist({2}.seqNums[indexof({2}.values, {0})], 0, {4})) " + 
					" AS seqNums) " +
					"else if isnull({3}) then tuple(append({2}.values, {0}) AS values, append({2}.counts, 1) AS counts, append({2}.seqNums, emptylist(long())) AS seqNums) " +
					"else tuple(append({2}.values, {0}) AS values, append({2}.counts, 1) AS counts, append({2}.seqNums, [{3}]) AS seqNums)",
				"_arg", "_arg1", "_state", "_arg2", DEFAULT_CACHE_SIZE);
	}
	
	// Removes one occurrence of the value and its sequence number from the state,
	// throwing an underflow when the state cannot supply it.
	@Override
	public String getDecrExpr() {
		// A null value leaves the state unchanged, and a value not present throws underflow. With
		// count 1 the value is removed from all three lists, unless the cache has overflowed and
		// removal would drop below N values or empty the state, which throws underflow. With a
		// higher count the count falls by one, and the id leaves that value's seqNums list only if
		// it is there.
		return Msg.format(
				 " if isnull({0}) then {2} " 
				+ "else if isnull({2}.{6}) or isnull({2}.{7}) then {4}("+ underflowNoStateMsg + ", {2}) "
				+ "else if contains({2}.{6}, {0}) "
				+ "then      if " + getCountsValAtIndex() + " == 1 "
				+ "then          if length({2}.{6}) == " + numberUniqueValues  + "&& {5}() then {4}("+ underflowBelowNMsg + ", {2}) " 
				+ "        else if length({2}.{6}) == 1 && {5}() then {4}("+ underflowNoStateMsg + ", {2}) "
				+ "        else tuple(" + getRemoveStateEltExpr(STATE_VALUES_FIELD) + ", " + getRemoveStateEltExpr(STATE_COUNTS_FIELD) + ", " + getRemoveStateEltExpr(STATE_ORDERING_FIELD) + ")"
				+ "      else if notnull(indexof({2}.{8}[indexof({2}.{6}, {0})], {3})) "
				+ "then tuple({2}.{6} AS {6}, "+ getIncrDecrCountsExpr(_DECR) + ", replaceelement({2}.{8}, indexof({2}.{6}, {0}), removeelement({2}.{8}[indexof({2}.{6}, {0})], indexof({2}.{8}[indexof({2}.{6}, {0})], {3}))) AS {8}) " 
				+ "    else tuple({2}.{6} AS {6}, "+ getIncrDecrCountsExpr(_DECR) + ", {2}.{8} AS {8}) "
				+ "else {4}(" + underflowNoStateMsg + ", {2})",
			"_arg", "_arg1", "_state", "_arg2", "_throwunderflow", "_hasCacheOverflowed", STATE_VALUES_FIELD, STATE_COUNTS_FIELD, STATE_ORDERING_FIELD);
	}

	@Override
	public String getResultExpr() {
		return getResExpr();
	}
	
	protected abstract String getResExpr();
	
	@Override
	public AggregateExpr getExpr() { return this; }
	
	@Override
	public String getAggStateExpr() {
		// N is spliced in as a literal so the state expression rebuilds with the same unique-count
		// limit.
		return Msg.format(UniqueWithCountOrdered.NAME + "({0}," + getNumUniqueValues() +", {1})", "_arg", "_arg2");
	}

	@Override
	public String getMergeExpr() {
		// An empty or null side yields the other. Otherwise the fold starts from three empty lists
		// and walks zipped entries in comparator order: a value already seen adds its count and
		// merges its ids, and a new one is appended.
		return Msg.format("if isnull({0}.values) or isnull({0}.counts) then {1} " +
				"else if isnull({1}.values) or isnull({1}.counts) then {0} " +
				"else if length({0}.values)==0 or length({0}.counts)==0 then {1} " +
				"else if length({1}.values)==0 or length({1}.counts)==0 then {0} " +
				"else  foldleft(function aggVals(t0 (values list("+argType+"), counts list(int), seqNums list(list(long))), " +
				"t1 (values " + argType +", counts int, seqNums list(long))) " + 
						"{2}" +
						"if (t1.values in t0.values) " + 
						"then tuple(t0.values as values, " +
							"replaceelement(t0.counts, indexof(t0.values, t1.values), t0.counts[indexof(t0.values, t1.values)]+t1.counts) as counts, " +
							"replaceelement(t0.seqNums, indexof(t0.values, t1.values), mergelist(list(t0.seqNums[indexof(t0.values, t1.values)], t1.seqNums), true)) as seqNums) " +
					"else tuple(append(t0.values, t1.values) AS values, append(t0.counts, t1.counts) AS counts, append(t0.seqNums, t1.seqNums) AS seqNums)" + 
					"{3}" + 
					", tuple(emptylist("+argType+"()) AS values, emptylist(int()) AS counts, emptylist(emptylist(long())) AS seqNums), sort(zip(tuple(concat({0}.values, {1}.values) AS values, concat({0}.counts, {1}.counts) AS counts, concat({0}.seqNums, {1}.seqNums) AS seqNums))"
						+ ", true, {4}))",
				"_state1", "_state2", _OPEN_BRACKET, _CLOSE_BRACKET, buildCompareFunction());
	}
	
	private String buildCompareFunction()
	{
	       String tupleSchema = getZippedSchema().toHumanString(); 
	       String id = STATE_ORDERING_FIELD;
	       // Empty seqNums sort last; otherwise first ids decide, so [4, 9] against [2] gives 1
	       // and the [2] entry comes first.
	       String func = "function (left " + tupleSchema + ", right " + tupleSchema + ")" + 
	    		   " { " +
	    		    "if length(left." + id + ") == 0 then 1 " +
	    		    "else if length(right." + id + ") == 0 then -1 " +
	    		    "else if left." + id + "[0] < right." + id + "[0] then - 1 " +
	    		   	"else if left." + id + "[0] > right." + id + "[0] then 1 " +
	    		   	"else 0" +
	    		   " }";
	       return func;
	}
	
    /**
     * These hooks return null; state and expressions come from the public overrides above.
     */
    @Override
    protected CValue getInitialStateImpl() { return null; }

    @Override
    protected String getIncrExprImpl() { return null; }

    @Override
    protected String getDecrExprImpl() { return null; }

    @Override
    protected String getResultExprImpl() { return null; }

    @Override
    protected String getAggStateExprImpl() { return null; }

    @Override
    protected String getMergeExprImpl() { return null; }
 	
}
