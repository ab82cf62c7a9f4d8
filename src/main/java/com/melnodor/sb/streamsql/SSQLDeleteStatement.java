/*
 * Builds the type check information for a delete: the target list becomes both the output schema
 * and the expression list, alongside the table, the WHERE condition and the ORDER BY, with a limit
 * only when one was given. The table, the stream and the condition context are handed to the base
 * class at construction.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetListUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.SSQLQueryTypecheckInfo;

import java.util.List;

/** DELETE FROM table USING stream WHERE condition [ORDER BY ...] [LIMIT n]. */
public class SSQLDeleteStatement extends SSQLTableModifyStatement {

    private final CExpr where;
    private final OrderDefinition orderBy;
    private final CExpr limit;

    public SSQLDeleteStatement(SSQLTable table, SSQLStream stream, ExprContext whereCtxt, CExpr where,
            OrderDefinition orderBy, CExpr limit) {
        super(table, stream, whereCtxt);
        this.where = where;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    @Override
    protected QueryTypecheckInfo getTypecheckInfo(List<TargetedExpr> target) throws TypecheckException {
        SSQLQueryTypecheckInfo ti = new SSQLQueryTypecheckInfo(TargetListUtil.toSchemaForSSQL(target), "delete", table,
                new CExprList(target), where, orderBy);
        // The limit is set only when LIMIT was written; otherwise the info keeps its own default.
        if (limit != null) {
            ti.setLimit(limit);
        }
        return ti;
    }
}
