package com.melnodor.sb.functions.activevoice;

import com.alibaba.fastjson.JSON;
import com.ibm.icu.text.MessageFormat;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.google.common.base.Objects;
import com.melnodor.sb.internal.CapturedSchemas;
import com.melnodor.sb.internal.CloneableData;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.TimeServiceInternal;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.runtime.WallClockTimeService;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.internal.SerializationUtil;

import java.io.Serializable;
import java.util.EnumSet;

/**
 * Base class for function values. Ordering and equality use the name, then the environment, then
 * the body text.
 */
public abstract class FunctionBase implements Serializable, Comparable<Object>, Cloneable, CloneableData  {
    private static final long serialVersionUID = -5038539715638924463L;

    private final DataClassBase environment;
    /**
     * This field is transient, so a deserialized instance has none and getEnv throws.
     */
    protected final transient RuntimeEnv runtimeEnv;
    private final String name;
    /**
     * jsonRep and jsonString are computed once on first use and never reset.
     */
    private Object jsonRep;

    private String jsonString;

    public FunctionBase(final RuntimeEnv env, DataClassBase environment, final String name) {
        this.runtimeEnv = env;
        this.environment = environment;

        this.name = name;

        this.jsonRep = null;
    }

    public abstract DataClassBase apply(final DataClassBase env, final DataClassBase stateless, int glommedInputPort) throws EvalException;

    public abstract String getBodyText();
    public abstract String getStringRep();

    /**
     * Callers that need timing or server access go through here. It fails fast when no runtime
     * environment was supplied.
     */
    public RuntimeEnv getEnv() throws EvalException {
        if (runtimeEnv != null) {
            return runtimeEnv;
        }
        else {
            final String message = MessageFormat.format("Function {0} evaluated in a context without full runtime information", name);
            throw new EvalException(message);
        }
    }
    public DataClassBase getEnvironment() {
        return environment;
    }

    public boolean isCacheable() {
        return false;
    }

    public abstract Schema getEnvironmentSchema();

    public abstract boolean isError();



