/*
 * Turns legacy map-operator settings into target-list calls on the Proxy, and collects problems as
 * TypecheckException objects instead of throwing them. When the delta-mode string is true, it
 * builds a table of names from the input schema's fields. It then applies the remove actions in
 * one pass and the add and replace actions in a second pass. Finally it registers one "input"
 * qualifier that carries the remove and replace modifiers, and adds each added field as an extra
 * expression. Otherwise it rejects any delta actions and passes the stored output expressions
 * through unchanged.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Action;
import com.melnodor.sb.ir.util.EventFlowXmlConstants.TargetListParams.Selection;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.Messages;
import com.melnodor.sb.runtime.ParamMultiMap;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

public class PreLongwoodLegacyMapTargetListBuilder<T extends Exception> extends TargetListBuilder<T> {

    /**
     * Read with Util.isTrueString to pick the mode; in delta mode its location also becomes the
     * location of the "input" qualifier.
     */
    private LocatedString deltaMode;
    private Schema inputSchema;
    /**
     * Each entry is keyed by its action ("remove", "add" or "replace", matched without regard to
     * case) and tagged with "delta-name" and, for add or replace, "delta-expression".
     */
    private ParamMultiMap deltaActions;
    /**
     * Name/expression pairs that are used only when delta mode is off.
     */
    private List<Entry<LocatedString, LocatedString>> outputExpressions;

    public PreLongwoodLegacyMapTargetListBuilder(Schema inputSchema,
            LocatedString deltaMode, ParamMultiMap deltaActions,
            List<Entry<LocatedString, LocatedString>> outputExpressions) {
        this.deltaMode = deltaMode;
        this.inputSchema = inputSchema;
        this.deltaActions = deltaActions;
        this.outputExpressions = outputExpressions;
    }

    @Override
    public List<TypecheckException> buildTargetList(Proxy<T> result) throws T {

        boolean isDeltaMode = Util.isTrueString(deltaMode);

        List<TypecheckException> errors = new ArrayList<>();
        List<QualifierModifier> qualifierModifiers = new ArrayList<>();
        if (isDeltaMode) {
            // Only the keys of exprMap are consulted, so it acts as the set of field names that
            // currently exist while the actions are applied in order.
            LinkedHashMap<LocatedString, LocatedString> exprMap = new LinkedHashMap<>();
            LinkedHashMap<LocatedString, LocatedString> extraExprs = new LinkedHashMap<>();

            // With a null input schema the set starts empty, so every remove and every replace
            // then records a non-existent-field error.
            if (inputSchema != null) {
                for (int i = 0; i < inputSchema.getFieldCount(); ++i) {
                    LocatedString name = LocatedString.wrap(inputSchema
                            .getField(i).getName());
                    // Each input field starts out mapped to an expression built from "input1." and
                    // its own name.
                    exprMap.put(name, LocatedString.wrap("input1." + name));
                }
            }

            // first process removes:
            for (int i = 0; i < deltaActions.size(); ++i) {
                LocatedString name = deltaActions
                        .getValue(i, "delta-name");
                // Removes run first, so an add of a name removed here is accepted rather than
                // rejected as a duplicate, and a later replace of that name fails.
                if (deltaActions.getKey(i).equalsIgnoreCase(
                        "remove")) {
                    // A second remove of the same name also lands here, because the first remove
                    // took the name out of the map.
                    if (!exprMap.containsKey(name)) {
                        errors.add(new TypecheckException(name, Msg.format(
                                Messages.getString("MapGenerator.RemovingNonExistentFieldException"), //$NON-NLS-1$
                                name)));
                    } else {
                        exprMap.remove(name);
                        qualifierModifiers.add(new QualifierModifier(Action.REMOVE, name));
                    }
                }
            }

            for (int i = 0; i < deltaActions.size(); ++i) {
                LocatedString name = deltaActions
                        .getValue(i, "delta-name");

                // we've already processed removes above.
                LocatedString action = deltaActions.getKey(i);
                if (action.equalsIgnoreCase("remove")) {
                    continue;
                }

                // Any other key records an invalid-action error and the entry is skipped.
                if (!action.equalsIgnoreCase("add") && !action.equalsIgnoreCase("replace")) {
                    errors.add(new TypecheckException(action, Msg.format(Messages.getString("MapGenerator.InvalidDeltaActionException"), action))); //$NON-NLS-1$
                    continue;
                }

                // Add and replace both need an expression; without one the entry is reported and
                // skipped.
                if (!deltaActions.hasTag(i, "delta-expression")) {
                    errors.add(new TypecheckException(action, Msg.format(Messages.getString("MapGenerator.MissingDeltaExpressionException"), action))); //$NON-NLS-1$
                    continue;
                }

                LocatedString exprString = deltaActions.getValue(i, "delta-expression");

                if (action.equalsIgnoreCase("add")) {
                    // The check covers input fields and earlier adds, so the second add of the
                    // same name is reported.
                    if (exprMap.containsKey(name)) {
                        errors.add(new TypecheckException(action, Msg.format(Messages.getString("MapGenerator.AddingDuplicateFieldException"), name))); //$NON-NLS-1$
                        continue;
                    }

                    // The LinkedHashMap keeps adds in action order, which is the order they are
                    // emitted as extra expressions further down.
                    extraExprs.put(name, exprString);

                } else if (action.equalsIgnoreCase("replace")) {
                    if (!exprMap.containsKey(name)) {
                        errors.add(new TypecheckException(action, Msg.format(Messages.getString("MapGenerator.ReplacingNonExistentFieldException"), name))); //$NON-NLS-1$
                        continue;
                    }

                    // A replace becomes a modifier on the input qualifier, not an extra
                    // expression.
                    qualifierModifiers.add(new QualifierModifier(Action.REPLACE, name, exprString));
                }

                // put these inputs into the map
                exprMap.put(name, exprString);
            } // for each delta action

            // input.* REPLACE (exprs ...)
            result.addQualifier(LocatedString.wrap("input", deltaMode.getLocation()),
                    LocatedString.wrap(""), LocatedString.wrap(""), Selection.ALL,
                    qualifierModifiers);
            for (LocatedString key : extraExprs.keySet()) {
                result.addExtraExpression(Action.INCLUDE, key, extraExprs.get(key));
            }
        } // if not in delta mode, just pull in the output expressions as is
          // from old S4 Map objects.
        else {
            // Delta actions given without delta mode are reported, but the output expressions
            // below are still added.
            if (!deltaActions.isEmpty()) {
                errors.add(new TypecheckException(
                        deltaActions,
                        Messages.getString("MapGenerator.DeltaActionsWithoutDeltaModeException")));
            }
            for (int i = 0; i < outputExpressions.size(); ++i) {
                Entry<LocatedString, LocatedString> e = outputExpressions.get(i);
                result.addExtraExpression(Action.INCLUDE, e.getKey(),
                        e.getValue());
            }
        }

        // An empty list means the target list was built without problems.
        return errors;
    }

}
