/*
 * Defines the min, max, withmin and withmax aggregates as four singleton operators that differ
 * only in argument count, sort direction, state element form and result lookup. Each operator
 * instantiates a WithAgg, which emits expression-language text for incremental evaluation. Its
 * state is a sorted list, capped at the cache size, of the most extreme entries seen so far: plain
 * values, or tuples pairing the compared value with the value to return. Increment inserts into
 * the list and evicts the least extreme entry once the list is full, decrement removes a matching
 * entry, and the result is the list's last element. WithAgg reads these settings through
 * CAggMinMaxOp.this, so each aggregate is bound to the operator that created it.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NeedsSubTupleTransform;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.functions.aggregate.BasicAgg;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

public abstract class CAggMinMaxOp extends COp {
    /**
     * State element for the two-argument variants: it pairs the compared argument _arg with the
     * returned argument _arg1. The field names and their order must match the schema built in
     * getListType, and withmin uses the same _max names.
     */
    private static final String WITH_M_STATE_TUPLE = "tuple(_arg as _maxseen, _arg1 as _maxvalue)";
    private static final String WITH_M_MAX_SEEN_FIELD = "_maxseen";
    private static final String WITH_M_MAX_VALUE_FIELD = "_maxvalue";
    /**
     * Appended to the last state element in getResultExpr, so withmin and withmax return the
     * _maxvalue field rather than the whole tuple.
     */
    private static final String WITH_M_RESULT_LOOKUP_EXPR = "." + WITH_M_MAX_VALUE_FIELD;

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // Only the argument count is checked. A mismatch gets Long.MAX_VALUE, and any call with
        // the right count gets 0, whatever the argument types or canCoerceAll.
        if (args.length != getArgCount()) return Long.MAX_VALUE;
        return 0;
    }

    @Override
    public AggregateExpr instantiate(final Location loc, final ExprContext ctxt, AggregateExpr[] args)
            throws ExprException {
        assert args.length == getArgCount();
        return new WithAgg(getFunctionName(), loc, args);
    }

    protected abstract Expr makeCompareOp(Expr e);

    protected abstract int getArgCount();

    protected abstract String getListContentsExpr();

    /**
     * Empty for min and max, whose state elements are the values themselves.
     */
    protected String getResultLookupExpr() { return ""; }

    /**
     * True makes the state list descending, so the smallest entry ends up last. It also picks the
     * comparison operator used in getIncrExpr and getMergeExpr.
     */
    protected abstract boolean isReverseSortOrder();

    protected abstract CListType getListType(WithAgg expr);

    public static final CAggMinMaxOp MIN = new CAggMinMaxOp() {
        @Override
        protected String getFunctionName() { return "min"; }

        @Override
        protected Expr makeCompareOp(Expr e) { return Op.LT_0(e); }

        @Override
        protected int getArgCount() { return 1; }

        @Override
        protected String getListContentsExpr() { return "_arg"; }

        // Descending order puts the largest cached value at index 0, which is the entry evicted,
        // and leaves the minimum at the end where getResultExpr reads it.
        @Override
        protected boolean isReverseSortOrder() { return true; }

        @Override
        protected CListType getListType(WithAgg expr) {
            return CListType.forType(expr.getChild(0).getType());
        }
    };
    public static final CAggMinMaxOp MAX = new CAggMinMaxOp() {
        @Override
        protected String getFunctionName() { return "max"; }

        @Override
        protected Expr makeCompareOp(Expr e) { return Op.GT_0(e); }

        @Override
        protected int getArgCount() { return 1; }

        @Override
        protected String getListContentsExpr() { return "_arg"; }

        // Ascending order puts the smallest cached value at index 0, which is the entry evicted,
        // and leaves the maximum at the end where getResultExpr reads it.
        @Override
        protected boolean isReverseSortOrder() { return false; }

        @Override
        protected CListType getListType(WithAgg expr) {
            return CListType.forType(expr.getChild(0).getType());
        }
    };
    public static final CAggMinMaxOp WITH_MIN = new CAggMinMaxOp() {
        @Override
        protected String getFunctionName() { return "withmin"; }

        @Override
        protected Expr makeCompareOp(Expr e) { return Op.LT_0(e); }

        @Override
        protected int getArgCount() { return 2; }

        @Override
        protected String getListContentsExpr() { return WITH_M_STATE_TUPLE; }

        @Override
        protected String getResultLookupExpr() { return WITH_M_RESULT_LOOKUP_EXPR; }

        @Override
        protected boolean isReverseSortOrder() { return true; }

        @Override
        protected CListType getListType(WithAgg expr) {
            // Unnamed schema whose fields hold the complete data types of child 0 (compared) and
            // child 1 (returned), in the order WITH_M_STATE_TUPLE fills them.
            return CListType.forType(CTupleType.forSchema(new Schema(null,
                    new Schema.Field(WITH_M_MAX_SEEN_FIELD, expr.getChild(0).getType().createCompleteDataType()),
                    new Schema.Field(WITH_M_MAX_VALUE_FIELD, expr.getChild(1).getType().createCompleteDataType()))));
        }
    };
    public static final CAggMinMaxOp WITH_MAX = new CAggMinMaxOp() {
        @Override
        protected String getFunctionName() { return "withmax"; }

        @Override
        protected Expr makeCompareOp(Expr e) { return Op.GT_0(e); }

        @Override
        protected int getArgCount() { return 2; }

        @Override
        protected String getListContentsExpr() { return WITH_M_STATE_TUPLE; }

        @Override
        protected String getResultLookupExpr() { return WITH_M_RESULT_LOOKUP_EXPR; }

        @Override
        protected boolean isReverseSortOrder() { return false; }

        @Override
        protected CListType getListType(WithAgg expr) {
            return CListType.forType(CTupleType.forSchema(new Schema(null,
                    new Schema.Field(WITH_M_MAX_SEEN_FIELD, expr.getChild(0).getType().createCompleteDataType()),
                    new Schema.Field(WITH_M_MAX_VALUE_FIELD, expr.getChild(1).getType().createCompleteDataType()))));
        }
    };

    /**
     * Sub-tuple transforms are requested for this aggregate. createSubTupleExpr narrows only the
     * returned argument.
     */
    @NeedsSubTupleTransform(true)
    private class WithAgg extends BasicAgg {
        public WithAgg(String functionName, Location loc, AggregateExpr[] args) {
            // The result type is that of the returned argument: the second child when there are
            // two, otherwise the only child. The state and expression slots are passed null
            // because the public getters below build these strings themselves.
            super(functionName, loc, args,
                    ((args.length == 2) ? args[1].getType() : args[0].getType()),
                    (CValue) null, (String) null, (String) null, (String) null, true);
            assert args.length == 1 || args.length == 2;
        }

        @Override
        public boolean isPurelyFunctional() { return true; }

        /**
         * Reported true because getDecrExpr can raise _throwunderflow when the cache cannot
         * answer.
         */
        @Override
        public boolean canOverflow() { return true; }

        @Override
        public int getCacheSize() { return DEFAULT_CACHE_SIZE; }

        /* (non-Javadoc)
         * @see com.melnodor.sb.expr.AggregateExpr#createSubTupleExpr(com.melnodor.sb.Schema.Field)
         */
        @Override
        public AggregateExpr createSubTupleExpr(Schema.Field field) {
            // Works on a copy of the children array. Only the returned argument is narrowed to the
            // field; the compared argument stays whole, so the ordering is unchanged.
            AggregateExpr[] args = getChildrenArray().clone();
            if (args.length == 2) { args[1] = args[1].createSubTupleExpr(field); }
            return new WithAgg(getFunctionName(), getLocation(), args);
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> newChildren)
        throws ExprException {
            return new WithAgg(getFunctionName(), getLocation(), newChildren.toArray(
                    new AggregateExpr[newChildren.size()]));
        }

        @Override
        public String getIncrExpr() {
            String op = CAggMinMaxOp.this.isReverseSortOrder() ? "<" : ">";
            String rev = CAggMinMaxOp.this.isReverseSortOrder() ? "reverse" : "";
            String state = "_state";
            String arg = "_arg";
            // After a value is appended to a full list, the list holds cacheSize+1 entries. Taking
            // the sublist from 1 to end drops the entry at index 0.
            int end = getCacheSize() + 1;
            // The chain works as follows. A null argument leaves the state unchanged. The first
            // non-null value starts a one-element list. Until the list is full, each value is
            // appended and the list re-sorted. Once it is full, a value is inserted only if it
            // beats state[0]. Example for max with cache size 3: state [2,5,9] and arg 7 gives
            // [2,5,7,9], then [5,7,9]; arg 1 leaves [2,5,9].
            String expression = (
                    "if isnull(" + arg + ") then " + state +
                    " else if isnull(" + state + ") then [" + CAggMinMaxOp.this.getListContentsExpr() + "]" +
                    " else if length(" + state + ") < " + getCacheSize() + " then " +
                        rev + "(sort(append(" + state + ", " + CAggMinMaxOp.this.getListContentsExpr() + ")))" +
                    " else if " + CAggMinMaxOp.this.getListContentsExpr() + " " + op + " " + state + "[0] then " +
                        "sublist(" + rev + "(sort(append(" + state + ", " + CAggMinMaxOp.this.getListContentsExpr() + "))), " +
                            "1," + end + ")" +
                    " else " + state);
            return expression;
        }

        @Override
        public String getDecrExpr() {
            String state = "_state";
            String arg = "_arg";
            // A null argument is ignored, and a value absent from the cache changes nothing.
            // Removing from an empty list, or removing the last entry, throws underflow because no
            // cached entry would be left to report. Otherwise the first matching entry is removed.
            String expression = (
                    "if isnull(" + arg + ") then " + state +
                    " else if isnull(" + state + ") || length(" + state + ") == 0 then " +
                        "_throwunderflow (\"no state for " + getFunctionName() + "\")" +
                    " else if !(" + CAggMinMaxOp.this.getListContentsExpr() + " in " + state + ") then " + state +
                    " else if length(" + state + ") == 1 then " +
                        "_throwunderflow (\"no state remained for " + getFunctionName() + "\")" +
                    " else removeelement(" + state + ", indexof(" + state + ", " + CAggMinMaxOp.this.getListContentsExpr() + "))");
            return expression;
        }

        @Override
        public String getResultExpr() {
            String state = "_state";
            // Null or empty state yields null. Otherwise the last entry is the extreme value, and
            // the two-argument variants then pick its _maxvalue field.
            String expression = (
                    "if isnull(" + state + ") || length(" + state + ") < 1 then null " +
                    "else " +
                    state + "[length(" + state + ") - 1]" + CAggMinMaxOp.this.getResultLookupExpr()
            );
            return expression;
        }

        @Override
        public String getAggStateExpr() {
            // Produces, for example, reverse(maxn(N, _arg)) or reverse(withmaxn(N, _arg,
            // tuple(_arg as _maxseen, _arg1 as _maxvalue))), where N is the cache size.
            StringBuffer resultList = new StringBuffer(getFunctionName() + "n(" +
                    getCacheSize() + ", _arg");
            if (CAggMinMaxOp.this.getArgCount() == 2) {
                // withmin/withmax also pass the state tuple
                resultList.append(
                        Msg.format(", tuple({0} as {1}, {0}1 as {2})", "_arg",
                                WITH_M_MAX_SEEN_FIELD, WITH_M_MAX_VALUE_FIELD));
            }
            resultList.append(")");
            return "reverse(" + resultList + ")";
        }

        @Override
        public String getMergeExpr() {
            final String op = CAggMinMaxOp.this.isReverseSortOrder() ? "<" : ">";
            // If either state is null or empty, the other is returned. Otherwise the two last
            // entries are compared and only the winner is kept. Example for max: last entries 9
            // and 7 give [9], so a merged state holds a single entry.
            String expression = Msg.format(
                "if (isnull({1}) || length({1})==0) then {2} " +
                "else if (isnull({2}) || length({2})==0) then {1} " +
                "else if {1}[length({1})-1] {0} {2}[length({2})-1] " +
                    "then [{1}[length({1})-1]] else [{2}[length({2})-1]]",
                op, "_state1", "_state2"
            );
            return expression;
        }

        @Override
        public CValue getInitialState() {
            // A null list of the element type from getListType, so the first non-null argument
            // takes the isnull(_state) branch of getIncrExpr.
            return CAggMinMaxOp.this.getListType(this).createNullValue();
        }

        @Override
        public AggregateExpr getExpr() { return this; }

        @Override
        protected CValue getInitialStateImpl() {
            // The public getters above are overridden, so these hooks are not reached through
            // them. The four throwing hooks fail loudly if some other path calls them.
            throw new UnsupportedOperationException("SHOULD NOT BE CALLED FOR " + getFunctionName());
        }

        @Override
        protected String getIncrExprImpl() {
            throw new UnsupportedOperationException("SHOULD NOT BE CALLED FOR " + getFunctionName());
        }

        @Override
        protected String getDecrExprImpl() {
            throw new UnsupportedOperationException("SHOULD NOT BE CALLED FOR " + getFunctionName());
        }

        @Override
        protected String getAggStateExprImpl() {
            throw new UnsupportedOperationException("SHOULD NOT BE CALLED FOR " + getFunctionName());
        }

        @Override
        protected String getResultExprImpl() { return null; }

        @Override
        protected String getMergeExprImpl() { return null; }

    }
}
