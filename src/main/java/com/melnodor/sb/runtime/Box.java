/*
 * Models an item with numbered input and output ports and a parallel-dispatch setting. Subclasses
 * fill the ports by index through setInput and setOutput, so the port lists can hold null gaps.
 * Readers such as getInputStreams pass those gaps through as nulls. The dispatch descriptor is
 * never null, because null is always replaced by App.NO_PARALLELISM. That lets isParallel,
 * getMultiplicityType and getParallelCount call it without checks.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.ir.MultiplicityIr;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An item with numbered input and output ports: an {@link Operator} or a {@link ModuleReference}.
 * A box also carries the dispatch descriptor that says whether (and how) it runs in parallel,
 * and optionally the stream its errors go to.
 */
public abstract class Box extends ItemImpl {
    /**
     * Indexed by port number. It may contain nulls for ports not yet set.
     */
    private final List<InputPort> inputs = new ArrayList<InputPort>();
    private final List<OutputPort> outputs = new ArrayList<OutputPort>();
    private ModuleDispatchDescriptor dispatchDescriptor;
    /**
     * Null means the box has no error port.
     */
    private Stream errorStream;

    /**
     * @param ppd the dispatch descriptor; null means no parallelism
     */
    protected Box(App ownerApp, LocatedString name, String description, ModuleDispatchDescriptor ppd) {
        super(ownerApp, name, description);
        // Null is replaced here and in setDispatchDescriptor, so the descriptor's getters can be
        // called without a null check.
        this.dispatchDescriptor = ppd != null ? ppd : App.NO_PARALLELISM;
    }

    public int getInputCount() {
        return inputs.size();
    }

    public int getOutputCount() {
        return outputs.size();
    }

    public InputPort getInput(int i) {
        return inputs.get(i);
    }

    public OutputPort getOutput(int i) {
        return outputs.get(i);
    }

    /**
     * A read-only view: callers cannot change it, but they see ports set later.
     */
    public List<InputPort> getInputs() {
        return Collections.unmodifiableList(inputs);
    }

    public List<OutputPort> getOutputs() {
        return Collections.unmodifiableList(outputs);
    }

    /** Sets port i, growing the port list with nulls if ports are set out of order. */
    protected void setInput(int i, InputPort port) {
        // Pads with nulls up to index i. For example, setInput(2, p) on an empty list adds nulls
        // at 0 and 1, then p at 2, leaving size 3.
        while (inputs.size() <= i) {
            inputs.add(null);
        }
        inputs.set(i, port);
    }

    protected void setOutput(int i, OutputPort port) {
        while (outputs.size() <= i) {
            outputs.add(null);
        }
        outputs.set(i, port);
    }

    /** @return the streams of the input ports, in port order */
    public List<Stream> getInputStreams() {
        List<Stream> ret = new ArrayList<Stream>(inputs.size());
        for (InputPort p : inputs) {
            // A null port yields a null stream at the same index, so indexes still match port
            // numbers.
            ret.add(p == null ? null : p.getStream());
        }
        return ret;
    }

    /** @return the streams of the output ports, in port order */
    public List<Stream> getOutputStreams() {
        List<Stream> ret = new ArrayList<Stream>(outputs.size());
        for (OutputPort p : outputs) {
            ret.add(p == null ? null : p.getStream());
        }
        return ret;
    }

    public ModuleDispatchDescriptor getParallelDescriptor() {
        return dispatchDescriptor;
    }

    public void setDispatchDescriptor(ModuleDispatchDescriptor descriptor) {
        this.dispatchDescriptor = descriptor != null ? descriptor : App.NO_PARALLELISM;
    }

    public boolean isParallel() {
        return dispatchDescriptor.isParallel();
    }

    public MultiplicityIr.MultiplicityType getMultiplicityType() {
        return dispatchDescriptor.getMultiplicityType();
    }

    /**
     * The number of parallel instances: the value of the multiplicity count expression when it
     * can be computed at typecheck time, otherwise 1 (a non-concrete or unknown count).
     */
    public int getParallelCount() {
        com.melnodor.sb.expr.CExpr count = dispatchDescriptor.getDataParallelCountExpr();
        // A missing count, or one that cannot be computed statically, means a single instance.
        if (count == null || !count.isStaticallyEvaluatable()) {
            return 1;
        }
        // Any failure while evaluating the count falls back to 1 rather than failing.
        try {
            Object value = count.getStaticValue();
            // Non-integer numbers are truncated: 4L gives 4 and 4.7 gives 4. A non-numeric value
            // gives 1.
            return (value instanceof Number) ? ((Number) value).intValue() : 1;
        } catch (Exception e) {
            return 1;
        }
    }

    public boolean hasErrorPort() {
        return errorStream != null;
    }

    public Stream getErrorStream() {
        return errorStream;
    }

    public void setErrorStream(Stream errorStream) {
        this.errorStream = errorStream;
    }
}
