/*
 * Models a numbered connection point of a box bound to a stream, with subclasses fixing the
 * direction through isInput. Default names and toString both branch on that direction, and a
 * non-null inner name marks a port of a module reference.
 */
package com.melnodor.sb.runtime;

/**
 * A numbered port of a {@link Box}, bound to a stream of the box's application. For a module
 * reference the port also knows the name of the stream inside the module.
 */
public abstract class Port {
    private final Box box;
    private final int portNumber;
    private final Stream stream;
    private final String innerName;

    /**
     * Box and stream may be null; getSchema and toString guard against that.
     */
    protected Port(Box box, int portNumber, Stream stream, String innerName) {
        this.box = box;
        this.portNumber = portNumber;
        this.stream = stream;
        this.innerName = innerName;
    }

    public Box getBox() {
        return box;
    }

    public int getPortNumber() {
        return portNumber;
    }

    /** @return the number of the port (0 is the first) */
    public int getIndex() {
        // Same value as getPortNumber.
        return portNumber;
    }

    /** @return the name a port has when nothing names it: input1, input2, ... (output1, ...) */
    public String getDefaultName() {
        // Shifts to one-based for display: input port 0 is input1, output port 2 is output3.
        return (isInput() ? "input" : "output") + (portNumber + 1);
    }

    /** @return the port's name: the bound stream's name inside the module, or the default name */
    public String getName() {
        return innerName != null ? innerName : getDefaultName();
    }

    /** @return the schema of the bound stream, or null */
    public com.melnodor.sb.Schema getSchema() {
        return stream == null ? null : stream.getSchema();
    }

    public Stream getStream() {
        return stream;
    }

    /** @return the name of the bound stream inside the referenced module, or null for an operator */
    public String getInnerName() {
        return innerName;
    }

    public abstract boolean isInput();

    @Override
    public String toString() {
        // Uses the zero-based number, e.g. "output 0 of b (s)", unlike the one-based default name.
        return (isInput() ? "input " : "output ") + portNumber + " of " + (box == null ? "?" : box.getName())
            + (stream == null ? "" : " (" + stream.getName() + ")");
    }
}
