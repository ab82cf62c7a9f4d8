/*
 * Typechecks a JDBC operator. It validates the parameters and resolves the data source name from
 * the required "jdbctable" shared data. It then checks the query timeout and builds an evaluator
 * that computes the result-set schema. When the stored target list needs it, the legacy parameters
 * are upgraded into a target list, which is then parsed against its goal schema. Everything is
 * packaged into a JDBCTypecheckInfo. Most failures are recorded in getErrors() and typechecking
 * goes on with null or empty values, while the public static upgradeTargetList reports its
 * collected errors through throwFirstError.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.PreRugglesLegacyJDBCTargetListBuilder;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.parameters.JdbcParamsIr;
import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.jdbc.EvaluatorFactory;
import com.melnodor.sb.jdbc.activevoice.Evaluator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppJDBCTable;
import com.melnodor.sb.runtime.ParamMap;
import com.melnodor.sb.typecheck.JDBCTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Typecheck the StreamBase JDBC operator.
 */
@TypeChecker("jdbc")
public class JDBCTypechecker extends OpTypechecker
{

    @Override
    public JDBCTypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor)
    {
        JdbcParamsIr params = (JdbcParamsIr) ctxt.getOperatorIr().getOpParams();
        ValidateRequiredVisitorIr.validate(getErrors(), params); //check for bad / missing param values

        // Stays null when the "jdbctable" shared data is missing; the evaluator is then built with
        // a null data source.
        String dataSourceName = null;
        try {
            dataSourceName = ((AppJDBCTable) ctxt.getRequiredData("jdbctable")).getJDBCConnectionName();
        } catch (TypecheckException e) {
            getErrors().error(getLocation(), "Could not find either jdbc data-source");
        }
        // Stored on the params because the evaluator factory call below reads the name back
        // through getDataSourceName.
        params.setDataSourceName(dataSourceName);
        
        LocatedString queryTimeoutMs = params.getQueryTimeoutMs();
        // An empty timeout skips the check entirely. "-5" parses and is reported as negative,
        // while "abc" throws NumberFormatException and is reported as invalid.
        if( !Util.isEmpty(queryTimeoutMs) ) {
            try {
                int queryTimeout = Integer.parseInt(queryTimeoutMs.getString());
                errorIfTrue(queryTimeout < 0, queryTimeoutMs,
                        "Negative query timeout specified: {0}", queryTimeoutMs);
            } catch (NumberFormatException nfex) {
                getErrors().error(queryTimeoutMs,
                        "Invalid query timeout specified: "+queryTimeoutMs);
                queryTimeoutMs = LocatedString.wrap("0", queryTimeoutMs.getLocation());
            }
        }

        Msg.debug("jdbc operator: read parameters sql {0}, data-source {1}, resultSet {2}", params.getSql(), dataSourceName, params.getResultSetSpecification());
        Msg.debug("schema: {0}",params.getResultSetSchemaRef());

        SubMonitor progress = SubMonitor.convert(monitor,100);
        progress.subTask(Msg.format("{0} (JDBC:{1})", ctxt.getName().getString(), dataSourceName));

        // This single context for input port 0, named "input", is shared by the evaluator's schema
        // typecheck and the final JDBCTypecheckInfo.
        ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0), "input");

        /* Create an evaluator appropriate for the SQL we're executing.
         * The evaluator computes the result schema. */
        Evaluator evaluator = null;
        Schema resultSetSchema = null;
        try {
            // A data source is looked up in the typecheck environment only when a name was
            // resolved above.
            evaluator = EvaluatorFactory.makeEvaluator(params, params.getDataSourceName() == null ? null : ctxt.getTypecheckEnv().getDataSource(params.getDataSourceName()), ctxt.getSchemaProvider());
            resultSetSchema = getResultSetSchema(params, exprCtxt, evaluator);
            // The upgrade converts legacy expressions against the result-set schema, so it must
            // run after getResultSetSchema.
            if (params.doesTargetListNeedUpgrade(params.getTargetList())) {
                upgradeTargetList(params, resultSetSchema, getErrors());
            }
        } catch(TypecheckException e) {
            // If the factory or the upgrade fails, evaluator or resultSetSchema can remain null,
            // and they are passed on to the typecheck info that way.
            getErrors().error(e);
        }

        // When no evaluator was built, the "table" field section is left in place.
        if (evaluator != null && !evaluator.isSelect()) {
            // Non-select statements have no table field section
            params.getTargetList().removeFieldSection("table");
        }

        // The goal schema is resolved through the schema provider, and target-list parse problems
        // are added to the same error list.
        Schema goalSchema = params.getTargetList().goalSchema().getSchema(ctxt.getSchemaProvider());
        TargetList targetList = TargetList.parse(params.getTargetList(), goalSchema, getErrors());

        JDBCTypecheckInfo jdbcInfo = JDBCTypecheckInfo.createTypecheckInfo( 
                evaluator, resultSetSchema, targetList, exprCtxt, Loc.unwrap(params.getSendNullOutput()), getErrors());

        return(jdbcInfo);
    }

    /**
     * Upgrades the specified JdbcParamsIr to have a target-list by converting
     * its legacy params. */
    public static void upgradeTargetList(JdbcParamsIr params, Schema resultSetSchema) throws TypecheckException{
        // Errors go into a fresh list rather than a typecheck's list, so a caller outside
        // doTypecheck receives them as a TypecheckException.
        TypecheckErrors errors = new TypecheckErrors();
        upgradeTargetList(params, resultSetSchema, errors);
        errors.throwFirstError();
    }

    /**
     * Reads delta-mode (default false), delta-input-prefix and expression-name/expression pairs
     * from the legacy params. These and the result-set schema feed the legacy target-list builder,
     * which fills the stored target list.
     */
    private static void upgradeTargetList(JdbcParamsIr params, Schema resultSetSchema, TypecheckErrors errors){
        Map<String, LocatedString> legacyParams = params.getLegacyParams();
        XmlVisitorIr.In in = new XmlVisitorIr.In(legacyParams, params);
        AttrBool deltaMode = new AttrBool(new Desc<Boolean>("delta-mode",false),in.getLocation());
        AttrString deltaInputPrefix = new AttrString(new Desc<String>("delta-input-prefix"),in.getLocation());
        NamedValueMapIr exprs = new NamedValueMapIr("expression-name","expression-name","expression",params);

        try{
            deltaMode.visit(in);
            deltaInputPrefix.visit(in);
            exprs.visit(in);
            ParamMap outputFields = exprs.toParamMap();
            PreRugglesLegacyJDBCTargetListBuilder<RuntimeException> converter = new PreRugglesLegacyJDBCTargetListBuilder<RuntimeException>(
                    deltaMode.getLocated(),
                    deltaInputPrefix.getLocated(),
                    outputFields,
                    resultSetSchema);
            // Problems reported while building the target list are merged into the caller's
            // errors.
            errors.addAll(params.getTargetList().buildTargetList(converter));
        }
        catch(StreamBaseException e){
            errors.error(e);
        }

        // clear the legacy params
        params.getLegacyParams().clear();
    }
    
    /**
     * The App argument is ignored; typechecking always uses the context stored on this
     * typechecker.
     */
    @Override
    protected JDBCTypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        return doTypecheck(this.ctxt, monitor);
    }
    
    /**
     * EXPLICIT requires a non-empty schema reference, QUERY needs no check, and any other value
     * throws a RuntimeException. doTypecheck catches only TypecheckException, so that
     * RuntimeException is not caught there.
     */
    private Schema getResultSetSchema(JdbcParamsIr params, ExprContext exprCtxt, Evaluator evaluator) {
        // an explicit result set specification needs a schema
        switch (Loc.unwrap(params.getResultSetSpecification())) {
        case EXPLICIT:
            errorIfTrue(params.getResultSetSchemaRef().isEmpty(), params.getResultSetSpecification(),
                    com.melnodor.sb.operators.Messages.getString("JDBCGenerator.ExplicitSchmaNeedsSchema"));
            break;
        case QUERY:
            break;
        default:
            throw new RuntimeException("Unhandled Result Set Specification"+params.getResultSetSpecification());
        }
        
        try {
            return evaluator.typecheck(exprCtxt);
        } catch (TypecheckException e) {
            // On failure, a schema with no fields is returned so callers always receive a non-null
            // schema.
            getErrors().error(e);
            // return an empty schema
            return new Schema(null, new Schema.Field[0]);
        }
    }

}
