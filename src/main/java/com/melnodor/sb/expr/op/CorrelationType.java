/*
 * Defines correlation measures as enum constants, each tied to a function name that the expression
 * layer reaches through getScalarOp or getAggregateOp. Those COp objects score the argument types
 * of a candidate call and, once chosen, call the constant's doInstantiate, which builds an
 * expression tree. Scalar forms emit a CallJava expression naming this class and one of its static
 * coefficient methods, while aggregate forms first gather or rank each column and then reuse a
 * scalar form. The static methods do the arithmetic on plain lists of Double and share the mean,
 * deviation and covariance helpers, and the @CustomFunctionResolver methods assert argument types
 * and report the result type. Names are looked up by closest match in the SCALARS or AGGREGATES
 * pool, because a scalar and an aggregate constant share each name.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.util.StrUtil;
import com.melnodor.sb.functions.CallJava;
import com.melnodor.sb.functions.List;
import com.melnodor.sb.functions.aggregate.AggregateList;
import com.melnodor.sb.functions.aggregate.Covariance;
import com.melnodor.sb.functions.aggregate.Rank;
import com.melnodor.sb.functions.aggregate.StandardDeviation;
import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.TreeMap;

public enum CorrelationType
{
    /**
     * The aggregate form of correlation_coefficient overrides getAggregateOp to hand out
     * MultiCorrelationAgg.Op, so the shared AGGREGATE_OP is not returned for it.
     */
    CORRELATION("correlation_coefficient")
    {
        @Override
        AggregateExpr doInstantiate(Location loc, ExprContext ctxt,
                AggregateExpr set1, AggregateExpr set2) throws ExprException
        {
            throw new UnsupportedOperationException("This should not have been called for " + name);
        }

        @Override
        public COp getAggregateOp()
        {
            return MultiCorrelationAgg.Op;
        }
    },
    /**
     * The scalar correlation_coefficient takes a measure name as its first argument and dispatches
     * on it at run time, so it replaces the whole scalar op rather than building its expression in
     * doInstantiate.
     */
    CORRELATION_SCALAR("correlation_coefficient")
    {
        // Shadows the enum-level CLASS_NAME_EXPR with a literal built the same way, for the
        // CallJava calls below.
        private final AggregateExpr CLASS_NAME_EXPR =
            CValue.literal(CorrelationType.class.getName());

        // Names getCoefficientByName, used when the call has exactly a measure name and two
        // series.
        private final AggregateExpr THREE_ARG_METHOD_NAME_EXPR =
            CValue.literal("getCoefficientByName");
        private final AggregateExpr MULTI_ARG = CValue.literal("getMultiCoefficientByName");
        // Matches the getMultiCoefficientByName overload that takes one list of series, which is
        // the shape instantiate builds for four or more arguments.
        private final AggregateExpr LIST_ARG = CValue.literal("getMultiCoefficientByName");
        

        @Override
        AggregateExpr doInstantiate(Location loc, ExprContext ctxt,
                AggregateExpr set1, AggregateExpr set2) throws ExprException
        {
            throw new UnsupportedOperationException("This should not have been called for "
                    + name);
        }

        // Builds a new COp on every call, reading the constant's name and the literals above.
        @Override
        public COp getScalarOp()
        {
            return new COp()
            {
                @Override
                protected String getFunctionName()
                {
                    return name;
                }
                
                private AggregateExpr instantiateVarargs(Location loc, ExprContext ctxt,
                        AggregateExpr[] args) throws ExprException
                {
                    AggregateExpr[] newArgs = new AggregateExpr[args.length + 2];
                    newArgs[0] = CLASS_NAME_EXPR;
                    newArgs[1] = MULTI_ARG;
                    for(int n=0, m=2; n<args.length; ++n, ++m)
                    {
                        newArgs[m] = args[n];
                    }
                    return CallJava.INSTANCE.instantiate(loc, ctxt, newArgs);
                }
                @Override
                public AggregateExpr instantiate(Location loc, ExprContext ctxt,
                        AggregateExpr[] args) throws ExprException
                {
                    // Four or more arguments mean name, selected index and at least two series;
                    // the series are packed into one List expression so one overload with a
                    // list-of-lists parameter covers any count. For
                    // correlation_coefficient("pearson", 1, a, b, c) the call becomes [class name,
                    // getMultiCoefficientByName, "pearson", 1, list(a, b, c)].
                    if(args.length >= 4)
                    {
                        AggregateExpr[] newArgs = new AggregateExpr[5];
                        newArgs[0] = CLASS_NAME_EXPR;
                        newArgs[1] = LIST_ARG;
                        newArgs[2] = args[0];
                        newArgs[3] = args[1];
                        // Holds every argument from position 2 on, so its length is args.length -
                        // 2, which is at least 2 on this path.
                        AggregateExpr[] listArg = new AggregateExpr[args.length - 2];
                        for(int n=0, m=2; m<args.length; ++n, ++m)
                        {
                            listArg[n] = args[m];
                        }
                        newArgs[4] = List.INSTANCE.instantiate(loc, ctxt, listArg);
                        return CallJava.INSTANCE.instantiate(loc, ctxt, newArgs);
                    }
                    // Any shorter call is read as name plus two series, so args must hold at least
                    // three entries; the score below admits only the three-argument shape here.
                    return CallJava.INSTANCE.instantiate(loc, ctxt, 
                            new AggregateExpr[] { CLASS_NAME_EXPR,
                                                  THREE_ARG_METHOD_NAME_EXPR,
                                                  args[0], args[1], args[2] });
                }

                // Admits two shapes by exact type and does not consult canCoerceAll: (string, list
                // of double, list of double), or string, int and two or more lists of double. Both
                // score 0 and every other shape scores Long.MAX_VALUE; since types are compared
                // with equals, no coercion is considered.
                @Override
                public long score(TypedExpr[] args, boolean canCoerceAll)
                {
                    if(args.length == 3 && CType.STRING.equals(args[0].getType()) &&
                            CType.DOUBLE_LIST.equals(args[1].getType()) &&
                            CType.DOUBLE_LIST.equals(args[2].getType()))
                    {
                        return 0L;
                    }
                    if(args.length >= 4 && CType.STRING.equals(args[0].getType()) &&
                            CType.INT.equals(args[1].getType()))
                    {
                        // Every argument after the index must be a list of double; a single
                        // mismatch rejects the call.
                        for(int i=2; i<args.length; ++i)
                        {
                            if(!CType.DOUBLE_LIST.equals(args[i].getType()))
                            {
                                return Long.MAX_VALUE;
                            }
                        }
                        return 0L;
                    }
                    return Long.MAX_VALUE;
                }
            
            };
        }
    },
    SPEARMANS_RANK_SCALAR("spearmans_rank")
    {
        private final AggregateExpr CLASS_NAME_EXPR =
            CValue.literal(CorrelationType.class.getName());

        private final AggregateExpr METHOD_NAME_EXPR =
            CValue.literal("getSpearmansRankCoefficient");

        // Builds a CallJava expression whose arguments are this class's name, the method name and
        // the two series, in that order.
        @Override
        AggregateExpr doInstantiate(Location loc, ExprContext ctxt,
                AggregateExpr set1, AggregateExpr set2) throws ExprException
        {
            return CallJava.INSTANCE.instantiate(loc, ctxt, 
                    new AggregateExpr[] { CLASS_NAME_EXPR,
                                          METHOD_NAME_EXPR,
                                          set1, set2});
        }

        // Lets getCoefficientByName and the multi-series methods compute this measure directly,
        // without building an expression.
        @Override
        public double calculate(java.util.List<Double> x, java.util.List<Double> y)
        {
            return getSpearmansRankCoefficient(x,y);
        }
    },
    /**
     * Ranks each column with Rank.Op and passes both rank expressions to
     * PEARSON_SCALAR.doInstantiate, so the Pearson formula runs on ranks rather than raw values.
     */
    SPEARMANS_RANK("spearmans_rank")
    {
        @Override
        AggregateExpr doInstantiate(Location loc, ExprContext ctxt,
                AggregateExpr set1, AggregateExpr set2) throws ExprException
        {
            return PEARSON_SCALAR.doInstantiate(loc, ctxt,
                    Rank.Op.instantiate(loc, ctxt, new AggregateExpr[] { set1 }),
                    Rank.Op.instantiate(loc, ctxt, new AggregateExpr[] { set2 }));
        }
    },
    /**
     * Gathers each column into a list with AggregateList and hands the two lists to
     * KENDALL_TAU_SCALAR.
     */
    KENDALL_TAU("kendall_tau")
    {
        @Override
        AggregateExpr doInstantiate(Location loc, ExprContext ctxt,
                AggregateExpr set1, AggregateExpr set2) throws ExprException
        {
            return KENDALL_TAU_SCALAR.doInstantiate(loc,
                    ctxt,
                    new AggregateList().instantiate(loc, ctxt, new AggregateExpr[] { set1 }),
                    new AggregateList().instantiate(loc, ctxt, new AggregateExpr[] { set2 }));
        }
    },
    /**
     * Declares no class-name field of its own, so its CallJava call uses the enum-level
     * CLASS_NAME_EXPR.
     */
    KENDALL_TAU_SCALAR("kendall_tau")
    {
        private final AggregateExpr METHOD_NAME_EXPR =
            CValue.literal("getKendallTau");

        @Override
        AggregateExpr doInstantiate(Location loc, ExprContext ctxt,
                AggregateExpr set1, AggregateExpr set2) throws ExprException
        {
            return CallJava.INSTANCE.instantiate(loc, ctxt, 
                    new AggregateExpr[] { CLASS_NAME_EXPR,
                                          METHOD_NAME_EXPR,
                                          set1, set2});
        }

        @Override
        public double calculate(java.util.List<Double> x, java.util.List<Double> y)
        {
            return getKendallTau(x,y);
        }
    },
    /**
     * Same gathering as KENDALL_TAU, with the two lists going to GOODMAN_KRUSKAL_GAMMA_SCALAR
     * instead.
     */
    GOODMAN_KRUSKAL_GAMMA("goodman_kruskal_gamma")
    {
        @Override
        AggregateExpr doInstantiate(Location loc, ExprContext ctxt,
                AggregateExpr set1, AggregateExpr set2) throws ExprException
        {
            return GOODMAN_KRUSKAL_GAMMA_SCALAR.doInstantiate(loc,
                    ctxt,
                    new AggregateList().instantiate(loc, ctxt, new AggregateExpr[] { set1 }),
                    new AggregateList().instantiate(loc, ctxt, new AggregateExpr[] { set2 }));
        }
    },
    GOODMAN_KRUSKAL_GAMMA_SCALAR("goodman_kruskal_gamma")
    {
        private final AggregateExpr METHOD_NAME_EXPR =
            CValue.literal("getGoodmanKruskalGamma");

        @Override
        AggregateExpr doInstantiate(Location loc, ExprContext ctxt,
                AggregateExpr set1, AggregateExpr set2) throws ExprException
        {
            return CallJava.INSTANCE.instantiate(loc, ctxt, 
                    new AggregateExpr[] { CLASS_NAME_EXPR,
                                          METHOD_NAME_EXPR,
                                          set1, set2});
        }

        @Override
        public double calculate(java.util.List<Double> x, java.util.List<Double> y)
        {
            return getGoodmanKruskalGamma(x,y);
        }
    },
    /**
     * Serves both as the pearson scalar function and as the back end that SPEARMANS_RANK feeds
     * with ranks.
     */
    PEARSON_SCALAR("pearson")
    {
        private final AggregateExpr METHOD_NAME_EXPR =
            CValue.literal("getPearsonCoefficient");
        
        @Override
        public double calculate(java.util.List<Double> x, java.util.List<Double> y)
        {
            return getPearsonCoefficient(x,y);
        }
        @Override
        AggregateExpr doInstantiate(Location loc, ExprContext ctxt,
                AggregateExpr set1, AggregateExpr set2) throws ExprException
        {
            return CallJava.INSTANCE.instantiate(loc, ctxt, 
                    new AggregateExpr[] { CLASS_NAME_EXPR,
                                          METHOD_NAME_EXPR,
                                          set1, set2});
        }
    },
    /**
     * Builds the coefficient from three child aggregates instead of gathering lists: the
     * covariance of the two columns and one standard deviation per column.
     */
    PEARSON("pearson")
    {
        @Override
        AggregateExpr doInstantiate(Location loc, ExprContext ctxt,
                AggregateExpr set1, AggregateExpr set2) throws ExprException
        {
            return new InstanceNamedCFunction("pearson", loc, CType.DOUBLE,
                    new Covariance(loc, set1, set2),
                    new StandardDeviation(loc, set1),
                    new StandardDeviation(loc, set2))
            {
                @Override
                protected CValue calculateImpl(GenerationContext genCtxt)
                {
                    // Children are read in constructor order, so child 0 is the covariance and
                    // children 1 and 2 are the deviations of set1 and set2.
                    CValue cov = getChild(0).calculate(genCtxt);
                    CValue stdev1 = getChild(1).calculate(genCtxt);
                    CValue stdev2 = getChild(2).calculate(genCtxt);
                    // Emits cov / stdev1 / stdev2 through a template; dividing twice gives the
                    // same value as dividing by the product of the deviations.
                    return CValue.eval(genCtxt, "{0} / {1} / {2} ", cov, stdev1, stdev2);
                }

                @Override
                public AggregateExpr copyWithDifferentChildren(java.util.List<AggregateExpr> children) throws ExprException
                {
                    // the children are fixed at construction; replacements are ignored
                    return this;
                }
            };
        }
    };
    
    /**
     * Function name shared by the scalar and the aggregate constant of one measure, which is why
     * lookups search SCALARS and AGGREGATES separately.
     */
    protected final String name;

    /**
     * Builds the expression for a two-input call; scalar constants receive two list expressions
     * and aggregate constants two numeric ones, as admitted by the matching op's score.
     */
    abstract AggregateExpr doInstantiate(Location loc, ExprContext ctxt,
            AggregateExpr set1, AggregateExpr set2) throws ExprException;  
    
    CorrelationType(String name)
    {
        this.name = name;
    }

    public String getFunctionName()
    {
        return name;
    }

    /**
     * Default scalar op: admits exactly two arguments typed list of double and passes them to this
     * constant's doInstantiate. As an instance field every constant owns one, and
     * CORRELATION_SCALAR replaces it by overriding getScalarOp.
     */
    private final COp SCALAR_OP = new COp()
    {
        @Override
        protected String getFunctionName()
        {
            return CorrelationType.this.name;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt,
                AggregateExpr[] args) throws ExprException
        {
            // Reads only args[0] and args[1]; score admits only calls with exactly two arguments.
            return CorrelationType.this.doInstantiate(loc, ctxt, args[0], args[1]);
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll)
        {
            if(args.length == 2 && CType.DOUBLE_LIST.equals(args[0].getType()) &&
                        CType.DOUBLE_LIST.equals(args[1].getType()))
            {
                return 0L;
            }
            return Long.MAX_VALUE;
        }
    };

    /**
     * Default aggregate op: same delegation as SCALAR_OP, but it admits any two arguments whose
     * types CType.isNumericType accepts.
     */
    private final COp AGGREGATE_OP = new COp()
    {
        @Override
        protected String getFunctionName()
        {
            return CorrelationType.this.name;
        }

        @Override
        public AggregateExpr instantiate(Location loc, ExprContext ctxt,
                AggregateExpr[] args) throws ExprException
        {
            return CorrelationType.this.doInstantiate(loc, ctxt, args[0], args[1]);
        }

        @Override
        public long score(TypedExpr[] args, boolean canCoerceAll)
        {
            if(args.length == 2 && CType.isNumericType(args[0].getType())
                    && CType.isNumericType(args[1].getType()))
            {
                return 0L;
            }
            return Long.MAX_VALUE;
        }
    };

    public COp getAggregateOp()
    {
        return AGGREGATE_OP;
    }

    public COp getScalarOp()
    {
        return SCALAR_OP;
    }
    /**
     * Only PEARSON_SCALAR, SPEARMANS_RANK_SCALAR, KENDALL_TAU_SCALAR and
     * GOODMAN_KRUSKAL_GAMMA_SCALAR override this; every other constant throws, so the name-based
     * methods can compute only those measures.
     */
    public double calculate(java.util.List<Double> x, java.util.List<Double> y)
    {
        throw new UnsupportedOperationException("This method is not supported for " +
                name + " yet");
    }

    /**
     * Lookups tolerate misspelt names by returning the closest constant in the pool instead of
     * failing, and a scalar lookup never returns an aggregate constant.
     */
    public static CorrelationType getScalarCorrelation(String name)
    {
        return findBestMatch(SCALARS, name);
    }
    public static CorrelationType getAggregateCorrelation(String name)
    {
        return findBestMatch(AGGREGATES, name);
    }

    /**
     * Hands out the backing fixed-size list from Arrays.asList itself, not a copy.
     */
    public static Collection<CorrelationType> getAggregates()
    {
        return AGGREGATES;
    }

    public static Collection<CorrelationType> getScalars()
    {
        return SCALARS;
    }

    /**
     * Two-series form: returns the selected series' coefficient with series0 and then with
     * series1, so the entry at the selected index compares a series with itself. An index of 2 or
     * more throws IllegalArgumentException.
     */
    @CustomFunctionResolver("getFourByNameResolver")
    public static java.util.List<Double> getMultiCoefficientByName(String name, int selectedIndex, java.util.List<Double> series0, java.util.List<Double> series1)
    {
        int listSize = 2;
        if(selectedIndex >= listSize)
        {
            throw new IllegalArgumentException("Index out of bounds: " + selectedIndex);
        }

        java.util.List<Double> selectedSeries = (selectedIndex == 0) ? series0 : series1;

        CorrelationType type = getScalarCorrelation(name);
        java.util.List<Double> ret = new LinkedList<Double>();
        ret.add(type.calculate(selectedSeries, series0));
        ret.add(type.calculate(selectedSeries, series1));
        return ret;
    }

    /**
     * Runs the vararg resolver's assertions with no extra sets, then reports a list of double.
     */
    public static CompleteDataType getFourByNameResolver(CompleteDataType name, CompleteDataType index, CompleteDataType series0, CompleteDataType series1)
    {
        getMultiByNameResolver(name, index, series0, series1);
        return CompleteDataType.forDoubleList();
    }

    /**
     * Checks name, index and a list of lists of double; like the other resolvers these checks run
     * only with Java assertions enabled, while the returned type is always a list of double.
     */
    public static CompleteDataType getMultiByNameWithListResolver(CompleteDataType name, CompleteDataType index, CompleteDataType list)
    {
        doAssert(CompleteDataType.forString(), name);
        doAssert(CompleteDataType.forInt(), index);
        assert list.equalTypes(CompleteDataType.forList(CompleteDataType.forList(CompleteDataType.forDouble()))) :
            "must be list(list(double))";
        return CompleteDataType.forDoubleList();
    }

    @CustomFunctionResolver("getMultiByNameWithListResolver")
    public static java.util.List<Double> getMultiCoefficientByName(String name, int selectedIndex, java.util.List<java.util.List<Double>> series)
    {
        // Only the upper bound is checked here; the selected series is then compared with every
        // series in turn.
        if(selectedIndex >= series.size())
        {
            throw new IllegalArgumentException("Index out of bounds: " + selectedIndex);
        }

        java.util.List<Double> selectedSeries = series.get(selectedIndex);

        CorrelationType type = getScalarCorrelation(name);
        java.util.List<Double> ret = new ArrayList<Double>(series.size());
        // Yields one coefficient per series in input order. For series [a, b, c] and index 2 the
        // result is [f(c, a), f(c, b), f(c, c)], where f is the named measure's calculate.
        for (int n = 0, max = series.size(); n < max; n++)
        {
            ret.add(type.calculate(selectedSeries, series.get(n)));
        }
        return ret;
    }

    @CustomFunctionResolver("getMultiByNameResolver")
    public static java.util.List<Double> getMultiCoefficientByName(String name, int selectedIndex, java.util.List<Double> series0, java.util.List<Double> series1, java.util.List<Double>... sets)
    {
        // The series count is the two fixed ones plus any varargs, so with two extra sets the
        // valid indexes run up to 3.
        int listSize = 2;
        if (sets != null && sets.length != 0)
        {
            listSize += sets.length;
        }
        if(selectedIndex >= listSize)
        {
            throw new IllegalArgumentException("Index out of bounds: " + selectedIndex);
        }

        // Indexes 0 and 1 pick the fixed parameters and higher ones map into sets, so index 3
        // reads sets[1].
        java.util.List<Double> selectedSeries = (selectedIndex == 0) ? series0
                : (selectedIndex == 1) ? series1 : sets[selectedIndex - 2];

        CorrelationType type = getScalarCorrelation(name);
        java.util.List<Double> ret = new LinkedList<Double>();
        ret.add(type.calculate(selectedSeries, series0));
        ret.add(type.calculate(selectedSeries, series1));
        // Appends the vararg results after the two fixed ones, so the output order equals the
        // argument order.
        for(int n=0; n < sets.length; n++)
        {
            ret.add(type.calculate(selectedSeries, sets[n]));
        }
        return ret;
    }

    /**
     * Asserts a string name, an int index and a list of double for every series, then reports a
     * list of double as the result type.
     */
    public static CompleteDataType getMultiByNameResolver(CompleteDataType name, CompleteDataType index, CompleteDataType set1, CompleteDataType set2,CompleteDataType... sets)
    {
        doAssert(CompleteDataType.forString(), name);
        doAssert(CompleteDataType.forInt(), index);
        CompleteDataType doubleList = CompleteDataType.forDoubleList();
        doAssert(doubleList, set1);
        doAssert(doubleList, set2);
        if(sets != null && sets.length > 0) {
            for(CompleteDataType set : sets) {
                doAssert(doubleList, set);
            }
        }
        return doubleList;
    }

    /**
     * Plain Java assert, so with assertions disabled no comparison is made.
     */
    private static void doAssert(CompleteDataType exp, CompleteDataType actual)
    {
        assert exp.equals(actual) : "expecting " + exp + ", but got " + actual;
    }

    /**
     * Resolves the measure name through the scalar pool and computes at once; a name whose closest
     * match lacks calculate ends in UnsupportedOperationException.
     */
    @CustomFunctionResolver("getByNameResolver")
    public static double getCoefficientByName(String name, java.util.List<Double> set1, java.util.List<Double> set2)
    {
        return getScalarCorrelation(name).calculate(set1, set2);
    }
    /**
     * Checks that the name argument is a string and leaves the two series to getTypeResolver, so
     * the result type is double.
     */
    public static CompleteDataType getByNameResolver(CompleteDataType arg0, CompleteDataType arg1, CompleteDataType arg2)
    {
        assert CompleteDataType.forString().equals(arg0);
        return getTypeResolver(arg1, arg2);
    }

    @CustomFunctionResolver("getTypeResolver")
    public static double getSpearmansRankCoefficient(java.util.List<Double> set1, java.util.List<Double> set2)
    {
        java.util.List<java.util.List<Double>> pairs = nonNullPairs(set1, set2);
        set1 = pairs.get(0);
        set2 = pairs.get(1);
        return getPearsonCoefficient(getRank(set1), getRank(set2));
    }
    /**
     * Counts occurrences of each value in a TreeMap, which keeps keys in ascending order, and
     * passes the series with those counts to Rank.inOrder, which yields the returned list.
     */
    @CustomFunctionResolver("getRankResolver")
    public static java.util.List<Double> getRank(java.util.List<Double> series)
    {
        TreeMap<Double,Integer> stats = new TreeMap<Double,Integer>();
        for(Double num : series)
        {
            // put returns the previous count, so a repeated value is written again with that count
            // plus one; [3, 1, 3] gives {1=1, 3=2}.
            Integer oldVal = stats.put(num, 1);
            if(oldVal != null)
            {
                stats.put(num, oldVal + 1);
            }
        }
        return Rank.inOrder(series, stats);
    }
    /**
     * Asserts a list of double and reports the same type back.
     */
    public static CompleteDataType getRankResolver(CompleteDataType type)
    {
        CompleteDataType doubleList = CompleteDataType.forDoubleList();
        assert doubleList.equals(type) : "Input must be list(double)";
        return doubleList;
    }

    /**
     * Population formula: the covariance and both deviations divide by n, so those factors cancel.
     * For x = [1, 2, 3] and y = [2, 4, 6] the covariance is 4/3 and the deviations are sqrt(2/3)
     * and sqrt(8/3), whose product is 4/3, giving 1.0.
     */
    @CustomFunctionResolver("getTypeResolver")
    public static double getPearsonCoefficient(java.util.List<Double> set1, java.util.List<Double> set2)
    {
        java.util.List<java.util.List<Double>> pairs = nonNullPairs(set1, set2);
        set1 = pairs.get(0);
        set2 = pairs.get(1);
        // A constant series has zero deviation and zero covariance, so the result is 0/0, which is
        // NaN.
        return getCovariance(set1, set2) / getStdev(set1) / getStdev(set2);
    }

    /**
     * Counts pairs of rows as concordant or discordant and returns their difference over their
     * sum, leaving ties out. For x = [1, 2, 3] and y = [1, 3, 2] there are two concordant pairs
     * and one discordant, giving 1/3.
     */
    @CustomFunctionResolver("getTypeResolver")
    public static double getGoodmanKruskalGamma(java.util.List<Double> set1, java.util.List<Double> set2)
    {
        java.util.List<java.util.List<Double>> pairs = nonNullPairs(set1, set2);
        set1 = pairs.get(0);
        set2 = pairs.get(1);
        int size = set1.size();
        // Reached only when the input lengths already differed, since nonNullPairs otherwise
        // returns two lists of equal length.
        if(size != set2.size())
        {
            throw new IllegalArgumentException("The two series must have the same size");
        }
        // Empty input gives NaN and a single row gives 0.0, since no pair of rows exists to
        // compare.
        if(size == 0)
        {
            return Double.NaN;
        }
        if(size == 1)
        {
            return 0.0;
        }
        double nDiscordant = 0.0;
        double nConcordant = 0.0;
        for(int n = 0; n < size; n++)
        {
            // Each unordered pair is visited once with m < n; the product's sign is positive when
            // both series move the same way between the two rows.
            for(int m = 0; m < n; m++)
            {
                // Ties give sign 0 and match no case, so they count in neither total; when every
                // pair is tied the final division is 0/0, NaN.
                switch((int)Math.signum((set1.get(n) - set1.get(m)) *
                        (set2.get(n) - set2.get(m))))
                {
                    case 1:
                        nConcordant += 1.0;
                        break;
                    case -1:
                        nDiscordant += 1.0;
                        break;
                }
            }
        }
        return (nConcordant - nDiscordant) / (nConcordant + nDiscordant);
    }

    @CustomFunctionResolver("getTypeResolver")
    public static double getKendallTau(java.util.List<Double> set1, java.util.List<Double> set2)
    {
        java.util.List<java.util.List<Double>> pairs = nonNullPairs(set1, set2);
        set1 = pairs.get(0);
        set2 = pairs.get(1);
        int size = set1.size();
        if(size != set2.size())
        {
            throw new IllegalArgumentException("The two series must have the same size");
        }
        if(size == 0)
        {
            return Double.NaN;
        }
        if(size == 1)
        {
            return 0.0;
        }
        double numerator = 0.0;
        for(int n = 1; n < size; n++)
        {
            for(int m = 0; m < n; m++)
            {
                numerator += (int)Math.signum((set1.get(n) - set1.get(m)) *
                        (set2.get(n) - set2.get(m)));
            }
        }
        // Multiplying by 2 and then dividing by size and size - 1 is the division by n(n-1)/2, the
        // number of pairs.
        return numerator * 2 / size / (size - 1d);
    }

    /** The two series without the positions where either holds null (as the aggregates skip rows with a null). */
    private static java.util.List<java.util.List<Double>> nonNullPairs(java.util.List<Double> set1, java.util.List<Double> set2)
    {
        // Returns the inputs untouched when their lengths differ, so the caller's own length check
        // still sees the mismatch, and when neither list holds a null, which avoids a copy.
        if (set1.size() != set2.size() || (!set1.contains(null) && !set2.contains(null)))
            return java.util.Arrays.asList(set1, set2);
        java.util.List<Double> a = new ArrayList<Double>(), b = new ArrayList<Double>();
        for (int i = 0; i < set1.size(); i++) {
            // A row is kept only if both values are present, so the two outputs stay aligned by
            // position.
            if (set1.get(i) != null && set2.get(i) != null) {
                a.add(set1.get(i));
                b.add(set2.get(i));
            }
        }
        return java.util.Arrays.asList(a, b);
    }

    /**
     * Asserts two lists of double and reports double, the result type of every two-series
     * coefficient method.
     */
    public static CompleteDataType getTypeResolver(CompleteDataType arg1, CompleteDataType arg2)
    {
        CompleteDataType doubleList = CompleteDataType.forDoubleList();
        assert doubleList.equals(arg1) && doubleList.equals(arg2) : "Arguments must be list(double)";
        return CompleteDataType.forDouble();
    }

    /**
     * Two-argument counterpart of Guava's Function, used by combine to merge two lists element by
     * element.
     */
    public static interface ReduceFunction<X,Y,Z>
    {
        Z apply(X x, Y y);
    }
    /**
     * Identity mapping, so getMean can reuse sum.
     */
    public static final Function<Double,Double> NoOp = new Function<Double,Double>()
    {
        public Double apply(Double d)
        {
            return d;
        }
        
    };
    /**
     * Squares each value; the Double is unboxed, so a null element throws NullPointerException.
     */
    public static final Function<Double,Double> SqrFunc = new Function<Double,Double>()
    {
        public Double apply(Double d)
        {
            return d*d;
        }
        
    };
    public static final ReduceFunction<Double,Double,Double> prodFunc = new ReduceFunction<Double,Double,Double>()
    {
        public Double apply(Double x, Double y)
        {
            return x*y;
        }
        
    };
    /**
     * Population standard deviation: the square root of the mean squared distance from the mean,
     * dividing by n. For [1, 2, 3] the mean is 2, the squared distances sum to 2 and the result is
     * sqrt(2/3), about 0.816.
     */
    public static double getStdev(java.util.List<Double> x)
    {
        if(x.isEmpty())
        {
            return Double.NaN;
        }
        return Math.sqrt(sum(x, Functions.compose(SqrFunc, diffFunc(getMean(x)))) / x.size());
    }

    /**
     * Population covariance: the mean of the products of each row's distances from the two means.
     * Lists.transform returns lazy views, so the distances are computed as combine reads them.
     */
    public static double getCovariance(java.util.List<Double> x, java.util.List<Double> y)
    {
        return getMean(combine(Lists.transform(x, diffFunc(getMean(x))),
                Lists.transform(y, diffFunc(getMean(y))),
                prodFunc));
    }

    /**
     * Walks the length of list1, so list2 must be at least as long; any extra elements in list2
     * are ignored.
     */
    static java.util.List<Double> combine(java.util.List<Double> list1, java.util.List<Double> list2, ReduceFunction<Double,Double,Double> func)
    {
        int size = list1.size();
        java.util.List<Double> ret = new ArrayList<Double>(size);
        for(int n = 0; n < size; n++)
        {
            ret.add(func.apply(list1.get(n), list2.get(n)));
        }
        return ret;
    }
    
    /**
     * Empty input gives NaN, which getCovariance passes on for empty lists.
     */
    public static double getMean(java.util.List<Double> x)
    {
        if(x.isEmpty())
        {
            return Double.NaN;
        }
        return sum(x, NoOp) / x.size();
    }
    /**
     * Captures num once, so each call builds a function that subtracts one fixed mean.
     */
    public static Function<Double,Double> diffFunc(final double num)
    {
        return new Function<Double,Double>()
        {
            public Double apply(Double d)
            {
                return d - num;
            }
            
        };
    }

    /**
     * Applies func to each element before adding, so one loop serves both the mean with NoOp and
     * the variance with squared distances.
     */
    public static double sum(Iterable<Double> series,
            Function<Double,Double> func)
    {
        double sum = 0.0;
        for(Double d : series)
        {
            sum += func.apply(d);
        }
        return sum;
    }

    /**
     * Static fields are set only after the constants exist, so constant bodies read these at run
     * time, not during construction. Pool order also decides ties in findBestMatch.
     */
    private static final Collection<CorrelationType> SCALARS =
        Arrays.asList(new CorrelationType[]{
            PEARSON_SCALAR,
            SPEARMANS_RANK_SCALAR,
            CORRELATION_SCALAR,
            KENDALL_TAU_SCALAR,
            GOODMAN_KRUSKAL_GAMMA_SCALAR});

    private static final Collection<CorrelationType> AGGREGATES =
        Arrays.asList(new CorrelationType[]{
            SPEARMANS_RANK,
            PEARSON,
            CORRELATION,
            KENDALL_TAU,
            GOODMAN_KRUSKAL_GAMMA});

    /**
     * Returns the first constant that StrUtil.getEditDistance rates 0 against the target;
     * otherwise the lowest rating wins, and on a tie the earliest in pool order, since only a
     * strictly smaller distance replaces the match. An empty pool gives null.
     */
    public static CorrelationType findBestMatch(Iterable<CorrelationType> pool, String target)
    {
        CorrelationType bestMatched = null;
        int minDis = Integer.MAX_VALUE;
        for(CorrelationType st : pool)
        {
            int newDis = StrUtil.getEditDistance(st.getFunctionName(), target);
            if(newDis == 0)
            {
                return st;
            }
            if(newDis < minDis)
            {
                bestMatched = st;
                minDis = newDis;
            }
        }
        return bestMatched;
    }

    /**
     * Shared class-name literal for the constants that declare no CLASS_NAME_EXPR of their own;
     * their bodies read it only when doInstantiate runs.
     */
    private static final AggregateExpr CLASS_NAME_EXPR =
        CValue.literal(CorrelationType.class.getName());
}
