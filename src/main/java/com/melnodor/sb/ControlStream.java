/*
 * Defines the fixed five-field control stream schema and builds tuples for it. newTuple writes the
 * subsystem as the enum's text (for example "CLUSTER"), then the id, then the text parameters in
 * order into param1 to param3.
 */
package com.melnodor.sb;

/**
 * The system control stream: one tuple per event of a subsystem (client heartbeats, container
 * state changes, cluster and high-availability notifications), with an id (a code or a count)
 * and up to three text parameters.
 */
public final class ControlStream {
    private ControlStream() {
    }

    /** What sends control tuples. */
    public enum Subsystems {
        HEARTBEAT,
        CONTAINER,
        CLUSTER,
        HA
    }

    public static final String SUBSYSTEM_FIELD = "subsystem";
    public static final String ID_FIELD = "id";
    /**
     * newTuple indexes this array by parameter position, so its order fixes which field each
     * parameter lands in.
     */
    public static final String[] PARAMS_FIELDS = { "param1", "param2", "param3" };

    public static final Schema SCHEMA = new Schema(null,
        Schema.createField(DataType.STRING, SUBSYSTEM_FIELD),
        Schema.createField(DataType.INT, ID_FIELD),
        Schema.createField(DataType.STRING, PARAMS_FIELDS[0]),
        Schema.createField(DataType.STRING, PARAMS_FIELDS[1]),
        Schema.createField(DataType.STRING, PARAMS_FIELDS[2]));

    /** A control tuple; params beyond the third are an error, missing or null ones are null. */
    public static Tuple newTuple(Subsystems subsystem, int id, String... params) throws TupleException {
        // Checked before any tuple is made, so a fourth parameter fails without leaving a partly
        // filled tuple. A null array skips the parameters altogether.
        if (params != null && params.length > PARAMS_FIELDS.length)
            throw new TupleException("A control tuple takes at most " + PARAMS_FIELDS.length + " parameters");
        Tuple t = SCHEMA.createTuple();
        t.setString(SUBSYSTEM_FIELD, subsystem.toString());
        t.setInt(ID_FIELD, id);
        if (params != null)
            for (int i = 0; i < params.length; i++)
                t.setString(PARAMS_FIELDS[i], params[i]);
        return t;
    }
}
