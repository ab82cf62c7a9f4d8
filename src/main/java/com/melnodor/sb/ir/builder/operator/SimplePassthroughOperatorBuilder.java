/*
 * Collects the callbacks and flags for a SimplePassthroughOperator and registers them under an int
 * key through setupOperator. Each with- or on- method replaces one setting and returns the builder
 * for chaining, and the getters hand the settings back.
 */
package com.melnodor.sb.ir.builder.operator;

import com.melnodor.sb.CaptureTransformStrategy;

/**
 * Configures a SimplePassthroughOperator. By default typechecking and initialization add nothing,
 * every tuple is sent unchanged to the output, tuples are not reused and capture fields are kept
 * as they are (RAW).
 */
public class SimplePassthroughOperatorBuilder
{
    private CaptureTransformStrategy captureTransformStrategy = CaptureTransformStrategy.RAW;
    /**
     * The callbacks default to no-ops and stay non-null unless a caller passes null.
     */
    private SimplePassthroughOperator.TypeChecker onTypeCheck = operator -> {
    };
    private SimplePassthroughOperator.Initializer onInitialize = operator -> {
    };
    /**
     * By default every tuple, from any input port, is forwarded to output port 0.
     */
    private ITupleOperatorProcessor tupleProcessor = (operator, port, tuple) -> operator.sendOutput(0, tuple);
    /**
     * False unless withReuseTuple sets it.
     */
    private boolean reuseTuple;

    public SimplePassthroughOperatorBuilder withCaptureTransformStrategy(CaptureTransformStrategy strategy)
    {
        this.captureTransformStrategy = strategy;
        return this;
    }

    public SimplePassthroughOperatorBuilder onTypeCheck(SimplePassthroughOperator.TypeChecker typeChecker)
    {
        this.onTypeCheck = typeChecker;
        return this;
    }

    public SimplePassthroughOperatorBuilder onInitialize(SimplePassthroughOperator.Initializer initializer)
    {
        this.onInitialize = initializer;
        return this;
    }

    public SimplePassthroughOperatorBuilder withTupleProcessor(ITupleOperatorProcessor processor)
    {
        this.tupleProcessor = processor;
        return this;
    }

    public SimplePassthroughOperatorBuilder withReuseTuple(boolean reuse)
    {
        this.reuseTuple = reuse;
        return this;
    }

    /**
     * Registers this configuration under key; operators given that key use it.
     */
    public void register(int key)
    {
        // Registers this builder itself under key; the operator that should use this configuration
        // has to be given the same key.
        SimplePassthroughOperator.setupOperator(key, this);
    }

    public CaptureTransformStrategy getCaptureTransformStrategy()
    {
        return captureTransformStrategy;
    }

    public SimplePassthroughOperator.TypeChecker getOnTypeCheck()
    {
        return onTypeCheck;
    }

    public SimplePassthroughOperator.Initializer getOnInitialize()
    {
        return onInitialize;
    }

    public ITupleOperatorProcessor getTupleProcessor()
    {
        return tupleProcessor;
    }

    public boolean getReuseTuple()
    {
        return reuseTuple;
    }
}
