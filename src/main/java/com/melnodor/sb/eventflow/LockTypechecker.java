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
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecker for the lock operator: one input, one output with the input's schema; parameter
 * lockset names the lock set, key.0, key.1, ... are the key expressions over the input, which
 * must fit the lock set's key schema. The operator itself has no code generator in this build,
 * so a well-formed lock operator is still refused with an error saying so.
 */
@TypeChecker("lock")
public class LockTypechecker extends OpTypechecker {

    public static final String LOCKSET = "lockset";
    public static final String KEY_PREFIX = "key.";

    /** "lock" or "unlock", for messages. */
    protected String getKind() {
        return "lock";
    }

    @Override
    public TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(1);
        requireOutputs(1);
        LocatedString name = IntervalParams.require(ctxt, getErrors(), getLocation(), LOCKSET);
        if (name != null && ctxt.getInputCount() == 1) {
            try {
                Data data = ctxt.getRequiredData(name.getString());
                if (errorIfTrue(!(data instanceof LockSet), name, Msg.format("{0} is not a lock set", Util.quote(name)))) {
                    ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0), "input");
                    CExprList keys = new CExprList();
                    for (int i = 0;; i++) {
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
                    ((LockSet) data).typecheckAgainstKeySchema(keys, getErrors());
                }
            } catch (TypecheckException e) {
                getErrors().error(e);
            }
        }
        getErrors().error(getLocation(), Msg.format("Operator {0}: {1} operators are not supported in this build",
                ctxt.getName(), getKind()));
        return null;
    }

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        return FailedTypecheckInfo.orFailed(doTypecheck(ctxt, monitor));
    }
}
