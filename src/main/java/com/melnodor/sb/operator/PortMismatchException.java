/*
 * Typecheck error that stores the connected and required port counts and which side, input or
 * output, is wrong, so callers can read the numbers back without parsing the message.
 */
package com.melnodor.sb.operator;

import com.melnodor.sb.util.LocatedItem;

import java.text.MessageFormat;

/**
 * Thrown when an operator is connected to a number of ports other than the one it requires.
 */
public class PortMismatchException extends TypecheckException {
    private static final long serialVersionUID = 1L;
    /** The kind of mismatch: too many/few input ports. */
    public static final byte INPUT_PORTS = 1;
    /** The kind of mismatch: too many/few output ports. */
    public static final byte OUTPUT_PORTS = 2;

    private final byte portMismatchType;
    private final int actual;
    private final int required;

    /**
     * @param type {@link #INPUT_PORTS} or {@link #OUTPUT_PORTS}
     * @param actual the number of ports connected
     * @param required the number the operator requires
     */
    public PortMismatchException(LocatedItem loc, String operatorName, byte type, int actual, int required) {
        // For example, operator Split with 3 ports of type INPUT_PORTS and 2 required reads
        // "Operator Split has 3 input port(s) but requires 2"; every type other than INPUT_PORTS
        // is worded as output.
        super(loc, MessageFormat.format("Operator {0} has {1} {2} port(s) but requires {3}",
            operatorName, actual, type == INPUT_PORTS ? "input" : "output", required));
        this.portMismatchType = type;
        this.actual = actual;
        this.required = required;
    }

    public byte getPortMismatchType() {
        return portMismatchType;
    }

    public int getActualPortCount() {
        return actual;
    }

    public int getRequiredPortCount() {
        return required;
    }
}
