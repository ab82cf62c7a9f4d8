/*
 * Matches the fields of one or more input schemas to a fixed output schema by name, checks that
 * each matched pair of types can be coerced, and wraps the result in a FieldMapStrategy. The
 * result is an output-to-input index array. The constructor picks at most one capture-transforming
 * option as captureOption, and that choice decides which matching routine and which
 * unmatched-field handler build uses. Each build pass pairs input fields with output fields,
 * filters and typechecks the leftover extra input fields, and then resolves output slots that are
 * still empty. Capture bindings live in the shared CapturedSchemas object: registerCapture fills
 * it or checks it, and nested tuple and function coercions recurse through FieldMapUtil.map with
 * the same bindings.
 */
package com.melnodor.sb.expr.mapper;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.SchemaMismatchException;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.SchemaUtil.CoercionOptions;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.Messages;
import com.melnodor.sb.expr.type.CCaptureType;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Builds FieldMapStrategy objects, which are used to perform the run-time coercions of
 * all field using index-to-index copiers.
 * 
 * Fields are matched by name and their types are coerced.
 */
public final class FieldMapBuilder {

    /**
     * Location used for errors that have no more specific field or owner location.
     */
    private final Location loc;
    private final Schema outputSchema;
    /**
     * Computed once from the output schema; build uses it to decide whether a capture option may
     * justify a field count mismatch.
     */
    private final boolean hasCaptureFields;
    /**
     * Falls back to the default name for input position 0 when the caller passes null.
     */
    private final String outputName;
    /**
     * Shared binding table from capture name to schema; registerCapture reads and writes it, and
     * nested FieldMapUtil.map calls receive the same object.
     */
    private final CapturedSchemas captures;
    private final Set<CoercionOptions> options;
    /**
     * Either the single option whose canTransformsCaptures is true, or NOT_CAPTURING_PLACEHOLDER
     * when there is none, which sends every switch on it to its default branch.
     */
    private final CoercionOptions captureOption;

    /**
     * Creates a strategy builder for the given output schema. At most one
     * capture-transforming option may be present in the mapper options.
     */
    public FieldMapBuilder(LocatedItem loc,
                           Schema outputSchema,
                           String outputName,
                           Set<CoercionOptions> mapperOptions,
                           CapturedSchemas typeBindings) throws TypecheckException {
        // Checked before any field is assigned, so a null schema fails with a TypecheckException
        // at the caller's location instead of failing later inside SchemaUtil.hasCapture.
        if (outputSchema == null) {
            throw new TypecheckException(loc, "no schema for " + outputName);
        }
        this.loc = loc.getLocation();
        this.options = mapperOptions;
        this.captures = typeBindings;
        this.outputSchema = outputSchema;
        this.hasCaptureFields = SchemaUtil.hasCapture(outputSchema);
        this.outputName = (outputName != null) ? outputName : FieldMapUtil.getDefaultInputName(0);
        boolean transformsCaptures = false;
        CoercionOptions captureOption = FieldMapUtil.NOT_CAPTURING_PLACEHOLDER;
        // Scans all options; a second capture-transforming option throws an unchecked
        // RuntimeException rather than a TypecheckException, and the message lists every option.
        for (CoercionOptions opt : mapperOptions) {
            if (opt.canTransformsCaptures()) {
                if (transformsCaptures) {
                    throw new RuntimeException(
                        MessageFormat.format(
                            "Cannot simultaneously transform captures in two different ways: {0}",
                            Util.join(", ", mapperOptions)));
                }
                transformsCaptures = true;
                captureOption = opt;
            }
        }
        this.captureOption = captureOption;
        
        // With FLAT_TO_RAW, extra input fields are all given to one capture, so only one output
        // capture may still be unbound. For example, an output with $a already bound and $b
        // unbound passes, but $a and $b both unbound throws.
        if (captureOption == CoercionOptions.CAPTURE_FLAT_TO_RAW) {
            List<Schema.Field> capturingFields = new ArrayList<Schema.Field>();
            for (Schema.Field f : outputSchema.getFields()) {
                if (f.getDataType() == DataType.CAPTURE
                    && captures.getCaptureMapping(f) == null)
                {
                    capturingFields.add(f);
                }
            }
            if (capturingFields.size() > 1) {
                throw new TypecheckException(loc,
                        MessageFormat.format(
                            "Multiple unbound captures on a schema cannot be resolved simulatenously: {0}",
                            Util.join(", ", capturingFields)));
            }
        }
    }

