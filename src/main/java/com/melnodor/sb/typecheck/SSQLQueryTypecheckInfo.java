/*
 * Builds the typecheck information for a StreamSQL query against a table. The shared constructor
 * plans the where clause and ordering with QueryPlanner. It warns when a non-trivial predicate
 * gets a plan score of zero or less, and it fails when no plan exists or when a disk table is not
 * licensed. The public constructors then store either a projection list or group-by expressions
 * with aggregate targets, and isAggregate tells the two apart. The operation string decides
 * modifiesTable, doDelete and createGenerator, which builds a CursorQueryGen for reads and deletes
 * only. setOuterJoin switches getFallbackValues to supply null bindings.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.CursorQueryGen;
import com.melnodor.sb.qt.gen.QueryPlan;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.Evaluator;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.streamsql.SSQLTable;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Warning;
import com.melnodor.sb.util.license.LicenseHolder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SSQLQueryTypecheckInfo extends QueryTypecheckInfoBase
{
    /**
     * Compared against "read", "write" and "delete"; the exact string drives planning, generation
     * and delete behaviour.
     */
    private final String operation;
    private CExprList outputExprs;
    private CExprList groupByExprs;
    private List<TargetedExpr> aggTargets;
    private final QueryPlan plannedQuery;
    private boolean outer = false; // true if this query is the inner side of an outer join

    // shared setup: plans the query and checks the license for disk tables.
    private SSQLQueryTypecheckInfo(Schema outputSchema, String operation,
                                   SSQLTable qt, CExpr where, OrderDefinition orderBy)
        throws TypecheckException
    {
        super(new Schema[]{outputSchema},qt.getTable());
        this.operation = operation;
        // Only the exact string "write" plans with the UPDATE flag; "read" and "delete" plan with
        // NONE.
        boolean update = operation.equals("write");
        if (update && where == null)   // a write without a where clause needs no plan
        {
            // For a write with no where clause, getPlan returns null.
            plannedQuery = null;            
        }

        else
        {
            QueryPlanner.Flag flag = update ? QueryPlanner.Flag.UPDATE : QueryPlanner.Flag.NONE;
            try
            {
                plannedQuery = QueryPlanner.plan(qt.getTable(), where, orderBy, flag, QueryTypecheckInfo.QueryScope.LOCAL_NODE);

                // A predicate that statically equals TRUE, such as a literal true, is exempt even
                // with a low score, since it matches every row anyway.
                if (where != null && plannedQuery.score() <= 0L && ! Evaluator.isStaticallyEqual(where, Boolean.TRUE))
                {
                    // warn about a non-positive plan score for a non-trivial predicate
                    qt.getTable().getOwnerApp().addWarning(Warning.WarningKind.TABLE_PLANNING, where.getLocation(),
                                                           MessageFormat.format("{0} query on {1} is planned using {2}.", operation, qt.getName(), plannedQuery));
                }
            }
            catch (QueryPlanner.NoQueryPlanException e)
            {
                // The message names the ordering only when orderBy is present, e.g. "No plan
                // available for where clause and ordering constraint."
                throw new TypecheckException(where, Msg.format("No plan available for where clause{0}.", (orderBy != null ? " and ordering constraint" : "")), e);
            }
        }

        // The license check runs after planning, so a planning failure is reported before a
        // license failure.
        if (qt.getTable().getStorageMethod() == StorageMethod.DISK
        && ! LicenseHolder.allowFeature("disk query tables"))
            throw new TypecheckException(qt, "Can't use Disk Query Tables with this license");
    }

    /** Creates typecheckinfo for a non-aggregate query.
     * @param outputExprs the projection list of the query
     */
    public SSQLQueryTypecheckInfo(Schema outputSchema, String operation,
                           SSQLTable qt, CExprList outputExprs, CExpr where, OrderDefinition orderBy)
        throws TypecheckException
    {
        // aggTargets stays null here, so isAggregate returns false for this form.
        this(outputSchema, operation, qt, where, orderBy);
        this.outputExprs = outputExprs;
    }

    public SSQLQueryTypecheckInfo(Schema outputSchema, String operation,
                                  SSQLTable qt, List<TargetedExpr> aggTargets,
                                  CExpr where, CExprList groupByExprs, OrderDefinition orderBy)
        throws TypecheckException
    {
        // outputExprs stays null in the aggregate form; callers read groupByExprs and aggTargets
        // instead.
        this(outputSchema, operation, qt, where, orderBy);
        this.groupByExprs = groupByExprs;
        this.aggTargets = aggTargets;
    }

    @Override
    public void rewriteThis(TupleHandle from, TupleHandle to, Map<String, String> fieldNameMap)
        throws ExprException
    {
        // Each stored expression set is replaced by its rewritten copy, and null fields are
        // skipped, so either constructor form works.
        super.rewriteThis(from, to, fieldNameMap);
        if (outputExprs != null)
            outputExprs = outputExprs.rewrite(from, to, fieldNameMap);
        if (groupByExprs != null)
            groupByExprs = groupByExprs.rewrite(from, to, fieldNameMap);
        if (aggTargets != null) {
            // Builds a new list rather than changing the existing one, so the caller's aggTargets
            // list is left untouched.
            ArrayList<TargetedExpr> newAggTargets = new ArrayList<TargetedExpr>();
            for (TargetedExpr agg: aggTargets) {
                newAggTargets.add(agg.rewrite(from, to, fieldNameMap));
            }
            aggTargets = newAggTargets;
        }
    }

    @Override
    public boolean modifiesTable()
    {
        // Any operation other than exactly "read", including "write" and "delete", counts as
        // modifying the table.
        return ! "read".equals(operation);
    }

    @Override
    public CExprList getOutputExprs()
    {
        return outputExprs;
    }

    @Override
    public List<TargetedExpr> getAggTargets()
    {
        return aggTargets;
    }

    @Override
    public CExprList getGroupByExprs()
    {
        return groupByExprs;
    }

    @Override
    public QueryPlan getPlan()
    {
        return plannedQuery;
    }

    /**
     * Indicate that this operation corresponds to an outer join.
     */
    public void setOuterJoin (boolean outer)
    {
        this.outer = outer;
    }

    @Override
    public void setLimit(CExpr limit)
    {
        // The assertion is checked only when assertions are enabled; otherwise any operation
        // reaches super.setLimit.
        assert operation.equals("read") || operation.equals("delete");
        super.setLimit(limit);
    }

    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException
    {
        throw new NoSQLRepException("Tried to convert an operator that was created from StreamSQL");
    }    

    @Override
    public OpGenerator createGenerator()
    {
        // only read and delete operations can be generated
        if (operation.equals("read") || operation.equals("delete"))
        {
            // Writes fall through to the exception, so callers must not request a generator for
            // "write".
            return new CursorQueryGen(this);
        }
        else
            throw new RuntimeException(Msg.format("Unsupported operation {0}", operation));
    }

    @Override
    public Schema getOutputSchema()
    {
        return getOutputSchema(0);
    }

    @Override
    public boolean isAggregate()
    {
        // Set only by the aggregate constructor, so it distinguishes the two query forms.
        return aggTargets != null;
    }

    @Override
    public boolean doDelete()
    {
        // The comparison ignores case here, so "DELETE" also counts, unlike the exact checks
        // elsewhere.
        return "delete".equalsIgnoreCase(operation);
    }

    @Override
    public NamedSimpleExprBindings getFallbackValues()
    {
        // True only after setOuterJoin(true); by default no fallback bindings are produced.
        if (outer)
            // return null values for no-match case of outer join. only for outer Cursor Queries.
            return new NamedSimpleExprBindings(QueryTypecheckInfo.createNoMatchNulls(qt));
        else
        {
            return null;
        }
    }

    @Override
    public String getExplanation()
    {
        // Returns the text form of the plan chosen in the constructor.
        return plannedQuery.toString();
    }

    @Override
    public StorageMethod getDataStorageMethod()
    {
        return StorageMethod.HEAP;
    }

}
