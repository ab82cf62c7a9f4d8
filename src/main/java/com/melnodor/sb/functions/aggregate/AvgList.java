/*
 * Builds the avg_list aggregate, which averages list arguments position by position. The state
 * tuple holds a list of sums and a list of int counts; sum elements are DOUBLE for INT or LONG
 * input and the input element type otherwise. Increment and decrement share one template and
 * differ only in the operator put in {3}; maplist_loose pairs the state lists with the argument
 * list by position. The result, increment, decrement and merge templates read the cached
 * stateSumType. That field is set only in getInitialStateImpl, so that method must run before the
 * others.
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
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

/**
 * Element-wise average of list values; null elements are not counted.
 */
public class AvgList extends BasicAgg {

    public static final String NAME = "avg_list";
    /**
     * Placeholders: {0} is the state name, {1} the argument, {2} the sum element type's string
     * form, and {3} the + or - operator. The quoted '{' and '}' come out as literal braces for the
     * inline function bodies, since MessageFormat would otherwise read braces as placeholders.
     * With "-", a missing sum entry becomes 0 - n2 and a missing count becomes 0 - 1.
     */
    private static final String AVG_LIST_EXPR_TMPL = 
        "tuple( " +
        "    ( " +
        "     maplist_loose( " +
        "         function(n1 {2}, n2 {2}) -> {2} '{' " +
        "             if isnull(n1) then " +
        "                 0 {3} n2 " + 
        "             else if isnull(n2) then " +
        "                 n1" +
        "             else " +
        "                 n1 {3} n2" +
        "         '}', " +
        "         {0}.sum, " +
        "         {1} "+
        "     ) "+
        "    ) as sum, " +
        "    ( " +
        "     maplist_loose( " +
        "         function(s1 int, n {2}) -> int '{' " +
        "             if isnull(n) then " +
        "                 s1 " +
        "             else if isnull(s1) then " +
        "                 0 {3} 1" +
        "             else " +
        "                 s1 {3} 1" +
        "         '}', " +
        "         {0}.count, " +        
        "         {1} "+
        "     ) "+
        "    ) as count)" ;
    
    /**
     * Substituted as {3} to turn the shared template into the increment or decrement expression.
     */
    private static final String INCR = "+"; 
    private static final String DECR = "-"; 
    
    // Save a little state, so we don't have to do the work again.
    private CListType stateSumType;
    
    /**
     * makeType casts the argument's type to CListType, so a non-list argument fails with a
     * ClassCastException.
     */
    public AvgList(Location loc, AggregateExpr arg){
        super(NAME, loc, arg, makeType(arg), false);
    }
    
    private static CListType makeType(AggregateExpr arg) {
        CType type = getRetElementType(arg);
        if (type.equals(CType.INT) || type.equals(CType.LONG)) {
            type = CType.DOUBLE;
        }
        
        return CListType.forType(type);
    }
    
    private static CType getRetElementType(AggregateExpr arg) {
        CListType lType = (CListType) arg.getType();
        return lType.getElementType();
    }
    
    /**
     * The count list always has int elements, whatever the sum element type is.
     */
    private static CTupleType makeStateType(final CType stateSumType) {
        CompleteDataType sumType = stateSumType.createCompleteDataType();
        
        Schema.Field sumField = new Schema.Field("sum", sumType);
        Schema.Field countField = new Schema.Field("count", CListType.forType(CType.INT).createCompleteDataType());
        return CTupleType.forSchema(new Schema(null, sumField, countField));
    }

    @Override
    protected CValue getInitialStateImpl() {
        // Since this is not running in a static context, lets be a bit safe.
        if (this.stateSumType == null) {
            // Cached here and then read by the template methods, which do not compute it
            // themselves.
            this.stateSumType = makeType(this.args[0]);
        }
        // Both state lists start as null lists of their types.
        return new CTupleValue(
                getLocation(), 
                makeStateType(stateSumType), 
                new CValue[] { stateSumType.createNullValue(), CListType.forType(CType.INT).createNullValue() });
    }
    
