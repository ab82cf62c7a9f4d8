/*
 * Models a function-valued type, whose values take an argument schema and yield a result type, and
 * generates the code that stores, converts and coerces such values. Each value has one component,
 * at index EXECUTABLE_IND, holding a FunctionBase reference; a null reference in that slot is the
 * null function. Generated code moves values between this internal form and the external Function
 * interface, wrapping them in CompiledFunctionImpl on the way out and unwrapping or compiling them
 * on the way in. Buffers hold them as a length-prefixed JSON string. Coercion between function
 * types wraps the source reference in a runtime "coerce" call with field transformers, while the
 * rating methods score compatibility statically, with Long.MAX_VALUE meaning incompatible.
 */
package com.melnodor.sb.expr.type;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.appgen.CaptureManagerGen;
import com.melnodor.sb.codegen.activevoice.CompiledFunctionImpl;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.IStmtContainer;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.Throw;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.expr.New;
import com.melnodor.sb.codegen.cg.expr.NewArray;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.StaticMethodCall;
import com.melnodor.sb.codegen.cg.expr.StaticVarRef;
import com.melnodor.sb.codegen.cg.expr.This;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.dataclass.DataClassCache;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.expr.AbstractCValues;
import com.melnodor.sb.expr.CBuiltinFunction;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.EvalInterfaces;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.util.BitOpsGen;
import com.melnodor.sb.expr.util.DataOutputGen;
import com.melnodor.sb.expr.util.FunctionUtil;
import com.melnodor.sb.expr.util.StrGen;
import com.melnodor.sb.functions.FunctionGen;
import com.melnodor.sb.functions.activevoice.FunctionBase;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/** Type for SB functions.
 *
 */
public class CFunctionType extends CFixedRepType {

    /** The input schema for the function type.
     */
    private final Schema input;
    /**
     * Result type produced by functions of this type; together with input it decides equality and
     * the complete data type.
     */
    private final CType output;

    /**
     * Index of the single component that holds the executable FunctionBase; every component access
     * in this class uses it, and several methods assert that no other offset is passed.
     */
    public static final int EXECUTABLE_IND = 0;

    /**
     * The component class array given to the superclass has one entry, FunctionBase, which is why
     * offset 0 is the only valid component offset.
     */
    public CFunctionType(Schema input, CType output) {
        super(Function.class, DataType.FUNCTION, new Class<?>[] { FunctionBase.class });
        this.input = input;
        this.output = output;
    }

    @Override
    protected boolean supportZeroCopy() {
        return false;
    }

    @Override
    public boolean isFunction() {
        return true;
    }

    @Override
    public Class<?> getEvalBaseClass() {
        return EvalInterfaces.FunctionEval.class;
    }

    @Override
    public String getCacheGetterMethod() {
        return "getFunctionEvalCache";
    }