    /** Get the output schema provisioned for this builder. */
    public Schema getOutputSchema() {
        return outputSchema;
    }

    /**
     * Builds one mapper per input schema, each coercing its input to the output schema.
     */
    public FieldMapStrategy[] build(Schema... inputs) throws TypecheckException {
        // Each input is named by its position through getDefaultInputName(i), and i is also passed
        // as inputNum.
        FieldMapStrategy[] res = new FieldMapStrategy[inputs.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = this.build(inputs[i], FieldMapUtil.getDefaultInputName(i), i);
        }
        return res;
    }
    
    /**
     * Builds one mapper per input schema, each coercing its input to the output schema.
     * Field count mismatches are reported at the owner's location.
     */
    public FieldMapStrategy[] build(LocatedItem owner, Schema... inputs) throws TypecheckException {
        // Same as the plain varargs form, except that field count mismatches are reported at owner
        // instead of at the builder's location.
        FieldMapStrategy[] res = new FieldMapStrategy[inputs.length];
        for (int i = 0; i < res.length; i++) {
            res[i] = this.build(inputs[i], FieldMapUtil.getDefaultInputName(i), i, owner);
        }
        return res;
    }
    
    /**
     * Builds a FieldMapStrategy that maps the given input schema onto the output schema
     * by field name.
     */
    public FieldMapStrategy build(Schema inputSchema, String inputName, int inputNum) throws TypecheckException {
        // A null owner makes field count mismatches report at the builder's own location.
        return build(inputSchema, inputName, inputNum, null);
    }

    /**
     * Maps only the named required fields and skips the field count check; every other output slot
     * stays -1. Each name is looked up in both schemas, and a missing input field throws.
     */
    public FieldMapStrategy build(Schema inputSchema, String inputName, Set<String> requiredFields) throws TypecheckException, TupleException {
        int[] outToInIndexMap = new int[outputSchema.getFieldCount()];
        Arrays.fill(outToInIndexMap, -1);
        
        for (String field: requiredFields) {
            Field outputField = outputSchema.getField(field);
            Field inputField = inputSchema.getField(field);
            
            if (inputField == null){
                throw new TypecheckException("inputschema : " + inputSchema.toHumanString() +
                        " is missing required field :" + outputField);
            }
            
            CType inputType = CUtil.toCType(inputField);
            CType outputType = CUtil.toCType(outputField);
            
            long coercionRating =
                    rateCoercionWithOptions(inputType, inputField.getName(), outputType, outputField.getName());

            // A rating that Coercer.canCoerce rejects throws a field type mismatch instead of
            // leaving the slot at -1.
            if (Coercer.canCoerce(coercionRating)){
                outToInIndexMap[outputField.getIndex()] = inputField.getIndex();
            }else {
                throwFieldMismatchException (inputField.getLocation(), inputName, inputSchema, outputField.getName());
            }
        }
        
        return new FieldMapStrategy(inputSchema, outputSchema, outToInIndexMap, captures, options, captureOption);
    }

