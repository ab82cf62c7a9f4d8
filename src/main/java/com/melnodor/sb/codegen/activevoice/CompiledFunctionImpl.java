/*
 * Wraps a compiled FunctionBase as an AbstractFunction and reuses one pair of input and output
 * data classes for every call. Each apply fills the input data class from a tuple, runs the
 * function into the output data class, and reads the result back from a serialized tuple. Metadata
 * getters forward to the function or to its CompleteDataType.
 */
package com.melnodor.sb.codegen.activevoice;

import com.melnodor.sb.AbstractFunction;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.functions.activevoice.CoercedFunctionBase;
import com.melnodor.sb.functions.activevoice.FunctionBase;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.exceptions.EvalException;

public class CompiledFunctionImpl extends AbstractFunction {

    private final FunctionBase fn;
    private final CompleteDataType type;
    private final DataClassBase inputs;
    private final DataClassBase output;
    private final CaptureManager captureManager;
    /**
     * Guards the inputs and output objects, which every apply overwrites; clone also holds it so
     * it copies them between calls rather than during one.
     */
    private final Object lock = new Object();

    public CompiledFunctionImpl(CaptureManager captureManager, FunctionBase fn, CompleteDataType type,
                                DataClassBase inputs, DataClassBase output) {
        this.fn = fn;
        this.type = type;
        this.inputs = inputs;
        this.output = output;
        this.captureManager = captureManager;
    }

    @Override
    public Schema getArgumentSchema() {
        return type.getArgumentSchema();
    }

    @Override
    public CompleteDataType getReturnType() {
        return type.getReturnType();
    }

    @Override
    public Object apply(Tuple input) throws TupleException, EvalException {
        // Populate, apply and serialize run as one unit, because a second caller could otherwise
        // overwrite inputs or output between these steps.
        synchronized (lock) {
            inputs.populateFromTuple(captureManager, input, fn.getEnv());
            fn.apply(inputs, output, input.getSchema().getFieldCount());
            Tuple outputTuple = output.serializeToSanitizedTuple(captureManager);
            // Only field 0 of the serialized output is returned, so the output data class must
            // hold the return value in its first field.
            return outputTuple.getField(0);
        }
    }

    @Override
    public Tuple getEnvironmentBindings() {
        try {
            // TupleException is checked and this override declares none, so it is rethrown inside
            // a RuntimeException.
            return fn.getEnvironment().serializeToTuple(fn.getEnvironmentSchema(), captureManager);
        } catch(TupleException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String getBody() {
        return fn.getBodyText();
    }

    public FunctionBase getFunctionBase() {
        return fn;
    }

    @Override
    public CompiledFunctionImpl clone() throws CloneNotSupportedException {
        synchronized (lock) {
            // The copy gets its own cloned function and data classes and a new lock, so it can run
            // alongside this instance; type and captureManager are shared.
            return new CompiledFunctionImpl(captureManager, fn.clone(), type, inputs.clone(), output.clone());
        }
    }

    @Override
    public String getName() {
        return fn.getName();
    }

    @Override
    public boolean isCoerced() {
        return fn instanceof CoercedFunctionBase;
    }

    @Override
    public Object getInputCoercion() {
        // These three coercion getters require fn to be a CoercedFunctionBase; with assertions
        // disabled, any other function fails at the cast with ClassCastException.
        assert isCoerced();

        return ((CoercedFunctionBase)fn).getInputTransform().toJSON();
    }

    @Override
    public Object getOutputCoercion() {
        assert isCoerced();

        return ((CoercedFunctionBase)fn).getOutputTransform().toJSON();
    }

    @Override
    public CompleteDataType getInnerType() {
        assert isCoerced();

        return ((CoercedFunctionBase)fn).getInnerType();
    }

    @Override
    public Object getJSON() {
        return fn.getJSONRep();
    }

    @Override
    public String getStringRep() {
        return fn.getStringRep();
    }

    @Override
    public String toString() {
        return fn.toString();
    }
}
