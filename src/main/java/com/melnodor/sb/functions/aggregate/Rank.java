/*
 * Ranks each value a window receives, as a Java aggregate that Op routes through CallJava with
 * this class's name and one argument coerced to double. accumulate counts each value in a sorted
 * TreeMap and also appends it to an arrival-order list. calculate returns one rank per accumulated
 * value, in arrival order. Tied values share the mean of the positions they occupy, so values 3,
 * 1, 3 give ranks 2.5, 1, 2.5. init empties both collections.
 */
package com.melnodor.sb.functions.aggregate;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.COp;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.AggregateWindow;
import com.melnodor.sb.util.Location;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Rank extends AggregateWindow {

    public static final String NAME = "rank";
    /**
     * The literal class name passed as CallJava's first argument.
     */
    private static final AggregateExpr NAME_EXPR = CValue.literal(Rank.class.getName());
    
    // The function is defined through the CallJava aggregate function,
    // passing in the name of the aggregate class followed by the argument.
    public static final COp Op = new COp() {
        @Override
        protected String getFunctionName() {return NAME;}
        
        // The aggregate function this represents.
        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] parsedArgs)
                                                                        throws ExprException {
            // CallJava receives this class's name followed by the first parsed argument as a
            // double. Any further arguments are dropped.
            return CallJava.INSTANCE.instantiate(loc, ctxt,
                    new AggregateExpr[]{NAME_EXPR, com.melnodor.sb.expr.Coercer.coerce(parsedArgs[0], CType.DOUBLE)});
        }

        // Only a single numeric argument matches (accumulate takes a double).
        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll)
        {
            long score;
            // Long.MAX_VALUE marks a non-match; score 0 is returned for exactly one argument that
            // can be coerced to double.
            if ((args.length != 1) || !com.melnodor.sb.expr.Coercer.canCoerce(args[0].getType(), CType.DOUBLE)) {
                score = Long.MAX_VALUE;
            } else {
                score = 0;
            }
            return score;
        }
    };


    private static final long serialVersionUID = 1L;
    /**
     * Maps each distinct value to its number of occurrences, iterated in ascending value order.
     */
    private final TreeMap<Double, Integer> nums = new TreeMap<Double, Integer>();
    /** The accumulated values in their order. */
    private final List<Double> values = new java.util.ArrayList<Double>();

    @Override
    public void init() {
        nums.clear();
        values.clear();
    }

    @CustomFunctionResolver("getAccumulateResolver")
    public void accumulate(final double num) {
        // put stores 1 and returns the previous count, which is then written back incremented; for
        // example, a second 3.0 stores 1 and then 2.
        Integer oldVal = nums.put(num, 1);
        if (oldVal != null)
            nums.put(num, oldVal + 1);
        values.add(num);
    }
    
    @SuppressWarnings("unused")
    public static CompleteDataType getAccumulateResolver(CompleteDataType type)
    {
        // A double argument produces a list-of-double result, one rank per accumulated value.
        assert CompleteDataType.forDouble().equals(type) : type;
        return CompleteDataType.forDoubleList();
    }
    
    public List<Double> calculate() {
        return inOrder(values, nums);
    }

    /** The rank of each of values (counted in counts), in their order; ties share their mean rank. */
    public static List<Double> inOrder(List<Double> values, TreeMap<Double, Integer> counts) {
        // calculateRank gives one rank per occurrence in sorted order. i advances by each count,
        // so it indexes the first occurrence of each distinct value; for example, {1.0:1, 2.0:2}
        // gives [1, 2.5, 2.5], with 1.0→1 and 2.0→2.5 at i=1.
        List<Double> sorted = new java.util.ArrayList<Double>(calculateRank(counts));
        Map<Double, Double> rankOf = new java.util.HashMap<Double, Double>();
        int i = 0;
        for (Map.Entry<Double, Integer> e : counts.entrySet()) {
            rankOf.put(e.getKey(), sorted.get(i));
            i += e.getValue();
        }
        List<Double> ret = new java.util.ArrayList<Double>(values.size());
        // Repeated values look up the same shared rank.
        for (Double v : values)
            ret.add(rankOf.get(v));
        return ret;
    }

    public static List<Double> calculateRank(TreeMap<Double, Integer> series) {
        final List<Double> ret = new LinkedList<Double>();
        double rank = 1;
        for (Map.Entry<Double, Integer> entry : series.entrySet()) {
            final int count = entry.getValue();
            if (count == 1) {
                ret.add(rank++);
            } else {
                // This is the mean of positions rank…rank+count-1; for example, rank 2 with count
                // 3 gives (4+3-1)/2 = 3, computed in double arithmetic.
                final double avgRank = (2*rank + count - 1)/2;
                for (int n=0; n<count; ++n) {
                    ret.add(avgRank);
                    ++rank;
                }
            }
        }

        return ret;
    }

}