    public FieldMapStrategy build(Schema inputSchema, String inputName, int inputNum, LocatedItem owner) throws TypecheckException {
        int outputFieldCount = outputSchema.getFieldCount();
        int inputFieldCount = inputSchema.getFieldCount();
        boolean inputHasCapture = SchemaUtil.hasCapture(inputSchema);

        // A count mismatch is allowed only when at least one active option reports
        // canChangeFieldCount.
        if (inputFieldCount != outputFieldCount) {
            boolean canChangeFieldCount = false;
            boolean allowOldSchemamatchingStyle =
                CompilerProperties.getInstance().MISC.USE_UNHYGIENIC_SCHEMA_MATCHING;
            // Capture options count toward allowing the mismatch only under the
            // unhygienic-matching compiler property, or when either schema actually has a capture;
            // otherwise continue skips them.
            for (CoercionOptions opt : options) {
                switch (opt) {
                    case CAPTURE_FLAT_TO_RAW:
                    case CAPTURE_NEST_TO_RAW:
                    case CAPTURE_RAW_TO_FLAT:
                    case CAPTURE_RAW_TO_NEST:
                        if (!allowOldSchemamatchingStyle
                            && !(hasCaptureFields || inputHasCapture))
                        {
                            continue;
                        }
                        // if this is old style capture schema matching, fall through

                    default:
                        // ORs across options, so a single permissive option is enough.
                        canChangeFieldCount |= opt.canChangeFieldCount();
                        break;
                }
            }

            if (!canChangeFieldCount) {
                if (owner != null) {
                    throwFieldCountMismatchException(owner, inputSchema, inputName);
                } else {
                    throwFieldCountMismatchException(inputName, inputSchema);
                }
            }
        }

        // -1 marks an output slot that no input field has filled yet; handleUnmatchedField later
        // looks for exactly this value.
        int[] outToInIndexMap = new int[outputFieldCount];
        Arrays.fill(outToInIndexMap, -1);
        List<Schema.Field> extraFields = new ArrayList<Schema.Field>();

        // Each input field is paired by name with an output field and dispatched on captureOption;
        // input fields with no usable output slot go into extraFields.
        for (int index = 0; index < inputSchema.getFieldCount(); index++) {
            FieldPairing pairing = new FieldPairing(inputSchema, inputSchema.getField(index), index);
            findIndexOrAddExtra(outToInIndexMap, extraFields, inputName, pairing, inputSchema);
        }
        // Metadata fields are removed first, so they are neither bound into a capture nor reported
        // as extras.
        extraFields = filterExtraFields(extraFields);
        // Does anything only under FLAT_TO_RAW, where it binds the unbound output capture to the
        // extra fields and may shrink extraFields in place.
        typecheckUnmatchedFields(inputSchema, inputName, inputNum, extraFields, outToInIndexMap);

        for (int outFieldNum = 0; outFieldNum < outputFieldCount; outFieldNum++) {
            // Under FLAT_TO_RAW the handler also clears extraFields, so fields consumed by a
            // capture are not reported by the STRICT_SUPERSET check below.
            if (outToInIndexMap[outFieldNum] == -1) {
                // Output field is unmatched
                handleUnmatchedField(inputSchema, inputName, outToInIndexMap, extraFields, outFieldNum);
            }
        }

        // Runs after the unmatched pass, so STRICT_SUPERSET rejects leftover extras even when
        // every output slot was filled.
        if (!extraFields.isEmpty() && options.contains(CoercionOptions.STRICT_SUPERSET)) {
            throwExtraOutputException(inputName, inputSchema, extraFields);
        }

        return new FieldMapStrategy(inputSchema, outputSchema, outToInIndexMap, captures, options, captureOption);
    }

    /**
     * Pairs one input field with the output field of the same name. outputFieldIndex is negative
     * and outputField is null when the output has no such name. inputFieldIndex is supplied by the
     * caller and need not equal the field's own index; RawToFlat passes the capture field's index
     * for each captured field.
     */
    private class FieldPairing {
        public final Schema inputSchema;
        public final Schema.Field inputField;
        public final int inputFieldIndex;
        public final Schema.Field outputField;
        public final int outputFieldIndex;
        
        private FieldPairing(Schema inputSchema, Schema.Field inputField, int inputFieldIndex) {
            this.inputSchema = inputSchema;
            this.inputField = inputField;
            this.inputFieldIndex = inputFieldIndex;
            this.outputFieldIndex = outputSchema.getFieldIndex(inputField.getName());
            if (outputFieldIndex < 0) {
                this.outputField = null;
            } else {
                this.outputField = outputSchema.getField(outputFieldIndex);
            }
        }
        
        public boolean hasOutput() {
            return (outputField != null);
        }
    }
    
    /**
     * Returns a new filtered list only when IGNORE_METADATA_FIELDS_FOR_CAPTURE is set; otherwise
     * the same list is returned unchanged.
     */
    private List<Schema.Field> filterExtraFields(List<Schema.Field> extraFields) {
        if (options.contains(CoercionOptions.IGNORE_METADATA_FIELDS_FOR_CAPTURE)) {
            Set<String> hiddenFields = FieldMapUtil.METADATA_FIELDS;
            List<Schema.Field> visibleFields = new ArrayList<Schema.Field>();
            for (Schema.Field f : extraFields) {
                // Drops names listed in METADATA_FIELDS as well as any name with the reserved
                // "_SB__" prefix.
                if (hiddenFields.contains(f.getName()) || f.getName().startsWith("_SB__")) {
                    continue;
                }
                visibleFields.add(f);
            }
            extraFields = visibleFields;
        }
        return extraFields;
    }

