/*
 * Wraps one child whose value is converted to this expression's type, by one of two paths.
 * Generated code calls the target type's fieldMap with the stored options and captured schemas.
 * Current-value evaluation calls coerceDynamically with the child's declared type. Both paths skip
 * conversion when the types already match. The text form is the child's, so the conversion never
 * shows in messages.
 */
package com.melnodor.sb.expr.mapper;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.List;
import java.util.Set;

/**
 * A value mapped onto another type by a field mapping (coerced, with nested tuples, lists and
 * functions mapped field by field under the coercion options; see CType.fieldMap).
 */
public class FieldMappedExpr extends CExpr {

    private final Set<SchemaUtil.CoercionOptions> options;
    private final CapturedSchemas schemaMap;

    public FieldMappedExpr(Location loc, CType type, CExpr child, Set<SchemaUtil.CoercionOptions> options,
            CapturedSchemas schemaMap) {
        super(loc, type, child);
        this.options = options;
        this.schemaMap = schemaMap;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CValue v = getOnlyChild().calculate(genCtxt);
        // When the generated value already has the target type, it is returned as is and no
        // mapping code is emitted.
        if (v.getType().equals(getType()))
            return v;
        return getType().fieldMap(v, options, schemaMap, genCtxt);
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        Object v = getOnlyChild().getCurrentValue(env);
        // A null value is returned as null without any coercion attempt.
        if (v == null || getOnlyChild().getType().equals(getType()))
            return v;
        // The child's declared type is the source type of the coercion, and the location is passed
        // along for error reporting.
        return getType().coerceDynamically(v, getOnlyChild().getType(), getLocation());
    }

    @Override
    public boolean isPurelyFunctional() {
        return getOnlyChild().isPurelyFunctional();
    }

    @Override
    protected String getStringRepImpl() {
        return getOnlyChild().getStringRep();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Type, options and captures are kept; only the child changes.
        return new FieldMappedExpr(getLocation(), getType(), (CExpr) children.get(0), options, schemaMap);
    }
}
