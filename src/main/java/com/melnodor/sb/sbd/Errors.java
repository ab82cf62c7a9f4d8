/*
 * Classifies runtime errors and turns them into error tuples. Two shared static maps resolve
 * names: one maps action names to Action, and the other maps both type descriptions and registered
 * exception class names to Type. Each Type carries an Action that processConfigFile can overwrite
 * from the error-handler section. Because that Action lives on the enum constant, an override
 * changes every later lookup and every tuple built after it. Tuples built before the config is
 * processed keep the built-in actions.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SystemApp;
import com.melnodor.sb.runtime.exceptions.AdapterException;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.runtime.exceptions.EvalPluginException;
import com.melnodor.sb.runtime.exceptions.OutOfOrderException;
import com.melnodor.sb.runtime.exceptions.SyncThreadException;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class to process and emit error tuples.
 */
public class Errors implements Serializable {

    /**
     * The description is both the key in the actions map and the text written to a tuple's action
     * field. UNKNOWN is what getAction returns for an unrecognized name.
     */
    public static enum Action implements Serializable {
        UNKNOWN(0, "unknown"), SHUTDOWN(-1, "shutdown"), CONTINUE(-1000, "continue"), IGNORE(-1001, "ignore");

        private final int code;
        private final String description;

        Action(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public int getCode() {
            return code;
        }

        public String toString() {
            return description;
        }
    }

    public static enum Type implements Serializable {
        UNKNOWN(0, "unknown-type-error", Action.CONTINUE),
        FATAL_ERROR(1, "fatal-error", Action.SHUTDOWN),
        EVAL_ERROR(2, "eval-error", Action.CONTINUE),
        MEM_ERROR(3, "mem-error", Action.CONTINUE),
        NETWORK_ERROR(4, "network-error", Action.CONTINUE),
        XML_ERROR(5, "xml-error", Action.CONTINUE),
        TYPECHECK_ERROR(6, "typecheck-error", Action.CONTINUE),
        XMLRPC_ERROR(7, "xmlrpc-error", Action.CONTINUE),
        DB_ERROR(8, "db-error", Action.CONTINUE),
        AUTHENTICATION_ERROR(9, "authentication-error", Action.CONTINUE),
        EXPR_ERROR(10, "expr-error", Action.CONTINUE),
        USAGE_ERROR(11, "usage-error", Action.CONTINUE),
        PLUGIN_ERROR(12, "plugin-error", Action.CONTINUE),
        EVAL_PLUGIN_ERROR(13, "eval-plugin-error", Action.CONTINUE),
        TUPLE_ERROR(14, "tuple-error", Action.CONTINUE),
        CONFIG_ERROR(15, "config-error", Action.CONTINUE),
        CLUSTER_NETWORK_ERROR(16, "cluster-network-error", Action.CONTINUE),
        CHECKPOINT_ERROR(17, "checkpoint-error", Action.CONTINUE),
        CHECKPOINT_SETUP_ERROR(18, "checkpoint-setup-error", Action.CONTINUE),
        CHECKPOINT_CREATION_ERROR(19, "checkpoint-creation-error", Action.CONTINUE),
        CHECKPOINT_CONSUMPTION_ERROR(20, "checkpoint-consumption-error", Action.CONTINUE),
        PAGE_POOL_ERROR(21, "page-pool-error", Action.CONTINUE),

        HA_IO_ERROR(22, "ha-io-error", Action.CONTINUE),
        ORDERING_ERROR(23, "ordering-error", Action.CONTINUE),
        ADAPTER_ERROR(24, "adapter-error", Action.CONTINUE),
        CONTAINER_ERROR(25, "container-error", Action.CONTINUE),
        /** @deprecated */
        @Deprecated
        SECURITY_TAG_ERROR(26, "security-tag-error", Action.CONTINUE),

        NON_FATAL_ERROR(1000, "non-fatal-error", Action.CONTINUE);

        private final int code;
        /**
         * This field is not final so that processConfigFile can replace it. Enum constants are
         * single instances, so the new value is seen process-wide.
         */
        private Action action;
        private final String description;

