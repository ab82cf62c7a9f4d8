/*
 * Translates between the privilege strings used in security configuration and Shiro permission
 * strings, using one static table filled during class initialization. privilegeToPermission reads
 * the table by key, while permissionToPrivilege scans its values, so the reverse answer is well
 * defined only while each permission string appears once. Unmapped input yields null in either
 * direction. ComponentNotifier installs an instance as the permission mapper of the Shiro role
 * manager before it creates the configuration notifier.
 */
package com.tibco.ep.dtm.configuration.security;

import com.tibco.ep.security.realm.PermissionMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * Mapper for converting between Shiro permissions and privileges used in the configuration.
 */
final class ConfigPermissionMapper implements PermissionMapper
{
   /**
    * Mapping of privilege strings to permission strings.
    */
   static final Map< String, String > PRIVILEGE_MAPPINGS = new HashMap<>();

   /**
    * Runs once when the class is initialized, so the table is complete before any mapper instance
    * can perform a lookup.
    */
   static
   {

      // Keys are the text returned by PrivilegeType.getValue(), not the enum constants, so lookups
      // match the raw privilege string from configuration; if two values were equal, the later put
      // would replace the earlier mapping.
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.ADMIN_RUN_COMMAND                 .getValue(), "epadminrun"              );
      // The admin and stream privileges map to single-word permissions with no colon-separated
      // action part.
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.STREAM_DEQUEUE                    .getValue(), "dequeue"                 );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.STREAM_ENQUEUE                    .getValue(), "enqueue"                 );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.STREAM_STATUS                     .getValue(), "status"                  );

      // Live View privileges
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_ALL                            .getValue(), "*"                       );
      // Self variants map to their own actions, such as alert:listSelf next to alert:list, rather
      // than to a narrower form of the plain action.
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_ALERT_DELETE_SELF              .getValue(), "alert:deleteSelf"        );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_ALERT_LIST_SELF                .getValue(), "alert:listSelf"          );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_ALERT_SET_SELF                 .getValue(), "alert:setSelf"           );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_ALERT_ACTION_INVOKE_HTTP       .getValue(), "alertaction:invokehttp"  );
      // Permission values follow Shiro's colon-separated wildcard form, where alert:* covers every
      // alert action; the specific alert entries stay in the table so each one still maps both
      // ways on its own.
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_ALERT_ALL                      .getValue(), "alert:*"                 );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_ALERT_DELETE                   .getValue(), "alert:delete"            );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_ALERT_LIST                     .getValue(), "alert:list"              );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_ALERT_SET                      .getValue(), "alert:set"               );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_ALERT_ACTION_ALL               .getValue(), "alertaction:*"           );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_ALERT_ACTION_DELETE            .getValue(), "alertaction:delete"      );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_ALERT_ACTION_EMAIL             .getValue(), "alertaction:email"       );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_ALERT_ACTION_JAVA              .getValue(), "alertaction:java"        );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_ALERT_ACTION_OSCMD             .getValue(), "alertaction:oscmd"       );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_ALERT_ACTION_PUBLISH           .getValue(), "alertaction:publish"     );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_ALERT_ACTION_SENDTUPLE         .getValue(), "alertaction:sendtuple"   );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_ALERT_ACTION_LVPUBLISH         .getValue(), "alertaction:lvpublish"   );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_ALERTGROUP_ALL                 .getValue(), "alertgroup:*"            );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_ALERTGROUP_SET                 .getValue(), "alertgroup:set"          );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_ALERTGROUP_GET                 .getValue(), "alertgroup:get"          );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_CLUSTER_MANAGE_ALL             .getValue(), "clustermanage:*"         );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_CLUSTER_MANAGE_ALERT           .getValue(), "clustermanage:alert"     );
      // API_CONNECT sits among the Live View entries but maps to the bare permission connect,
      // which has no domain prefix.
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.API_CONNECT                       .getValue(), "connect"                 );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_SHUTDOWN                       .getValue(), "shutdown"                );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_SESSION_KILL                   .getValue(), "session:kill"            );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_PUBLISHER_KILL                 .getValue(), "publisher:kill"          );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_QUERY_KILL                     .getValue(), "query:kill"              );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_TABLE_ALL                      .getValue(), "table:*"                 );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_TABLE_DELETE                   .getValue(), "table:delete"            );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_TABLE_LIST                     .getValue(), "table:list"              );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_TABLE_MANAGE                   .getValue(), "table:manage"            );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_TABLE_QUERY                    .getValue(), "table:query"             );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_TABLE_PUBLISH                  .getValue(), "table:publish"           );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_TABLE_ADD                      .getValue(), "table:add"               );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_TABLE_REMOVE                   .getValue(), "table:remove"            );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_TUPLE_ALL                      .getValue(), "tuple:*"                 );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_TUPLE_INFO                     .getValue(), "tuple:info"              );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_TUPLE_SEND                     .getValue(), "tuple:send"              );
      // Permission text need not echo the privilege name: LV_SB_STREAMS_INFO becomes sbinfo:get,
      // so callers must go through this table.
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_SB_STREAMS_INFO                .getValue(), "sbinfo:get"              );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_WORKSPACE_ALL                  .getValue(), "workspace:*"             );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_WORKSPACE_DELETE               .getValue(), "workspace:delete"        );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_WORKSPACE_GET                  .getValue(), "workspace:get"           );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_WORKSPACE_SET                  .getValue(), "workspace:set"           );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_METADATA_IMPORT                .getValue(), "metadata:import"         );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_METADATA_EXPORT                .getValue(), "metadata:export"         );
      // LV_RLS maps to row:access, while the two listing privileges below it use the rls domain.
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_RLS                            .getValue(), "row:access"              );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_RLS_LIST                       .getValue(), "rls:list"                );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LV_RLS_LIST_SELF                  .getValue(), "rls:listSelf"            );

      // LiveView Web privileges, alphabetically ordered by permission
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LVW_CARD_CREATE                   .getValue(), "card:create"             );
      // Each LiveView Web privilege maps to a single create action in its own domain.
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LVW_DASHBOARD_CREATE              .getValue(), "dashboard:create"        );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LVW_LINKAGE_CREATE                .getValue(), "linkage:create"          );
      PRIVILEGE_MAPPINGS.put (Privilege.PrivilegeType.LVW_PAGE_CREATE                   .getValue(), "page:create"             );
   }

   @Override
   public String privilegeToPermission(String privilege)
   {
      // Direct hash lookup; an unknown privilege yields null, and so does null, because HashMap
      // accepts a null key and none is stored.
      return PRIVILEGE_MAPPINGS.get(privilege);
   }

   @Override
   public String permissionToPrivilege(String permission)
   {
      // Linear scan over every entry, because the table is keyed only by privilege; the cost grows
      // with the size of the table.
      for (Map.Entry<String, String> ent : PRIVILEGE_MAPPINGS.entrySet())
      {
         // Every stored value is a non-null literal, so a null permission never matches and the
         // method falls through to null.
         if (ent.getValue().equals(permission))
         {
            // Returns on the first match; HashMap iteration order is unspecified, so the result
            // stays predictable only while permission strings are distinct, as with table:query,
            // which yields only LV_TABLE_QUERY's value.
            return ent.getKey();
         }
      }
      // No entry carries this permission, as with foo:bar.
      return null;
   }
}
