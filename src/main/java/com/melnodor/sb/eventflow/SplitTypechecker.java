/*
 * Typechecks the split operator, which sends its single input to a configurable number of outputs
 * that all share the input schema. The output count parameter is parsed as an integer, and a parse
 * failure or a negative value is reported in getErrors(). Every output is then given the schema of
 * input 0. The App overload just delegates to the context overload using the inherited ctxt.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.ir.parameters.SplitParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.Messages;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.SplitTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecker for split operator.
 * 
 */
@TypeChecker("split")
public class SplitTypechecker extends OpTypechecker {
    @Override
    public SplitTypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {

        // Reports an explicit wrong-input-count message in addition to the generic requireInputs
        // check.
        errorIfTrue(ctxt.getInputCount() != 1,
                    getLocation(),
                    Msg.format(Messages.getString("SplitGenerator.WrongInputCountException")));
        requireInputs(1);
        
        final SplitParamsIr params = (SplitParamsIr)ctxt.getOperatorIr().getOpParams();
        
        ValidateRequiredVisitorIr.validate(getErrors(), params);


        // Stays 0 when parsing fails, so no output schemas are produced in that case.
        int outputCount = 0;
        try {
            outputCount = ExprUtil.parseInt(params.getOutputCount());
            errorIfTrue(outputCount < 0,
                        params.getOutputCount(),
                        Msg.format(Messages.getString("SplitGenerator.NonPositiveOutputCountException"))); 
        } catch (NumberFormatException e) {
            // A non-numeric count such as "abc" lands here and is reported against the parameter's
            // location.
            getErrors().error(params.getOutputCount(),
                              Msg.format(Messages.getString("SplitGenerator.NonIntegerOutputCountException"),
                                         params.getOutputCount()));
        } catch (TypecheckException e) {
            getErrors().error(e);
        }
        
        // The count is used as-is, so a negative value reaches requireOutputs after its error was
        // already reported.
        requireOutputs(outputCount);
        
        List<Schema> schemas = new ArrayList<Schema>();
        
        // With no input there is no schema to copy, so the list stays empty; for a count of 3 it
        // gets three entries, each the input-0 schema.
        if(ctxt.getInputCount() > 0) {
            for(int i=0; i<outputCount; i++)
                schemas.add(ctxt.getInputSchema(INPUT(0)));
        }
        
        SplitTypecheckInfo info = new SplitTypecheckInfo();
        info.setOutputSchemas(schemas);
        return info;
    }

    @Override
    protected TypecheckInfo doTypecheck(final App app, IProgressMonitor monitor) {
        return doTypecheck(ctxt, monitor);
    }
}
