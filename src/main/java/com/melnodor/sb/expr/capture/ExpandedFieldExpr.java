package com.melnodor.sb.expr.capture;

import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Msg;

import java.util.List;

/**
 * Represents an expanded field expression, which is a way of linking fields in a
 * capture to a normal field for projection.  The value of the named field is read
 * out of the captured data class of the child expression.
 */
public class ExpandedFieldExpr extends CExpr {
  private final Schema capturedSchema;
  private final String fieldName;

  /**
   * The result type is taken from the named field of the capture schema, so the name has to exist
   * in that schema when this is built.
   */
  public ExpandedFieldExpr(CExpr captured, Schema schemaOfCapture, String fieldName)
      throws TupleException {
    super(captured, CUtil.toCType(
        schemaOfCapture.getField(fieldName).getCompleteDataType()), captured);
    this.capturedSchema = schemaOfCapture;
    this.fieldName = fieldName;
  }

  @Override
  protected CValue calculateImpl(GenerationContext genCtxt) {
    // the child should be a tuple type; a null data class yields a null result
    CValue tup = getOnlyChild().calculate(genCtxt);

    // The shared data class for the capture schema supplies both the cast and the field read
    // below.
    DataClassGen classGen = DataClassCache.createSharedDataClass(capturedSchema);
    Expr dataClass = tup.componentRef(0);

    CVarDecl decl = new CVarDecl(getType(), genCtxt);
    // Generation continues in the non-null branch, so the cast and read are only emitted for a
    // present data class.
    genCtxt = ExprUtil.genHandleNullCase(genCtxt, dataClass.isNull(), decl);
    
    VarDecl casted = classGen.cast(genCtxt, dataClass);
    // The field is read by its position in the capture schema, not by name.
    decl.assignFrom(genCtxt, classGen.getValue(casted,
                                               capturedSchema.getFieldIndex(fieldName)));

    return decl;
  }

  @Override
  public boolean isCacheable() {
    return false;
  }

  @Override
  protected String getStringRepImpl() {
    return Msg.format("<expansion of capture field {0}>", fieldName);
  }

  @Override
  public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children)
      throws ExprException {
    try {
      // A copy keeps the capture schema and field name and replaces only the child, which must be
      // a CExpr.
      return new ExpandedFieldExpr((CExpr)children.get(0), capturedSchema, fieldName);
    } catch (TupleException e) {
      // Schema lookup failures are reported at this expression's location.
      throw new ExprException(getLocation(), e);
    }
  }
}
