package com.melnodor.sb.expr.mapper;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.capture.CapturedFieldsExpr;
import com.melnodor.sb.expr.capture.ExpandedFieldExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.util.Location;

import java.util.List;
import java.util.Set;

/**
 * A strategy for mapping expressions/c-expressions/c-values from one compile-time field schema to
 * another.
 */
public class FieldMapStrategy {
  /**
   * Sentinels in outToInIndexMap: NO_MATCH gives the output field a typed null, and EXTRA is only
   * handled in flat-to-raw mode. Every other mode rejects EXTRA.
   */
  final static int NO_MATCH = -1;
  final static int EXTRA = -2;

  private final Schema inputSchema;
  /**
   * This is indexed by output field index. For example, {2, -1} means output field 0 reads input
   * field 2 and output field 1 is null.
   */
  private final int[] outToInIndexMap;
  private final Schema outputSchema;
  private final CapturedSchemas capturedSchemaMap;
  private final Set<SchemaUtil.CoercionOptions> options;
  private final SchemaUtil.CoercionOptions captureOption;

  /**
   * Construct a FieldMapStrategy from an input operator schema, output operator schema and an index
   * mapping
   * 
   * @param input: the compile time schema of the transaction that will be processed by the generated
   *            strategy
   * @param output: the schema of any transactions output by the field mapped strategy or child
   *            strategy
   * @param order: an integer array. order[fieldNum] = <- the input index for this field -1 = null field
   *            -2 = extra field
   * @param schemas: a map of any captured fields defined
   * @param options: a set of coercion options
   * @param captureOption the captureOption type for this operator
   */
  public FieldMapStrategy(Schema input, Schema output, int[] order, CapturedSchemas schemas,
      Set<SchemaUtil.CoercionOptions> options, SchemaUtil.CoercionOptions captureOption) {
    this.inputSchema = input;
    this.outToInIndexMap = order;
    this.outputSchema = output;
    this.capturedSchemaMap = schemas;
    this.options = options;
    this.captureOption = captureOption;
  }

  /**
   * Get the input schema to this strategy
   */
  public Schema getInputSchema() {
    return this.inputSchema;
  }

  /**
   * Get the output schema of this strategy
   */
  public Schema getOutputSchema() {
    return outputSchema;
  }

  /**
   * Generate output CValues from input CValues
   * 
   * @param inputArgs: the CValues generated from the input schema
   * @param genCtxt: the generation context to use (could affect values for fields)
   * @return the CValues for the output schema
   */
  public CValue[] generateCValuesFromInput(final CValue[] inputArgs, final GenerationContext genCtxt) {
    // The caller's array is returned as is, not copied.
    if (sameAsOutputSchema()) {
      return inputArgs;
    }
    CExprList uncalculated = generateCExprsFromInput(inputArgs);
    CValue[] ret = new CValue[uncalculated.size()];
    for (int i = 0; i < uncalculated.size(); i++) {
      ret[i] = uncalculated.get(i).calculate(genCtxt);
    }
    return ret;
  }

  /**
   * Generate output CValues from input CValues
   * 
   * @param inputArgs: the CValues generated from the input schema
   * @param genCtxt: the generation context to use (could affect values for fields)
   * @return the CValues for the output schema
   */
  public CExprList generateCValuesFromInputRequiredOnly(final CValue[] inputArgs,
      final GenerationContext genCtxt) {
    if (sameAsOutputSchema()) {
      return new CExprList(inputArgs);
    }
    CExprList uncalculated = generateCExprsFromInput(inputArgs);
    CValue[] ret = new CValue[uncalculated.size()];
    for (int i = 0; i < uncalculated.size(); i++) {
      ret[i] = uncalculated.get(i).calculate(genCtxt);
    }
    // The index map travels with the calculated values so that it is paired with them.
    return new CExprList(outToInIndexMap, ret);
  }

  /** Generate a CexprList (whole schema) from a list of CExprs */
  public CExprList generateCExprsFromInput(final List<? extends CExpr> exprs) {
    return generateCExprsFromInput(exprs.toArray(new CExpr[exprs.size()]));
  }

  /** Generate a CexprList (whole schema) from an array of CExprs */
  public CExprList generateCExprsFromInput(final CExpr[] inputArgs) {
    // Each slot is filled by the output field's own index, so the array follows schema order
    // regardless of iteration order.
    CExpr[] args = new CExpr[outputSchema.getFieldCount()];
    for (Schema.Field f : outputSchema.getFields()) {
      args[f.getIndex()] = generateCExprFromInput(f, inputArgs);
    }
    return new CExprList(args);
  }

  /**
   * Generate a cexpr from a given input
   * 
   * @param outputField: Schema Field of the output tuple.
   * @param inputArgs: the inputs available for use
   * @return a cexpr which represents the mapping of the input cexprs to the output field
   */
  private CExpr generateCExprFromInput(final Schema.Field outputField, final CExpr[] inputArgs) {
    // The map needs an entry for every output field index.
    int inputIndex = this.outToInIndexMap[outputField.getIndex()];

    // Each capture mode handles only its own special case and falls back to plain coercion for
    // everything else.
    switch (this.captureOption) {
    case CAPTURE_FLAT_TO_RAW:
      return generateCExprFromInput_FlatToRaw(outputField, inputIndex, inputArgs);
    case CAPTURE_RAW_TO_FLAT:
      return generateCExprFromInput_RawToFlat(outputField, inputIndex, inputArgs);
    case CAPTURE_RAW_TO_NEST:
      return generateCExprFromInput_RawToNest(outputField, inputIndex, inputArgs);
    case CAPTURE_NEST_TO_RAW:
      return generateCExprFromInput_NestToRaw(outputField, inputIndex, inputArgs);
    default:
      return generateCExprFromInput_Vanilla(outputField, inputIndex, inputArgs);
    }
  }

