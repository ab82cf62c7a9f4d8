package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code LOCK lockset FROM stream ON key, ...}: passes each tuple on once it holds the lock of
 * its key in the lock set (UNLOCK releases it).
 */
public class SSQLLockExpression extends SSQLExpression {

    protected final SSQLStream stream;
    protected final LockSet lockSet;
    protected final List<CExpr> keys = new ArrayList<CExpr>();

    public SSQLLockExpression(SSQLStream stream, LockSet lockSet) throws StreamBaseException {
        this.stream = stream;
        this.lockSet = lockSet;
    }

    public void addKey(CExpr key) {
        keys.add(key);
    }

    /** The operator kind: "lock" here, "unlock" for UNLOCK. */
    protected String getKind() {
        return "lock";
    }

    @Override
    public Schema getOutputSchema() {
        return stream.getSchema();
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        TypecheckErrors errors = new TypecheckErrors();
        lockSet.typecheckAgainstKeySchema(new CExprList(keys.toArray(new CExpr[keys.size()])), errors);
        errors.throwFirstError();
        // No typecheck info class for lock operators exists in this build (requested from part
        // expr), so the statement is reported instead of being built without one.
        throw new TypecheckException(this, Msg.format("{0} operators cannot be built: no typecheck info for {0}",
                getKind().toUpperCase()));
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        stream.setErrorStream(s, l);
    }
}
