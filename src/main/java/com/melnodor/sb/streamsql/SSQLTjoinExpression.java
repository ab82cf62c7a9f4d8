/*
 * Builds a tuple-count join between two different streams from a StreamSQL statement. The
 * constructor checks that each side has exactly one window. Both windows must be tuple windows
 * with ADVANCE 1 and no emit, open, close, offset, partition or valid-always settings, and their
 * timeouts must be either absent on both sides or equal. It then binds the select list and derives
 * the output schema from it. Later, modifyApp turns the stored streams, window sizes, predicate,
 * expressions and timeout into join typecheck info, then adds a join operator with two inputs and
 * one output to the application.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetListUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.Window;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.typecheck.JoinTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.List;

public class SSQLTjoinExpression extends SSQLExpression {
    private final Stream streamL;
    private final Stream streamR;
    private final Window windowL;
    private final Window windowR;
    /**
     * Parsed timestamp interval shared by both windows, or null when neither window declares a
     * timeout.
     */
    private final Interval timeout;
    /**
     * Join condition; it is never null after construction, because a missing predicate is replaced
     * by the parsed constant true.
     */
    private final CExpr predicate;
    private final List<TargetedExpr> exprs;
    /**
     * Output schema computed once from the bound expressions and returned unchanged by
     * getOutputSchema.
     */
    private final Schema schema;
    /**
     * Window names carry source locations, which are used to point errors and parse descriptors at
     * the left or right window.
     */
    private final LocatedString windowLName;
    private final LocatedString windowRName;

    public SSQLTjoinExpression(SSQLApplication app, ExprContext ctxt, SSQLWinSourceDecl leftSource, SSQLWinSourceDecl rightSource, CExpr predicate, TargetList targetList, Location sourceLocs) throws TypecheckException, ExprException, SSQLException {
        this.streamL = leftSource.stream.getStream(app);
        this.streamR = rightSource.stream.getStream(app);
        // The null and empty checks run before the size checks and before get(0) below, so a
        // source with no windows reports a missing window rather than failing on the index.
        if (leftSource.getWindows() == null || leftSource.getWindows().size() < 1) {
            throw new SSQLException("Missing left window for join", leftSource);
        }
        if (rightSource.getWindows() == null || rightSource.getWindows().size() < 1) {
            throw new SSQLException("Missing right window for join", rightSource);
        }
        if (leftSource.getWindows().size() > 1) {
            throw new SSQLException("Too many left windows for join", leftSource);
        }
        if (rightSource.getWindows().size() > 1) {
            throw new SSQLException("Too many right windows for join", rightSource);
        }
        this.windowL = leftSource.getWindows().get(0).getWindow();
        this.windowR = rightSource.getWindows().get(0).getWindow();
        this.windowLName = leftSource.getWindows().get(0).getWindowName();
        this.windowRName = rightSource.getWindows().get(0).getWindowName();
        // Streams are compared by name, so joining a stream with itself is rejected, and the error
        // is reported at the whole source location rather than at either window.
        if (streamL.getName().equals(streamR.getName())) {
            throw new TypecheckException(sourceLocs, "Unable to create join: both streams are the same");
        }
        // Both windows are validated before the timeout check, so a non-tuple window or a bad
        // ADVANCE is reported first. validateTimeout reads windowL and windowR, so it must follow
        // their assignment.
        validateWindow(windowL, windowLName);
        validateWindow(windowR, windowRName);
        this.timeout = validateTimeout();
        if(predicate == null)
            this.predicate = ctxt.parse("true");
        else
            this.predicate = predicate;
        // The bound expressions feed both the output schema built here and the CExprList passed to
        // the join in modifyApp.
        this.exprs = targetList.bindExprs(ctxt, null);
        this.schema = TargetListUtil.toSchemaForSSQL(exprs);
    }
    
    /**
     * Three cases are possible. No timeout on either side returns null, and equal timeouts on both
     * sides parse to one TIMESTAMP interval. Any other combination throws: left set with right
     * empty fails at the right window's name, and right set with left empty fails at the left
     * window's name.
     */
    private Interval validateTimeout() throws SSQLException, ExprException {
        if (!Util.isEmpty(windowL.getTimeout()) && Util.isEmpty(windowR.getTimeout())) {
            throw new SSQLException("Unable to create tuple join: To use a timeout both windows must specify a timeout", windowRName);
        }
        if (!Util.isEmpty(windowR.getTimeout()) && Util.isEmpty(windowL.getTimeout())) {
            throw new SSQLException("Unable to create tuple join: To use a timeout both windows must specify a timeout", windowLName);
        }
        if (!Util.isEmpty(windowR.getTimeout()) && !Util.isEmpty(windowL.getTimeout())) {
            if (!windowR.getTimeout().equals(windowL.getTimeout())) {
                throw new SSQLException(Msg.format("Unable to create tuple join: To use a timeout both windows must specify the same timeout: {0} != {1}",
                                windowL.getTimeout(), windowR.getTimeout()),
                        windowLName);
            }
            // Only the left timeout is parsed, because the check just above has already required
            // it to equal the right one.
            return Interval.parse(CType.TIMESTAMP, windowL.getTimeout(),
                                  new ParseDescriptor("timeout", windowLName.getLocation()));
        }
        return null;
    }
    
    /**
     * All three overloads apply the same rule: any non-empty window item is rejected. This String
     * form has no location to attach, so its exception carries only the message.
     */
    private void validateWindowItemNotPresent(final String item, final String itemName, final String windowName) throws SSQLException {
        if (!Util.isEmpty(item)) {
            throw new SSQLException (MessageFormat.format("Invalid window {0} for tuple join: Unexpected {1} specified: {2}",
                                                          windowName, itemName, item));
        }
    }
    
    /**
     * This form attaches the item's own source location to the exception.
     */
    private void validateWindowItemNotPresent(final LocatedString item, final String itemName, final String windowName) throws SSQLException {
        if (!Util.isEmpty(item)) {
            throw new SSQLException (MessageFormat.format("Invalid window {0} for tuple join: Unexpected {1} specified: {2}",
                                                          windowName, itemName, item), item.getLocation());
        }
    }
    
    /**
     * A null expression is passed on as null, so getStringRep is called only on a non-null item.
     */
    private void validateWindowItemNotPresent(final SBExpr item, final String itemName, final String windowName) throws SSQLException {
        validateWindowItemNotPresent(item == null ? null : item.getStringRep(), itemName, windowName);
    }

    /**
     * A window is accepted only if it is a tuple window that slides by one. The type must equal
     * WindowTypes.TUPLE, ADVANCE must parse to exactly 1, and the emit, open, close, offset,
     * partition and valid-always settings must all be absent.
     */
    private void validateWindow(final Window window, final LocatedString windowName) throws SSQLException {
        if (!Loc.equalsValue(window.getType(), WindowTypes.TUPLE)) {
            throw new SSQLException(Msg.format("Invalid window {0} for tuple join: Invalid type: {1}",
                                               windowName, window.getType()),
                                    windowName);
        }
        int advance = 0;
        try {
            // A non-numeric ADVANCE becomes an SSQLException at the window name. The initial 0 is
            // never checked, because the catch always throws.
            advance = ExprUtil.parseInt(window.getAdvance());
        } catch (ExprException e) {
            throw new SSQLException(Msg.format("Invalid window {0} for tuple join: Unable to convert ADVANCE: {1}",
                                               window.getName(), window.getAdvance(), e),
                                    windowName);
        }
        // For example, ADVANCE 2 parses to 2 and is rejected here with the message ending in "got:
        // 2".
        if (advance != 1) {
            throw new SSQLException(Msg.format("Invalid window {0} for tuple join: Expecting ADVANCE of 1: got: {1}",
                                               window.getName(), String.valueOf(advance)),
                                    windowName);
        }
        // Both the interval and the predicate forms of EMIT are checked, under the same EMIT
        // label.
        validateWindowItemNotPresent(window.getEmitInterval(), "EMIT", window.getName());
        validateWindowItemNotPresent(window.getEmitPredicate(), "EMIT", window.getName());
        validateWindowItemNotPresent(window.getOpen(), "OPEN", window.getName());
        validateWindowItemNotPresent(window.getClose(), "CLOSE", window.getName());
        validateWindowItemNotPresent(window.getOffset(), "OFFSET", window.getName());
        if (window.getPartitionAttributes().size() > 0) {
            throw new SSQLException (Msg.format("Invalid window {0} for tuple join: Unexpected PARTITION BY specified: {1}",
                                                window.getName(), window.getPartitionAttributes()),
                                     windowName);
        }
        if (window.isValidAlways()) {
            throw new SSQLException (Msg.format("Invalid window {0} for tuple join: Unexpected VALID ALWAYS specified",
                                                window.getName()),
                                     windowName);
        }
    }
    
    @Override
    public void modifyApp(SSQLApplication app, Stream outputStream) throws StreamBaseException {
        // Typecheck problems found while the join info is built are collected here instead of
        // being thrown immediately.
        TypecheckErrors errors = new TypecheckErrors();
        // The window sizes are passed in left-then-right order with matching left-size and
        // right-size descriptors, and the stream array uses the same order, so these positions
        // must stay aligned.
        JoinTypecheckInfo mti = new JoinTypecheckInfo(app.newExprContext(),
                                                      Loc.wrap(JoinTypecheckInfo.JoinByType.TUPLES, getLocation()),
                                                      null,
                                                      new LocatedString[] {windowL.getSize(), windowR.getSize()},
                                                      new ParseDescriptor[]{ new ParseDescriptor("left-size", windowLName.getLocation()),
                                                                             new ParseDescriptor("right-size", windowRName.getLocation()) },
                                                      new TupleItem[]{streamL, streamR},
                                                      predicate,
                                                      new CExprList(exprs),
                                                      timeout,
                                                      errors);
        // This is called before the schema is set or the operator created, so a reported error
        // stops the join from being added.
        errors.throwFirstError();
        // The schema derived from the select list in the constructor is set on the info explicitly
        // before the operator is created.
        mti.setOutputSchema(getOutputSchema());
        createOperator(app, "join", mti, toStreamArray(streamL, streamR), toStreamArray(outputStream));
    }
    @Override
    public Schema getOutputSchema() {
        return schema;
    }
}