    private void typecheckUnmatchedFields(Schema inputSchema,
                                          String inputName,
                                          int inputNum,
                                          List<Schema.Field> extraFields,
                                          int[] indexInOutput)
        throws TypecheckException
    {
        // Only FLAT_TO_RAW gathers extra input fields into an output capture, so every other
        // option returns at once.
        if (captureOption != CoercionOptions.CAPTURE_FLAT_TO_RAW) {
            return;
        }
        List<Schema.Field> capturedFields = new ArrayList<Schema.Field>();
        for (Schema.Field f : outputSchema) {
            if (f.getDataType() == DataType.CAPTURE) {
                capturedFields.add(f);
            }
        }
        // The branch depends on how many capture fields the output has. With none there is nothing
        // to bind; with one, all extras form its schema. With more than one, extras are split
        // between the bound captures and the single unbound capture.
        switch (capturedFields.size()) {
            case 0:
                break;
            
            case 1:
                registerCapture(capturedFields.get(0).getCompleteDataType(),
                                new Schema(null, extraFields));
                break;
            
            default:
                Schema.Field unmatchedCapture = null;
                for (Schema.Field f : capturedFields) {
                    Schema capturedSchema = captures.getCaptureMapping(f);
                    if (capturedSchema == null) {
                        // The constructor's check on unbound captures is what makes a second
                        // unbound capture impossible here.
                        assert (unmatchedCapture == null)
                            : "CTOR should not have allowed multiple unfilled captures";
                        unmatchedCapture = f;
                        continue;
                    }
                    // Fields already bound to this capture are no longer extra
                    for (Field capturedField : capturedSchema) {
                        // Removal uses Field equality on the shared list. For example, with $a
                        // bound to {x}, $b unbound and extras {x, y}, x is removed and $b is later
                        // bound to {y}.
                        extraFields.remove(capturedField);
                    }
                }
                if (unmatchedCapture != null) {
                    // The unbound capture takes whatever extras remain, possibly an empty schema.
                    registerCapture(unmatchedCapture.getCompleteDataType(),
                                    new Schema(null, extraFields));
                    break;
                }
                if (!extraFields.isEmpty()) {
                    // Without this check, we'd just drop those fields without providing
                    // the coder explicit feedback.
                    throw new TypecheckException(
                            loc,
                            MessageFormat.format("When constructing capture {0} the following field{1} could not be mapped: {2}",
                                                 outputSchema.toHumanString(),
                                                 (extraFields.size() > 1) ? "s" : "",
                                                 Util.join(", ", extraFields)));
                }
                break;
        }
    }

    private void handleUnmatchedField(Schema inputSchema, String inputName, int[] indexInOutput,
                                      List<Schema.Field> extraFields, int outFieldNum)
        throws SchemaMismatchException
    {
        // Under FLAT_TO_RAW the extras are cleared after the first unmatched slot, because the
        // capture has already absorbed them in typecheckUnmatchedFields.
        switch (captureOption) {
            case CAPTURE_FLAT_TO_RAW:
                handleUnmatchedField_FlatToRaw(inputSchema, inputName, indexInOutput, extraFields, outFieldNum);
                extraFields.clear();
                break;
            
            default:
                handleUnmatchedField_Vanilla(inputSchema, inputName, extraFields, outFieldNum);
                break;
        }
    }
    
    private void handleUnmatchedField_FlatToRaw(Schema inputSchema,
                                                String inputName,
                                                int[] indexInOutput,
                                                List<Schema.Field> extraFields,
                                                int outFieldNum)
        throws SchemaMismatchException
    {
        assert captureOption == CoercionOptions.CAPTURE_FLAT_TO_RAW;
        Schema.Field field = outputSchema.getField(outFieldNum);
        if (field.getDataType() == DataType.CAPTURE) {
            // Captured fields are marked with -2 and assigned later
            indexInOutput[outFieldNum] = -2;
        } else {
            handleUnmatchedField_Vanilla(inputSchema, inputName, extraFields, outFieldNum);
        }
    }
    
    /**
     * Check if there was an output field that didn't match an input field
     */
    private void handleUnmatchedField_Vanilla(Schema inputSchema, String inputName,
                                              List<Schema.Field> extraFields, int outFieldNum)
        throws SchemaMismatchException
    {
        Schema.Field field = outputSchema.getField(outFieldNum);
        // Under STRICT_SUPERSET an unmatched output slot is tolerated, but any surviving extra
        // input field throws at once.
        if (options.contains(CoercionOptions.STRICT_SUPERSET)) {// allow outputs to be unused
            assert !options.contains(CoercionOptions.SUPERSET) :
                "SUPERSET and STRICT_SUPERSET cannot be together in options";
            if (!extraFields.isEmpty()) {
                throwExtraOutputException(inputName, inputSchema, extraFields);
            }
        } else if (options.contains(CoercionOptions.SUPERSET)) {//allows extra output fields
            // skip
        } else {
            String outFieldName = field.getName();
            // Without either superset option, every output field must be filled by an input field
            // of the same name.
            throwMissingOutputException(inputName, inputSchema, outFieldName);
        }
    }

