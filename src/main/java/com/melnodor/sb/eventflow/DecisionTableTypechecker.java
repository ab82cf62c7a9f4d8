/*
 * Typechecks a decision-table operator that has one input and one output. It checks that required
 * parameters are present, unwraps each located parameter into a plain value, takes the first input
 * schema as the predicate schema and resolves the action schema. Everything is then copied into a
 * DecisionTableTypecheckInfo through a chain of builder setters that ends with finish(). Problems
 * are reported into the shared error list, and the result is built even when errors were found.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.ir.parameters.DecisionTableParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.DecisionTableTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Msg;

import org.eclipse.core.runtime.IProgressMonitor;

public class DecisionTableTypechecker extends OpTypechecker {

    public static final String TYPE_NAME = "decision-table";

    @Override
    protected TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(1);
        requireOutputs(1);

        final DecisionTableParamsIr params = (DecisionTableParamsIr) ctxt.getOperatorIr().getOpParams();
        // Missing required parameters are reported into getErrors(); this check does not by itself
        // stop the reads below.
        ValidateRequiredVisitorIr.validate(getErrors(), params);

        final Schema[] inputSchemas = getInputSchemas();

        // The boolean values unbox, so a null located value throws NullPointerException here
        // instead of being reported as an error.
        boolean loadFromAMS = params.isLoadFromAMS().getLocated().getValue();
        boolean useADS = params.isUseADS().getLocated().getValue();
        // String values, including the port number, are passed on as text; nothing here parses or
        // checks their format.
        String adsRequiredOnStartup = params.getAdsRequiredOnStartup().getLocated().getValue();
        String decisionTableFile = params.getDecisionTableFile().getLocated().getValue();
        String domainModelFile = params.getDomainModelFile().getLocated().getValue();
        String amsServerHostName = params.getAMSServerHostName().getLocated().getValue();
        String amsServerPortNumber = params.getAMSServerPortNumber().getLocated().getValue();
        boolean amsServerSecure = params.isAMSServerSecure().getLocated().getValue();
        String amsServerUsername = params.getAMSServerUsername().getLocated().getValue();
        String amsServerPassword = params.getAMSServerPassword().getLocated().getValue();
        String amsProjectName = params.getAMSProjectName().getLocated().getValue();
        String amsDecisionTablePath = params.getAMSDecisionTablePath().getLocated().getValue();
        String amsDecisionTableVersion = params.getAMSDecisionTableVersion().getLocated().getValue();
        boolean emitNonMatchingTuples = params.isEmitNonMatchingTuples().getLocated().getValue();
        boolean excludeRuleFromOutputTuple = params.isExcludeRuleFromOutputTuple().getLocated().getValue();

        // The log level is copied as an Operator.LogLevel value, with no conversion.
        Operator.LogLevel logLevel = params.logLevel().getLocated().getValue();

        // Index 0 exists once requireInputs(1) has passed; the input schema is used as the
        // predicate schema without change.
        Schema predicateSchema = inputSchemas[0];

        // Resolution problems go into the error list. As the next check shows, the result can be
        // null.
        Schema actionSchema =
                params.actionSchema()
                        .resolveSchema(ctxt.getSchemaProvider(), this.getErrors());

        // A null action schema and one with no fields get the same error at the operator's
        // location. A null schema is still passed to the builder.
        errorIfTrue(actionSchema == null || actionSchema.fields().isEmpty(), getLocation(),
                Msg.format("Action Schema cannot be empty."), params);

        // The builder is created with the same context and error list. finish() produces the
        // TypecheckInfo after all fields and the new expression context have been set.
        return DecisionTableTypecheckInfo
                .createDecisionTableTypecheckInfo(ctxt, this.getErrors())
                .setActionSchema(actionSchema)
                .setPredicateSchema(predicateSchema)

                .setLoadFromAMS(loadFromAMS)
                .setUseADS(useADS)
                .setAdsRequiredOnStartup(adsRequiredOnStartup)
                .setDecisionTableFile(decisionTableFile)
                .setDomainModelFile(domainModelFile)
                .setAMSServerHostName(amsServerHostName)
                .setAMSServerPortNumber(amsServerPortNumber)
                .setAMSServerSecure(amsServerSecure)
                .setAMSServerUsername(amsServerUsername)
                .setAMSServerPassword(amsServerPassword)
                .setAMSProjectName(amsProjectName)
                .setAMSDecisionTablePath(amsDecisionTablePath)
                .setAMSDecisionTableVersion(amsDecisionTableVersion)

                .setEmitNonMatchingTuples(emitNonMatchingTuples)
                .setExcludeRuleFromOutputTuple(excludeRuleFromOutputTuple)

                .setLogLevel(logLevel)

                .setExprContext(ctxt.newExprContext())
                .setMonitor(monitor)
                .finish();
    }

    /**
     * Unlike the bsort checker, this overload does not set the owner app on the context before
     * delegating.
     */
    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        return doTypecheck(this.ctxt, monitor);
    }
}
