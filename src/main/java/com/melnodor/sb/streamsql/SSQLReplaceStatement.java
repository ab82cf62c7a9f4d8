/*
 * Builds a REPLACE INTO statement by reusing the shared insert construction unchanged and choosing
 * a different write operation.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.typecheck.WriteQueryTypecheckInfo;

import java.util.List;

/** REPLACE INTO table [(columns)] select: writes each row, replacing a row with the same key. */
public class SSQLReplaceStatement extends SSQLAbstractInsertStatement {

    public SSQLReplaceStatement(AST ast, SSQLTable table, List<String> columns, SSQLAbstractSelect input,
            List<TargetedExpr> target, ExprContext returningCtxt) throws SSQLException, ExprException {
        super(ast, table, columns, input, target, returningCtxt);
    }

    @Override
    protected WriteQueryTypecheckInfo.WriteOperation getOperation() {
        // INSERT_FORCE is passed where a plain insert passes its own operation; this value is the
        // only difference from a plain insert.
        return WriteQueryTypecheckInfo.WriteOperation.INSERT_FORCE;
    }
}
