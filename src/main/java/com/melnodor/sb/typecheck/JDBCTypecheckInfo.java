package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.jdbc.activevoice.Evaluator;
import com.melnodor.sb.jdbc.activevoice.JdbcGenerator;
import com.melnodor.sb.jdbc.activevoice.VerticaGenerator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.Msg;

import java.util.Collections;
import java.util.List;

/**
 * Container that holds on to typechecking information:
 * the Evaluator, the target list, schemas, etc.
 */
public class JDBCTypecheckInfo extends TypecheckInfo {
    public final Evaluator evaluator;

    private final List<TargetedExpr> outputExprs;

    /**
     * Whether the input schema field names carry a prefix.
     * StreamSQL output only warns about it.
     */
    public boolean hasDeltaInputPrefix = false;

    private final boolean sendNullOutput;

	private TupleItem resultSetSchemaReference;

    private final TargetList targetList;

    private JDBCTypecheckInfo(Evaluator eval, Schema resultSetSchema, TargetList targetList,
                              ExprContext exprCtxt, boolean sendNullOutput, TypecheckErrors errors)
    {
        // Passes no schema to the base class. The output schema is set further down, once the
        // target list has been bound.
        super((Schema) null);
        this.evaluator = eval;
        this.targetList = targetList;
        this.sendNullOutput = sendNullOutput;

        TupleHandle tableTupleHandle = new TupleHandle("JDBC");
        TupleItem tableTupleItemRef = null;
        // A null result set schema adds no "table" field references, and the result set reference
        // stays null.
        if(resultSetSchema!=null) {
            tableTupleItemRef = TupleItemFactory.create(tableTupleHandle, resultSetSchema);
            exprCtxt.addFieldReferences("table", tableTupleItemRef);
        }
        List<TargetedExpr> exprs;
        // A bind failure is recorded in errors instead of being thrown. The empty list lets
        // construction finish and still attempt the output schema.
        try {
            exprs = targetList.bindExprs(exprCtxt, null);
        } catch (TypecheckException e){
        	errors.error(e);
        	exprs = Collections.emptyList();
        }
    	outputExprs = exprs;
        // This runs after binding, so the reference it stores is the same item the target
        // expressions were bound against.
        setResultSetSchemaReference(tableTupleItemRef);

	 
	 	// If validation fails, the error is recorded and no output schema is set. Callers must
	 	// check errors before relying on it.
	 	try {
            Schema outputSchema = createValidatedSchema(targetList.getLocation(), outputExprs, false);
            Msg.debug("jdbc operator: output schema: {0}", outputSchema.toHumanString());
            this.setOutputSchema( outputSchema );
        } catch ( TypecheckException e )  {
        	errors.error(e);
        }
    }

    @Override
    protected void printStreamSQLImpl (final SQLRep rep, final Operator operator)
    throws NoSQLRepException
    {
        // Set by callers after construction. It only turns into a warning here, because the prefix
        // cannot be expressed in StreamSQL.
        if(this.hasDeltaInputPrefix) {
            rep.addLineWarning("StreamSQL does not support a prefix for input schema field names");
        }

        rep.print("APPLY ");
        if(operator.isParallel()) {
            rep.print("PARALLEL ");
        }
        rep.print("JDBC ")
           .print(this.evaluator.getDataSourceName())
           .print(" ")
           .printStringLiteral(this.evaluator.getOriginalSQLText());
        // A schema clause is printed only when the user supplied one. Otherwise the result set
        // schema is left out of the text.
        if(this.evaluator.hasUserSpecifiedSchema()) {
            rep.printSchema(this.evaluator.getResultSetSchema());            
        }
        rep.print(" SELECT ")
           .printTargetList(this.targetList, operator);

        rep.print(" FROM ")
           .printStreamName(operator.getInput(0).getStream());

        // With no output, the statement is still printed without INTO, together with a warning.
        if(operator.getOutputCount() > 0) {
            rep.print(" INTO ")
               .printStreamName(operator.getOutput(0).getStream());
        } else {
            // The StreamSQL grammar does not have a stream on the
            // INTO clause, so we cannot have "APPLY JDBC ... INTO;"
            // so we can't print out a sane Streamsql
            rep.addLineWarning("StreamSQL does not support no output JDBC operators");
        }
    }

    /**
     * Create a TypecheckInfo for the JDBC operator.
     *
     * @param resultSetSchema the Schema of the table that is returned by the query
     * @param targetList the query target list
     * @param exprCtxt context holding references to all output schemas, which
     *  may be used by the user's selection expression
     * @return a TypecheckInfo
     */
    public static JDBCTypecheckInfo createTypecheckInfo(Evaluator eval, Schema resultSetSchema,
            TargetList targetList, ExprContext exprCtxt, boolean sendNullOutput,
            TypecheckErrors errors) {
        return new JDBCTypecheckInfo(eval, resultSetSchema, targetList, exprCtxt,
            sendNullOutput, errors);
    }

    public boolean getSendNullOutput() {
        return sendNullOutput;
    }

	@Override
	public OpGenerator createGenerator() {
		// Vertica data sources get their own generator. Every other data source uses the generic
		// JDBC one.
		if (this.evaluator.getDataSourceInfo().isVertica()) {
			return new VerticaGenerator(this);
		}
		return new JdbcGenerator(this);
	}
	
	public void setResultSetSchemaReference(TupleItem tupleItem) {
		resultSetSchemaReference = tupleItem;
	}
	
	public TupleItem getResultSetSchemaReference() {
		return resultSetSchemaReference;
	}

    public List<TargetedExpr> getOutputExprs() {
        return outputExprs;
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return StorageMethod.HEAP;
    }

}