        Type(int code, String description, Action action) {
            this.code = code;
            this.description = description;
            this.action = action;
        }

        public int getCode() {
            return code;
        }

        public Action getAction() {
            return action;
        }

        public void setAction(Action action) {
            this.action = action;
        }

        public String toString() {
            return description;
        }
    }

    /**
     * TreeMap keeps the keys sorted, so getTypes, getActions and the debug output list names
     * alphabetically.
     */
    private static final Map<String, Action> actions = Collections.synchronizedMap(new TreeMap<String, Action>());
    /**
     * This map holds two kinds of keys, type descriptions and exception class names, so one Type
     * can appear under several keys.
     */
    private static final Map<String, Type> types = Collections.synchronizedMap(new TreeMap<String, Type>());

    static {
        for (Action a : Action.values()) {
            actions.put(a.description, a);
        }
        for (Type t : Type.values()) {
            types.put(t.description, t);
        }
        // The class-name keys added here can never collide with the hyphenated descriptions. They
        // also show up in getTypes and in the known-types list of config errors.
        register(EvalException.class, Type.EVAL_ERROR);
        register(AdapterException.class, Type.ADAPTER_ERROR);
        register(OutOfOrderException.class, Type.ORDERING_ERROR);
        register(SyncThreadException.class, Type.FATAL_ERROR);
        register(EvalPluginException.class, Type.EVAL_PLUGIN_ERROR);
    }

    /**
     * The map is copied so that the caller can edit the result without touching the shared map.
     * Only the description key of SECURITY_TAG_ERROR is removed.
     */
    public static Map<String, Type> getTypes() {
        // Not including SECURITY_TAG_ERROR
        Map<String, Type> ret = new TreeMap<String, Type>(types);
        ret.remove(Type.SECURITY_TAG_ERROR.description);
        return ret;
    }

    /**
     * A TreeMap with natural ordering throws NullPointerException on a null key, so name must not
     * be null.
     */
    public static Type getType(String name) {
        Type t = types.get(name);
        return (t == null ? Type.UNKNOWN : t);
    }

    public static Action getAction(String name) {
        Action a = actions.get(name);
        return (a == null ? Action.UNKNOWN : a);
    }

    public static Map<String, Action> getActions() {
        return Collections.unmodifiableMap(actions);
    }

    private static final void register(Class clazz, Type type) {
        types.put(clazz.getName(), type);
    }

    public static final Type forClass(Class clazz) {
        return forClass(clazz.getName());
    }

    /**
     * The lookup uses the exact class name and does not walk superclasses.
     * forClass(EvalException.class) gives EVAL_ERROR, but a subclass that is not registered gives
     * UNKNOWN.
     */
    public static final Type forClass(String className) {
        Type type = types.get(className);
        if (type == null) {
            return Type.UNKNOWN;
        }
        return type;
    }

    /**
     * A null file is a no-op, and so is a file with no error-handler section. Then every Type
     * keeps its current action.
     */
    public static void processConfigFile(ConfFile confFile) throws StreamBaseException {
        if (confFile == null) {
            return;
        }
        ConfTag errorElement = confFile.getModuleTag(Xml.NOT_REQUIRED, new String[] { "error-handler" });
        if (errorElement != null) {
            NodeList children = errorElement.getClonedElement().getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node n = children.item(i);
                // Whitespace text and comment nodes between the error elements are skipped.
                if (n.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                if (!"error".equals(n.getNodeName())) {
                    throw new StreamBaseException(Msg.format("unexpected tag in error-handler section: {0}",
                            n.getNodeName()));
                }
                String stype = Xml.attribute((Element) n, "type", Xml.NON_EMPTY);
                String saction = Xml.attribute((Element) n, "action", Xml.NON_EMPTY);

                // Ignore fatal error overrides.
                if (types.get(stype) == Type.FATAL_ERROR) {
                    Msg.error("ErrorHandler: Not allowed to reset fatal-error action");
                    continue;
                }

                Type type = types.get(stype);
                if (type == null) {
                    // Throwing here stops the loop, but actions already set for earlier error
                    // elements stay in effect.
                    throw new StreamBaseException(Msg.format("Unknown error type found in conf file: \"{0}\", known types: {1}", stype, types.keySet()));
                }
                Action action = actions.get(saction);
                if (action == null) {
                    throw new StreamBaseException(Msg.format("Unknown error action found in conf file: \"{0}\"", saction));
                }
                // For example, an error element with type "eval-error" and action "ignore" sets
                // EVAL_ERROR to IGNORE. Later EvalException tuples then report "ignore" through
                // the class mapping.
                type.setAction(action);
            }
        }
        // The guard skips building the log arguments when debug level 2 is off.
        if (Msg.debug2()) {
            Msg.debug2("error types: {0}: {1}", Integer.valueOf(types.size()), types);
        }
    }

