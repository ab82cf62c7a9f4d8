/*
 * Collects the unary aggregate operators and the names they are bound under, then registers them
 * into an aggregate COpTable. The private constructor fills the binding list once, when the shared
 * HOLDER instance is created. After that, addDirectlyToTable binds each operator under its direct
 * name. addListWrappersToTable binds a list-adapter version only for bindings that carry a wrapped
 * name. The two table methods only read the list, so they can be called in either order and
 * against several tables.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.type.CDoubleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.aggregate.Avg;
import com.melnodor.sb.functions.aggregate.AvgList;
import com.melnodor.sb.functions.aggregate.Count;
import com.melnodor.sb.functions.aggregate.CountDistinct;
import com.melnodor.sb.functions.aggregate.CountList;
import com.melnodor.sb.functions.aggregate.CountLong;
import com.melnodor.sb.functions.aggregate.FirstNonNullVal;
import com.melnodor.sb.functions.aggregate.FirstVal;
import com.melnodor.sb.functions.aggregate.Lag;
import com.melnodor.sb.functions.aggregate.LastNonNullVal;
import com.melnodor.sb.functions.aggregate.LastVal;
import com.melnodor.sb.functions.aggregate.Median;
import com.melnodor.sb.functions.aggregate.Product;
import com.melnodor.sb.functions.aggregate.SimpleWindow;
import com.melnodor.sb.functions.aggregate.StandardDeviation;
import com.melnodor.sb.functions.aggregate.StandardDeviationP;
import com.melnodor.sb.functions.aggregate.Sum;
import com.melnodor.sb.functions.aggregate.SumList;
import com.melnodor.sb.functions.aggregate.Variance;
import com.melnodor.sb.functions.aggregate.VarianceP;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Class whose purpose in life is to hold information about the registrations of
 * the unary aggregates. The information is then added to an aggregate
 * {@link COpTable}.
 */
public class UnaryAggregateHolder {
    
    /**
     * A very simple class to hold the information about a given binding to the
     * aggregate table.
     */
    private static class OpHolder {
        private final String directName;
        /**
         * A null value means the operator gets no list-wrapped form; addListWrappersToTable skips
         * such bindings.
         */
        private final String wrappedName;
        private final COp op;
        /**
         * This is passed to CAggregateOpToListOpAdapter. The only construction site sets it to
         * true.
         */
        private final boolean isPurelyFunctional;
        
