/*
 * Typechecks a pattern operator, recording each problem in the inherited error list instead of
 * stopping, so every later step still runs even when the template, predicate or interval ends up
 * null. It checks port counts and required parameters, then parses the template, where stream
 * names "inputN" map to input ports. It picks a matching interval from the window type and parses
 * the predicate and output expressions in an expression context extended with the template's
 * aliases. Finally it validates the window size and bundles all results into a
 * PatternTypecheckInfo. The App entry point only delegates to the context entry point, using the
 * context stored when the typechecker was created.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.IntervalFormatException;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.parameters.PatternParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.pattern.InputStreamRef;
import com.melnodor.sb.pattern.ParsedPredicate;
import com.melnodor.sb.pattern.PatternTargetList;
import com.melnodor.sb.pattern.Template;
import com.melnodor.sb.pattern.TemplateParseContext;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.typecheck.PatternTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker("pattern")
public class PatternTypechecker extends OpTypechecker {

    /**
     * Matching interval for TIME windows: a fixed timestamp interval of 0.1, shared by every
     * instance.
     */
    private static final Interval DEFAULT_POLLING_INTERVAL = new Interval.TimestampInterval(
            Location.NOWHERE, 0.1);

    /**
     * Works against whatever context is passed in, not the inherited field, because the App
     * overload passes the field while the alternative-context caller passes its own.
     */
    @Override
    public PatternTypecheckInfo doTypecheck(final TypecheckingContext ctxt, IProgressMonitor monitor) {
        // Unlike requireInputs, this accepts any input count of one or more; it only records an
        // error, so checking goes on with zero inputs.
        errorIfTrue(ctxt.getInputCount() < 1, getLocation(),
                Msg.format("Pattern operator {0} must have at least one input port", ctxt.getName()));
        requireOutputs(1);

        PatternParamsIr params = (PatternParamsIr) ctxt.getOperatorIr().getOpParams();
        ValidateRequiredVisitorIr.validate(getErrors(), params);

        /*
         * Parse template. Stream names of the form "inputN" refer to input port N.
         */
        Template template = null;
        try {
            final TemplateParseContext templateParseCtxt = new TemplateParseContext() {
                @Override
                public InputStreamRef getStream(String name) throws TypecheckException {
                    if (name.startsWith("input")) {
                        try {
                            // Example: "input2" gives port 1; "input0" gives -1 and fails the
                            // range test; "inputX" and plain "input" make parseInt throw, which is
                            // caught, so all three reach the undefined-stream error.
                            int port = Integer.parseInt(name.substring("input".length())) - 1;
                            if (port >= 0 && port < ctxt.getInputCount()) {
                                return new InputStreamRef(ctxt.getInputTupleItem(port));
                            }
                        } catch (NumberFormatException ex) {
                            /* fall through for error */
                        }
                    }
                    throw new TypecheckException(PatternTypechecker.this.getLocation(),
                            Msg.format("Reference to undefined stream {0}", name));
                }

                @Override
                public Location getOuterLocation() {
                    // Template errors are located relative to the template parameter's position.
                    return params.getTemplate().getLocation();
                }
            };
            // An empty template leaves template null, so the alias step below is skipped.
            if (!Util.isEmpty(params.getTemplate())) {
                template = SSQLApplication.parsePatternTemplate(templateParseCtxt, params.getTemplate().getString());
            }
            Msg.debug("Pattern template: {0}", template);
        } catch (SSQLException e) {
            // Each parse failure is wrapped at the template parameter's location; template stays
            // null and typechecking continues.
            getErrors().error(new TypecheckException(params.getTemplate(), e));
        } catch (ExprException e) {
            getErrors().error(new TypecheckException(params.getTemplate(), e));
        } catch (TypecheckException e) {
            getErrors().error(new TypecheckException(params.getTemplate(), e));
        }

        Interval interval = null;
        switch (Loc.unwrap(params.getWindowType())) {
            case TIME:
                // TIME windows always use the default interval; an order value is not expected
                // here and is checked only when assertions are enabled.
                interval = DEFAULT_POLLING_INTERVAL;
                assert params.getOrderValue() == null : "unused ordervalue parameter";
                break;
            case VALUE:
                if (params.getOrderValue() != null) {
                    CType orderType = null;
                    try {
                        // The first input's order-field type becomes the reference and each later
                        // input is compared with it. Example: inputs typed long, long, double give
                        // one mismatch error, for the third. A schema lacking the field throws
                        // TupleException, which ends the loop.
                        for (int i = 0; i < ctxt.getInputCount(); i++) {
                            if (orderType != null)
                                errorIfTrue(!orderType.equals(CUtil.toCType(ctxt.getInputSchema(i).getField(
                                        params.getOrderValue().getString()))), params.getOrderValue(),
                                        "Order field types in schemas do not match.");
                            else
                                orderType = CUtil.toCType(ctxt.getInputSchema(i).getField(
                                        params.getOrderValue().getString()));
                        }
                    } catch (TupleException e) {
                        getErrors().error(params.getOrderValue(), "Schema does not contain order field", e);
                    }
                    if (orderType != null) {
                        // The order type must be numeric or timestamp. The zero interval is parsed
                        // from "0" for that type whether or not this check passed.
                        errorIfTrue(!CType.isNumericType(orderType) && !orderType.equals(CType.TIMESTAMP),
                                params.getOrderValue(),
                                Msg.format("Patterns do not support {0} as an order type", orderType
                                        .toStringExternal()));
                        try {
                            interval = Interval.parse(orderType, LocatedString.wrap("0"));
                        } catch (IntervalFormatException e) {
                            getErrors().error(e);
                        }
                    }
                } else {
                    getErrors().error(params.getLocation(), "Order Field must not be empty for Value window-type");
                }
                break;
            default:
                // Any other window type leaves interval null.
                interval = null;
                getErrors().error(params.getWindowType(),
                        Msg.format("Unsupported window type {0}", params.getWindowType()));
                break;
        }

        /*
         * Parse and Check Predicate
         */
        ParsedPredicate predicate = null;

        // Names follow the same 1-based "inputN" scheme as defaultInputName; the handle-to-name
        // map lets the predicate and output resolve tuples back to stream names.
        List<String> inputNames = new ArrayList<String>();
        Map<TupleHandle, String> tupleHandleToStreamName = new HashMap<TupleHandle, String>();
        for (int i = 0; i < ctxt.getInputCount(); i++) {
            final String streamName = "input" + (i + 1);
            inputNames.add(streamName);
            tupleHandleToStreamName.put(ctxt.getInputTupleItem(i).getTupleHandle(), streamName);
        }

        ExprContext exprCtxt = ctxt.newExprContext();
        try {
            // Use template aliases in predicate typechecking and output schema creation.
            // Add references to the fields of the tuple referenced by the new alias
            if (template != null) {
                Map<String, TupleItem> aliases = template.getAliases();
                for (Map.Entry<String, TupleItem> entry : aliases.entrySet()) {
                    String alias = entry.getKey();
                    TupleItem tupleItem = entry.getValue();
                    exprCtxt.addFieldReferences(alias, tupleItem);
                    // put replaces any name already recorded for the same tuple handle, so a
                    // template alias takes precedence over the "inputN" name.
                    tupleHandleToStreamName.put(tupleItem.getTupleHandle(), alias);
                }
            }
        } catch (TypecheckException e) {
            getErrors().error(e);
        }

        // With no predicate, predicate stays null and the boolean-type check below is skipped.
        if (!Util.isEmpty(params.getPredicate())) {
            try {
                CExpr pred = exprCtxt.parse(params.getPredicate());
                predicate = new ParsedPredicate(pred, tupleHandleToStreamName);
            } catch (ExprException e) {
                getErrors().error(params.getPredicate(), e);
            }
        }

        /*
         * Parse Output Expressions and construct output schema
         */
        PatternTargetList output;
        // In delta mode no output expressions are parsed and output is null.
        if (Loc.unwrap(params.getDeltaMode()).booleanValue()) {
            output = null;
        } else {
            // Expressions that fail to parse are stored as null; makeOutputSchema skips them, so
            // the schema can have fewer fields than the output map.
            CExprList exprs = makeExpressions(exprCtxt, new ParseDescriptor("expression"), //$NON-NLS-1$
                    params.getOutput().toParamMap());
            Schema schema = makeOutputSchema(params.getOutput().toParamMap(), exprs);
            output = new PatternTargetList(schema, exprs, tupleHandleToStreamName);
        }

        /*
         * Final Checks
         */
        if (predicate != null) {
            errorIfTrue(!predicate.getOriginalExpr().getType().equals(CType.BOOL), predicate.getOriginalExpr(),
                    "Predicate must be a boolean-valued expression.");
        }
        // A missing window size becomes "", which fails parsing and reports the not-a-number
        // error. Example: "0" reports the must-be-positive error, while "2.5" passes.
        String strWindowSize = params.getWindowSize() != null ? params.getWindowSize().getString() : "";
        try {
            double winSize = Double.parseDouble(strWindowSize);
            errorIfTrue(winSize <= 0, params.getWindowSize(), "Pattern window size must be positive.");
        } catch (NumberFormatException e) {
            getErrors().error(params.getWindowSize(), "Window size must be a number (in seconds)");
        }
        WindowTypes winType = Loc.unwrap(params.getWindowType());
        errorIfTrue(winType != WindowTypes.TIME && winType != WindowTypes.VALUE, params.getWindowType(), Msg.format(
                "Unsupported window type: {0}", params.getWindowType()));

        // getStorageMethod falls back to the module's storage method when the operator's own
        // setting is NONE.
        return new PatternTypecheckInfo(ctxt.getInputSchemas(), params.getWindowType(), template, inputNames,
                predicate, params.getWindowSize(), this.getStorageMethod(), interval, output, params.getOrderValue());
    }

    @Override
    public PatternTypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        // The app argument is not used here; the inherited typecheck(App, ...) merges this
        // operator's errors into the app afterwards.
        return doTypecheck(this.ctxt, monitor);
    }

}
