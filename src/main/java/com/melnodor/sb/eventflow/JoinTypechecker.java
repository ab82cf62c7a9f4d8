/*
 * Parses the predicate, output expressions and timeout against a context that holds both inputs,
 * collecting every parse error before stopping with null. It then requires order-on fields when
 * joining by values and builds JoinTypecheckInfo from the windows and the parsed parts. Last, it
 * sets the output schema from the named output expressions; a schema error is recorded but the
 * info is still returned, and the App entry point passes it through FailedTypecheckInfo.orFailed.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.parameters.JoinParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.FailedTypecheckInfo;
import com.melnodor.sb.typecheck.JoinTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecker for the join operator: two inputs (named input1 and input2 in expressions), one
 * output. Each input keeps a window (window-size-left/right, by tuple count or by the value of
 * its order-on field); a tuple arriving on one side is matched against the other side's window
 * with the predicate, and each match emits the output expressions. timeout, when given, is an
 * interval after which buffered tuples expire.
 */
@TypeChecker("join")
public class JoinTypechecker extends OpTypechecker {

    @Override
    public TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(2);
        requireOutputs(1);
        if (ctxt.getInputCount() != 2)
            return null;
        JoinParamsIr params = (JoinParamsIr) ctxt.getOperatorIr().getOpParams();
        ExprContext exprCtxt = ctxt.newExprContextWithAllInputs(null);

        CExpr predicate = null;
        try {
            LocatedString predText = params.getPredicate();
            // A missing or empty predicate becomes true, placed at the operator's location, so
            // every pair of tuples across the two windows matches.
            predicate = exprCtxt.parse(predText == null || Util.isEmpty(predText.getString())
                    ? LocatedString.wrap("true", getLocation()) : predText);
        } catch (ExprException e) {
            getErrors().error(e);
        }

        List<TargetedExpr> targets = new ArrayList<TargetedExpr>();
        if (params.getExprs() != null) {
            for (Map.Entry<LocatedString, LocatedString> e : params.getExprs().entrySet()) {
                try {
                    // Each entry's value is the expression and its key is the output field name;
                    // an entry that fails to parse is skipped, not stored.
                    targets.add(exprCtxt.parse(e.getValue()).createNamedExpr(e.getKey()));
                } catch (ExprException ex) {
                    getErrors().error(ex);
                }
            }
        }

        Interval timeout = null;
        LocatedString timeoutText = params.getTimeout();
        if (timeoutText != null && !Util.isEmpty(timeoutText.getString())) {
            try {
                // Parsed as a timestamp interval; empty text leaves timeout null.
                timeout = Interval.parse(CType.TIMESTAMP, timeoutText, new ParseDescriptor("timeout", timeoutText));
            } catch (ExprException e) {
                getErrors().error(e);
            }
        }
        // predicate is null only after a parse error, but this check also stops on
        // output-expression or timeout errors.
        if (predicate == null || getErrors().size() > 0)
            return null;

        LocatedString left = params.getOrderOnFieldLeft();
        LocatedString right = params.getOrderOnFieldRight();
        // A join by values (the default join-by) orders each input on its order-on field.
        boolean byValues = Loc.equalsValue(params.getJoinBy(), JoinTypecheckInfo.JoinByType.VALUES);
        String required = com.melnodor.sb.operators.Messages.getString("Attr.Required.Error");
        // The non-short-circuit | runs both checks, so a missing left and a missing right order-on
        // field are both reported before returning.
        if (!getErrors().errorIfTrue(byValues && Util.isEmpty(left), getLocation(), required, JoinParamsIr.left("order-on-field"))
                | !getErrors().errorIfTrue(byValues && Util.isEmpty(right), getLocation(), required, JoinParamsIr.right("order-on-field")))
            return null;
        // An array is made when at least one side is named, so one of its entries may be null; it
        // is null only when neither side is given.
        LocatedString[] orderOn = left == null && right == null ? null : new LocatedString[] { left, right };
        LocatedString[] sizes = { params.getWindowSizeLeft(), params.getWindowSizeRight() };
        // A missing window size points its ParseDescriptor at the operator's location instead.
        JoinTypecheckInfo info = new JoinTypecheckInfo(exprCtxt, params.getJoinBy(), orderOn, sizes,
                new ParseDescriptor[] { new ParseDescriptor("window-size-left", sizes[0] == null ? getLocation() : sizes[0]),
                                        new ParseDescriptor("window-size-right", sizes[1] == null ? getLocation() : sizes[1]) },
                ctxt.getInputTupleItems(), predicate, new CExprList(targets), timeout, getErrors(), getStorageMethod());
        try {
            Schema out = TypecheckInfo.createValidatedSchema(getLocation(), targets, true);
            info.setOutputSchema(out);
        } catch (TypecheckException e) {
            getErrors().error(e);
        }
        return info;
    }

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        return FailedTypecheckInfo.orFailed(doTypecheck(ctxt, monitor));
    }
}
