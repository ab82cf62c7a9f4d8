/*
 * Base for boxes with ports: it adds input and output port lists and a pointer to an optional
 * error port to the box's children. Subclasses supply the multiplicity.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * An operator or a module reference: a box with numbered input and output ports and an optional
 * error port.
 */
public abstract class BaseOperatorOrRefIr extends BoxIr
{
    private static final ListDesc<InputPortIr> INPUT_PORTS = ListDesc.create(InputPortIr.class);
    private static final ListDesc<OutputPortIr> OUTPUT_PORTS = ListDesc.create(OutputPortIr.class);

    private final ListIrObjs<InputPortIr> inputPorts;
    private final ListIrObjs<OutputPortIr> outputPorts;
    private final ObjPtrIr<ErrorPortIr> errorPort;

    public BaseOperatorOrRefIr(LocatedItem location)
    {
        super(location);
        inputPorts = new ListIrObjs<InputPortIr>(INPUT_PORTS, location);
        outputPorts = new ListIrObjs<OutputPortIr>(OUTPUT_PORTS, location);
        // Pointer rather than a list, since a box has at most one error port; it may hold nothing.
        errorPort = ObjPtrIr.create(location, ErrorPortIr.class);
    }

    @Override
    public List<? extends IrObj> getChildren()
    {
        // Inherited children come first, followed by inputs, outputs and the error port.
        return childrenWithSuper(super.getChildren(), inputPorts, outputPorts, errorPort);
    }

    public ListIrObjs<InputPortIr> inputPorts()
    {
        return inputPorts;
    }

    public ListIrObjs<OutputPortIr> outputPorts()
    {
        return outputPorts;
    }

    public ObjPtrIr<ErrorPortIr> errorPort()
    {
        return errorPort;
    }

    /**
     * The error port, or null when the box has none.
     */
    public ErrorPortIr getErrorPort()
    {
        return errorPort.get();
    }

    /**
     * True when the box has input ports and every one of them is disabled.
     */
    public boolean areAllInputsDisabled()
    {
        // With no input ports the result is false, not a vacuous true.
        if (inputPorts.isEmpty())
            return false;
        // Stops at the first enabled port. Example: of two inputs, one disabled, the second
        // enabled gives false.
        for (InputPortIr port : inputPorts)
            if (!port.disabled().get())
                return false;
        return true;
    }

    public abstract MultiplicityIr multiplicity();
}
