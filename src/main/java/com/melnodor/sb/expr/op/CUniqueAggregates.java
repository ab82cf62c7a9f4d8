/*
 * Implements two aggregates, unique and unique_with_count, that keep the distinct values of their
 * first argument together with how often each was seen. They report at most N of those values,
 * where N is the int literal given as the second argument. Neither computes in Java: each supplies
 * expression-language text for the increment, decrement, result, merge and aggregate-state steps,
 * filled in with Msg.format placeholders. The state is a tuple of a values list and a counts list
 * of the same length, where counts[i] belongs to values[i]. The two subclasses differ only in
 * their result expression and return type.
 */
package com.melnodor.sb.expr.op;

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

import java.util.List;

public class CUniqueAggregates {
    /**
     * INCR picks "+" and DECR picks "-" in getIncrDecrCountsExpr; INCR is also passed as the
     * boolean flag of the BasicAgg constructor.
     */
    private static final boolean INCR = true;
    private static final boolean DECR = false;
    /**
     * The merge expression takes these braces as format arguments {4} and {5}, so they reach the
     * output as text rather than being read as placeholders in the pattern.
     */
    private static final String OPEN_BRACKET = "{";
    private static final String CLOSE_BRACKET = "}";

    // Error messages
    private static final String _TOO_FEW_VALUES  = "\"less than numuniq ({0}) elements for {1}\"";
    /**
     * Both underflow messages are wrapped in escaped quotes because they are pasted into
     * expression text as string literals passed to _throwunderflow; the illegal-argument message
     * below is only used as a Java exception message and has no quotes.
     */
    private static final String _NO_STATE = "\"no state for {0}\"";
    private static final String _ILLEGAL_ARG = "aggregate function \"{0}\" requires an int literal as its second argument";

    // Field names of the aggregate state tuple
    private static final String _STATE_VALUES_FIELD = "values";
    /**
     * These names are used both in the state schema and inside every generated expression string,
     * so a change here changes the field all of them read.
     */
    private static final String _STATE_COUNTS_FIELD = "counts";

    private static abstract class UniqueBaseAgg extends BasicAgg {
        /**
         * numberUniqueValues is N from the second argument; totalNumberValues is N plus
         * DEFAULT_CACHE_SIZE and is the most entries the increment expression lets the state lists
         * keep.
         */
        private final int numberUniqueValues;
        private final int totalNumberValues;
        private final String argType;
        /**
         * Field initializers run after the super constructor, so getFunctionName already returns
         * the name passed to super here.
         */
        private final String illegalArgMsg = Msg.format(_ILLEGAL_ARG,
                                                        getFunctionName());
        private final String underflowNoStateMsg;
        private final String underflowBelowNMsg;

        UniqueBaseAgg(String functionName, Location loc, AggregateExpr arg1,
                      AggregateExpr arg2, CType returnType) {
            super(functionName, loc, new AggregateExpr[] { arg1, arg2 },
                  returnType, INCR);

            try {
                // The second argument must fold to a static Integer; a value of another type and a
                // failure while evaluating it both end in the same IllegalArgumentException.
                Object val = args[1].getStaticValue();
                if (!(val instanceof Integer)) {
                    throw new IllegalArgumentException(illegalArgMsg);
                }
                numberUniqueValues = (Integer)val;
                // The entries beyond N stay in the state, and the decrement expression only
                // reports underflow once the list has shrunk to exactly N values after the cache
                // has overflowed.
                totalNumberValues = numberUniqueValues + DEFAULT_CACHE_SIZE;
            } catch (ExprException | EvalException e) {
                throw new IllegalArgumentException(illegalArgMsg);
            }
            underflowBelowNMsg = Msg.format(_TOO_FEW_VALUES,
                    numberUniqueValues, getFunctionName());
            underflowNoStateMsg = Msg.format(_NO_STATE, getFunctionName());

            // We need the actual AggregateExpr type below
            argType = arg1.getType().toStringExternal();
        }

