/*
 * Holds static helpers for bound target lists; the private constructor prevents instances.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Location;

import java.util.List;

/**
 * Helpers for bound target lists.
 */
public final class TargetListUtil {

    private TargetListUtil() {
    }

    /**
     * The output schema of a StreamSQL target list: one field per named expression, in order,
     * carrying the expression's location; names must be valid and distinct.
     */
    public static Schema toSchemaForSSQL(List<? extends TargetedExpr> targets) throws TypecheckException {
        // An empty list has nothing to span, so NOWHERE is used; otherwise the location covers
        // every target, so schema errors point at the whole list.
        Location loc = targets.isEmpty() ? Location.NOWHERE : Location.superSet(targets);
        return TypecheckInfo.createValidatedSchema(loc, targets, true);
    }
}