    private void findIndexOrAddExtra(int[] order, List<Schema.Field> extraFields, String inputName,
                                     FieldPairing pairing, Schema inputSchema)
        throws SchemaMismatchException
    {
        // Each capture option has its own matching routine; the placeholder and every option that
        // does not transform captures fall through to plain name matching.
        switch (captureOption) {
            case CAPTURE_FLAT_TO_RAW:
                findIndexOrAddExtra_FlatToRaw(order, extraFields, inputName, pairing);
                break;

            case CAPTURE_NEST_TO_RAW:
                findIndexOrAddExtra_NestToRaw(order, extraFields, inputName, pairing);
                break;

            case CAPTURE_RAW_TO_FLAT:
                findIndexOrAddExtra_RawToFlat(order, extraFields, inputName, pairing, inputSchema);
                break;

            case CAPTURE_RAW_TO_NEST:
                findIndexOrAddExtra_RawToNest(order, extraFields, inputName, pairing);
                break;

            default:
                findIndexOrAddExtra_Vanilla(order, extraFields, inputName, pairing);
                break;
        }
    }

    /**
     * Binds an input capture field to the schema of a same-named output tuple field,
     * otherwise matches the field normally.
     */
    private void findIndexOrAddExtra_RawToNest(int[] order, List<Schema.Field> extraFields,
                                               String inputName, FieldPairing p)
        throws SchemaMismatchException
    {
        assert captureOption == CoercionOptions.CAPTURE_RAW_TO_NEST;
        // When an input capture meets an output tuple of the same name, the capture is bound to
        // the tuple's schema and the index is copied directly, with no coercion rating.
        if (p.hasOutput() &&
            p.outputField.getDataType() == DataType.TUPLE &&
            p.inputField.getDataType() == DataType.CAPTURE)
        {
            // Use p.outputField.getSchema() as the "constraints"
            registerCapture(p.inputField.getCompleteDataType(),
                            p.outputField.getSchema());
            order[p.outputFieldIndex] = p.inputFieldIndex;
        } else {
            findIndexOrAddExtra_Vanilla(order, extraFields, inputName, p);
        }
    }

    /**
     * Binds an output capture field to the schema of a same-named input tuple field,
     * otherwise matches the field normally.
     */
    private void findIndexOrAddExtra_NestToRaw(int[] order, List<Schema.Field> extraFields, String inputName,
                                               FieldPairing p) throws SchemaMismatchException {
        assert captureOption == CoercionOptions.CAPTURE_NEST_TO_RAW;
        // Mirror of RawToNest: an output capture meeting an input tuple of the same name is bound
        // to that tuple's schema, and the index is copied directly.
        if (p.hasOutput() && p.outputField.getDataType() == DataType.CAPTURE 
            && p.inputField.getDataType() == DataType.TUPLE) 
        {
            registerCapture(p.outputField.getCompleteDataType(), p.inputField.getSchema());
            order[p.outputFieldIndex] = p.inputFieldIndex;
        } else {
            findIndexOrAddExtra_Vanilla(order, extraFields, inputName, p);
        }
    }
    
