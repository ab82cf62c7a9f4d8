/*
 * Generates code that turns a tuple value into a capture value. For a non-null tuple, it creates
 * an instance of the shared data class for the captured schema, fills it from the tuple's fields
 * by name, and stores it in component 0 of the result; for a null tuple the result stays null. It
 * is the counterpart of RawToNestMappingExpr, which reads component 0 back into a tuple.
 */
package com.melnodor.sb.expr.mapper;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CCaptureType;
import com.melnodor.sb.expr.type.CTupleType;

import java.util.List;

/**
 * A nested tuple of a captured schema as the raw capture value (the fields in one data class)
 * of capture captureName (CAPTURE_NEST_TO_RAW); a null tuple gives a null capture.
 */
public class NestToRawMappingExpr extends CExpr {

    private final String captureName;
    private final Schema capturedSchema;

    public NestToRawMappingExpr(String captureName, Schema capturedSchema, CExpr nested) {
        // The child supplies the location, and the type is the capture type named captureName.
        super(nested, new CCaptureType(captureName), nested);
        this.captureName = captureName;
        this.capturedSchema = capturedSchema;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        CValue tuple = getOnlyChild().calculate(genCtxt);
        // The child's value is cast to a tuple type, so a child that yields anything else fails
        // here with a ClassCastException.
        CTupleType tupleType = (CTupleType) tuple.getType();
        DataClassGen classGen = DataClassCache.createSharedDataClass(capturedSchema);
        CVarDecl result = new CVarDecl(getType(), genCtxt);
        // Code added to nonNull runs only when the tuple is not null; otherwise the result is left
        // as the null capture.
        GenerationContext nonNull = ExprUtil.genHandleNullCase(genCtxt, tuple.nullExpr(), result);
        VarDecl instance = classGen.newVarDecl(com.melnodor.sb.codegen.cg.CG.unique("captured"));
        nonNull.add(instance);
        nonNull.add(instance.assign(classGen.New()));
        CExprList values = new CExprList(capturedSchema.getFieldCount());
        // Values are read by field name in the captured schema's order, which is the order
        // callSetFields assigns them in, so the tuple's own field order does not matter.
        for (Schema.Field f : capturedSchema.getFields())
            values.add(tupleType.getMemberValue(tuple, f.getName()));
        classGen.callSetFields(nonNull, instance, values);
        // The assignment sits inside the non-null branch, so the result receives the instance only
        // there.
        nonNull.add(result.assign(0, instance));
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
        return new NestToRawMappingExpr(captureName, capturedSchema, (CExpr) children.get(0));
    }
}
