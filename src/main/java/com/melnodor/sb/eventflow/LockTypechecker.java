/*
 * Looks up the lockset data reference and reads the key expressions key.0, key.1, ... in order up
 * to the first missing or blank one. When the lock set has a key schema, the keys are checked
 * against it. A key that fails to parse is stored as null so later keys keep their positions, and
 * any error, including a TypecheckException from the lookup, returns null.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Data;
import com.melnodor.sb.runtime.LockSet;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.typecheck.FailedTypecheckInfo;
import com.melnodor.sb.typecheck.LockTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecker for the lock operator: one input, one output with the input's schema; its data
 * reference "lockset" names the lock set, key.0, key.1, ... are the key expressions over the input, which
 * must fit the lock set's key schema. Each tuple passes once it holds the lock of its key.
 */
@TypeChecker("lock")
public class LockTypechecker extends OpTypechecker {

    /** The id of the operator's data reference to its lock set. */
    public static final String LOCKSET = "lockset";
    public static final String KEY_PREFIX = "key.";

    /** Whether this operator releases the key's lock instead of taking it. */
    protected boolean isUnlock() {
        // Passed to LockTypecheckInfo as its unlock flag, and here it is always false.
        return false;
    }

    @Override
    public TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(1);
        requireOutputs(1);
        if (ctxt.getInputCount() != 1)
            return null;
        try {
            Data data = ctxt.getRequiredData(LOCKSET);
            if (!errorIfTrue(!(data instanceof LockSet), getLocation(),
                    Msg.format("{0} is not a lock set", Util.quote(data.getName()))))
                return null;
            ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0), "input");
            CExprList keys = new CExprList();
            for (int i = 0;; i++) {
                // Read through IntervalParams.get, so a blank key.1 ends the list and any key.2
                // after it is ignored.
                LocatedString text = IntervalParams.get(ctxt, KEY_PREFIX + i);
                if (text == null)
                    break;
                CExpr key = null;
                try {
                    key = exprCtxt.parse(text);
                } catch (ExprException e) {
                    getErrors().error(e);
                }
                keys.add(key);
            }
            // With no key schema, the keys are not compared against anything here.
            if (((LockSet) data).getKeySchema() != null)
                ((LockSet) data).typecheckAgainstKeySchema(keys, getErrors());
            // Checked after all keys and the schema comparison, so every key error is reported
            // together.
            if (!getErrors().isEmpty())
                return null;
            return new LockTypecheckInfo(ctxt.getInputSchema(INPUT(0)), (LockSet) data, keys, isUnlock());
        } catch (TypecheckException e) {
            getErrors().error(e);
        }
        return null;
    }

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        return FailedTypecheckInfo.orFailed(doTypecheck(ctxt, monitor));
    }
}