    @Override
    public CValue createNullValue() {
        // The null value's component expression is a literal null, matching how setNull and
        // nullExprImpl treat the slot; its string form is "function " plus this type's toString
        // plus "{}".
        return new AbstractCValues.CTypedNullValue(Location.NOWHERE, this) {
            @Override
            public Expr componentRef(int offset) {
                return CG.Null;
            }

            @Override
            protected String getStringRepImpl() {
                return "function " + getType().toString() + "{}";
            }
        };
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof CFunctionType) {
            final CFunctionType cft = (CFunctionType) other;
            // Two function types are equal only when both the argument schema and the return type
            // are equal; coerceFrom relies on this to return a value unchanged.
            return this.input.equals(cft.input) && this.output.equals(cft.output);
        } else {
            return false;
        }
    }

    /**
     * Returns the equivalent runtime class name ("function").
     */
    @Override
    public String getClassName(final int offset) {
        assert offset == EXECUTABLE_IND : offset;
        return "function";
    }

    @Override
    public void setNull(final IStmtContainer block, final CLValue value) {
        // Nulling a function value only clears its executable reference, since that is the value's
        // only component.
        block.add(value.assign(EXECUTABLE_IND, CG.Null));
    }

    @Override
    public CompleteDataType createCompleteDataType() {
        return CompleteDataType.forFunction(this.input, this.output.createCompleteDataType());
    }

    @Override
    public String toString() {
        // Renders as the human-readable argument schema, an arrow, then the return type.
        return this.input.toHumanString() + "->" + this.output.toString();
    }

    @Override
    protected Expr getDataFromBufferImpl(final GenerationContext block, final ByteOpGenerator bog, final VarDecl foffset, final CLValue value) {
        // Buffer layout read here: a 4-byte int length at foffset, then that many bytes of JSON
        // text, then padding to a word boundary, as written by putDataToBufferImpl.
        final VarDecl size = new VarDecl(Type.INT, CG.unique("fnsize"), bog.getPrimitive(Type.INT, foffset));
        block.add(size);
        // The JSON starts 4 bytes past the field offset, skipping the length prefix, and the
        // buffer's array offset is added as well.
        final Expr off = Op.ADD(bog.getArrayOffset(), foffset, CG.literal(4));
        final VarDecl json = new VarDecl(String.class, null, StrGen.fromBytes(bog.getArray(), off, size));
        block.add(json);
        // The JSON is parsed against this type's complete data type, and the resulting Java object
        // is converted into the internal representation.
        value.assignFrom(block, fromJavaObject(block, FunctionGen.readFromString(CG.literal(createCompleteDataType()), json)));
        // Reports the bytes consumed: the 4-byte prefix plus the JSON length, rounded up to a word
        // to mirror the writer's padding. For a 10-byte JSON string that is roundToWord(14).
        return BitOpsGen.roundToWord(Op.ADD(size, CG.literal(4)));
    }

    @Override
    protected void putDataToBufferImpl(final IStmtContainer block, final DataOutputGen dataGen, final CValue value) {
        // The stored form is the function's JSON string, obtained from the executable component.
        final VarDecl json = new VarDecl(String.class, null, value.componentRef(EXECUTABLE_IND).call("getJSONString"));
        block.add(json);
        final VarDecl lengthPlaceholder = dataGen.prepareMarker(block);
        // The length is not known until the bytes are written, so a -1 placeholder int is written
        // first and its position is remembered in lengthPlaceholder.
        block.add(dataGen.writeInt(CG.literal(-1)));
        final VarDecl startBytes = dataGen.prepareMarker(block);
        // The markers on either side of this write capture the exact JSON length, excluding both
        // the prefix and the later padding.
        block.add(dataGen.writeBytes(json.call("getBytes")));
        final VarDecl endBytes = dataGen.prepareMarker(block);
        block.add(dataGen.advanceToWordBoundary());
        final VarDecl endEverything = dataGen.prepareMarker(block);
        // Jumps back to overwrite the placeholder with endBytes minus startBytes, then returns to
        // the position after the padding so the next field follows this one; without the final
        // restore the next field would be written over the JSON.
        dataGen.restoreMarker(block, lengthPlaceholder);
        block.add(dataGen.writeInt(Op.SUBSTRACT(endBytes, startBytes)));
        dataGen.restoreMarker(block, endEverything);
    }

    @Override
    protected Expr nullExprImpl(final CValue decl) {
        return decl.componentRef(EXECUTABLE_IND).isNull();
    }

    @Override
    protected Expr stringExprImpl(final CValue value, final GenerationContext genCtxt) {
        // The string form of a value is the function's body text, not its JSON.
        return value.componentRef(EXECUTABLE_IND).call("getBodyText");
    }

    @Override
    public CValue zero() {
        throw new RuntimeException("Not yet");
    }

    @Override
    public Expr toExternalExpression(final CValue value, GenerationContext genCtxt, final Class<? extends Throwable> promoteExceptionsTo) {
        // The generated result is a local Function variable that is null for a null value and
        // otherwise a new CompiledFunctionImpl; the declaration itself is returned as the
        // expression to use.
        VarDecl external = new VarDecl(Function.class);
        genCtxt.add(external);
        genCtxt = genCtxt.startIf(value.nullExpr());
        genCtxt.add(external.assign(CG.Null));
        genCtxt = genCtxt.addElse();
        // Shared data classes for the argument schema and for a one-field schema of the return
        // type; the wrapper gets a fresh instance of each.
        final DataClassGen inputsDC = DataClassCache.createSharedDataClass(this.input);
        final DataClassGen outputDC = DataClassCache.createSharedDataClass(new CType[] { getReturnType() });
        genCtxt.add(external.assign(new New(CompiledFunctionImpl.class,
                new Expr[] { genCtxt.getCaptureManager(), value.componentRef(EXECUTABLE_IND),
                CG.literal(createCompleteDataType()), inputsDC.New(), outputDC.New() })));
        genCtxt = genCtxt.endIf();
        return external;
    }

    @Override
    public CValue fromExternalExpression(final GenerationContext block, final Expr expr) {
        // This public variant always compiles with the options in FunctionGen.OPTIONS_FOR_ENQUEUE.
        return fromExternalExpression(block, expr, new StaticVarRef(FunctionGen.class, "OPTIONS_FOR_ENQUEUE"));
    }

    private CValue fromExternalExpression(final GenerationContext block, final Expr expr, final Expr options) {
        final CVarDecl decl = new CVarDecl(this);
        // The external Function is evaluated once into a local, so the three-way branch below
        // reads it without evaluating expr again.
        final VarDecl inputDecl = new VarDecl(Function.class, null, expr);
        block.add(inputDecl);
        decl.add(block);

        GenerationContext ctxt = block.startIf(inputDecl.isNull());

        decl.setNull(ctxt);
        // A CompiledFunctionImpl already carries a FunctionBase, so it is unwrapped directly
        // instead of being compiled again.
        ctxt = ctxt.addElseIf(new Op.InstanceOf(inputDecl, CompiledFunctionImpl.class));

        ctxt.add(decl.assign(EXECUTABLE_IND, new Cast(CompiledFunctionImpl.class, inputDecl).call("getFunctionBase"))
);
        ctxt = ctxt.addElse();
        final VarDecl exDecl = new VarDecl(ExprException.class);
        ctxt = ctxt.startTry();
        // Any other Function implementation is compiled at runtime using the class loader of the
        // generated class, the context's capture manager and runtime environment, and the given
        // options.
        ctxt.add(decl.assign(EXECUTABLE_IND,
                    new StaticMethodCall(FunctionUtil.class, "compile", inputDecl, new This().call("getClass").call("getClassLoader"), ctxt.getCaptureManager(), ctxt.getRuntimeEnv(), options)));
        ctxt = ctxt.addCatch(exDecl);
        // A compile failure surfaces as ExprException and is rethrown wrapped in EvalException.
        ctxt.add(new Throw(new New(EvalException.class, new Expr[] { exDecl })));
        ctxt = ctxt.endTry();
        ctxt = ctxt.endIf();
        return decl;
    }

    @Override
    public Type getExternalExpressionType() {
        return Type.forClass(Function.class);
    }

    @Override
    protected void getDataFromTupleImpl(final GenerationContext genCtxt, final Expr tuple, final Expr field, final CLValue decl,
                               Class<? extends Throwable> promoteExceptionsTo) {
        // Tuple fields are read as external Function objects and converted through fromJavaObject;
        // putDataToTupleImpl does the reverse with toJavaObject.
        decl.assignFrom(genCtxt, fromJavaObject(genCtxt, tuple.call("getFunction", field)));
    }

    @Override
    protected void putDataToTupleImpl(final GenerationContext block, final Expr tuple, final Expr field, final CValue cValue,
                                 Class<? extends Throwable> promoteExceptionsTo) {
        block.add(tuple.call("setFunction", field, toJavaObject(cValue, block, promoteExceptionsTo)));
    }

    /**
     * Check if a type can be used in built-in functions like aggregates.
     */
    @Override
    public boolean isAddable() {
        return false;
    }

    public Schema getArgumentSchema() {
        return this.input;
    }

    public CType getReturnType() {
        return this.output;
    }

    @Override
    public Class<?> getUtilClass() {
        return FunctionUtil.class;
    }

    @Override
    public CValue coerceFrom(final CValue value) {
        // Identical types need no wrapper, and a generic NULL becomes a null of this type.
        if (value.getType().equals(this)) {
            return value;
        } else if (CValue.NULL.equals(value)) {
            return CValue.nullValue(this);
        } else if (value.getType() instanceof CFunctionType) {
            // For another function type the result is a wrapper whose component expression, built
            // in componentRef, calls coerce on the source function with an argument transformer, a
            // result transformer, the source result schema and the source complete data type.
            final CFunctionType fromType = (CFunctionType) value.getType();
            return new CValue(value.getLocation(), this) {
                @Override
                public Expr componentRef(final int offset) {
                    // Argument conversion is skipped when both schemas have the same fields, and
                    // result conversion when the return types are equal; in either case null is
                    // passed in place of that transformer.
                    final boolean noInTf = CFunctionType.this.getArgumentSchema().sameFieldsAs(fromType.getArgumentSchema());
                    final boolean noOutTf = CFunctionType.this.getReturnType().equals(fromType.getReturnType());
                    final DataClassGen outerInput = noInTf ? null : DataClassCache.createSharedDataClass(CFunctionType.this.getArgumentSchema());
                    final DataClassGen innerInput = noInTf ? null : DataClassCache.createSharedDataClass(fromType.getArgumentSchema());
                    final DataClassGen outerOutput = noOutTf ? null : DataClassCache.createSharedDataClass(new CType[] { CFunctionType.this.getReturnType() });
                    // The source's one-field result class is always created, even when no result
                    // conversion is needed, because its schema is passed to coerce.
                    final DataClassGen innerOutput = DataClassCache.createSharedDataClass(new CType[] { fromType.getReturnType() });
                    return value.componentRef(offset).call("coerce",
                            noInTf ? CG.Null : innerInput.createFieldTransformer(outerInput, EnumSet.of(SchemaUtil.CoercionOptions.SUPERSET), CapturedSchemas.EMPTY).New(),
                            noOutTf ? CG.Null : outerOutput.createFieldTransformer(innerOutput, EnumSet.of(SchemaUtil.CoercionOptions.SUPERSET), CapturedSchemas.EMPTY).New(),
                            CG.literal(innerOutput.getSchema()), CG.literal(fromType.createCompleteDataType()));
                }

                @Override
                protected String getStringRepImpl() {
                    return value.getStringRep();
                }
            };
        } else if (value.getType() instanceof CBuiltinType) {
            // A builtin is first bound to this function type, producing a FunctionGen; the
            // component then builds a new instance of it from the builtin's runtime environment
            // and an instance of the empty shared data class.
            assert (value instanceof CBuiltinFunction.CBuiltinValue) : value;
            final CBuiltinType cbt = (CBuiltinType) value.getType();
            final FunctionGen gen = cbt.bindToFunction(value, this);
            final DataClassGen emptyDCG = DataClassCache.createSharedDataClass(new CType[0]);
            return new CValue(value.getLocation(), this) {
                @Override
                public Expr componentRef(final int offset) {
                    assert offset == EXECUTABLE_IND;
                    return gen.New(((CBuiltinFunction.CBuiltinValue) value).getRuntimeEnv(),
                                   emptyDCG.New(), null);
                }

                @Override
                protected String getStringRepImpl() {
                    // Renders as a function literal whose body calls the builtin by its key with
                    // this type's argument names; for argument fields a and b and key k, the body
                    // is k(a, b).
                    final SQLRep rep = new SQLRep();
                    rep.print("function");
                    rep.printSchema(CFunctionType.this.getArgumentSchema());
                    rep.print(" -> ");
                    rep.print(CFunctionType.this.getReturnType().createCompleteDataType().toHumanString());
                    rep.println("{");
                    rep.print(cbt.getKey());
                    rep.print("(");
                    rep.print(Util.join(", ", CFunctionType.this.getArgumentSchema().getFieldNames()));
                    rep.print(") }");
                    return rep.toString();
                }
            };
        }
        // Any other source type, such as a non-function, cannot be coerced and fails here during
        // generation.
        throw new IllegalArgumentException(Msg.format("cannot coerce {0} to {1}", value.getType(), this));
    }

    /**
     * Ratings are bit flags combined with OR, so the result carries every cost from any argument
     * or from the return type. Long.MAX_VALUE has all non-sign bits set, so one incompatible part
     * makes the whole result Long.MAX_VALUE; for example, argument ratings 0 and 2 with a return
     * rating of 1 give 3.
     */
    private long rateCoercionFrom(final CFunctionType fromType) {
        long score = 0;
        final Schema mySchema = this.getArgumentSchema();
        final Schema fromInputSchema = fromType.getArgumentSchema();
        // Argument lists must have the same arity; fields are then matched by position, not by
        // name.
        if (mySchema.getFieldCount() != fromInputSchema.getFieldCount()) {
            return Long.MAX_VALUE;
        }
        for (int i = 0; i < mySchema.getFieldCount(); i++) {
            // Each argument is rated from fromType's field to this type's field at the same
            // position.
            score |= rateFunctionArgCoercion(fromInputSchema.getField(i).getCompleteDataType(), mySchema.getField(i).getCompleteDataType());
        }
        score |= this.getReturnType().rateCoercion(fromType.getReturnType());
        return score;
    }

    /** We allow tuple demotion in function arguments, but for other types, we're an invariant
     * system.
     * NOTE: List covariance is done by looking at the element type.
     */
    private long rateFunctionArgCoercion(final CompleteDataType from, final CompleteDataType to) {
        // A tuple argument matches only another tuple with the same field count and is rated
        // recursively field by field, so nested tuples and lists follow the same rules.
        if (from.getDataType() == DataType.TUPLE) {
            if (to.getDataType() != DataType.TUPLE) {
                return Long.MAX_VALUE;
            } else {
                final Schema fromSchema = from.getSchema();
                final Schema toSchema = to.getSchema();
                if (fromSchema.getFieldCount() != toSchema.getFieldCount()) {
                    return Long.MAX_VALUE;
                } else {
                    long score = 0;
                    for (int i = 0; i < fromSchema.getFieldCount(); i++) {
                        score |= rateFunctionArgCoercion(fromSchema.getField(i).getCompleteDataType(),
                                                          toSchema.getField(i).getCompleteDataType());
                    }
                    return score;
                }
            }
        } else if (from.getDataType() == DataType.LIST) {
            if (to.getDataType() != DataType.LIST) {
                return Long.MAX_VALUE;
            } else {
                return rateFunctionArgCoercion(from.getElementType(), to.getElementType());
            }
        } else {
            // All other data types use the ordinary coercion rating of the complete data type.
            return from.rateCoercion(to);
        }
    }

    /** Statically find a coercion rating for passing a certain type of function to a has
     * function type in a function call position. Function arguments can contravary as long
     * as the result can co-vary.
     */
    public static long scoreTypeForFunctionCall(final CType fnType, final CFunctionType hasType) {
        // Builtins rate themselves against the expected function type.
        if (fnType instanceof CBuiltinType) {
            return ((CBuiltinType) fnType).rateCoercion(hasType);
        } else if (fnType.getDataType() == DataType.FUNCTION) {
            // For a function, fnType is the receiver and hasType the source in rateCoercionFrom;
            // any other type cannot be called as a function and gets Long.MAX_VALUE.
            return ((CFunctionType) fnType).rateCoercionFrom(hasType);
        } else {
            return Long.MAX_VALUE;
        }
    }

    @Override
    public CValue fieldMap(final CValue value, final Set<SchemaUtil.CoercionOptions> options,
                    final CapturedSchemas schemaMap,
                    final GenerationContext genCtxt) {
        // Falls back to plain coercion when the value is not a function, or when the options do
        // not allow captured schemas to be transformed; otherwise the transformers are looked up
        // at runtime together with the captured schemas.
        if (!(value.getType() instanceof CFunctionType) || !SchemaUtil.CoercionOptions.canTransformCaptures(options)) {
            return coerceFrom(value);
        } else {
            final CFunctionType fromType = (CFunctionType) value.getType();
            // Reverse the arguments and the inverse for inputs.
            final Expr inputArgumentSchema = CG.literal(fromType.getArgumentSchema());
            // Return types are wrapped as one-field schemas with a field named f0, so they can
            // pass through the same schema-to-schema transformer lookup as arguments.
            final Expr inputReturnTypeSchema = CG.literal(new Schema(null, new Schema.Field("f0", fromType.getReturnType().createCompleteDataType())));
            final Expr outputArgumentSchema = CG.literal(this.getArgumentSchema());
            final Expr outputReturnTypeSchema = CG.literal(new Schema(null, new Schema.Field("f0", this.getReturnType().createCompleteDataType())));
            final Expr capturedSchemas = CaptureManagerGen.generateRuntimeCapturedSchemas(genCtxt, schemaMap, true);

            // The argument transformer is looked up with this type's argument schema first, the
            // source's second and inverted options. The result transformer takes the source's
            // result schema first, this type's second, and the options as given.
            final Expr in = new StaticMethodCall(DataClassFactories.class, "getFieldTransformer",
                    outputArgumentSchema, inputArgumentSchema, literal(SchemaUtil.CoercionOptions.invert(options)), capturedSchemas);
            final Expr out = new StaticMethodCall(DataClassFactories.class, "getFieldTransformer",
                            inputReturnTypeSchema, outputReturnTypeSchema, literal(options), capturedSchemas);

            return new CValue(value.getLocation(), this) {
                @Override
                public Expr componentRef(final int offset) {
                    assert offset == 0;
                    // As in coerceFrom, the source reference is wrapped in a runtime coerce call,
                    // here with the runtime-built transformers, the source result schema and the
                    // source complete data type.
                    return value.componentRef(offset)
                            .call("coerce", in, out, inputReturnTypeSchema, CG.literal(value.getType().createCompleteDataType()));
                }

                @Override
                protected String getStringRepImpl() {
                    return value.getStringRep();
                }
            };
        }
    }

    /**
     * Generates an expression that rebuilds the given enum values at runtime as a HashSet, through
     * Arrays.asList over an Object array of enum literals; an empty collection yields an empty
     * HashSet.
     */
    private static Expr literal(final Collection<? extends Enum<?>> enumSet) {
        final Expr[] enumLiterals = new Expr[enumSet.size()];
        int i = 0;
        for (final Enum<?> e : enumSet) {
            enumLiterals[i++] = CG.literal(e);
        }
        return new New(HashSet.class,
                new Expr[] { new StaticMethodCall(Arrays.class, "asList", new NewArray(Object[].class, enumLiterals)) });
    }
}