    /**
     * Expands a bound input capture field into its captured fields and matches each of them.
     */
    private void findIndexOrAddExtra_RawToFlat(int[] order, List<Schema.Field> extraFields,
                                               String inputName, FieldPairing p, Schema inputSchema)
        throws SchemaMismatchException
    {
        assert captureOption == CoercionOptions.CAPTURE_RAW_TO_FLAT;
        // An already bound capture expands to its stored schema. An unbound one is resolved below
        // only when it is the input's sole capture.
        Schema captured = captures.getCaptureMapping(p.inputField);
        if (captured == null && p.inputField.getDataType() == DataType.CAPTURE) {
            // An unbound capture takes the output fields that the input schema does not
            // provide, along with the output's capture fields.
            int numCaptures = 0;
            for (Schema.Field f : inputSchema.fields()) {
                if (f.getDataType() == DataType.CAPTURE) { numCaptures++; }
            }
            // With exactly one input capture, the capture takes every output field the input
            // lacks, plus the output's captures. For example, input {a, $c} and output {a, b, d}
            // bind $c to {b, d}.
            if (numCaptures == 1) {
                // It is safe to capture $*
                List<Schema.Field> extrasOnOutput = new ArrayList<Schema.Field>();
                for (Schema.Field f : outputSchema.fields()) {
                    if (f.getDataType() == DataType.CAPTURE ||
                        !inputSchema.hasField(f.getName()))
                    {
                        extrasOnOutput.add(f);
                    }
                }
                captured = new Schema(null, extrasOnOutput);
                registerCapture(p.inputField.getCompleteDataType(), captured);
            }
        }

        // Each captured field is matched by name but keeps the capture field's input index, so
        // several output slots can point to one input slot. An unexpanded capture is matched as an
        // ordinary field.
        if (captured != null) {
            for (Schema.Field captureField : captured.getFields()) {
                FieldPairing cp = new FieldPairing(p.inputSchema, captureField, p.inputFieldIndex);
                findIndexOrAddExtra_Vanilla(order, extraFields, inputName, cp);
            }
        } else {
            findIndexOrAddExtra_Vanilla(order, extraFields, inputName, p);
        }
    }

    /**
     * Collects input fields that land on an output capture field as extra fields,
     * otherwise matches the field normally.
     */
    private void findIndexOrAddExtra_FlatToRaw(int[] order, List<Schema.Field> extraFields,
                                               String inputName, FieldPairing p)
        throws SchemaMismatchException 
    {
        assert captureOption == CoercionOptions.CAPTURE_FLAT_TO_RAW;
        // An input field whose same-named output field is a capture becomes an extra field instead
        // of being matched directly.
        if (p.hasOutput() && p.outputField.getDataType() == DataType.CAPTURE) {
            extraFields.add(p.inputField);
        } else {
            findIndexOrAddExtra_Vanilla(order, extraFields, inputName, p);
        }
        // allow the captured field to be dealt with later (or left unmatched)
    }

    /**
     * Maps the input field to the same-named output field if the types can be coerced,
     * or records it as extra when the output has no such field.
     */
    private void findIndexOrAddExtra_Vanilla(int[] order, List<Schema.Field> extraFields,
                                             String inputName, FieldPairing p)
        throws SchemaMismatchException
    {
        // An input field with no output of the same name is kept as an extra; the caller decides
        // later whether extras are an error.
        if (!p.hasOutput()) {
            extraFields.add(p.inputField);
        } else {
            CType inputType = CUtil.toCType(p.inputField);
            CType outputType = CUtil.toCType(p.outputField);
            long coercionRating =
                rateCoercionWithOptions(inputType, p.inputField.getName(), outputType, p.outputField.getName()); 
            // On success the output slot records the input position; a failing rating throws at
            // once, with both types in the message.
            if (Coercer.canCoerce(coercionRating)) {
                order[p.outputFieldIndex] = p.inputFieldIndex;
            } else {
                throwFieldMismatchException(p.inputField.getLocation(), inputName, p.inputSchema, p.outputField.getName(),
                                            inputType, outputType);
            }
        }
    }

