package com.melnodor.sb.expr.functions;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.CustomFunctionResolver;
import com.melnodor.sb.codegen.JaninoUtil;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CIntValue;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.op.CFunctionOp;
import com.melnodor.sb.expr.op.CallJavaAliasedOp;
import com.melnodor.sb.expr.op.InstanceNamedCFunction;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.PredicateInspector;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.runtime.TableSchema;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * Exposes a simplified query planner as the function _find_equality_indexes.
 * This consists of DNF normalization and a check of each term against the
 * given indexes, using hash equality splitting.
 * 
 * The function looks like this:<br>
 * 
 *  _find_equality_indexes("predicate string",
 *                         &lt;a tuple instance with the appropriate schema&gt;,
 *                         &lt;an index definition set&gt;)<br>
 * 
 * An index definition should look like this: [ ["a", "b"], ["c", "d", "e"]...]
 * 
 * It returns a list:<br>
 *  
 *    [ { index: &lt;the index, represented as a list of field names&gt;,
 *        compare: &lt;a list of all the field expressions that should be equal to a key
 *                  in the index&gt;,
 *        remaining: &lt;the remaining predicate after the index is satisfied&gt;} ] 
 *
 * The list has one entry per DNF term, using the first index that can be planned
 * for that term.  If any term cannot use an index, the result is a single entry
 * with no index, no compare list and the original predicate as remaining.
 */
public class QueryPlanFunction {
  /** Name of the function */
  public static final String NAME = "_find_equality_indexes";
  /**
   * Field order matters: findEqualityIndexes writes index, compare and remaining by position 0, 1
   * and 2.
   */
  private final static Schema RESULT_SCHEMA = new Schema(null,
    new Schema.Field("index", CompleteDataType.forList(CompleteDataType.forString())),
    new Schema.Field("compare", CompleteDataType.forList(CompleteDataType.forString())),
    new Schema.Field("remaining", CompleteDataType.forString())
  );
  /**
   * Return type of the function.  The value of an index type is represented
   * by a list of field names as strings.
   */
  public final static CompleteDataType RESULT_TYPE = 
    CompleteDataType.forList(CompleteDataType.forTuple(RESULT_SCHEMA));
  /**
   * An index set is a list of field-name lists, for example [["a", "b"], ["c"]], giving one hash
   * index per inner list.
   */
  public final static CompleteDataType INDEX_TYPE =
    CompleteDataType.forList(CompleteDataType.forList(CompleteDataType.forString()));

  /**
   * Representation of a single planned term of the expression: the index used,
   * the expressions compared against its key fields, and the remaining
   * predicate.  When no index could be planned, index and exprs are null.
   */
  public static class Plan {
    public final List<String> index;
    public final List<? extends AggregateExpr> exprs;
    public final AggregateExpr extraExpr;

    public Plan(List<String> index, List<? extends AggregateExpr> exprs,
                AggregateExpr extra) {
      this.index = index;
      this.exprs = exprs;
      this.extraExpr = extra;
    }
  }

  public static class CQueryPlanOp extends CFunctionOp {
    public CQueryPlanOp() {
      super(NAME);
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt,
                                     AggregateExpr[] args) throws ExprException {
      // score accepts only three arguments, so instantiate is never reached with any other count.
      assert args.length == 3;
      return new CQueryPlanExpr(loc, args[0], args[1], args[2]);
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
      // Long.MAX_VALUE rejects the candidate, and 0 is an exact match.
      if (args.length != 3) return Long.MAX_VALUE;
      if (args[0].getType().getDataType() != DataType.STRING) return Long.MAX_VALUE;
      if (args[1].getType().getDataType() != DataType.TUPLE) return Long.MAX_VALUE;
      // The index argument must match INDEX_TYPE exactly; no coercion is scored.
      if (!args[2].getType().createCompleteDataType().equals(INDEX_TYPE)) {
        return Long.MAX_VALUE;
      }

      return 0;
    }
  }

  private static class CQueryPlanExpr extends InstanceNamedCFunction {
    protected CQueryPlanExpr(LocatedItem loc, AggregateExpr expr,
                             AggregateExpr type, AggregateExpr indexes) {
      super(NAME, loc.getLocation(), CUtil.toCType(RESULT_TYPE),
            expr, type, indexes);
    }

