/*
 * Models a box's output port; the two constructors differ only in whether a module's inner stream
 * name is recorded.
 */
package com.melnodor.sb.runtime;

/**
 * An output port of a {@link Box}; the bound stream has this port as its source.
 */
public class OutputPort extends Port {
    public OutputPort(Box box, int portNumber, Stream stream) {
        // With no inner name, getName falls back to output1, output2, ...
        super(box, portNumber, stream, null);
    }

    /** A port of a module reference, bound to the output stream innerName of the module. */
    public OutputPort(Box box, int portNumber, Stream stream, String innerName) {
        super(box, portNumber, stream, innerName);
    }

    @Override
    public boolean isInput() {
        return false;
    }
}