    /**
     * Returns a coercion rating using the correct set of options.
     */
    private long rateCoercionWithOptions(CType from, String fromName, CType to, String toName)
        throws SchemaMismatchException {
        
        // Only the two flat capture options count here; they block the shortcut for equal function
        // types below.
        boolean capture = captureOption == CoercionOptions.CAPTURE_FLAT_TO_RAW;
        boolean expand = captureOption == CoercionOptions.CAPTURE_RAW_TO_FLAT;
        
        // No validity checking of capture semantics if one of the types is not
        // the same as the other (i.e. NESTED capture vs native schema matching).
        // The question here is whether these types are compatible,
        // not whether or not they're "valid".
        if (from.getDataType() != to.getDataType()) {
            // Different data types skip all capture handling and use Coercer's plain rating.
            return Coercer.rateCoercion(from, to);
        }
        
        switch (from.getDataType()) {
            case TUPLE:
                return rateCoercionWithOptionsForTuples(from, fromName, to, toName, capture);

            case LIST:
                // Lists are rated by their element types, which goes through the capture-aware
                // element rater.
                CListType fromLst = (CListType) from;
                CListType toLst = (CListType) to;
                return rateElementOrReturnCoercion(fromLst.getElementType(),
                                                   fromName,
                                                   toLst.getElementType(),
                                                   toName);

            case FUNCTION:
                CFunctionType fromFunction = (CFunctionType) from;
                CFunctionType toFunction = (CFunctionType) to;
                // Equal function types rate 0 unless a flat capture option is active, in which
                // case they are mapped in full so that any captures get bound.
                if(!capture && !expand && fromFunction.equals(toFunction)){
                    return 0L;
                }else{
                    long rating = 4294967296L;
                    try{
                        // Argument schemas are mapped in the reverse direction, with
                        // inverted options, since function arguments are contravariant.
                        FieldMapUtil.map(loc, toFunction.getArgumentSchema(), toName, fromFunction.getArgumentSchema(), fromName,
                                         CoercionOptions.invert(options), captures);
                    }catch (TypecheckException ex){
                        // Any failure to map the argument schemas makes the function uncoercible
                        // by returning the largest possible rating.
                        return Long.MAX_VALUE;
                    }
                    // The return-type rating is ORed into the base rating. A return rating of 0
                    // gives 4294967296, and a return rating of Long.MAX_VALUE leaves
                    // Long.MAX_VALUE, because that value already has every lower bit set.
                    rating |= rateElementOrReturnCoercion(
                        fromFunction.getReturnType(), fromName,
                        toFunction.getReturnType(), toName);
                    return rating;
                }
                default:
                    return Coercer.rateCoercion(from, to);
        }
    }
    
    private long rateCoercionWithOptionsForTuples(CType from, String fromName, CType to, String toName, boolean capture) {
        CTupleType fromTup = (CTupleType)from;
        CTupleType toTup = (CTupleType)to;
        // Equal tuple types rate 0 unless FLAT_TO_RAW is active. Otherwise the nested schemas are
        // mapped with the same options and captures, and the strategy is discarded; only success
        // or failure and any capture bindings count.
        if(!capture && from.equals(to)){
            return 0L;
        }else{
            try{
                FieldMapUtil.map(loc, fromTup.getSchema(), "field " + fromName, toTup.getSchema(), "field " + toName, options, captures);
                // A successful nested mapping always rates 4294967296, and a failed one rates
                // Long.MAX_VALUE.
                return 4294967296L;
            } catch (TypecheckException e){
                return Long.MAX_VALUE;
            }
        }
    }
    
    /**
     * Rates list elements and function return types. The flat capture options recurse into the
     * full option-aware rating, the nest options bind captures against tuples, and every other
     * option uses Coercer directly.
     */
    public long rateElementOrReturnCoercion(CType from, String fromName, CType to, String toName) throws SchemaMismatchException {
        switch (captureOption) {
            case CAPTURE_FLAT_TO_RAW:
            case CAPTURE_RAW_TO_FLAT:
                return rateCoercionWithOptions(from, fromName, to, toName);
            
            case CAPTURE_NEST_TO_RAW:
            case CAPTURE_RAW_TO_NEST:
                return rateCoercionWithOptionsForListsWithCaptureNesting(from, fromName, to, toName);
            
            default:
                return Coercer.rateCoercion(from, to);
        }
    }
    
    private long rateCoercionWithOptionsForListsWithCaptureNesting(CType from, String fromName,
                                                                   CType to, String toName)
        throws SchemaMismatchException
    {
        CompleteDataType captureType = null;
        Schema tupleSchema = null;
        // Either direction works: a capture on one side and a tuple on the other binds the capture
        // to the tuple's schema.
        if (from instanceof CCaptureType && to instanceof CTupleType) {
            captureType = from.createCompleteDataType();
            tupleSchema = ((CTupleType) to).getSchema();
        } else if (to instanceof CCaptureType && from instanceof CTupleType) {
            captureType = to.createCompleteDataType();
            tupleSchema = ((CTupleType) from).getSchema();
        }
        if (captureType != null && tupleSchema != null) {
            registerCapture(captureType, tupleSchema);
            // A newly bound or consistent capture rates 0; an inconsistent one throws from
            // registerCapture instead.
            return 0L;
        } 
        if (from instanceof CTupleType && to instanceof CTupleType) {
            // Only the nest options reach this method, so capture is false and equal tuple types
            // still rate 0.
            boolean capture = captureOption == CoercionOptions.CAPTURE_FLAT_TO_RAW;
            return rateCoercionWithOptionsForTuples(from, "field " + fromName, to, "field " + toName, capture);
        } else {
            return Coercer.rateCoercion(from, to);
        }
    }