    /**
     * Values recorded on the exception win. Each missing one falls back to a computed default: a
     * formatted message, the environment's node name, the class-based Type, or the current time.
     */
    public static Tuple createErrorTuple(RuntimeEnv env, EvalException e) throws StreamBaseException {
        Tuple tuple = SystemApp.getErrorSchema().createTuple();

        String description = e.getDescription();
        if (description == null) {
            description = ErrorFormatter.format(e, 2);
        }
        tuple.setString("description", description);

        // Under error schema version 1, originalTuple is a blob field, so the tuple string is
        // converted to bytes. Otherwise it is stored as a string.
        if (CompilerProperties.getInstance().APPGEN.ERROR_SCHEMA_VERSION == 1) {
            tuple.setBlobBuffer("originalTuple", EvalUtil.stringToByteArrayView(e.getTupleString()));
        } else {
            tuple.setString("originalTuple", e.getTupleString());
        }

        String opname = e.getOperatorPath() == null ? "unknown operator" : e.getOperatorPath();
        tuple.setString("operatorName", opname);
        tuple.setInt("inputPort", e.getInputPort());
        String nodeName = e.getNodeName();
        if (nodeName == null) {
            nodeName = env.getNodeName();
        }
        tuple.setString("nodeName", nodeName);

        String errorType = e.getType();
        String errorAction = e.getAction();
        // Type and action fall back separately, so an exception may supply its own type while its
        // action comes from the class mapping. An unregistered class gives "unknown-type-error"
        // with UNKNOWN's current action, which is "continue" unless the config changed it.
        if (errorType == null || errorAction == null) {
            Type errT = Errors.forClass(e.getClass());
            if (errorType == null) {
                errorType = errT.toString();
            }
            if (errorAction == null) {
                errorAction = errT.getAction().toString();
            }
        }
        tuple.setString("type", errorType);
        tuple.setString("action", errorAction);

        Timestamp time = e.getTime();
        if (time == null) {
            // An exception with no recorded time is stamped when the tuple is built, not when it
            // was thrown.
            time = Timestamp.now();
        }
        tuple.setTimestamp("time", time);

        return tuple;
    }

    /**
     * type is looked up in the same map as getType, so either a description or a registered class
     * name resolves. Any other string becomes UNKNOWN.
     */
    public static Tuple createErrorTuple(RuntimeEnv env, String type, String subsystem, String description,
            String streamName) throws StreamBaseException {
        Type errorType = types.get(type);
        if (errorType == null) {
            errorType = Type.UNKNOWN;
        }
        Tuple tuple = SystemApp.getErrorSchema().createTuple();
        tuple.setString("description", description);
        tuple.setString("originalTuple", null);
        // The stream name is stored in the operatorName field.
        tuple.setString("operatorName", streamName);
        // No input port is involved here, so the field is set to null instead of a number.
        tuple.setNull("inputPort");
        tuple.setString("nodeName", env.getNodeName());
        tuple.setString("type", errorType.toString());
        // The action reflects any config override that was in place when this call ran.
        tuple.setString("action", (errorType.getAction()).toString());
        tuple.setTimestamp("time", Timestamp.now());
        return tuple;
    }
}