    @Override
    public int compareTo(Object o)
    {
        // Comparing with a non-function throws. equals() returns false for one before delegating
        // here.
        if (!(o instanceof FunctionBase)) {
            final String message = MessageFormat.format("Cannot compare function {0} and a non-function", name);
            throw new UnsupportedOperationException(message);
        }

        // CoercedFunctions are always "greater than" any regular function
        if (o instanceof CoercedFunctionBase) {
            return -1;
        }

        final FunctionBase fb = (FunctionBase) o;

        // A null name compares as "", so a null name and an empty name tie. For example, null vs
        // "abs" orders like "" vs "abs", which is negative.
        int ret = Util.coalesce(new String [] { getName(), "" }).compareTo(Util.coalesce(new String [] { fb.getName(), "" }));
        if (ret != 0) {
            return ret;
        }

        // Reached only when the names tie.
        final DataClassBase env = getEnvironment();
        final DataClassBase fbEnv = fb.getEnvironment();
        if (env == null || fbEnv == null) {
            ret = env == null ? (fbEnv == null ? 0 : -1) : 1;
        }
        else {
            ret = env.compareTo(fbEnv);
        }
        if (ret != 0) {
            return ret;
        }

        return getBodyText().compareTo(fb.getBodyText());
    }



    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof FunctionBase)) {
            return false;
        }
        return compareTo(o) == 0;
    }



    @Override
    public int hashCode() {
        // Built from the same three values that compareTo checks.
        return Objects.hashCode(environment, getName(), getBodyText());
    }



    @Override
    public FunctionBase clone() throws CloneNotSupportedException {
        // super.clone() is shallow, so the clone shares the environment and any cached JSON
        // already built.
        return (FunctionBase) super.clone();
    }



    public String getName() {
        return name;
    }


    /**
     * Coerces a function by wrapping it in a function that transforms its
     * input and output. If neither transformer does anything, this function
     * is returned unchanged.
     * @param coercionTransformerIn transformer for the input, may be null
     * @param coercionTransformerOut transformer for the output, may be null
     * @param outScm schema of the output, may be null
     * @param innerType type of the function being coerced
     * @return the coerced function
     */
    public FunctionBase coerce(
            FieldTransformer coercionTransformerIn,
            FieldTransformer coercionTransformerOut,
            Schema outScm,
            CompleteDataType innerType) 
    {
        boolean inIsNull = coercionTransformerIn == null;
        boolean outIsNull = coercionTransformerOut == null;

        // A null transformer counts as a no-op. If both are null or no-op, no wrapper is created.
        boolean allNoop = 
                (inIsNull || coercionTransformerIn.isNoop()) &&
                (outIsNull || coercionTransformerOut.isNoop());

        if (allNoop) {
            return this;
        }
        
        DataClassBase inScratch;
        DataClassBase outScratch;

        // There are three cases:
        // in is empty, out is not
        // out is empty, in is not
        // neither is empty
        
        if (inIsNull) {
            // Both transformers null was returned above, so here the output transformer is
            // non-null. The input side falls back to the inner function's argument schema.
            inScratch = DataClassFactories.getDataClass(innerType.getArgumentSchema());
            outScratch = coercionTransformerOut.newInputDataClass();
        }
        else if (outIsNull) {
            // we don't have a schema for the output type, which is okay, we must make one
            if (outScm == null) {
                // Single-field schema named f0 that holds the inner function's return type, so the
                // output scratch has somewhere to store the result.
                outScm = new Schema("dummy", new Schema.Field("f0", innerType.getReturnType()));
            }

            outScratch = DataClassFactories.getDataClass(outScm);
            inScratch = coercionTransformerIn.newOutputDataClass();
        }

        else {
            outScratch = coercionTransformerOut.newInputDataClass();
            inScratch = coercionTransformerIn.newOutputDataClass();

        }

        // innerType must be a FunctionType, or this cast throws ClassCastException.
        return new CoercedFunctionBase(this, coercionTransformerIn, coercionTransformerOut, inScratch, outScratch, (CompleteDataType.FunctionType) innerType);
    }

    public Object getJSONRep() {
        if (jsonRep != null) {
            return jsonRep;
        }

        try {
            Tuple envTuple = null;
            if (environment != null) {
                // A null environment leaves envTuple null. Otherwise it is serialized with a fresh
                // CaptureManager on each uncached call.
                envTuple = environment.serializeToTuple(getEnvironmentSchema(), new CaptureManager(new CapturedSchemas(), null));
            }

            jsonRep = SerializationUtil.makeFunctionJSONObject(getName(), envTuple, getStringRep(), EnumSet.noneOf(TupleJSONUtil.Options.class));
            return jsonRep;
        }
        catch (final TupleException ex) {
            // TupleException is wrapped so that getJSONRep needs no checked throws clause.
            throw new RuntimeException(ex);
        }
    }


    @Override
    public String toString() {
        final String rep = getStringRep();
        // The string rep wins when present. JSON is only the fallback.
        if (rep != null) {
            return rep;
        }
        else {
            return getJSONString();
        }
    }

    public String getJSONString() {
        if (jsonString == null) {
            jsonString = JSON.toJSONString(getJSONRep());
        }

        return jsonString;
    }

    /**
     * Returns the engine's TimeService object, or the wall clock time service
     * when there is no server.
     * @return the engine's TimeService object.
     * @throws EvalException if there is no runtime environment.
     */
    public TimeServiceInternal getTimeService() throws EvalException
    {
        final StreamBaseServer sv = getEnv().getStreamBaseServer();
        if (sv == null)
        {
            // Without a server, target time comes from the wall clock.
            return WallClockTimeService.SERVICE;
        }

        return sv.getTimeService();
    }

    /**
     * Returns the engine TimeService's target time value.
     * @return the engine TimeService's target time value.
     * @throws EvalException if something goes wrong.
     */
    public final long getTimeServiceTargetTime() throws EvalException
    {
        return getTimeService().getTargetTime();
    }

    /**
     * Returns the engine TimeService's target time value as a Timestamp.
     * @see FunctionBase#getTimeServiceTargetTime()
     * @see FunctionBase#getTimeService()
     * @return the engine TimeService's target time value as a Timestamp
     * @throws EvalException if something goes wrong.
     */
    public final Timestamp getTimeServiceTargetTimeAsTimestamp() throws EvalException
    {
        return Timestamp.msecs(0, getTimeServiceTargetTime());
    }

    /**
     * Returns the engine TimeService's target time value as a timestamp long.
     * @see FunctionBase#getTimeServiceTargetTime()
     * @see FunctionBase#getTimeService()
     * @return the engine TimeService's target time value as a timestamp long.
     * @throws EvalException if something goes wrong.
     */
    public final long getTimeServiceTargetTimeAsTimestampLong() throws EvalException
    {
        return TimestampOps.Timestamp_msecs(0, getTimeServiceTargetTime());
    }

}
