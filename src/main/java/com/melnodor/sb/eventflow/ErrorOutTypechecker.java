/*
 * Accepts any single input and, without reading any parameters, builds a TypecheckInfo whose
 * generator is ErrorOutputGenerator and whose data is kept on the heap. No output count is
 * required.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.operators.ErrorOutputGenerator;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.FailedTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecker for the error-output operator (type "erroroutput") of an error output stream: one
 * input, whose tuples are raised as errors to the parent module.
 */
@TypeChecker("erroroutput")
public class ErrorOutTypechecker extends OpTypechecker {

    @Override
    public TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(1);
        // Never null, so orFailed below always gets a real info; input-count errors come only from
        // requireInputs.
        return new TypecheckInfo() {
            @Override
            public OpGenerator createGenerator() {
                return new ErrorOutputGenerator();
            }

            @Override
            public StorageMethod getDataStorageMethod() {
                return StorageMethod.HEAP;
            }
        };
    }

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        return FailedTypecheckInfo.orFailed(doTypecheck(ctxt, monitor));
    }
}
