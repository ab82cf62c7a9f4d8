/*
 * Typechecks the AMS connector operator, which needs exactly one input and two outputs. The
 * required-parameter check runs first. Then each parameter (startup loading, server host, port,
 * security flag, credentials, project, artifact path and version, downstream status reporting and
 * log level) is read from its located value. All of them go to a builder on TibcoAMSTypecheckInfo
 * together with a new expression context and the progress monitor, and finish() produces the
 * result. The App overload delegates to the context overload.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.ir.parameters.TibcoAMSParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.TibcoAMSTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;

import org.eclipse.core.runtime.IProgressMonitor;

public class TibcoAMSTypechecker extends OpTypechecker {

    /**
     * Public name constant for this operator type.
     */
    public static final String TYPE_NAME = "tibco-ams";

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {

        requireInputs(1);
        // Exactly two output ports are required.
        requireOutputs(2);

        final TibcoAMSParamsIr params = (TibcoAMSParamsIr)ctxt.getOperatorIr().getOpParams();
        // Reports missing required parameters before their values are read below.
        ValidateRequiredVisitorIr.validate(getErrors(), params);

        final boolean loadAtStartup = params.isLoadAtStartup().getLocated().getValue();
        final String amsServerHostName = params.getAMSServerHostName().getLocated().getValue();
        final String amsServerPortNumber = params.getAMSServerPortNumber().getLocated().getValue();
        final boolean amsServerSecure = params.isAMSServerSecure().getLocated().getValue();
        final String amsServerUsername = params.getAMSServerUsername().getLocated().getValue();
        final String amsServerPassword = params.getAMSServerPassword().getLocated().getValue();
        final String amsProjectName = params.getAMSProjectName().getLocated().getValue();
        final String amsArtifactPath = params.getAMSArtifactPath().getLocated().getValue();
        final String amsArtifactVersion = params.getAMSArtifactVersion().getLocated().getValue();
        final boolean reportDownstreamStatus = params.isReportDownstreamStatus().getLocated().getValue();
        final Operator.LogLevel logLevel = params.logLevel().getLocated().getValue();

        // The builder also gets ctxt and the error collector, so the checks it makes in finish()
        // report into the same errors.
        return TibcoAMSTypecheckInfo
            .createTibcoAMSTypecheckInfo(ctxt, getErrors())
            .setLoadAtStartup(loadAtStartup)
            .setAMSServerHostName(amsServerHostName)
            .setAMSServerPortNumber(amsServerPortNumber)
            .setAMSServerSecure(amsServerSecure)
            .setAMSServerUsername(amsServerUsername)
            .setAMSServerPassword(amsServerPassword)
            .setAMSProjectName(amsProjectName)
            .setAMSArtifactPath(amsArtifactPath)
            .setAMSArtifactVersion(amsArtifactVersion)
            .setReportDownstreamStatus(reportDownstreamStatus)
            .setLogLevel(logLevel)
            .setExprContext(ctxt.newExprContext())
            .setMonitor(monitor)
            .finish();
    }

    @Override
    protected TypecheckInfo doTypecheck(final App app, IProgressMonitor monitor) {
        return doTypecheck(ctxt, monitor);
    }
}
