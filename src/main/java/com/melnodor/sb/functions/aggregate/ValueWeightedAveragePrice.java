/*
 * Computes a volume-weighted average price from two arguments, price then volume, as a windowed
 * aggregate. Its state is a tuple of two doubles: the running sum of price times volume, stored
 * under the "price" field, and the running volume. Each hook returns expression text in which _arg
 * is the price, _arg1 the volume and _state the tuple. Increments and decrements adjust both sums,
 * merges add them, and the result divides one by the other.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CDoubleValue;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.text.MessageFormat;
import java.util.List;

public class ValueWeightedAveragePrice extends BasicAgg {

    public static final String NAME = "vwap";

    /**
     * The "price" field holds the sum of price × volume, not a price; the result expression
     * divides it by the volume field.
     */
    private static final String PRICE_FLD = "price";
    private static final String VOLUME_FLD = "volume";

    public ValueWeightedAveragePrice(Location loc, AggregateExpr price, AggregateExpr volume) {
        this(loc, new AggregateExpr[] {price, volume});
    }

    private ValueWeightedAveragePrice(Location loc, AggregateExpr[] args) {
        super(NAME, loc, args,
              CType.DOUBLE, false
        );
    }

    // Holds information specific to this aggregate's state.
    @Override protected CValue getInitialStateImpl() {
        Schema schema = new Schema(
                null,
                new Schema.Field(PRICE_FLD, CompleteDataType.forDouble()),
                new Schema.Field(VOLUME_FLD, CompleteDataType.forDouble())
        );
        // Both sums start at zero, so a fresh state reaches the zero-volume test in the result
        // expression and yields null.
        return new CTupleValue(Location.NOWHERE,
                               CTupleType.forSchema(schema),
                               new CValue[] {
                                       new CDoubleValue(Location.NOWHERE, (double)0),
                                       new CDoubleValue(Location.NOWHERE, (double)0),
                               });
    }



    @Override protected String getIncrExprImpl() {
        // MessageFormat turns "{0}1" into "_arg1", the volume argument. A row with either argument
        // null leaves the state as it is. Example: adding rows (10, 2) and (20, 3) to the zero
        // state gives price 80 and volume 5.
        return MessageFormat.format(
                "if isnull({0}) OR isnull({0}1) then {1}  else " + // keep the state unchanged
                        "tuple({1}.{2} + {0}*{0}1 as {2}," + // price
                        "             {1}.{3} + {0}1 as {3})",// volume
                "_arg", "_state", PRICE_FLD, VOLUME_FLD);
    }

    /**
     * Subtracts exactly what the increment added for the same row, under the same null test, so a
     * row that entered and then left restores the earlier sums.
     */
    @Override protected String getDecrExprImpl() {
        // remove the expiring tuple's contribution
        return MessageFormat.format(
                "if isnull({0}) OR isnull({0}1) then {1}  else " + // keep the state unchanged
                        "tuple({1}.{2} - {0}*{0}1 as {2}," +  // price
                        "             {1}.{3} - {0}1 as {3})", // volume
                "_arg", "_state", PRICE_FLD, VOLUME_FLD);

    }

    @Override protected String getResultExprImpl() {
        // Zero total volume yields null rather than a division by zero; with the state 80 and 5
        // from the increment example the result is 16.
        return MessageFormat.format("if {0}.{2}==0 then null else {0}.{1}/{0}.{2}", "_state", PRICE_FLD, VOLUME_FLD);
    }

    @Override protected String getAggStateExprImpl() {
        return MessageFormat.format("if isnull(sum({0}*{0}1)) then tuple(0.0 as {1}, 0.0 as {2}) " +
                        "else tuple(sum({0}*{0}1) as {1}, sum(if isnull({0}) then null else {0}1) as {2})" ,
                "_arg", PRICE_FLD, VOLUME_FLD);
    }

    @Override protected String getMergeExprImpl() {
        // add up the priceVolumeSum and volumeSum of both states
        return MessageFormat.format(
                "tuple({0}.{2} + {1}.{2} as {2}," + // priceVolumeSum
                        " {0}.{3} + {1}.{3} as {3})",// volumeSum
                "_state1", "_state2", PRICE_FLD, VOLUME_FLD);
    }

    @Override public boolean isPurelyFunctional() { return true; }



    @Override public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        assert children.size() == 2 : children.size();
        // Rebuilds the aggregate from exactly two children in order, price then volume; the
        // assertion checks the count only when assertions are enabled.
        return new ValueWeightedAveragePrice(getLocation(), children.get(0), children.get(1));
    }

}
