/*
 * Typechecks the union operator, which merges at least one input into one output. Without a schema
 * reference, the result is built from the input schemas and the strict flag. With a reference, the
 * referenced schema is resolved and compared with any declared output schema, and non-strict mode
 * allows inputs that are subsets or supersets of it. All problems go to getErrors(), and a result
 * is always returned.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaMismatchException;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.ir.parameters.UnionParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operators.Messages;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.typecheck.UnionTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.Msg;

import java.util.EnumSet;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker("union")
public class UnionTypechecker extends OpTypechecker {
    @Override
    public UnionTypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        
        final UnionParamsIr params = (UnionParamsIr)ctxt.getOperatorIr().getOpParams();
        // Any number of inputs of one or more is accepted.
        errorIfTrue(ctxt.getInputCount()<1, getLocation(), Msg.format(Messages.getString("UnionGenerator.NoInputsException")));
        requireOutputs(1);
        ValidateRequiredVisitorIr.validate(getErrors(), params);

        final UnionTypecheckInfo myinfo;
        if (params.schemaRef().isEmpty()) {
            // The third argument is true exactly when the operator is not strict.
            myinfo = new UnionTypecheckInfo(params.getStrict(),
                    ctxt.getInputSchemas(),
                    !Loc.unwrap(params.getStrict()),
                    params.getAttrStorageMethod().get(),
                    getErrors());
        }
        else {
            Schema reqSchema = params.schemaRef().resolveSchema(ctxt.getSchemaProvider(), getErrors());
            Schema declaredOutput = ctxt.getOutputSchema(0);
            // When the reference cannot be resolved, the declared output schema is used instead;
            // when both exist they must have the same fields.
            if (declaredOutput != null) {
                if (reqSchema == null)
                    reqSchema = declaredOutput;
                else {
                    if (!declaredOutput.sameFieldsAs(reqSchema)) {
                        // After the mismatch is reported, checking continues with the referenced
                        // schema.
                        getErrors().error(new SchemaMismatchException(
                                params,
                                "Strict schema for union doens't match declared schema on output stream",
                                declaredOutput, reqSchema));
                    }
                }
            }
            // Strict mode leaves the option set empty, so each input must coerce to the required
            // schema without adding or dropping fields.
            final EnumSet<SchemaUtil.CoercionOptions> options = EnumSet.noneOf(SchemaUtil.CoercionOptions.class);
            if (!Loc.unwrap(params.getStrict())) {
                options.add(SchemaUtil.CoercionOptions.SUBSET);
                options.add(SchemaUtil.CoercionOptions.SUPERSET);
            }
            myinfo = new UnionTypecheckInfo(params.getStrict(),
                    ctxt.getInputSchemas(),
                    reqSchema, options,
                    params.getAttrStorageMethod().get(),
                    getErrors());

        }

        return myinfo;
    }

    @Override
    protected TypecheckInfo doTypecheck(final App app, IProgressMonitor monitor) {
        // Delegates using the inherited ctxt.
        return doTypecheck(ctxt, monitor);
    }
}