        private OpHolder(String direct,
                         String wrapped,
                         COp cop,
                         boolean isPure)
        {
            this.directName        = direct;
            this.wrappedName       = wrapped;
            this.op                = cop;
            this.isPurelyFunctional = isPure;
        }
    }
    
    
    /**
     * Bindings are kept in registration order. One direct name may appear several times, once per
     * type signature of a class-based aggregate.
     */
    private final List<OpHolder> bindings = new ArrayList<OpHolder>();
    private UnaryAggregateHolder() {
        // Passing null as the wrapped name makes these window-style aggregates available only
        // under their direct names.
        add("firstval", null, FirstVal.class, COpTable.UNARY_ANY_TYPES);
        add("firstnonnullval", null, FirstNonNullVal.class, COpTable.UNARY_ANY_TYPES);
        add("lastval", null, LastVal.class, COpTable.UNARY_ANY_TYPES);
        add("lastnonnullval", null, LastNonNullVal.class, COpTable.UNARY_ANY_TYPES);
        add("lag", null, Lag.class, COpTable.UNARY_ANY_TYPES);
        
        //Do count
        add("count", null, Count.class, COpTable.UNARY_ANY_TYPES);
        add("countlong", null, CountLong.class, COpTable.UNARY_ANY_TYPES);
        // The direct name comes from the operator itself, while the list form uses a separate
        // name. For example, MAX is bound under its own function name and also as "maxelement".
        add(CAggAndOrOp.AND.getFunctionName(),
            "andallelements",
            CAggAndOrOp.AND);
        add(CAggAndOrOp.OR.getFunctionName(),
            "orallelements",
            CAggAndOrOp.OR);
        
        add("count_distinct",
            "count_distinct_elements",
            CountDistinct.COUNT_DISTINCT_OPS);
        
        add(CAggMinMaxOp.MAX.getFunctionName(),
            "maxelement",
            CAggMinMaxOp.MAX);
        add(CAggMinMaxOp.MIN.getFunctionName(),
            "minelement",
            CAggMinMaxOp.MIN);
        
        //do product
        add("product", Product.class, COpTable.UNARY_NUMERIC_TYPES);

        //do variance
        add("variancep", VarianceP.class, COpTable.UNARY_NUMERIC_TYPES);
        add("variance", Variance.class, COpTable.UNARY_NUMERIC_TYPES);

        //Do sum
        add("sum", Sum.class, COpTable.UNARY_STDDEV_TYPES);
        // Class-based adds without a wrapped name reuse the direct name for the list form too. So
        // "sum_list" is bound both directly and as a list wrapper named "sum_list".
        add("sum_list", SumList.class, COpTable.UNARY_LIST_TYPES);

        //Do avg
        add("avg", Avg.class, COpTable.UNARY_STDDEV_TYPES);
        add("avg_list", AvgList.class, COpTable.UNARY_LIST_TYPES);

        //do count_list
        add("count_list", CountList.class, COpTable.UNARY_ANY_LIST_TYPES);

        //Do standard deviation
        add("stdev", StandardDeviation.class, COpTable.UNARY_STDDEV_TYPES);
        // "stdevp" and "stdev" share one type set but map to different aggregate classes.
        add("stdevp", StandardDeviationP.class, COpTable.UNARY_STDDEV_TYPES);
        
        
        //handle median
        add("median",
            new SimpleWindow("median",
                             Median.class,
                             Util.asArray(new CDoubleType[] { CType.DOUBLE })));
    }
    
    
    /**
     * Built during class initialization, so the bindings are complete before either table method
     * can run.
     */
    static final UnaryAggregateHolder HOLDER = new UnaryAggregateHolder();
    
    
    
    
    /**
     * Binds every entry under its direct name, including every per-type CClassOp created for one
     * name.
     */
    void addDirectlyToTable(COpTable<String> aggTable) {
        for (OpHolder h : bindings) {
            aggTable.add(h.directName, h.op);
        }
    }
    
    
    /**
     * A binding's wrapped name may equal its direct name, as with "product". In that case the
     * table receives both the raw operator and the adapter under that one name.
     */
    void addListWrappersToTable( COpTable<String> aggTable) {
        for (OpHolder h : bindings) { 
            if (h.wrappedName != null) {
                aggTable.add(h.wrappedName,
                             new CAggregateOpToListOpAdapter(h.wrappedName,
                                                             h.op,
                                                             h.isPurelyFunctional));
            }
        }
    }
    
    
    /**
     * Uses the direct name as the wrapped name, as the median window does.
     */
    private void add(String direct, COp op) {
        add(direct, direct, op);
    }
    
    
    private void add(String direct, String wrapped, COp op) {
        bindings.add(new OpHolder(direct, wrapped, op, true));
    }
    
    
    private void add(String direct,
                     Class<? extends AggregateExpr> clazz,
                     CType[][] typeArrays)
    {
        add(direct, direct, clazz, typeArrays);
    }
    
    
    @SuppressWarnings("unchecked")
    private void add(String direct,
                     String wrapped,
                     Class<? extends AggregateExpr> clazz,
                     CType[][] typeArrays)
    {
        // Creates one CClassOp per type signature. If a type set holds three single-type arrays,
        // the same names get three bindings.
        for (CType[] types : typeArrays) {
            // Each signature must hold exactly one argument type, because all of these aggregates
            // take a single argument.
            assert types.length == 1;
            
            COp op = new CClassOp(direct, clazz, types);
            add(direct, wrapped, op);
        }
    }
}