    private void registerCapture(CompleteDataType cdt, Schema targetSchema)
        throws SchemaMismatchException {
    
        // The cast requires a capture's complete data type; any other kind of type throws
        // ClassCastException.
        CompleteDataType.CaptureType type = (CompleteDataType.CaptureType)cdt;
        String captureName = type.getCaptureName();

        if(captures.containsKey(captureName)){
            Schema actualSchema = captures.get(captureName);
            // Under SUPERSET a rebinding must cover the earlier schema. Otherwise both must have
            // the same fields in any order: {a,b} then {b,a} passes, while {a,b} then {a,b,c}
            // passes only with SUPERSET.
            if(options.contains(CoercionOptions.SUPERSET)){
                if(!targetSchema.isSupersetOf(actualSchema)){
                    throw new SchemaMismatchException(
                            loc, 
                            MessageFormat.format(
                                    "Captured schema {0} does not match previously found type",
                                    captureName),
                            actualSchema,
                            targetSchema);
                }
            }else if(!SchemaUtil.sameFieldsIgnoreOrder(actualSchema, targetSchema)){
                throw new SchemaMismatchException(
                        loc, 
                        MessageFormat.format(
                                "Captured schema {0} does not match previously found type",
                                captureName),
                        actualSchema,
                        targetSchema);
            }
        }else{
            // The first binding wins and records outputName as its source; later bindings are only
            // checked against it.
            captures.putWithSource(captureName, targetSchema, outputName);
        }
    }

    private void throwFieldCountMismatchException(String inputName, Schema inputSchema)
        throws SchemaMismatchException {
        // Reported at the builder's location with both field counts.
        throw new SchemaMismatchException(
                loc,
                Messages.getString(
                    "FieldMapper.FieldCountMismatchException",
                    inputName,
                    inputSchema.getFieldCount(),
                    outputName,
                    outputSchema.getFieldCount()),
                outputSchema,
                inputSchema);
    }
    
    private void throwFieldCountMismatchException(LocatedItem owner, Schema thisSchema, String schemaName)
        throws SchemaMismatchException {
        // Same message as the other overload, but placed at the owner's location.
        throw new SchemaMismatchException(
                owner,
                Messages.getString(
                    "FieldMapper.FieldCountMismatchException",
                    schemaName,
                    thisSchema.getFieldCount(),
                    outputName,
                    outputSchema.getFieldCount()),
                outputSchema,
                thisSchema);
    }
    
    private void throwFieldMismatchException(Location fieldLoc, String inputName, Schema inputSchema, String fieldName)
        throws SchemaMismatchException {
        try {
            // Both types are looked up again by name; a TupleException from that lookup is wrapped
            // in an unchecked RuntimeException.
            CType inputType = CUtil.toCType(inputSchema.getField(fieldName));
            CType outType = CUtil.toCType(outputSchema.getField(fieldName));
            throwFieldMismatchException(fieldLoc, inputName, inputSchema, fieldName, inputType, outType);
        } catch (TupleException e) {
            throw new RuntimeException(e);
        }
    }

    private void throwFieldMismatchException(Location fieldLoc, String inputName, Schema inputSchema, String fieldName,
                                             CType inputType, CType outType)
        throws SchemaMismatchException {
        // Falls back to the builder's location when the input field has no location.
        throw new SchemaMismatchException(
                fieldLoc == null ? loc : fieldLoc,
                Messages.getString(
                        "FieldMapper.FieldTypeMismatchException",
                        fieldName,
                        inputType,
                        inputName,
                        outType,
                        outputName),
                outputSchema,
                inputSchema);
    }

    private void throwExtraOutputException(String inputSchemaName, Schema inputSchema, List<Field> extraFields)
        throws SchemaMismatchException {
        // Lists the extra fields using the list's toString form.
        throw new SchemaMismatchException(
                loc,
                Messages.getString(
                        "FieldMapper.ExtraFieldsException",
                        inputSchemaName,
                        extraFields.toString(),
                        outputName),
                outputSchema,
                inputSchema);

    }

    private void throwMissingOutputException(String inputSchemaName, Schema inputSchema, String fieldName)
        throws SchemaMismatchException {
        // Names the first output field found unmatched; the check throws on it, so no later field
        // is reported.
        throw new SchemaMismatchException(
                loc, 
                Messages.getString(
                        "FieldMapper.FieldMismatchException",
                        inputSchemaName,
                        fieldName,
                        outputName),
                outputSchema,
                inputSchema);
    }
}
