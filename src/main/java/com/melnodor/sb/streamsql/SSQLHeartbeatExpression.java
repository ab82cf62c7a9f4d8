/*
 * Builds a heartbeat step over a source stream expression, keyed on one timestamp field of that
 * source. The constructor checks the field, builds the output schema, and parses and range-checks
 * the period and slack intervals, so errors point at the query text. modifyApp later routes the
 * source into an anonymous intermediate stream and places a heartbeat operator between that stream
 * and the requested output. An error stream set on this expression is also passed down to the
 * source.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.HeartbeatTypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Optional;

public class SSQLHeartbeatExpression extends SSQLExpression
{

    private final SSQLExpression expr;
    private final String field;
    private final Schema outputSchema;
    private final IntervalExpr period;
    private IntervalExpr slack;

    private static final Interval ZERO = Interval.zero(CType.TIMESTAMP);
    private static final IntervalExpr ZERO_EXPR = new IntervalExpr(ZERO);

    public SSQLHeartbeatExpression(SSQLApplication app,
                                   SSQLExpression streamExpr, AST fieldAST,
                                   SBExpr periodExpr, SBExpr slackExpr)
        throws SSQLException
    {
        expr = streamExpr;
        field = fieldAST.getText();
        // A negative index means the field is absent from the source schema, and that is reported
        // against the field's AST node.
        int index = expr.getOutputSchema().getFieldIndex(field);
        if (index < 0) {
            throw new SSQLException(Msg.format("Field {0} does not appear in the source expression", field), fieldAST);
        }
        // Only a TIMESTAMP field is accepted, matching the timestamp intervals that the period and
        // slack are parsed as below.
        if (expr.getOutputSchema().getField(index).getDataType() !=
            DataType.TIMESTAMP) {
            throw new SSQLException(Msg.format("Field \"{0}\" is not of type timestamp.", field), fieldAST);
        }
        // Grab out the schema
        outputSchema = HeartbeatTypecheckInfo.createOutputSchema(expr.getOutputSchema(), index);
        // Parse intervals
        ExprContext intervalExprCtxt = app.newExprContextWithNoDynamicVariables();
        try {
            // The period is parsed in a context with no dynamic variables; both parse failures and
            // evaluation failures are rethrown located at the period expression.
            this.period = new IntervalExpr(intervalExprCtxt,
                    LocatedString.wrap(periodExpr.getStringRep(), periodExpr),
                    Optional.empty(), CType.TIMESTAMP);
        } catch (ExprException e) {
        	throw new SSQLException(e, periodExpr);
        } catch (EvalException e) {
            throw new SSQLException(e, periodExpr);
        }
        // The check uses the typecheck-time value, so a period of zero or less is rejected while
        // any positive interval passes.
        if (period.getIntervalEvaluatedForTypecheck().compareTo(ZERO) <= 0) {
            throw new SSQLException(Msg.format("Heartbeat period must be greater than zero."),
                                        periodExpr);
        }
        try {
            // An omitted slack becomes the shared zero interval, which passes the non-negative
            // check below, so zero slack is allowed where a zero period is not.
            if (slackExpr != null) {
                slack = new IntervalExpr(intervalExprCtxt,
                        LocatedString.wrap(slackExpr.getStringRep(), slackExpr),
                        Optional.empty(), CType.TIMESTAMP);
            } else {
                // Default slack to zero
                slack = ZERO_EXPR;
            }
        } catch (ExprException e) {
        	throw new SSQLException(e, slackExpr);
        } catch (EvalException e) {
        	throw new SSQLException(e, slackExpr);
        }
        if (slack.getIntervalEvaluatedForTypecheck().compareTo(ZERO) < 0) {
            throw new SSQLException(Msg.format("Heartbeat slack must be greater than or equal to zero."),
                                    slackExpr);
        }
    }

    @Override
    public Schema getOutputSchema()
    {
        return outputSchema;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException
    {
        // The source writes into a fresh anonymous stream rather than straight to output, which
        // lets the heartbeat operator sit between them.
        Stream inter = app.createAnonymousStream("heartbeat", this);
        expr.modifyApp(app, inter);
        // Operator settings carry the precomputed output schema, the timestamp field name, both
        // parsed intervals and heap storage.
        HeartbeatTypecheckInfo ti = new HeartbeatTypecheckInfo(outputSchema, LocatedString.wrap(field), period, slack, StorageMethod.HEAP);
        createOperator(app, "heartbeat", ti, inter, output);
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException
    {
        // Setting the error stream on both this expression and its source sends failures from
        // either part to the same stream.
        super.setErrorStream(s, l);
        expr.setErrorStream(s, l);
    }

}
