/*
 * Generates code that reads the data class instance from component 0 of a capture value. When the
 * instance is present, the code casts it to the shared data class of the captured schema and
 * builds a tuple of that schema from its fields by position. The result is a tuple variable that
 * stays null for a null capture, and its type is fixed at construction from the captured schema.
 */
package com.melnodor.sb.expr.mapper;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CTupleType;

import java.util.List;

/**
 * A raw capture value (the captured fields held in one data class) as a nested tuple of the
 * captured schema (CAPTURE_RAW_TO_NEST); a null capture gives a null tuple.
 */
public class RawToNestMappingExpr extends CExpr {

    private final Schema capturedSchema;

    public RawToNestMappingExpr(Schema capturedSchema, CExpr raw) {
        super(raw, CTupleType.forSchema(capturedSchema), raw);
        this.capturedSchema = capturedSchema;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CValue raw = getOnlyChild().calculate(genCtxt);
        DataClassGen classGen = DataClassCache.createSharedDataClass(capturedSchema);
        // Component 0 holds the data class instance, as CapturedFieldsExpr and
        // NestToRawMappingExpr store it.
        Expr dataClass = raw.componentRef(0);
        CVarDecl result = new CVarDecl(getType(), genCtxt);
        // The null test is on the instance in component 0; everything added to nonNull runs only
        // when that instance exists.
        GenerationContext nonNull = ExprUtil.genHandleNullCase(genCtxt, dataClass.isNull(), result);
        // The cast gives a variable of the data class type, from which the fields below are read.
        VarDecl casted = classGen.cast(nonNull, dataClass);
        CValue[] fields = new CValue[capturedSchema.getFieldCount()];
        // Field i of the data class becomes field i of the tuple, both following the captured
        // schema's field order.
        for (int i = 0; i < fields.length; i++)
            fields[i] = classGen.getValue(casted, i);
        // The tuple is built and calculated inside the non-null branch and copied into result
        // there.
        result.assignFrom(nonNull, new CTupleExpr(getLocation(), capturedSchema, fields).calculate(nonNull));
        return result;
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    protected String getStringRepImpl() {
        return getOnlyChild().getStringRep();
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new RawToNestMappingExpr(capturedSchema, (CExpr) children.get(0));
    }
}
