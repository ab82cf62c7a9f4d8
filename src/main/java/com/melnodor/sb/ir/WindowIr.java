/*
 * Represents a window data construct of type materializedwindow that owns one input port.
 * createOpForTypecheck builds a separate OperatorIr from the window's parameters and that port, so
 * the window can be typechecked as an operator.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.parameters.WindowsParamsIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

@ElementDescriptor(name = "window")
public class WindowIr extends DataConstructIr {

    private final InputPortIr inputPort;

    public WindowIr(LocatedItem location) {
        super(location);
        // The port is created along with the window and listed in getChildren, so a tree walk
        // reaches it.
        inputPort = new InputPortIr(location);
        type().set("materializedwindow");
    }

    @Override
    public List<? extends IrObj> getChildren() {
        return childrenWithSuper(super.getChildren(), inputPort);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptWindow(this);
    }

    /**
     * Creates a window operator named "[windowname]:operator" with this
     * window's parameters and input port, so the operator can be typechecked.
     */
    public OperatorIr createOpForTypecheck() {
        OperatorIr windowOp = new OperatorIr(getLocation());
        windowOp.opParams().set(this.params());
        // The operator's name keeps the window name's location; for example, a window named w1
        // yields an operator named w1:operator.
        final LocatedString opName = LocatedString.wrap(getName() + ":operator", name().getLocated());
        windowOp.name().set(opName);
        final LocatedString type = LocatedString.wrap("materializedwindow:operator");
        windowOp.type().set(type);
        // Without this port the built operator would have no input to typecheck against.
        windowOp.inputPorts().add(inputPort);
        return windowOp;
    }

    public WindowsParamsIr params() {
        // The cast requires dataParams to hold a WindowsParamsIr; any other params type throws
        // ClassCastException here.
        return (WindowsParamsIr) super.dataParams().get();
    }

    public InputPortIr inputPort() {
        return inputPort;
    }

}
