/*
 * Builds cluster change tuples by handing a kind code and three text parameters to
 * ControlStream.newTuple under the CLUSTER subsystem; the constants are the codes written to the
 * id field.
 */
package com.melnodor.sb;

/**
 * Control tuples that tell of cluster changes: the id says what changed (0 quorum, 1 node,
 * 2 partition), the parameters name it, its new state and its previous state or a reason.
 */
public final class ClusterNotificationTupleFields {
    private ClusterNotificationTupleFields() {
    }

    public static final int QUORUM = 0;
    public static final int NODE = 1;
    public static final int PARTITION = 2;

    /**
     * name, state and other fill param1, param2 and param3 in that order.
     */
    public static Tuple newTuple(int kind, String name, String state, String other) throws TupleException {
        return ControlStream.newTuple(ControlStream.Subsystems.CLUSTER, kind, name, state, other);
    }
}
