/*
 * Generates code that creates one instance of the shared data class for the captured schema, fills
 * it from the child expressions, and stores it in component 0 of a new variable of the capture
 * type. The children are the field values in the captured schema's order, because callSetFields
 * assigns them by position. Each evaluation emits a fresh instance.
 */
package com.melnodor.sb.expr.capture;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A capture value gathered from separate values, one per field of the captured schema
 * (CAPTURE_FLAT_TO_RAW): a new data class of the captured schema holding them.
 */
public class CapturedFieldsExpr extends CExpr {

    private final Schema capturedSchema;

    public CapturedFieldsExpr(LocatedItem loc, CType captureType, CExpr[] fields, Schema capturedSchema) {
        super(loc, captureType, fields);
        this.capturedSchema = capturedSchema;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        // DataClassCache returns one class per schema, so every capture of the same schema uses
        // the same data class.
        DataClassGen classGen = DataClassCache.createSharedDataClass(capturedSchema);
        // A unique variable name keeps several captures in one generated block from clashing.
        VarDecl instance = classGen.newVarDecl(CG.unique("captured"));
        genCtxt.add(instance);
        // The instance has to be created before its fields are set below.
        genCtxt.add(instance.assign(classGen.New()));
        CExprList values = new CExprList(getChildCount());
        for (int i = 0; i < getChildCount(); i++)
            values.add((CExpr) getChild(i));
        classGen.callSetFields(genCtxt, instance, values);
        CVarDecl result = new CVarDecl(getType(), genCtxt);
        // Component 0 of the capture value holds the data class instance, where
        // RawToNestMappingExpr reads it back.
        genCtxt.add(result.assign(0, instance));
        return result;
    }

    @Override
    public boolean isCacheable() {
        // Each evaluation builds a new object, so the value is not cached.
        return false;
    }

    @Override
    protected String getStringRepImpl() {
        return "<capture of " + getChildCount() + " fields>";
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new CapturedFieldsExpr(getLocation(), getType(), children.toArray(new CExpr[children.size()]),
                capturedSchema);
    }
}
