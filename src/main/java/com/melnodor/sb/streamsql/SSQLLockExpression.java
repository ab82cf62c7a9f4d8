/*
 * Builds a lock operator over an input stream: keys added with addKey are checked against the lock
 * set's key schema, then one operator of the kind getKind returns is created from the input to the
 * output. Tuples keep their input schema. A subclass returning "unlock" from getKind also sets the
 * unlock flag of the type check information.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.LockTypecheckInfo;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * {@code LOCK lockset FROM stream ON key, ...}: passes each tuple on once it holds the lock of
 * its key in the lock set (UNLOCK releases it).
 */
public class SSQLLockExpression extends SSQLExpression {

    protected final SSQLStream stream;
    protected final LockSet lockSet;
    /**
     * Keys in the order addKey was called; that order is what the key schema check sees.
     */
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
        CExprList keyList = new CExprList(keys.toArray(new CExpr[keys.size()]));
        lockSet.typecheckAgainstKeySchema(keyList, errors);
        // Only the first key error is thrown, before the input stream is fetched or any operator
        // is made.
        errors.throwFirstError();
        Stream input = stream.getStream(app);
        createOperator(app, getKind(),
                new LockTypecheckInfo(input.getSchema(), lockSet, keyList, "unlock".equals(getKind())),
                input, output);
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        stream.setErrorStream(s, l);
    }
}
