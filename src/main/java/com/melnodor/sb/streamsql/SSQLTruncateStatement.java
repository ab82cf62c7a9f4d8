/*
 * Turns a TRUNCATE statement into typecheck information by taking the target list it is given and
 * pairing it with the table for a truncate operator.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetListUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.typecheck.TruncateQueryTypecheckInfo;

import java.util.List;

/** TRUNCATE table USING stream: each tuple on the stream empties the table. */
public class SSQLTruncateStatement extends SSQLTableModifyStatement {

    public SSQLTruncateStatement(SSQLTable table, SSQLStream stream, ExprContext returningCtxt) {
        super(table, stream, returningCtxt);
    }

    @Override
    protected QueryTypecheckInfo getTypecheckInfo(List<TargetedExpr> target) throws TypecheckException {
        // The operator gets exactly one output schema, built from the targets, and the same
        // targets serve as its output expressions.
        return new TruncateQueryTypecheckInfo(new Schema[] { TargetListUtil.toSchemaForSSQL(target) },
                table.getTable(), new CExprList(target));
    }
}