    @Override
    public CValue calculateImpl(GenerationContext genCtxt) {
      AggregateExpr[] args = new AggregateExpr[4];
      args[0] = getChild(0);
      // Only the schema of the second argument matters to the planner, and it comes from the
      // compile-time type.
      CValue typeTuple = getChild(1).calculate(genCtxt);
      Schema s = typeTuple.getType().createCompleteDataType().getSchema();
      CVarDecl runtimeTypeTuple = new CVarDecl(typeTuple.getType(),
                                               JaninoUtil.makeUniqueVariable("typeTuple"),
                                               genCtxt, typeTuple);
      // A null tuple at runtime is replaced by a tuple of nulls with the same schema, so
      // findEqualityIndexes does not hit its null-tuple error.
      genCtxt = genCtxt.startIf(runtimeTypeTuple.nullExpr());
      runtimeTypeTuple.assignFrom(genCtxt, CTupleExpr.tupleOfNulls(getLocation(), s, genCtxt));
      genCtxt = genCtxt.endIf();
      args[1] = runtimeTypeTuple;
      args[2] = getChild(2);
      // The function takes no limit, so the DNF conversion is unbounded, as with no limit given.
      args[3] = new CIntValue(getLocation(), Integer.MAX_VALUE);
      try {
        CompleteDataType[] dts = new CompleteDataType[] {
            CompleteDataType.forString(),
            getChild(1).getType().createCompleteDataType(),
            getChild(2).getType().createCompleteDataType(),
            CompleteDataType.forInt()
        };
        CallJavaAliasedOp callJavaVersion = new CallJavaAliasedOp(getLocation(),
          QueryPlanFunction.class, "findEqualityIndexes", dts, RESULT_TYPE, false);
        return callJavaVersion
          .instantiate(getLocation(), new ExprContext(new TypecheckEnv()), args)
          .calculate(genCtxt);
      } catch (ExprException e) {
        // calculateImpl cannot throw ExprException, so it is rethrown unchecked.
        throw new RuntimeException(e);
      }
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
        throws ExprException {
      return new CQueryPlanExpr(getLocation(), children.get(0),
          children.get(1), children.get(2));
    }
  }

  /**
   * Performs the query planner check.  Parses the predicate against the
   * schema, converts it to DNF and tries each index on every term.
   */
  public static List<Plan>
  plan(String in, Schema s, List<List<String>> indexes, int limit)
      throws ExprException,
             EvalException,
             TypecheckException,
             StreamBaseException {
    // Field references are bound to this handle, and splitEquality has to be given the same handle
    // to recognize them.
    TupleHandle th = new TupleHandle("QueryPlanList");
    ExprContext ctxt = new ExprContext(TypecheckEnv.createTestTypecheckEnv()); 
    ctxt.addFieldReferences(th, s, "provided schema");
    AggregateExpr expr = ctxt.parse(in);
    // limit is passed to the DNF conversion unchanged.
    List<AggregateExpr> dnf = PredicateInspector.disjunctiveNormalForm(
        expr, EnumSet.of(PredicateInspector.DNFOptions.BREAK_CONTAINS), limit);
    List<Plan> plans = new ArrayList<Plan>();
    for (AggregateExpr term : dnf) {
      PredicateInspector inspector = new PredicateInspector((CExpr)term);
      Plan p = null;
      // i stays equal to the position of the current index in the list because it only advances on
      // failure, and the loop stops at the first success.
      int i = 0;
      for (List<String> index : indexes) {
        try {
          List<LocatedString> locatedIndex = LocUtil.mapWrap(index, Location.NOWHERE);
          TableIndex ind = TableSchema.makeIndex(s, locatedIndex, IndexType.HASH, i, true, ctxt);
          PredicateInspector.EqSplit split = 
            inspector.splitEquality(ind, th,
                                    ind.getKeySchema().getFieldNames());
          // The first index that plans wins, and later indexes are not tried for this term.
          p = new Plan(index, Arrays.asList(split.getFieldValues()),
                       split.getRemainingPredicate());
                                     
          break;
        } catch (QueryPlanner.PlanFailedException e) {
          i++;
        }
      }
      // One unplannable term discards every plan already made. For example, "a == 1 || b == 2"
      // with indexes [["a"]] plans the first term but not the second, so the result is a single
      // entry with the whole parsed predicate as remaining. An empty index list always ends up
      // here for the first term.
      if (p == null) {
        return Arrays.asList(
            new Plan [] { new Plan (null, null, expr) });
      } else {
        plans.add(p);
      }
    }
    // If the DNF has no terms, this list is empty.
    return plans;
  }

  /**
   * CustomFunction version of {@link #plan}.  Converts the plans into tuples
   * of the result schema.
   */
  @CustomFunctionResolver("findEqualityIndexesResolver")
  public static List<Tuple> findEqualityIndexes(String in, Tuple schema,
                                                List<List<String>> indexes,
                                                int limit)
      throws ExprException,
             NullValueException, TupleException, EvalException,
             TypecheckException, StreamBaseException {
    List<Tuple> ret = new ArrayList<Tuple>();
    // Only the tuple's schema is used, and its field values are ignored.
    if (schema == null) {
      throw new EvalException("The tuple to give the schema may not be null");
    }
    List<Plan> plans = plan(in, schema.getSchema(), indexes, limit);
    for (Plan p : plans) {
      Tuple t = RESULT_SCHEMA.createTuple();
      // For the fallback plan, p.index is null, and compare and remaining are only set when
      // present.
      t.setList(0, p.index);
      if (p.exprs != null) {
        List<String> exprs = new ArrayList<String>();
        for (AggregateExpr ex : p.exprs) {
          exprs.add(ex.getStringRep());
        }
        t.setList(1, exprs);
      }
      if (p.extraExpr != null) {
        t.setString(2, p.extraExpr.getStringRep());
      }
      ret.add(t);
    }
    return ret;
  }
}
