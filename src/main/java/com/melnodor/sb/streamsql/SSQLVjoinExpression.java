/*
 * Builds a value-based join of two streams. The constructor checks the range clause and records
 * each side's order field and window size as left-then-right pairs. It also binds the targets and
 * derives the output schema, so getOutputSchema works before the join is placed. modifyApp later
 * builds the join typecheck info from these fields, throws the first error and connects both input
 * streams to a join operator. setErrorStream reaches both inputs.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetListUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.JoinTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * {@code VJOIN targets FROM left, right WHERE rightField BETWEEN leftField - rightSize AND
 * leftField + leftSize [AND condition] [TIMEOUT n]}: a join of two streams by values, each side
 * keeping a window of the given size ordered on its field.
 */
public class SSQLVjoinExpression extends SSQLExpression {

    private final ExprContext ctxt;
    private final SSQLStream left;
    private final SSQLStream right;
    private final TupleItem rightItem;
    private final Loc<JoinTypecheckInfo.JoinByType> joinBy;
    private final LocatedString[] orderOn;
    private final LocatedString[] sizes;
    private final CExpr predicate;
    private final Interval timeout;
    private final List<TargetedExpr> targets;
    private final Schema schema;

    /** The fields and sizes in the order the WHERE clause has them (the walker's order). */
    public SSQLVjoinExpression(ExprContext ctxt, SSQLStream left, SSQLStream right, AST rightField,
            AST leftField, AST leftFieldAgain, AST rightSize, AST leftSize, CExpr predicate, AST timeout,
            TargetList target, TupleHandle rightStandin) throws StreamBaseException {
        this.ctxt = ctxt;
        this.left = left;
        this.right = right;
        // With a tuple handle given, the right side is read through that handle using the right
        // stream's schema; otherwise the right stream itself is the tuple item.
        this.rightItem = rightStandin == null ? right : TupleItemFactory.create(rightStandin, right.getSchema());
        // Both range ends must name the same left field: for example, r BETWEEN a - 5 AND b + 5 is
        // rejected, with the error placed at b.
        if (!leftField.getText().equals(leftFieldAgain.getText())) {
            throw new SSQLException(Msg.format("Both ends of the VJOIN range must be on {0}", leftField.getText()),
                    leftFieldAgain);
        }
        this.joinBy = Loc.wrap(JoinTypecheckInfo.JoinByType.VALUES, LocUtil.fromAST(rightField));
        // The arguments arrive right-first, but orderOn and sizes are stored with left at index 0
        // and right at index 1, matching the order of the tuple items built in modifyApp.
        this.orderOn = new LocatedString[] { LocUtil.wrap(leftField), LocUtil.wrap(rightField) };
        this.sizes = new LocatedString[] { LocUtil.wrap(leftSize), LocUtil.wrap(rightSize) };
        // A missing extra condition becomes the expression true, so the range alone decides which
        // pairs join.
        this.predicate = predicate != null ? predicate : ctxt.parse("true");
        // A timeout is parsed as a timestamp interval, and parse errors point at the timeout's
        // position.
        this.timeout = timeout == null ? null
                : Interval.parse(CType.TIMESTAMP, timeout.getText(),
                                 new ParseDescriptor("timeout", LocUtil.fromAST(timeout)));
        // The targets are bound once here, and the schema below is derived from them.
        this.targets = target.bindExprs(ctxt, null);
        this.schema = TargetListUtil.toSchemaForSSQL(targets);
    }

    @Override
    public Schema getOutputSchema() {
        return schema;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        TypecheckErrors errors = new TypecheckErrors();
        // The parse descriptors name the sizes left-size and right-size, so a bad size is reported
        // under the side it belongs to.
        JoinTypecheckInfo ti = new JoinTypecheckInfo(ctxt, joinBy, orderOn, sizes,
                new ParseDescriptor[] { new ParseDescriptor("left-size", sizes[0]),
                                        new ParseDescriptor("right-size", sizes[1]) },
                new TupleItem[] { left, rightItem }, predicate, new CExprList(targets), timeout, errors);
        errors.throwFirstError();
        // The schema derived in the constructor is set on the info, so the operator's output
        // agrees with getOutputSchema.
        ti.setOutputSchema(schema);
        createOperator(app, "join", ti, toStreamArray(left.getStream(app), right.getStream(app)),
                toStreamArray(output));
        // As with other expressions, an output stream's existing schema is kept.
        if (output.getSchema() == null) {
            output.setSchema(schema);
        }
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        left.setErrorStream(s, l);
        right.setErrorStream(s, l);
    }
}
