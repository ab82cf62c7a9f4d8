/*
 * Maps a privilege and an optional resource, as read from configuration, onto the realm's
 * PrivilegeConfig interface. Each enum constant carries the name used in configuration files,
 * which differs from the Java constant name. For that reason getPrivilege and toString go through
 * getValue rather than name(). A null resource means the privilege covers every resource.
 */
package com.tibco.ep.dtm.configuration.security;

import com.lanbeto.platform.annotation.Managed;

import com.tibco.ep.security.realm.PrivilegeConfig;

/**
 * A privilege granted to a role: what may be done ({@link PrivilegeType}, written in HOCON by its
 * value, e.g. {@code "StreamEnqueue"}) and, optionally, on which resource (e.g. a stream name).
 */
@Managed
public final class Privilege implements PrivilegeConfig
{
    /** The privileges there are, by the value written in configurations. */
    public enum PrivilegeType
    {
        /**
         * Constant names and configuration values differ; for example, LV_RLS is written
         * "LiveViewRLS" and LVW_CARD_CREATE "LiveViewWebCardCreate", so a new privilege needs
         * both.
         */
        ADMIN_RUN_COMMAND("AdminRunCommand"),
        API_CONNECT("APIConnect"),
        LVW_CARD_CREATE("LiveViewWebCardCreate"),
        LVW_DASHBOARD_CREATE("LiveViewWebDashboardCreate"),
        LVW_LINKAGE_CREATE("LiveViewWebLinkageCreate"),
        LVW_PAGE_CREATE("LiveViewWebPageCreate"),
        LV_ALERTGROUP_ALL("LiveViewAlertGroupAll"),
        LV_ALERTGROUP_GET("LiveViewAlertGroupGet"),
        LV_ALERTGROUP_SET("LiveViewAlertGroupSet"),
        LV_ALERT_ACTION_ALL("LiveViewAlertActionAll"),
        LV_ALERT_ACTION_DELETE("LiveViewAlertActionDelete"),
        LV_ALERT_ACTION_EMAIL("LiveViewAlertActionEmail"),
        LV_ALERT_ACTION_INVOKE_HTTP("LiveViewAlertActionInvokeHTTP"),
        LV_ALERT_ACTION_JAVA("LiveViewAlertActionJava"),
        LV_ALERT_ACTION_LVPUBLISH("LiveViewAlertActionLiveViewPublish"),
        LV_ALERT_ACTION_OSCMD("LiveViewAlertActionOSCommand"),
        LV_ALERT_ACTION_PUBLISH("LiveViewAlertActionPublish"),
        LV_ALERT_ACTION_SENDTUPLE("LiveViewAlertActionSendTuple"),
        LV_ALERT_ALL("LiveViewAlertAll"),
        LV_ALERT_DELETE("LiveViewAlertDelete"),
        LV_ALERT_DELETE_SELF("LiveViewAlertDeleteSelf"),
        LV_ALERT_LIST("LiveViewAlertList"),
        LV_ALERT_LIST_SELF("LiveViewAlertListSelf"),
        LV_ALERT_SET("LiveViewAlertSet"),
        LV_ALERT_SET_SELF("LiveViewAlertSetSelf"),
        LV_ALL("LiveViewAll"),
        LV_CLUSTER_MANAGE_ALERT("LiveViewClusterManageAlert"),
        LV_CLUSTER_MANAGE_ALL("LiveViewClusterManageAll"),
        LV_METADATA_EXPORT("LiveViewMetadataExport"),
        LV_METADATA_IMPORT("LiveViewMetadataImport"),
        LV_PUBLISHER_KILL("LiveViewPublisherKill"),
        LV_QUERY_KILL("LiveViewQueryKill"),
        LV_RLS("LiveViewRLS"),
        LV_RLS_LIST("LiveViewRLSList"),
        LV_RLS_LIST_SELF("LiveViewRLSListSelf"),
        LV_SB_STREAMS_INFO("LiveViewSBStreamsInfo"),
        LV_SESSION_KILL("LiveViewSessionKill"),
        LV_SHUTDOWN("LiveViewShutdown"),
        LV_TABLE_ADD("LiveViewTableAdd"),
        LV_TABLE_ALL("LiveViewTableAll"),
        LV_TABLE_DELETE("LiveViewTableDelete"),
        LV_TABLE_LIST("LiveViewTableList"),
        LV_TABLE_MANAGE("LiveViewTableManage"),
        LV_TABLE_PUBLISH("LiveViewTablePublish"),
        LV_TABLE_QUERY("LiveViewTableQuery"),
        LV_TABLE_REMOVE("LiveViewTableRemove"),
        LV_TUPLE_ALL("LiveViewTupleAll"),
        LV_TUPLE_INFO("LiveViewTupleInfo"),
        LV_TUPLE_SEND("LiveViewTupleSend"),
        LV_WORKSPACE_ALL("LiveViewWorkspaceAll"),
        LV_WORKSPACE_DELETE("LiveViewWorkspaceDelete"),
        LV_WORKSPACE_GET("LiveViewWorkspaceGet"),
        LV_WORKSPACE_SET("LiveViewWorkspaceSet"),
        STREAM_DEQUEUE("StreamDequeue"),
        STREAM_ENQUEUE("StreamEnqueue"),
        STREAM_STATUS("StreamStatus");

        /**
         * The exact configuration spelling, case included; it is what getPrivilege hands to the
         * realm.
         */
        private final String value;

        /**
         * Runs once per constant, storing its configuration name.
         */
        PrivilegeType(String value)
        {
            this.value = value;
        }

        /** @return the name of the privilege in configurations */
        public String getValue()
        {
            return value;
        }
    }

    /** What may be done. */
    @com.tibco.ep.dtm.configuration.hocon.parser.Configuration.Mandatory
    public PrivilegeType privilege;

    /** On what, null for everything. */
    public String resource;

    @Override
    public String getPrivilege()
    {
        // Returns null while privilege is unset, otherwise the configuration value; for example,
        // STREAM_ENQUEUE gives "StreamEnqueue".
        return privilege == null ? null : privilege.getValue();
    }

    @Override
    public String getResource()
    {
        // Returned as is; null stands for all resources.
        return resource;
    }

    @Override
    public String toString()
    {
        // Appends the resource in parentheses only when one is set: STREAM_ENQUEUE on "orders"
        // prints StreamEnqueue(orders), and with no resource just StreamEnqueue.
        return resource == null ? getPrivilege() : getPrivilege() + "(" + resource + ")";
    }
}
