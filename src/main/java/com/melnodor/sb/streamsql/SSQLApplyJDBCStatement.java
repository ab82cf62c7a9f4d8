/*
 * Adds a JDBC operator that runs SQL text against a named data source for each tuple of an input
 * stream. The constructor only stores the parsed pieces. modifyApp builds JDBC parameters,
 * typechecks the SQL against the input's fields, and builds a target list if none was given. It
 * then creates a "jdbc" operator from the input stream to an existing output stream, and any
 * typecheck error is reported at the statement's location.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.PreRugglesLegacyJDBCTargetListBuilder;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.ir.parameters.JdbcParamsIr;
import com.melnodor.sb.jdbc.EvaluatorFactory;
import com.melnodor.sb.jdbc.activevoice.Evaluator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.JDBCTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

public class SSQLApplyJDBCStatement extends SSQLStatement {

	private final ModuleDispatchDescriptor mdd;

	private final String dataSourceName;
	private final SSQLStream inStream;
	private final String outStreamName;
	private final String sqlText;
	private final Schema schema;
    private final TargetList targetList;

	public SSQLApplyJDBCStatement(AST ast, ModuleDispatchDescriptor mdd, 
	        String dataSource, String sql,
	        SSQLStream from, String into, Schema schema, TargetList tl)
	{
		Msg.debug("data-source: " + dataSource);
		setLocation(ast);
		this.mdd = mdd;
		dataSourceName = dataSource;
		sqlText = sql;
		inStream = from;
		outStreamName = into;
		this.schema = schema;
		targetList = tl;
	}
	
	@Override
	public void modifyApp(SSQLApplication app) throws StreamBaseException {
        try {
            Msg.debug("modifyApp ");
            super.modifyApp(app);
            Stream input = inStream.getStream(app);
            ExprContext ctxt = app.newExprContext();
            // Input fields can be referred to both by the stream's name and by "input".
            ctxt.addFieldReferences(input, input.getSchema(), input.getName(), "input");
            final JdbcParamsIr params = JdbcParamsIr.createEmpty(Location.NOWHERE);
            params.setSql(LocatedString.wrap(sqlText, params));
            // A given schema is set as the result-set schema; otherwise the evaluator's typecheck
            // determines it.
            if (schema != null) {
                params.resultSetSchemaRef().setSchema(schema);
            }
            final Evaluator eval = EvaluatorFactory.makeEvaluator(params,
                    ctxt.getTypecheckEnv().getDataSource(dataSourceName), app);
            TargetList targetList = this.targetList;
            Schema tableSchema = eval.typecheck(ctxt);
            // Without an explicit target list, one is built over the input from the table schema
            // that typecheck returned.
            if (targetList == null) {
                targetList = new TargetList(input);
                PreRugglesLegacyJDBCTargetListBuilder<TypecheckException>
                    builder = new PreRugglesLegacyJDBCTargetListBuilder<TypecheckException>(
                            Loc.wrap(true, input), LocatedString.wrap(""), null, tableSchema);
                builder.buildTargetList(targetList.new BuilderProxy());
            }
            TypecheckErrors errors = new TypecheckErrors();
            JDBCTypecheckInfo info = JDBCTypecheckInfo.createTypecheckInfo(eval, tableSchema, targetList, ctxt, false, errors);
            // Errors gathered while building the typecheck info are collected first, and only the
            // first is thrown.
            errors.throwFirstError();
            Stream output = app.getStream(outStreamName);
            // The output stream must already be declared; it is looked up, not created.
            if (output == null)
                throw new SSQLException("No output stream: " + outStreamName, getLocation());
    
            Schema outSchema = info.getOutputSchema(0);
            Msg.debug("Output schema: {0}", outSchema.toHumanString());
    
            createOperator(app, app.genName("jdbc", this), "jdbc", info, 
                    new Stream[]{
                        input
                    }, 
                    new Stream[] {
                            output
                    }, 
                    mdd);
        } catch (TypecheckException e) { 
            // Any location the exception already had is replaced by the statement's.
            e.setLocation(getLocation()); 
            throw e; 
        }
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        // The error stream is also passed to the input stream when there is one.
        if (inStream != null) {
            inStream.setErrorStream(s, l);
        }
    }
}
