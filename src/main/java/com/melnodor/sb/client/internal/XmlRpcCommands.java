/*
 * Pairs each wire method name with the role needed to call it. A static map built from all
 * constants lets byName turn an incoming method name back into a command. getRole returns a role
 * that a user's role can be tested against with Role.hasRole.
 */
package com.melnodor.sb.client.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * The XML-RPC commands that the client library sends and sbd answers. The description is the
 * method name on the wire; the role is what a user needs for it when authentication is on.
 */
public enum XmlRpcCommands {
    ADD_CONTAINER("sbd.add_container", Role.SBAdmin),
    ADD_DEPLOY("sbd.add_deploy", Role.SBAdmin),
    CHECK_LICENSE("sbd.check_license", Role.SBUser),
    CLEAR_EVAL_CACHE("sbd.clear_eval_cache", Role.SBDeveloper),
    DESCRIBE("sbd.describe", Role.SBUser),
    DRAIN("sbd.drain", Role.SBAdmin),
    /**
     * SBUser, SBDeveloper and SBAdmin all include SBEnqueue, so every role except SBDequeue passes
     * this check.
     */
    ENQUEUE("sbd.enqueue", Role.SBEnqueue),
    FAST_FORWARD_TIME("sbd.fast_forward_time", Role.SBAdmin),
    GET_CONTAINER_TYPE("sbd.get_container_type", Role.SBUser),
    GET_DUMP("sbd.get_dump", Role.SBAdmin),
    GET_DYNAMIC_VARIABLES("sbd.get_dynamic_variables", Role.SBUser),
    GET_EVAL_CACHE_CONTENT("sbd.get_eval_cache_content", Role.SBDeveloper),
    GET_LEADERSHIP_STATUS("sbd.get_leadership_status", Role.SBUser),
    GET_MAPPER_CACHE_CONTENT("sbd.get_mapper_cache_content", Role.SBDeveloper),
    GET_NAMES_FOR_CONTAINER("sbd.get_names_for_container", Role.SBUser),
    GET_OPERATOR_PROPERTIES("sbd.get_operator_properties", Role.SBUser),
    GET_OPERATOR_PROPERTY("sbd.get_operator_property", Role.SBUser),
    GET_SCHEMA_BY_HASH("sbd.get_schema_by_hash", Role.SBUser),
    GET_SCHEMA_BY_NAME("sbd.get_schema_by_name", Role.SBUser),
    GET_STREAM_PROPERTIES("sbd.get_stream_properties", Role.SBEnqueue), // an enqueuing client reads the schema first
    GET_STREAM_PROPERTIES_BY_HASH("sbd.get_stream_properties_by_hash", Role.SBUser),
    GET_TARGET_TIME("sbd.get_target_time", Role.SBUser),
    INTERNAL_COMMAND("sbd.internal_command", Role.SBAdmin),
    KILL_CONNECTIONS("sbd.kill_connections", Role.SBAdmin),
    LIST_CONNECTIONS("sbd.list_connections", Role.SBUser),
    LIST_ENTITIES("sbd.list_entities", Role.SBUser),
    MANAGE_JDBC_CONNECTIONS("sbd.manage_jdbc_connections", Role.SBAdmin),
    MODIFY_APPLICATION("sbd.modify_application", Role.SBAdmin),
    MODIFY_CONTAINER("sbd.modify_container", Role.SBAdmin),
    OPERATOR_STATUS("sbd.operator_status", Role.SBUser),
    READ_TABLE("sbd.read_table", Role.SBUser),
    REMOVE_CONTAINER("sbd.remove_container", Role.SBAdmin),
    RESTART_CONTAINER("sbd.restart_container", Role.SBAdmin),
    RESTART_OPERATORS("sbd.restart_operators", Role.SBAdmin),
    RESUME("sbd.resume", Role.SBAdmin),
    RESUME_OPERATORS("sbd.resume_operators", Role.SBAdmin),
    /**
     * Only SBDeveloper and SBAdmin hold SBDeveloper, so an SBUser cannot set variables even though
     * it can read them with GET_DYNAMIC_VARIABLES.
     */
    SET_DYNAMIC_VARIABLE("sbd.set_dynamic_variable", Role.SBDeveloper),
    SET_LEADERSHIP_STATUS("sbd.set_leadership_status", Role.SBAdmin),
    SET_OPERATOR_PROPERTY("sbd.set_operator_property", Role.SBDeveloper),
    SET_RUNTIME_PARAM("sbd.set_runtime_param", Role.SBAdmin),
    SHUTDOWN("sbd.shutdown", Role.SBAdmin),
    SHUTDOWN_OPERATORS("sbd.shutdown_operators", Role.SBAdmin),
    STATUS("sbd.status", Role.SBUser),
    /**
     * Every role except SBEnqueue includes SBDequeue, so enqueue-only users cannot subscribe.
     */
    SUBSCRIBE("sbd.subscribe", Role.SBDequeue),
    SUSPEND("sbd.suspend", Role.SBAdmin),
    SUSPEND_OPERATORS("sbd.suspend_operators", Role.SBAdmin),
    TAKE_EXCEPTION("sbd.take_exception", Role.SBAdmin),
    TYPECHECK("sbd.typecheck", Role.SBUser),
    UNSUBSCRIBE("sbd.unsubscribe", Role.SBDequeue);

    /**
     * Keyed by description, so each wire name must be unique; if two constants shared one, the
     * later in declaration order would replace the earlier.
     */
    private static final Map<String, XmlRpcCommands> BY_NAME = new HashMap<String, XmlRpcCommands>();
    static {
        for (XmlRpcCommands c : values()) {
            BY_NAME.put(c.description, c);
        }
    }

    private final String description;
    private final Role role;

    private XmlRpcCommands(String description, Role role) {
        this.description = description;
        this.role = role;
    }

    /** @return the XML-RPC method name */
    public String getDescription() {
        return description;
    }

    /** @return the role a user needs to run this command */
    public Role getRole() {
        return role;
    }

    /**
     * @param methodName an XML-RPC method name, as sent on the wire
     * @return the command, or null if no command has that name
     */
    public static XmlRpcCommands byName(String methodName) {
        // Lookup is exact and case-sensitive: "SBD.STATUS" gives null, as does null.
        return methodName == null ? null : BY_NAME.get(methodName);
    }
}