  private CExpr generateCExprFromInput_RawToNest(Schema.Field outputField, int inputIndex, CExpr[] inputArgs) {
    // Only a capture-typed input field gets the raw-to-nest wrapper.
    if (inputIndex >= 0 && inputSchema.getField(inputIndex).getDataType() == DataType.CAPTURE) {
      // raw to nest means that the input schema will have a raw capture field and the output will have
      // a nested capture field
      return new RawToNestMappingExpr(outputField.getSchema(), inputArgs[inputIndex]);
    }
    return generateCExprFromInput_Vanilla(outputField, inputIndex, inputArgs);
  }

  private CExpr generateCExprFromInput_NestToRaw(Schema.Field outputField, int inputIndex, CExpr[] inputArgs) {
    if (inputIndex >= 0 && outputField.getDataType() == DataType.CAPTURE) {
      CompleteDataType.CaptureType type = (CompleteDataType.CaptureType) outputField.getCompleteDataType();
      // If the capture name has no registered schema, the field is coerced as an ordinary value.
      if (!this.capturedSchemaMap.containsKey(type.getCaptureName())) {
        return generateCExprFromInput_Vanilla(outputField, inputIndex, inputArgs);
      }
      return new NestToRawMappingExpr(type.getCaptureName(),
          this.capturedSchemaMap.get(type.getCaptureName()), inputArgs[inputIndex]);
    }
    return generateCExprFromInput_Vanilla(outputField, inputIndex, inputArgs);
  }

  private CExpr generateCExprFromInput_FlatToRaw(Schema.Field outputField, int inputIndex, CExpr[] inputArgs) {
    // An EXTRA output field is treated as a capture field that is assembled from same-named input
    // fields, in the capture schema's field order.
    if (inputIndex == EXTRA) {
      CType outputFieldType = CUtil.toCType(outputField);
      String captureName = ((CompleteDataType.CaptureType) outputField.getCompleteDataType()).getCaptureName();
      Schema captureSchema = this.capturedSchemaMap.get(captureName);
      CExpr[] outputCapturedFields = new CExpr[captureSchema.getFieldCount()];
      for (int i = 0; i < captureSchema.getFieldCount(); i++) {
        Schema.Field f = captureSchema.getField(i);
        // This code assumes that there's an equivalently named field in the input schema.
        int indexOfCaptured = inputSchema.getFieldIndex(f.getName());
        outputCapturedFields[i] = inputArgs[indexOfCaptured];
      }
      // The location spans all inputs, because the captured value is built from several of them.
      return new CapturedFieldsExpr(Location.superSet(inputArgs), outputFieldType, outputCapturedFields,
          captureSchema);
    }
    return generateCExprFromInput_Vanilla(outputField, inputIndex, inputArgs);
  }

  private CExpr generateCExprFromInput_RawToFlat(Schema.Field outputField, int inputIndex, CExpr[] inputArgs) {
    if (inputIndex >= 0 && inputSchema.getField(inputIndex).getDataType() == DataType.CAPTURE) {
      // raw to flat means that the input schema will have a raw capture field and the output will have
      // a flat schema. The mapping will be an expanded field expression
      CExpr inputExpr = inputArgs[inputIndex];
      Schema.Field inputField = inputSchema.getField(inputIndex);
      CompleteDataType.CaptureType ext = (CompleteDataType.CaptureType) inputField.getCompleteDataType();
      try {
        // The output field's name must also name a field of the capture schema. If it does not,
        // the constructor's TupleException becomes an unchecked error.
        return new ExpandedFieldExpr(inputExpr, this.capturedSchemaMap.get(ext.getCaptureName()),
            outputField.getName());
      } catch (TupleException e) {
        throw new RuntimeException("Bad field name in expanded field expr", e);
      }
    }
    return generateCExprFromInput_Vanilla(outputField, inputIndex, inputArgs);
  }

  private CExpr generateCExprFromInput_Vanilla(Schema.Field outputField, int inputIndex, CExpr[] inputArgs) {
    CType outputFieldType = CUtil.toCType(outputField);
    if (inputIndex >= 0) {
      CExpr inputExpr = inputArgs[inputIndex];
      return makeFieldMappedExpr(inputExpr.getLocation(), outputFieldType, inputExpr,
          this.options, capturedSchemaMap);
    } else if (inputIndex == NO_MATCH) {
      // NO_MATCH yields a null constant of the output field's type.
      return outputFieldType.createNullValue();
    } else {
      // This is reached for EXTRA in any mode except flat-to-raw, and for any other negative
      // index.
      throw new RuntimeException("Unhandled input index, when generating cexprs: " + inputIndex);
    }
  }

  /**
   * Determine if the output schema is the same as the input schema (no field mapping needed)
   */
  public boolean sameAsOutputSchema() {
    // When capturing is active and the output has a capture field, mapping is always required,
    // even if the fields appear to match.
    if (captureOption == FieldMapUtil.NOT_CAPTURING_PLACEHOLDER || !SchemaUtil.hasCapture(outputSchema)) {
      return outputSchema.sameFieldsAs(inputSchema);
    }
    return false;
  }

  /**
   * Create a field mapped expression, which performs type coercion (if needed).
   * 
   * @param loc the location to assign the new expression
   * @param type the type of the expression after coercion
   * @param child the child expression to be coerced
   * @param options coercion options
   * @param schemaMap the captured schemas
   */
  private static CExpr makeFieldMappedExpr(Location loc, CType type, CExpr child,
      Set<SchemaUtil.CoercionOptions> options, CapturedSchemas schemaMap) {

    return new FieldMappedExpr(loc, type, child, options, schemaMap);
  }
}