        protected static CType makeListType(AggregateExpr toType) {
            return CListType.forType(toType.getType());
        }

        /**
         * Builds tuple(values list(T), counts list(int)) with T the argument's type;
         * getInitialState, the unique_with_count return type and every expression string assume
         * these names and this field order.
         */
        protected static CTupleType makeStateType(AggregateExpr arg) {
            CompleteDataType listType =
                makeListType(arg).createCompleteDataType();
            Schema.Field values   = new Schema.Field(_STATE_VALUES_FIELD,
                                                     listType);
            Schema.Field counts = new Schema.Field(_STATE_COUNTS_FIELD,
                                                     CompleteDataType.forIntList());
            return CTupleType.forSchema(new Schema(null, values,
                                                   counts));
        }

        int getNumberUniqueValues() {
            return numberUniqueValues;
        }

        @Override
        public CValue getInitialState() {
            // Both lists start as null rather than empty; the increment expression's
            // isnull(state.values) branch creates them on the first non-null value, and the
            // decrement expression treats null lists as an underflow.
            return new CTupleValue(getLocation(),
                                   makeStateType(args[0]),
                                   new CValue[] {
                                           makeListType(args[0]).createNullValue(),
                                           CType.LIST.createNullValue() });
        }

        @Override
        public boolean canOverflow() {
            return true;
        }

        @Override
        public int getCacheSize() {
            return totalNumberValues;
        }

        // The {0} and {2} placeholders are filled in by the caller's format.
        private static String getIncrDecrCountsExpr(boolean isIncr) {
            // For INCR the result reads replaceelement({2}.counts, indexof({2}.values, {0}),
            // {2}.counts[indexof({2}.values, {0})]+ 1) AS counts, so it is only meaningful where
            // {0} is already in the values list.
            String op = isIncr ? "+" : "-";
            return "replaceelement({2}." + _STATE_COUNTS_FIELD + ", " +
                   "indexof({2}." + _STATE_VALUES_FIELD + ", {0}), " +
                   getCountsValAtIndex() + op + " 1) AS " + _STATE_COUNTS_FIELD;
        }

        // The {0} and {2} placeholders are filled in by the caller's format.
        private static String getCountsValAtIndex() {
            return "{2}." + _STATE_COUNTS_FIELD + "[indexof({2}." +
                   _STATE_VALUES_FIELD + ", {0})]";
        }

        /**
         * Placeholders: {0} is _arg, {2} is _state, {3} and {4} are the values and counts field
         * names, and {1} does not appear. Example: state ([a, b], [2, 1]) with input a gives ([a,
         * b], [3, 1]), and with input c gives ([a, b, c], [2, 1, 1]).
         */
        @Override
        public String getIncrExpr() {
            // A null argument leaves the state as is. Once values has reached totalNumberValues,
            // both lists are cut to exactly that length and a new incoming value is not kept. A
            // known value bumps its count, and a new value is appended with count 1, so both lists
            // stay the same length.
            return Msg.format(
                         " if isnull({0}) then {2} " +  // isnull(arg) then state
                         "else if isnull({2}.{3}) then " + // isnull(state.values) then
                              "tuple([{0}] AS {3}, [1] AS {4}) " +
                                "else if length({2}.{3}) >= " + totalNumberValues +
                              " && !contains({2}.{3}, {0}) then " + // at/above cache size, new value
                              "tuple(sublist({2}.{3}, 0, " + // quickly shrink it to exactly the cache size
                                     totalNumberValues + ") AS {3}, " +
                                     "sublist({2}.{4}, 0, " +
                                     totalNumberValues + ") AS {4}) " +
                                "else if contains({2}.{3}, {0}) " + // state.values
                              "then tuple({2}.{3} AS {3}, " + // SAME!
                                         getIncrDecrCountsExpr(INCR) +
                              ") " +
                                "else tuple(append({2}.{3}, {0}) AS {3}, " +
                                           "append({2}.{4}, 1) AS {4})",
                      new Object[] { "_arg", "_arg1", "_state",
                                     _STATE_VALUES_FIELD, _STATE_COUNTS_FIELD });
        }

