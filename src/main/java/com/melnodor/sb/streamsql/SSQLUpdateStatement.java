/*
 * Turns an UPDATE statement into typecheck information. The constructor checks the SET list
 * against the table before storing it. getTypecheckInfo first plans a general write from the WHERE
 * clause, and only when the planner picks a primary-key equality plan does it build a keyed update
 * instead, reusing that plan's key expressions and leftover predicate.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetListUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.SSQLQueryTypecheckInfo;
import com.melnodor.sb.typecheck.WriteQueryTypecheckInfo;

import java.util.List;

/**
 * UPDATE table USING stream SET field = value, ... WHERE condition. When the condition fixes the
 * primary key, each tuple updates that row if it meets the rest of the condition (a keyed write);
 * otherwise the write is planned from the condition.
 */
public class SSQLUpdateStatement extends SSQLTableModifyStatement {

    private final List<TargetedSimpleExpr> setList;
    private final CExpr where;

    public SSQLUpdateStatement(SSQLTable table, SSQLStream stream, ExprContext ctxt,
            List<TargetedSimpleExpr> setList, CExpr where) throws SSQLException {
        super(table, stream, ctxt);
        // The check runs before any field is stored, so a bad SET list makes construction fail.
        SSQLUpdateSetList.checkSetList(table, setList);
        this.setList = setList;
        this.where = where;
    }

    @Override
    protected QueryTypecheckInfo getTypecheckInfo(List<TargetedExpr> target) throws TypecheckException {
        SSQLQueryTypecheckInfo planned = new SSQLQueryTypecheckInfo(TargetListUtil.toSchemaForSSQL(target),
                "write", table, new CExprList(target), where, OrderDefinition.NONE);
        // A primary-key equality plan means the WHERE clause fixes one row by its key, so a direct
        // keyed write replaces the general plan.
        if (planned.getPlan() instanceof QueryPlanner.PrimaryEqualityPlan) {
            QueryPlanner.PrimaryEqualityPlan plan = (QueryPlanner.PrimaryEqualityPlan) planned.getPlan();
            // The key expressions come from the plan, and the SET list is converted into the
            // table's per-field update expressions.
            return new WriteQueryTypecheckInfo(WriteQueryTypecheckInfo.WriteOperation.UPDATE_NO_MATCH,
                    table.getTable(), plan.getKeyExprs(), target, null,
                    SSQLUpdateSetList.getUpdateExpressions(table.getTable(), setList), null)
                // the rest of the condition, as for a DELETE, decides whether the row found is updated
                .withCondition(plan.getRemainingPredicate());
        }
        // Any other plan is returned exactly as the planner produced it.
        return planned;
    }
}