    /* The general expr for incr and decr is
     * ( // sum
     *     maplist_loose(
     *         function(n1 real, n2 real) -> real '{'
     *             if isnull(n1) then
     *                 0 + n2
     *             else if isnull(n2) then
     *                 n1
     *             else
     *                 n1 + n2
     *         '}',
     *         _state.sum,
     *         _arg
     *     )
     * ) as sum,
     * ( // count
     *     maplist_loose(
     *         function(s1 int, n real) -> int '{'
     *             if isnull(n) then
     *                 s1
     *             else if isnull(s1) then
     *                 0 + 1
     *             else
     *                 s1 + 1
     *         '}',
     *         _state.count,
     *         _arg
     *     )
     * ) as count)
     * Lets do a little type substitution to get there.
     */
    
    @Override
    protected String getIncrExprImpl() {
        final String incrExpr = AVG_LIST_EXPR_TMPL;
        // For example, sum [1.0, null] and count [1, null] with argument [2, 3] give sum [3.0,
        // 3.0] (1.0 + 2, then 0 + 3) and count [2, 1] (1 + 1, then 0 + 1).
        return MessageFormat.format(incrExpr, "_state", "_arg", stateSumType.getElementType(), INCR);
    }

    @Override
    protected String getDecrExprImpl() {
        final String decrExpr = AVG_LIST_EXPR_TMPL;
        return MessageFormat.format(decrExpr, "_state", "_arg", stateSumType.getElementType(), DECR);
    }

    @Override
    protected String getResultExprImpl() {
        // Divides each position's sum by its count and gives null where the count is 0. For
        // example, sum [3.0, 3.0] with count [2, 1] gives [1.5, 3.0]. Unlike the other templates,
        // it uses maplist rather than maplist_loose.
        final String resultExpr = 
            "if isnull({0}.sum) then " +
            "    null " +
            "else if isnull({0}.count) then " +
            "   null " +
            "else " +
            "    maplist(" +
            "       function(n1 {1}, n2 int) '{' " +
            "           if n2 == 0 then " +
            "               null " +
            "           else " +
            "               n1 / n2 " +
            "       '}', " + 
            "       {0}.sum, " + 
            "       {0}.count " + 
            "   )";
        return MessageFormat.format(resultExpr, "_state", stateSumType.getElementType());
    }

    @Override
    protected String getAggStateExprImpl() {
        final String aggStateTmpl = "tuple(sum_list({1}) as {0}.sum, count_list({1}) as {0}.count) ";
        return MessageFormat.format(aggStateTmpl, "_state", "_arg", INCR);
    }

    @Override
    protected String getMergeExprImpl() {
        // Adds sums and counts position by position, taking the other side's value where one side
        // is null. The operator here is always +, not the {3} placeholder.
        final String mergeTmpl = 
            "tuple(" +
            "    (maplist_loose(" +
            "       function(s1 {2}, s2 {2}) '{' " +
            "           if isnull(s1) then " +
            "                s2 " +
            "            else if isnull(s2) then " +
            "               s1 " +
            "            else " +
            "                s1 + s2 " +
            "       '}', " + 
            "        {0}.sum," +
            "       {1}.sum)) as sum, " +
            "    (maplist_loose(" +
            "       function(c1 int, c2 int) '{' " +
            "           if isnull(c1) then " +
            "                c2 " +
            "            else if isnull(c2) then " +
            "                c1 " +
            "            else " +
            "                c1 + c2 " +
            "        '}', " + 
            "       {0}.count," +
            "       {1}.count)) as count)";
        return MessageFormat.format(mergeTmpl, "_state1", "_state2", stateSumType.getElementType());
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // The new instance starts with no cached stateSumType; it is computed again from the new
        // child when getInitialStateImpl runs.
        return new AvgList(getLocation(), children.get(0));
    }

    @Override
    public boolean isPurelyFunctional() {
        return true;
    }
    
}
