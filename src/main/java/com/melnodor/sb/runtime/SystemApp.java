/*
 * Names the server's built-in streams and defines their schemas. The error and statistics schemas
 * depend on CompilerProperties, read at different times. STAT_SCHEMA is fixed once, when the class
 * is initialised, while getErrorSchema reads the property on every call.
 * canUsePrebuiltSystemAppFile allows the bundled system archive only when both versions are 2 and
 * that archive is on the class path.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.monitor.StreamBaseMonitor;

/**
 * The system application of every server: its streams (control, error, statistics, client
 * connections and subscriptions) and their schemas.
 */
public final class SystemApp {
    /**
     * Holds only constants and static methods, so it is never instantiated.
     */
    private SystemApp() {
    }

    /**
     * The error streams get their schema from getErrorSchema, statistics from STAT_SCHEMA,
     * connections from CONNECTIONS_SCHEMA and subscriptions from SUBSCRIPTIONS_SCHEMA. No schema
     * for the control stream is defined here.
     */
    public static final String CONTROL_STREAM = "control";
    public static final String ERROR_STREAM = "error";
    public static final String STAT_STREAM = "statistics";
    public static final String CONNECTIONS_STREAM = "connections";
    public static final String SUBSCRIPTIONS_STREAM = "subscriptions";

    /** The error schema of version 2 (original tuple as a string). */
    private static final Schema ERROR_SCHEMA_V2 = errorSchema(DataType.STRING);
    /** The error schema of version 1 (original tuple as a blob). */
    private static final Schema ERROR_SCHEMA_V1 = errorSchema(DataType.BLOB);

    /**
     * The two error versions have the same eight fields in the same order and differ only in the
     * type of originalTuple.
     */
    private static Schema errorSchema(DataType originalTupleType) {
        return new Schema(null,
            Schema.createField(DataType.STRING, "type"),
            Schema.createField(DataType.TIMESTAMP, "time"),
            Schema.createField(DataType.STRING, "nodeName"),
            Schema.createField(DataType.STRING, "operatorName"),
            Schema.createField(DataType.INT, "inputPort"),
            Schema.createField(DataType.STRING, "description"),
            Schema.createField(DataType.STRING, "action"),
            Schema.createField(originalTupleType, "originalTuple"));
    }

    /** The statistics schema of version 2: one tuple per measure. */
    private static final Schema STAT_SCHEMA_V2 = new Schema(null,
        Schema.createField(DataType.INT, "cycle"),
        Schema.createField(DataType.STRING, "what"),
        Schema.createField(DataType.TIMESTAMP, "time"),
        Schema.createField(DataType.STRING, "name"),
        Schema.createField(DataType.INT, "index"),
        Schema.createField(DataType.LONG, "value"),
        Schema.createField(DataType.STRING, "status"));

    /**
     * The schema of the statistics stream: version 2 unless the property
     * streambase.appgen.stats-schema-version selects 3.
     */
    public static final Schema STAT_SCHEMA =
        CompilerProperties.getInstance().APPGEN.STATS_SCHEMA_VERSION == 3 ? StreamBaseMonitor.STAT_SCHEMA_V3 : STAT_SCHEMA_V2;

    /** One tuple per client connecting or disconnecting. */
    public static final Schema CONNECTIONS_SCHEMA = new Schema(null,
        Schema.createField(DataType.STRING, "connectionid"),
        Schema.createField(DataType.BOOL, "connect"),
        Schema.createField(DataType.TIMESTAMP, "time"));

    /** One tuple per client subscribing to or unsubscribing from a stream. */
    public static final Schema SUBSCRIPTIONS_SCHEMA = new Schema(null,
        Schema.createField(DataType.STRING, "connectionid"),
        Schema.createField(DataType.STRING, "path"),
        Schema.createField(DataType.STRING, "logicalPath"),
        Schema.createField(DataType.BOOL, "subscribe"),
        Schema.createField(DataType.TIMESTAMP, "time"));

    /**
     * @return the schema of the error streams, by the error schema version
     * (property streambase.appgen.error-schema-version, 1 or 2)
     */
    public static Schema getErrorSchema() {
        // Any value other than 1, such as 0 or 3, selects the version 2 schema with a string
        // originalTuple.
        return CompilerProperties.getInstance().APPGEN.ERROR_SCHEMA_VERSION == 1 ? ERROR_SCHEMA_V1 : ERROR_SCHEMA_V2;
    }

    /**
     * The prebuilt system application was generated with the default error and statistics
     * schemas; it may be used only when the server uses those too.
     */
    public static boolean canUsePrebuiltSystemAppFile(RuntimeEnv env) {
        // The && chain stops early, so the class-path lookup of "sbar/system.sbar" runs only when
        // both versions are 2. The stats version is read again here, while STAT_SCHEMA was fixed
        // when the class loaded.
        return CompilerProperties.getInstance().APPGEN.ERROR_SCHEMA_VERSION == 2
            && CompilerProperties.getInstance().APPGEN.STATS_SCHEMA_VERSION == 2
            && SystemApp.class.getClassLoader().getResource("sbar/system.sbar") != null;
    }
}
