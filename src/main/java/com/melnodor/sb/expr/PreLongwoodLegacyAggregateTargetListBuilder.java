/*
 * Builds the target list for a legacy aggregate operator: each configured name and expression pair
 * is added as an INCLUDE expression, then the delta output prefix and delta mode are checked.
 * Problems are collected into the returned list rather than thrown, so several can be reported
 * together, and in delta mode one more wildcard INCLUDE is added.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@link TargetListBuilder} for legacy aggregate operators with an optional delta mode flag.
 */
public class PreLongwoodLegacyAggregateTargetListBuilder<T extends Exception> extends TargetListBuilder<T> {
    private final NamedValueMapIr exprs;
    private final Loc<Boolean> deltaMode;
    private final LocatedString deltaFunction;
    private final LocatedString deltaOutputPrefix;

    public PreLongwoodLegacyAggregateTargetListBuilder(
        NamedValueMapIr exprs,
        Loc<Boolean> deltaMode, LocatedString deltaFunc, LocatedString deltaOutputPrefix
    ) {
        this.exprs = exprs;
        this.deltaMode = deltaMode;
        this.deltaFunction = deltaFunc;
        this.deltaOutputPrefix = deltaOutputPrefix;
    }

    @Override
    public List<TypecheckException> buildTargetList(TargetListBuilder.Proxy<T> result) throws T {
        // Entries are passed to the proxy in the map's iteration order, key and value as given.
        for (Map.Entry<LocatedString, LocatedString> entry: exprs.entrySet())
            result.addExtraExpression(EventFlowXmlConstants.TargetListParams.Action.INCLUDE, entry.getKey(), entry.getValue());

        List<TypecheckException> errors = new ArrayList<>();
        // The prefix is validated even when delta mode is off.
        if (!Util.isValidIdentifier(deltaOutputPrefix, true)) {
            errors.add(new TypecheckException(deltaOutputPrefix, "The delta-output-prefix specified \"" + deltaOutputPrefix + "\" is not a legal StreamBase identifier"));
        }
        // Example: prefix "d_" with function "sum" adds target d_* with expression sum(*); an
        // empty or missing function instead adds an error located across both the function and the
        // delta-mode flag.
        if (deltaMode.getValue()) {
            String aggF = LocUtil.unwrap(deltaFunction);
            if (Util.isEmpty(aggF))
                errors.add(new TypecheckException(Location.superSet(deltaFunction, deltaMode), "The required parameter \"delta-aggregate-function\" is missing"));
            else
                result.addExtraExpression(EventFlowXmlConstants.TargetListParams.Action.INCLUDE, LocatedString.concat(deltaOutputPrefix, "*"), LocatedString.concat(deltaFunction, "(*)"));
        }
        return errors;
    }
}