        /**
         * Trace: from state ([a, b], [1, 3]), input b gives ([a, b], [1, 2]). Input a has count 1,
         * so both lists drop index 0, giving ([b], [3]). Input z is not in values and returns the
         * state unchanged. Removing a last count throws underflow when _hasCacheOverflowed() is
         * true and the list holds exactly N values or only one value. Null lists throw for any
         * non-null input.
         */
        @Override
        public String getDecrExpr() {
            return Msg.format(
                        " if isnull({0}) " +     // If there is no arg, then
                        "then {2} " +  // return current state
                        "else if isnull({2}.{3}) or " +
                            "isnull({2}.{4}) " +  // No list or count list
                        "then _throwunderflow(" + underflowNoStateMsg +
                                             ", {2}) " +
                        "else if contains({2}.{3}, {0}) " +
                        "then      if " +              // if the value is present
                             getCountsValAtIndex() +
                             " == 1 " +           // already at last count?
                        "then          if " +
                             "length({2}.{3}) == " + numberUniqueValues +
                             "&& _hasCacheOverflowed() " +
                           "then _throwunderflow(" +
                                    underflowBelowNMsg + ", {2}) " +
                        "        else " +
                            "if length({2}.{3}) == 1 " +
                               "&& _hasCacheOverflowed() " +
                           "then _throwunderflow(" +
                                    underflowNoStateMsg + ", {2}) " +
                        "        else " +
                             "tuple(removeelement({2}.{3}, " +
                                        "indexof({2}.{3}, {0})) AS {3}, " +
                                   "removeelement({2}.{4}, " +
                                        "indexof({2}.{3}, {0})) AS {4}) " +
                        "    else " +               // more than 1 count
                        "tuple({2}.{3} AS {3}, " + // SAME!
                              getIncrDecrCountsExpr(DECR) +
                        ") " +
                        "else {2}", // If the value is not current, do nothing
                      new Object[] { "_arg", "_arg1", "_state",
                                     _STATE_VALUES_FIELD, _STATE_COUNTS_FIELD });
        }

        @Override
        public String getResultExpr() {
            // Each subclass decides through getResExpr whether the result is the values list alone
            // or the whole tuple.
            return getResExpr();
        }

        /**
         * These Impl hooks return null; this class overrides the public getters directly, and
         * those getters do not call the hooks.
         */
        @Override
        protected CValue getInitialStateImpl() {
            return null;
        }

        @Override
        protected String getIncrExprImpl() {
            return null;
        }

        @Override
        protected String getDecrExprImpl() {
            return null;
        }

        @Override
        protected String getResultExprImpl() {
            return null;
        }

        @Override
        protected String getAggStateExprImpl() {
            return null;
        }

        @Override
        protected String getMergeExprImpl() {
            return null;
        }

        protected abstract String getResExpr();

        /**
         * N is concatenated into the text, so the format only has {0} to fill, with _arg.
         */
        @Override
        public String getAggStateExpr() {
            // So unique and unique_with_count can
            // delegate to this static name.
            return Msg.format("unique_with_count({0}," + numberUniqueValues + ")",
                              "_arg", "_arg1");
        }

