/*
 * Computes the requested percentile of all values in a window. The state is a tuple of count,
 * percentile and elementsList. The constructor rejects a constant percentile that is null, not
 * numeric or outside 0–100. Increments skip rows where either argument is null and append the
 * value. Decrements remove the last equal element and underflow rather than leave a count of zero.
 * Merges add the counts and concatenate the lists. The result sorts the list and indexes it at
 * ceil(count*percentile/100)-1.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

public class Percentile extends BasicAgg {

    public static final String NAME = "percentile";

    /**
     * These match BasicAgg's binding names: the value is the first argument, _arg, and the
     * percentile is the second, _arg1.
     */
    private static final String FIELD_VAL = "_arg";
    private static final String PERCENT_VAL = "_arg1";
    // TODO anything creating elementsList may need to check if the list cannot contain a certain type (e.g boolean)

    private static final String CHECK_NULL = "(isnull(" + FIELD_VAL + ") OR isnull(" + PERCENT_VAL + "))";
    private static final String CHECK_INVALID_RANGE = "(" + PERCENT_VAL + "<0 OR " + PERCENT_VAL + ">100)";
    /**
     * Zero-based position of the result in the sorted list, with count*percentile/100 rounded up.
     * For example, count 10 and percentile 50 give 5-1 = 4, and percentile 100 gives 9, the last element.
     */
    private static final String INDEX_OF_RESULT = "(int(ceil(_state.count * _state.percentile/100.0))-1)";

    private static final String UNDERFLOW_MSG = "\"no state for percentile\"";
    private static final String INVALID_ARG_MSG = "\"value for percentile must be between 0 and 100\"";
    /**
     * MAX_STATE_SIZE is read on every call, and the same property is read in the increment
     * expression's length check.
     */
    private static final String getOutOfMemMsg() {
        return "\"The function has reached it maximum state size of " + CompilerProperties.getInstance().CODEGEN.MAX_STATE_SIZE + " elements\"";
    }

    private static CTupleType makeStateType(AggregateExpr fieldArg, AggregateExpr percentileArg) {
        final Schema.Field countField = new Schema.Field("count", CompleteDataType.forInt());
        final Schema.Field percentileField = new Schema.Field("percentile", percentileArg.getType().createCompleteDataType());
        final Schema.Field elementsListField = new Schema.Field("elementsList",
                CompleteDataType.forList(fieldArg.getType().createCompleteDataType()));

        return CTupleType.forSchema(new Schema(null, countField, percentileField, elementsListField));
    }

    public Percentile(final Location loc,
            final AggregateExpr arg1, final AggregateExpr arg2) throws ExprException {
        super(NAME, loc,
                new AggregateExpr[] {arg1, arg2}, arg1.getType(), true);
        // Only a constant percentile is checked here; a non-constant one is range-checked at run
        // time by the increment expression's throw.
        if (args[1].isStaticallyEvaluatable()) {
            Object staticVal = null;
            try {
                staticVal = args[1].getStaticValue();
            } catch (EvalException ee) {
                throw new ExprException(this.getLocation(),ee);
            } catch (ExprException ee) {
                throw new ExprException(this.getLocation(),ee);
            }
            if (staticVal == null)
                throw new ExprException(this.getLocation(),"second argument for " + NAME + " must be non-null");
            // getStaticValue may return non-null value whose type is not supported by expressions
            // and thus not be a java.lang.Number.
            if (!(staticVal instanceof Number))
                throw new IllegalArgumentException(
                        "aggregate function \"" + NAME + "\" requires an int or double as its second argument");
            // Any Number is accepted; for example, the int 90 becomes 90.0 before the range check.
            final double val = ((Number)staticVal).doubleValue();
            if (val<0 || val>100)
                throw new IllegalArgumentException("second argument for " + NAME + " must be between 0 and 100");
        }
    }

    @Override
    protected CValue getInitialStateImpl() {
        // Starting state: count 0, with a null percentile and a null list, both typed from the
        // arguments; the result expression maps this state to null.
        return new CTupleValue(getLocation(),
                 makeStateType(args[0], args[1]), //or pass in a evaluated arg2 value
                 new CValue[] {CValue.literal(0), args[1].getType().createNullValue(), CListType.forType(args[0].getType()).createNullValue()});
    }

    @Override
    protected String getIncrExprImpl() {
        // The percentile field takes the latest non-null row's value, so a changing second
        // argument overrides earlier ones. An out-of-range percentile throws, and when it does the
        // count and list fields are not applied. A null list becomes a one-element list, and a
        // list already holding MAX_STATE_SIZE elements throws instead of growing.
        return MessageFormat.format(
                "tuple( " +
                "(if "+CHECK_NULL+" then {0}.count else " +
                    "if "+CHECK_INVALID_RANGE+" then {0}.count else " +
                    "{0}.count+1" +
                    ") as count, " + 
                "(if "+CHECK_NULL+" then {0}.percentile else " +
                    "if "+CHECK_INVALID_RANGE+" then throw(" + INVALID_ARG_MSG + ") else " +
                    "{2}) as percentile, " + 
                "(if "+CHECK_NULL+" then {0}.elementsList else " +
                    "if "+CHECK_INVALID_RANGE+" then {0}.elementsList else " +
                    "if isnull({0}.elementsList) then list({1}) else " +
                    "if length({0}.elementsList) == " + CompilerProperties.getInstance().CODEGEN.MAX_STATE_SIZE + " then throw(" + getOutOfMemMsg() + ")" +
                        " else append({0}.elementsList, {1})" +
                        ") as elementsList" +
                ")",
                "_state", FIELD_VAL, PERCENT_VAL);
    }

    @Override
    protected String getDecrExprImpl() {
        // A count of 1 or a one-element list underflows instead of reaching empty. The percentile
        // is kept. Otherwise the last occurrence of the value is removed, so with duplicates the
        // list still holds one copy fewer.
        return MessageFormat.format(
                "tuple( " +
                "(if "+CHECK_NULL+" then {0}.count else " +
                    "if ({0}.count==1) then _throwunderflow(" + UNDERFLOW_MSG + ", {0}.count) else " +
                    "if "+CHECK_INVALID_RANGE+" then throw(" + INVALID_ARG_MSG + ") else " +
                    "{0}.count-1" +
                    ") as count, " + 
                "({0}.percentile) as percentile, " + 
                "(if "+CHECK_NULL+" then {0}.elementsList else " +
                    "if "+CHECK_INVALID_RANGE+" then {0}.elementsList else " +
                    "if isnull({0}.elementsList) then _throwunderflow(" + UNDERFLOW_MSG + ", {0}.elementsList) else " +
                    "if length({0}.elementsList)==1 then _throwunderflow(" + UNDERFLOW_MSG + ", {0}.elementsList) else " +
                    "removeelement({0}.elementsList, lastindexof({0}.elementsList, {1}))" +
                    ") as elementsList" +
                ")",
                "_state", FIELD_VAL, PERCENT_VAL);
    }

    @Override
    protected String getResultExprImpl() {
        // The index uses count, not the list length. For example, count 4 and percentile 25 give
        // ceil(1.0)-1 = 0, the smallest element, while percentile 0 gives -1 and so a null result.
        return MessageFormat.format(
                "if (isnull({0}.count) OR isnull({0}.elementsList) OR isnull({0}.percentile))" + 
                " then null else " + 
                    "if ({0}.count==0 OR {0}.percentile<0 OR {0}.percentile>100 OR length({0}.elementsList)==0) then null" + 
                    " else " + 
                    "if "+INDEX_OF_RESULT+" < 0 then null" + 
                    " else " + 
                    "sort({0}.elementsList, true)["+INDEX_OF_RESULT+"]",
                "_state");
    }

    @Override
    protected String getAggStateExprImpl() {
        // Builds the same three fields from whole-window aggregates: the count of the values, the
        // last non-null percentile and a list of the values.
        return MessageFormat.format(
                "tuple(" +
                "int_notnull(count({1})) as {0}.count, " +
                "lastnonnullval({2}) as {0}.percentile, " +
                "aggregatelist({1}) as {0}.elementsList" +
                ")",
                "_state", FIELD_VAL, PERCENT_VAL);
    }

    @Override
    protected String getMergeExprImpl() {
        // The left percentile wins whenever it is non-null; the lists are concatenated unsorted,
        // since the result expression sorts them.
        return MessageFormat.format(
                "tuple(({0}.count + {1}.count) as count, " + 
                        "(if notnull({0}.percentile) then {0}.percentile else {1}.percentile) as percentile, " + 
                        "(concat({0}.elementsList, {1}.elementsList)) as elementsList" +
                ")",
                "_state1", "_state2");
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(final List<AggregateExpr> children)
    throws ExprException {
        // Exactly two children are expected: the value and the percentile.
        assert children.size() == 2 : children;
        return new Percentile(getLocation(), children.get(0), children.get(1));
    }
}
