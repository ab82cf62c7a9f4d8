/*
 * Supplies the write kind and the update expressions to the shared insert handling: with no ON
 * DUPLICATE clause the operation is a plain insert with no update expressions; once
 * onDuplicateUpdate has accepted a set list, the operation becomes update-or-insert and the list
 * is turned into bindings against the table.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.typecheck.WriteQueryTypecheckInfo;

import java.util.List;

/**
 * INSERT INTO table [(columns)] select [ON DUPLICATE KEY UPDATE field = value, ...]. Without the
 * ON DUPLICATE clause a row whose key is already in the table is not written.
 */
public class SSQLInsertStatement extends SSQLAbstractInsertStatement {

    private List<TargetedSimpleExpr> updateList;

    public SSQLInsertStatement(AST ast, SSQLTable table, List<String> columns, SSQLAbstractSelect input,
            List<TargetedExpr> target, ExprContext returningCtxt) throws SSQLException, ExprException {
        super(ast, table, columns, input, target, returningCtxt);
    }

    /** ON DUPLICATE KEY UPDATE: the fields to change when the key is already in the table. */
    public void onDuplicateUpdate(List<TargetedSimpleExpr> setList) throws SSQLException {
        // The set list is checked against the table before it is kept, so a rejected list leaves
        // the statement a plain insert.
        SSQLUpdateSetList.checkSetList(table, setList);
        this.updateList = setList;
    }

    @Override
    protected WriteQueryTypecheckInfo.WriteOperation getOperation() {
        return updateList == null ? WriteQueryTypecheckInfo.WriteOperation.INSERT
                                  : WriteQueryTypecheckInfo.WriteOperation.UPDATE_INSERT;
    }

    @Override
    protected NamedSimpleExprBindings getUpdate() {
        return updateList == null ? null : SSQLUpdateSetList.getUpdateExpressions(table.getTable(), updateList);
    }
}
