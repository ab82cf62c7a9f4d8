package com.melnodor.sb.eventflow;

import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.FailedTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Msg;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecker for the error-output operator (type "erroroutput"). This build has no code
 * generator for it, so the operator is refused with an error that says so, after its port
 * count (one input) is checked.
 */
@TypeChecker("erroroutput")
public class ErrorOutTypechecker extends OpTypechecker {

    @Override
    public TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(1);
        getErrors().error(getLocation(), Msg.format("Operator {0}: error-output operators are not supported in this build",
                ctxt.getName()));
        return null;
    }

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        return FailedTypecheckInfo.orFailed(doTypecheck(ctxt, monitor));
    }
}
