/*
 * Delegates almost everything to the wrapped function: name, environment, body text, string form,
 * error flag and cacheability. Only apply does extra work, mapping the arguments before the inner
 * call and the result after it into the scratch objects it holds. Ordering, equality and hashing
 * combine the inner function with the JSON form of the transforms.
 */
package com.melnodor.sb.functions.activevoice;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * A function value used at a function type other than its own (see {@link FunctionBase#coerce}):
 * calling it maps the arguments onto the inner function's argument schema (input transform),
 * calls the inner function, and maps its result onto the expected result (output transform).
 * A null transform means that side needs no mapping. The scratch data classes receive the
 * mapped values; like the generated code that uses function values, a coerced function is
 * called by one thread at a time.
 */
public class CoercedFunctionBase extends FunctionBase {

    private static final long serialVersionUID = 1L;

    private final FunctionBase inner;
    private final FieldTransformer inputTransform;
    private final FieldTransformer outputTransform;
    /**
     * inScratch and outScratch are reused on every call. The object returned by one call is
     * overwritten by the next call that transforms.
     */
    private final DataClassBase inScratch;
    private final DataClassBase outScratch;
    private final CompleteDataType.FunctionType innerType;

    public CoercedFunctionBase(FunctionBase inner, FieldTransformer inputTransform, FieldTransformer outputTransform,
            DataClassBase inScratch, DataClassBase outScratch, CompleteDataType.FunctionType innerType) {
        // The base is built from the inner function's runtime environment, environment and name,
        // so the wrapper reports the same identity as the function it wraps.
        super(inner.runtimeEnv, inner.getEnvironment(), inner.getName());
        this.inner = inner;
        this.inputTransform = inputTransform;
        this.outputTransform = outputTransform;
        this.inScratch = inScratch;
        this.outScratch = outScratch;
        this.innerType = innerType;
    }

    @Override
    public DataClassBase apply(DataClassBase env, DataClassBase stateless, int glommedInputPort) throws EvalException {
        DataClassBase args = stateless;
        // The transform is skipped when it is null, a noop, or the arguments are null. In those
        // cases the caller's stateless object is passed straight through.
        if (inputTransform != null && !inputTransform.isNoop() && stateless != null)
            args = inputTransform.transform(stateless, inScratch);
        DataClassBase result = inner.apply(env, args, glommedInputPort);
        // A null result is returned unchanged, without touching outScratch.
        if (outputTransform != null && !outputTransform.isNoop() && result != null)
            result = outputTransform.transform(result, outScratch);
        return result;
    }

    /** The function being coerced. */
    public FunctionBase getInner() {
        return inner;
    }

    /** The mapping of the arguments onto the inner function's (null for none). */
    public FieldTransformer getInputTransform() {
        return inputTransform;
    }

    /** The mapping of the inner function's result onto the expected one (null for none). */
    public FieldTransformer getOutputTransform() {
        return outputTransform;
    }

    /** The type of the inner function. */
    public CompleteDataType getInnerType() {
        return innerType;
    }

    @Override
    public String getBodyText() {
        return inner.getBodyText();
    }

    @Override
    public String getStringRep() {
        return inner.getStringRep();
    }

    @Override
    public Schema getEnvironmentSchema() {
        return inner.getEnvironmentSchema();
    }

    @Override
    public boolean isError() {
        return inner.isError();
    }

    @Override
    public boolean isCacheable() {
        return inner.isCacheable();
    }

    /** Coerced functions sort after plain ones; among themselves by inner function, then by the transforms. */
    @Override
    public int compareTo(Object o) {
        if (!(o instanceof CoercedFunctionBase))
            return o instanceof FunctionBase ? 1 : super.compareTo(o);
        CoercedFunctionBase c = (CoercedFunctionBase) o;
        int ret = inner.compareTo(c.inner);
        if (ret != 0)
            return ret;
        // Transforms are compared by the text of their JSON. A null transform becomes "null"
        // through String.valueOf, so two null transforms compare equal.
        ret = String.valueOf(json(inputTransform)).compareTo(String.valueOf(json(c.inputTransform)));
        if (ret != 0)
            return ret;
        return String.valueOf(json(outputTransform)).compareTo(String.valueOf(json(c.outputTransform)));
    }

    private static Object json(FieldTransformer t) {
        return t == null ? null : t.toJSON();
    }

    @Override
    public boolean equals(Object o) {
        // Equal means the same inner function ordering and identical JSON for both transforms,
        // which keeps equals consistent with compareTo.
        return o instanceof CoercedFunctionBase && compareTo(o) == 0;
    }

    @Override
    public int hashCode() {
        // The output transform is left out of the hash. That still keeps equal objects' hashes
        // equal, because equality requires every hashed part to match.
        return inner.hashCode() * 31 + String.valueOf(json(inputTransform)).hashCode();
    }
}