        /**
         * If either state has a null or empty list, the other state is returned as is. Otherwise
         * both values lists and both counts lists are concatenated and zipped into (values,
         * counts) pairs. These are folded from an empty tuple: a value already seen adds its
         * count, and a new value is appended. Example: ([a, b], [2, 1]) and ([b, c], [4, 1]) merge
         * to ([a, b, c], [2, 5, 1]). The merged lists are not trimmed to totalNumberValues.
         */
        @Override
        public String getMergeExpr() {
            return Msg.format("if isnull({0}.{2}) or isnull({0}.{3}) then {1} " +
                              "else if isnull({1}.{2}) or isnull({1}.{3}) then {0} " +
                              "else if length({0}.{2})==0 or length({0}.{3})==0 then {1} " +
                              "else if length({1}.{2})==0 or length({1}.{3})==0 then {0} " +
                              "else  foldleft(function aggVals(t0 ({2} list(" +
                              argType + ")," +
                              " {3} list(int))," +
                              " t1 ({2} " + argType + "," +
                                     " {3} int)) " +
                              "{4}if (t1.{2} in t0.{2}) " +
                              "then tuple(t0.{2} as {2}, " +
                                    "replaceelement(t0.{3}, " +
                                    "indexof(t0.{2}, t1.{2}), " +
                                    "t0.{3}[indexof(t0.{2}, t1.{2})]+t1.{3}) as {3}) " +
                                    "else tuple(append(t0.{2}, t1.{2}) " +
                                              "AS {2}, " +
                                               "append(t0.{3}, t1.{3}) " +
                                                      "AS {3})" +
                              "{5}, " +
                              "tuple(emptylist(" + argType
                                        + "()) AS {2}, emptylist(int()) AS {3}), " +
                              "zip(tuple(concat({0}.{2}, {1}.{2}) AS {2}, " +
                                   "concat({0}.{3}, {1}.{3}) AS {3})))",
                              new Object[] {"_state1", "_state2",
                                            _STATE_VALUES_FIELD, _STATE_COUNTS_FIELD,
                                            OPEN_BRACKET, CLOSE_BRACKET });
        }

        @Override
        public AggregateExpr getExpr() {
            // The aggregate serves as its own expression.
            return this;
        }
    }

    /**
     * unique returns list(T), the distinct values without their counts.
     */
    public static class UniqueAgg extends UniqueBaseAgg {
        public static String NAME = "unique";
        public UniqueAgg(Location loc, AggregateExpr arg1, AggregateExpr arg2) {
            super(NAME, loc, arg1, arg2, makeListType(arg1));
        }

        @Override
        protected String getResExpr() {
            // With N = 3 and values [a, b, c, d] the result is [a, b, c], the first three held in
            // list order; a list of N or fewer is returned whole.
            return  Msg.format("if length({0}.{1}) <= " + getNumberUniqueValues() +
                                " then {0}.{1} " +           /* quickly return if possible */
                               "else sublist({0}.{1}, 0, " + getNumberUniqueValues() +
                               ")",
                               "_state", _STATE_VALUES_FIELD);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
            // Rebuilding through the constructor re-reads N from the new second child, so the copy
            // fails the same way if that child is no longer an int literal.
            return new UniqueAgg(getLocation(), children.get(0), children.get(1));
        }
    }

    /**
     * unique_with_count returns the state tuple type itself, values and counts together.
     */
    public static class UniqueWithCountAgg extends UniqueBaseAgg {
        public static String NAME = "unique_with_count";

        public UniqueWithCountAgg(Location loc, AggregateExpr arg1, AggregateExpr arg2) {
            super(NAME, loc, arg1, arg2, makeStateType(arg1));
        }

        @Override
        protected String getResExpr() {
            // Both lists are cut to the same N entries so each count still lines up with its
            // value; with N or fewer values the state is returned unchanged.
            return  Msg.format("if length({0}.{1}) <= " + getNumberUniqueValues() +
                                " then {0} " +           /* quickly return if possible */
                               "else tuple(sublist({0}.{1}, 0, " + getNumberUniqueValues() +
                               ") AS {1}" +
                               ", sublist({0}.{2}, 0, " + getNumberUniqueValues() +
                               ") AS {2})",
                               "_state", _STATE_VALUES_FIELD,
                               _STATE_COUNTS_FIELD);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
                throws ExprException {
            // As in UniqueAgg, N is re-read from the new second child.
            return new UniqueWithCountAgg(getLocation(), children.get(0), children.get(1));
        }
    }

}
