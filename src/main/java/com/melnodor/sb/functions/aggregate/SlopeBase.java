package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;

//common super class for two-argument aggregates calculated in online fashion
abstract class SlopeBase extends BasicAgg {

    /**
     * Field order must match the literal order in getInitialState. For the pairs (1,2) and (3,4)
     * the state is count 2, sum1 4, sum2 6, sumOfSquares1 10, sumOfSquares2 20, sumOfProducts 14.
     */
    private static CTupleType makeStateType() {
    	Schema stateSchema = new Schema(
    			null,
    			new Schema.Field("count", CompleteDataType.forInt()),
    			new Schema.Field("sum1", CompleteDataType.forDouble()),
    			new Schema.Field("sum2", CompleteDataType.forDouble()),
    			new Schema.Field("sumOfSquares1", CompleteDataType.forDouble()),
                new Schema.Field("sumOfSquares2", CompleteDataType.forDouble()),
    			new Schema.Field("sumOfProducts", CompleteDataType.forDouble()));

        return CTupleType.forSchema(stateSchema);
    }

    /*
     *  constructor -- follows structure of super class constructor
     */

    protected SlopeBase(String functionName, Location loc,AggregateExpr arg1, AggregateExpr arg2) {
        // Both arguments go to the superclass as one array, and the result is always DOUBLE. In
        // the templates below, _arg is the first argument and _arg1 the second.
        super(functionName, loc,
                new AggregateExpr[] { arg1, arg2 },
                CType.DOUBLE,
                false);
    }

    // Holds information specific to this aggregate's state.
    // For Slope, need a variable to keep count, sum, sum of squares and sum of products

    @Override protected CValue getInitialStateImpl() {
        return getInitialState(getLocation());
    }

    // initial state: zero count and zero sums
    private static CValue getInitialState(Location loc) {
        // Count takes an int literal and the sums take double literals, so each value matches the
        // type of its schema field.
        return new CTupleValue(loc,
                               makeStateType(),
                               new CValue[] {
                                   CValue.literal(0),
                                   CValue.literal(0.0),
                                   CValue.literal(0.0),
                                   CValue.literal(0.0),
                                   CValue.literal(0.0),
                                   CValue.literal(0.0)
        });

    }

    // define a new state using an if expression:
    // if new tuple contains null then leave the state unchanged otherwise update the state

    @Override protected String getIncrExprImpl() {
        // A row counts only when both arguments are non-null, so every sum covers the same rows.
        // Any apostrophe added to these templates would be read by MessageFormat as a quote.
        return MessageFormat.format("if isnull({1}) or isnull({2})"    +
                                    "then tuple( {0}.count AS count, {0}.sum1 AS sum1, {0}.sum2 AS sum2, {0}.sumOfSquares1 AS sumOfSquares1, {0}.sumOfSquares2 AS sumOfSquares2, {0}.sumOfProducts AS sumOfProducts)"+
                                    "else tuple(( {0}.count + 1) AS count,"+
                                            "( {0}.sum1 + {1}) AS sum1,"+
                                            "( {0}.sum2 + {2}) AS sum2,"+
                                            "( {0}.sumOfSquares1 + sqr({1}) ) AS sumOfSquares1,"+
                                            "( {0}.sumOfSquares2 + sqr({2}) ) AS sumOfSquares2,"+
                                            "( {0}.sumOfProducts + ({1} * {2}) ) AS sumOfProducts)"
                                    , "_state", "_arg", "_arg1");

    }

    // remove the expiring tuple from the state; a null tuple leaves the state unchanged,
    // removing the last tuple resets the state

    @Override protected String getDecrExprImpl() {
        // When count is 1, the state is reset to exact zeros instead of being subtracted. This way
        // no floating-point residue from earlier adds and subtracts is left in an empty state.
        return MessageFormat.format("if isnull({1}) or isnull({2})"    +
                                    "then tuple( {0}.count AS count, {0}.sum1 AS sum1, {0}.sum2 AS sum2, {0}.sumOfSquares1 AS sumOfSquares1, {0}.sumOfSquares2 AS sumOfSquares2, {0}.sumOfProducts AS sumOfProducts)"+
                                    " else if {0}.count == 1 then tuple( 0 AS count, 0.0 AS sum1, 0.0 AS sum2, 0.0 AS sumOfSquares1, 0.0 AS sumOfSquares2, 0.0 AS sumOfProducts)"+
                                    "else tuple(( {0}.count - 1) AS count,"+
                                            "( {0}.sum1 - {1}) AS sum1,"+
                                            "( {0}.sum2 - {2}) AS sum2,"+
                                            "( {0}.sumOfSquares1 - sqr({1}) ) AS sumOfSquares1,"+
                                            "( {0}.sumOfSquares2 - sqr({2}) ) AS sumOfSquares2,"+
                                            "( {0}.sumOfProducts - ({1} * {2}) ) AS sumOfProducts)"
                                    , "_state", "_arg", "_arg1");
    }

    //  state computed with aggregate functions over the arguments

    @Override protected String getAggStateExprImpl() {
         return MessageFormat.format(
                 "tuple( int_notnull(count({1})) AS {0}.count," +
                 "double_notnull(sum({1}))  AS {0}.sum1," +
                 "double_notnull(sum({2}))  AS {0}.sum2," +
                 "double_notnull(sum_of_squares({1})) AS sumOfSquares1," +
                 "double_notnull(sum_of_squares({2})) AS sumOfSquares2," +
                 "double_notnull(sum_of_products({1},{2})) AS {0}.sumOfProducts )" ,
                                     "_state", "_arg","_arg1");

    }

    /**
     * Merging just adds the fields, because every field is a plain count or sum. Two empty states
     * merge to the zero state.
     */
    @Override protected String getMergeExprImpl() {
        return MessageFormat.format("if {0}.count + {1}.count == 0 then "+
                                        "tuple ( 0   AS count, 0.0 AS sum1, 0.0 AS sum2, 0.0 AS sumOfSquares1, 0.0 AS sumOfSquares2, 0.0 AS sumOfProducts) " +
                                           "else tuple(( {0}.count + {1}.count) AS count," +
                                                     "( {0}.sum1  + {1}.sum1 ) AS sum1," +
                                                     "( {0}.sum2  + {1}.sum2 ) AS sum2," +
                                                     "( {0}.sumOfSquares1 + {1}.sumOfSquares1) AS sumOfSquares1," +
                                                     "( {0}.sumOfSquares2 + {1}.sumOfSquares2) AS sumOfSquares2," +
                                                     "( {0}.sumOfProducts + {1}.sumOfProducts) AS sumOfProducts)",
                "_state1", "_state2");
        }

    //calculate expressions differ between subclasses
    //overriding method takes care of it

    protected abstract String getResExpr();

    // specialCase is the "if ... then ..." part of the result expression
    // that handles the special values, supplied by the subclass

    protected abstract String specialCase();

    /*
     * result is null if any field of the state is null,
     * otherwise the subclass' special case applies,
     * else the subclass' result expression
     */
      @Override protected String getResultExprImpl() {
          // specialCase() must supply a complete "if ... then ..." fragment, because it is spliced
          // between "else" and " else". The subclass result expression then becomes the final
          // branch.
          return MessageFormat.format("if isnull({0}.count) or isnull({0}.sum1) or isnull({0}.sum2) or isnull({0}.sumOfSquares1) or isnull({0}.sumOfSquares2) or isnull({0}.sumOfProducts) "+
                                           "then null "+
                                           "else "+ specialCase()+
                                           " else "+getResExpr(), "_state");

}
}
