/*
 * Builds HA-subsystem control tuples from a leadership status through ControlStream.newTuple; the
 * private constructor means the class cannot be instantiated.
 */
package com.melnodor.sb;

/**
 * Control tuples that tell of a change of this server's leadership status: the id is the
 * status's code, the first parameter its name.
 */
public final class HATupleFields {
    private HATupleFields() {
    }

    public static Tuple newTuple(Constants.LeadershipStatus status) throws TupleException {
        return ControlStream.newTuple(ControlStream.Subsystems.HA, status.toInt(), status.toString());
    }
}
