/*
 * Reads the predicates expression.0, expression.1, ... in order up to the first missing index,
 * parses each one as a bool over the input, and sets the required output count from them. Each
 * predicate's position in the list is its output port, so a failed predicate is stored as null
 * rather than dropped. With the nomatch flag on, one extra port follows the predicate ports.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.parameters.BaseOpParamsIr;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.typecheck.FilterTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Typechecker for the filter operator: parameters expression.0, expression.1, ... are bool
 * predicates over the input, one per output port; with autogen-nomatch-port true, one more
 * output port gets the tuples no predicate accepted. Every output has the input's schema.
 */
@TypeChecker("filter")
public class FilterTypechecker extends OpTypechecker {

    public static final String EXPRESSION_PREFIX = "expression.";
    public static final String NOMATCH_PORT = "autogen-nomatch-port";

    @Override
    public TypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        requireInputs(1);
        BaseOpParamsIr params = (BaseOpParamsIr) ctxt.getOperatorIr().getOpParams();
        Map<String, LocatedString> legacy = params.getLegacyParams();

        LocatedString nomatch = legacy.get(NOMATCH_PORT);
        // Parsed with Boolean.parseBoolean after trimming: TRUE or true turns the port on, and any
        // other text, such as yes, leaves it off.
        boolean outputNonMatching = nomatch != null && Boolean.parseBoolean(nomatch.getString().trim());

        CExprList predicates = new CExprList();
        // Without an input there is no context, but the predicates are still counted so that the
        // output count is still checked.
        ExprContext exprCtxt = ctxt.getInputCount() > 0 ? ctxt.newExprContextForInput(INPUT(0), "input") : null;
        for (int i = 0;; i++) {
            // Read straight from the legacy map, so a blank expression.i still counts as present
            // and gets the empty-predicate error instead of ending the list.
            LocatedString text = legacy.get(EXPRESSION_PREFIX + i);
            if (text == null)
                break;
            CExpr pred = null;
            if (errorIfTrue(Util.isEmpty(text), text, Msg.format("Enter a predicate for output port {0}", String.valueOf(i + 1)))
                    && exprCtxt != null) {
                try {
                    pred = exprCtxt.parse(text);
                    if (!errorIfTrue(!CType.BOOL.equals(pred.getType()), text,
                            Msg.format("The predicate for output port {0} must be of type bool, not {1}",
                                    String.valueOf(i + 1), pred.getType().toStringExternal())))
                        pred = null;
                } catch (ExprException e) {
                    getErrors().error(e);
                }
            }
            predicates.add(pred);
        }
        errorIfTrue(predicates.isEmpty(), getLocation(), "A filter needs at least one predicate (parameter expression.0)");
        // Example: expression.0 and expression.1 with autogen-nomatch-port true require 3 output
        // ports.
        requireOutputs(predicates.size() + (outputNonMatching ? 1 : 0));
        return new FilterTypecheckInfo(ctxt.getInputCount() > 0 ? ctxt.getInputSchema(INPUT(0)) : null, predicates,
                outputNonMatching, StorageMethod.NONE, StorageMethod.NONE);
    }

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        // The context method always returns an info, so its result is returned as is.
        return doTypecheck(ctxt, monitor);
    }
}
