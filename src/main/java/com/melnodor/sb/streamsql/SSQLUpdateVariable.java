/*
 * Compiles a StreamSQL statement that assigns the value produced by an expression to a module
 * dynamic variable. The constructor requires the expression's output schema to have exactly one
 * field. modifyApp looks up the variable and checks that the expression's type can be coerced to
 * the variable's type. It then routes the expression's output through a new anonymous stream into
 * the variable's setter.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.ModuleDynamicVariable;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

public class SSQLUpdateVariable extends SSQLStatement {

    private final String dynVar;
    private final SSQLExpression updateExpression;

    public SSQLUpdateVariable(String dynVar, SSQLExpression updateExpression) throws SSQLException {
        this.dynVar = dynVar;
        this.updateExpression = updateExpression;
        // This is checked at construction, so a multi-field expression fails before any change to
        // the application; an expression yielding two fields reports "found 2".
        if (updateExpression.getOutputSchema().getFieldCount() != 1)
            throw new SSQLException(Msg.format("update expression must result in a single value: found {0}",
                                               updateExpression.getOutputSchema().getFieldCount()),
                                    updateExpression.getLocation());
    }

    @Override
    /*
     * @see com.melnodor.sb.streamsql.SSQLStatement#modifyApp(com.melnodor.sb.streamsql.SSQLApplication)
     * 
     * To update a variable we need to create a stream and module dynamic variable setter that
     * will run everytime we pass tuples into this stream.
     */
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        ModuleDynamicVariable var = app.getModuleDynamicVariable(dynVar);
        if (var == null)
            throw new SSQLException(Msg.format("Unknown variable {0}", dynVar), getLocation());
        CType dynVarType = var.getTupleFieldRef().getType();
        Schema.Field updateExpressionField = updateExpression.getOutputSchema().getField(0);
        CType updateExpressionType = CUtil.toCType(updateExpressionField);
        // A rating of Long.MAX_VALUE is treated as no possible coercion from the expression's type
        // to the variable's type; any other rating is accepted.
        if (Coercer.rateCoercion(updateExpressionType, dynVarType) == Long.MAX_VALUE)
            throw new SSQLException(Msg.format("Unable to assign update expression of type: {0} to variable: {1} of type: {2}",
                                               updateExpressionField.getDataType(), dynVar, dynVarType),
                                    updateExpression.getLocation());
        // The stream must exist before updateExpression.modifyApp writes into it and before
        // addSetter reads from it.
        Stream outputStream = app.createAnonymousStream(dynVar + "_anonStream", getLocation());
        updateExpression.modifyApp(app, outputStream);  // create the operators updating the stream
        var.addSetter(outputStream);                    // as tuples arrive, pass to setter
    }
    
    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        // The error stream is also forwarded to the wrapped expression, so the expression uses the
        // same error stream as this statement.
        super.setErrorStream(s, l);
        updateExpression.setErrorStream(s, l);
    }
}
