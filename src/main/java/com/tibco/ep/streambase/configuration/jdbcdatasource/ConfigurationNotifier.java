/*
 * Audits and applies JDBC data source configuration in two shapes: a single legacy JDBCDataSource
 * named by the version's groupId, and a JDBCDataSourceGroup whose jdbcDataSources map names to
 * data sources. Audits validate every data source, gather all failures into one comma-separated
 * message and throw a single ConfigurationException. The lifecycle callbacks call onActivate,
 * onDeactivate or onReplace on each data source. Replacement sorts names into three sets that
 * auditReplace and replaced build the same way, so the audit checks exactly the set that is then
 * applied.
 */
package com.tibco.ep.streambase.configuration.jdbcdatasource;

import com.lanbeto.platform.switchconfig.ConfigurationException;
import com.lanbeto.platform.switchconfig.Version;
import com.tibco.ep.dtm.configuration.hocon.parser.StartupOnlyProcessedConfigurationNotifier;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class ConfigurationNotifier extends StartupOnlyProcessedConfigurationNotifier {
    public ConfigurationNotifier() {
        super(ConfigurationNotifier.class.getPackage().getName());
    }

    @Override
    public void auditActivate(Version activating) throws ConfigurationException {
        super.auditActivate(activating);

        JDBCDataSource jds = getInstanceFromVersion(activating, JDBCDataSource.class);
        JDBCDataSourceGroup jdsg = getInstanceFromVersion(activating, JDBCDataSourceGroup.class);
        // Every appended fragment ends in ", " so fragments can be joined and the trailing
        // separator trimmed at the end.
        StringBuilder sb = new StringBuilder();

        // The legacy data source takes the version's groupId as its name, so a group member keyed
        // by that same id would give two data sources one name.
        if(jds != null && jdsg != null &&
           jdsg.jdbcDataSources.get(activating.groupId) != null) {
            sb.append(MessageFormat.format("configuration ({0}, {1}, {2}) contains a data source group member with name \"{3}\", " +
                                           "which collides with a legacy data source in the same configuration, ",
                                           activating.groupId, activating.groupKindId, activating.versionId, activating.groupId));
        }

        if(jds != null) {
            try {
                // Each validation is caught separately so that one bad data source does not hide
                // errors in the others.
                jds.runtimeValidateActivate(activating.groupId);
            } catch(ConfigurationException e) {
                sb.append(MessageFormat.format("errors in data source \"{0}\": {1}, ", activating.groupId, e.getMessage()));
            }
        }

        if(jdsg != null) {
            for (Map.Entry<String,Object> ent: jdsg.jdbcDataSources.entrySet()) {
                try {
                    ((JDBCDataSource)ent.getValue()).runtimeValidateActivate(ent.getKey());
                } catch(ConfigurationException e) {
                    sb.append(MessageFormat.format("errors in data source \"{0}\": {1}, ", ent.getKey(), e.getMessage()));
                }
            }
        }

        // A length above 2 means at least one fragment was appended. Cutting the last two
        // characters removes the final ", ". For example, "errors in data source \"a\": x, errors
        // in data source \"b\": y, " becomes a message ending in "y".
        if(sb.length() > 2) {
            sb.setLength(sb.length() - 2);
            throw new ConfigurationException(sb.toString());
        }
    }

    @Override
    public void auditReplace(Version deactivating, Version activating) throws ConfigurationException {
        super.auditReplace(deactivating, activating);

        JDBCDataSource deactivatingJds = getInstanceFromVersion(deactivating, JDBCDataSource.class);
        JDBCDataSourceGroup deactivatingJdsg = getInstanceFromVersion(deactivating, JDBCDataSourceGroup.class);
        JDBCDataSource activatingJds = getInstanceFromVersion(activating, JDBCDataSource.class);
        JDBCDataSourceGroup activatingJdsg = getInstanceFromVersion(activating, JDBCDataSourceGroup.class);
        StringBuilder sb = new StringBuilder();

        if(activatingJds != null && activatingJdsg != null &&
           activatingJdsg.jdbcDataSources.get(activating.groupId) != null) {
            sb.append(MessageFormat.format("configuration ({0}, {1}, {2}) contains a data source group member with name \"{3}\", " +
                                           "which collides with a legacy data source in the same configuration, ",
                                           activating.groupId, activating.groupKindId, activating.versionId, activating.groupId));
        }

        // Names present only in the new version go to activating, names present only in the old
        // version go to deactivating, and names in both go to replacing. For example, an old group
        // {a, b} replaced by a new group {b, c} deactivates a, activates c and replaces b. A
        // legacy data source named g replaced by a group member g also counts as a replacement.
        Map<String,JDBCDataSource> activatingDataSources = new HashMap<>();
        Map<String,JDBCDataSource> deactivatingDataSources = new HashMap<>();
        Map<String,JDBCDataSource> replacingDataSources = new HashMap<>();

        // The activating map must be complete before the deactivating side is classified, because
        // classification looks names up in it.
        if(activatingJds != null) {
            activatingDataSources.put(activating.groupId, activatingJds);
        }
        if(activatingJdsg != null) {
            for (Map.Entry<String,Object> ent: activatingJdsg.jdbcDataSources.entrySet()) {
                activatingDataSources.put(ent.getKey(), (JDBCDataSource)ent.getValue());
            }
        }
        if(deactivatingJds != null) {
            if (!activatingDataSources.containsKey(deactivating.groupId)) {
                deactivatingDataSources.put(deactivating.groupId, deactivatingJds);
            }
            else {
                // The entry is moved out of activating so that a name in both versions is
                // validated only once, as a replacement. The stored value is the new version's
                // data source.
                replacingDataSources.put(deactivating.groupId, activatingDataSources.remove(deactivating.groupId));
            }
        }
        if(deactivatingJdsg != null) {
            for (Map.Entry<String,Object> ent: deactivatingJdsg.jdbcDataSources.entrySet()) {
                if (!activatingDataSources.containsKey(ent.getKey())) {
                    deactivatingDataSources.put(ent.getKey(), (JDBCDataSource)ent.getValue());
                }
                else {
                    replacingDataSources.put(ent.getKey(), activatingDataSources.remove(ent.getKey()));
                }
            }
        }

        // Deactivations are checked first, then activations, then replacements. Within each map
        // the order is that of a HashMap, which is not defined.
        for (Map.Entry<String,JDBCDataSource> ent : deactivatingDataSources.entrySet()) {
            try {
                ent.getValue().runtimeValidateDeactivate(ent.getKey());
            } catch (ConfigurationException e) {
                sb.append(MessageFormat.format("errors in data source \"{0}\": {1}, ", ent.getKey(), e.getMessage()));
            }
        }

        for (Map.Entry<String,JDBCDataSource> ent : activatingDataSources.entrySet()) {
            try {
                ent.getValue().runtimeValidateActivate(ent.getKey());
            } catch (ConfigurationException e) {
                sb.append(MessageFormat.format("errors in data source \"{0}\": {1}, ", ent.getKey(), e.getMessage()));
            }
        }

        for (Map.Entry<String,JDBCDataSource> ent : replacingDataSources.entrySet()) {
            try {
                ent.getValue().runtimeValidateReplace(ent.getKey());
            } catch(ConfigurationException e) {
                sb.append(MessageFormat.format("errors in data source \"{0}\": {1}, ", ent.getKey(), e.getMessage()));
            }
        }

        // The same trimming of the trailing ", " as in auditActivate. Any error from any of the
        // three passes rejects the whole replacement.
        if(sb.length() > 2) {
            sb.setLength(sb.length() - 2);
            throw new ConfigurationException(sb.toString());
        }

    }

    /**
     * Starts the legacy data source under the groupId and each group member under its map key.
     * Unlike the audits, no errors are collected here.
     */
    @Override
    public void activated(Version activated) {
        JDBCDataSource jds = getInstanceFromVersion(activated, JDBCDataSource.class);
        if(jds != null) {
            jds.onActivate(activated.groupId);
        }

        JDBCDataSourceGroup jdsg = getInstanceFromVersion(activated, JDBCDataSourceGroup.class);
        if(jdsg != null) {
            for (Map.Entry<String,Object> ent: jdsg.jdbcDataSources.entrySet()) {
                ((JDBCDataSource)ent.getValue()).onActivate(ent.getKey());
            }
        }
    }

    /**
     * Mirrors activated, calling onDeactivate under the same names that onActivate used.
     */
    @Override
    public void deactivated(Version deactivated) {
        JDBCDataSource jds = getInstanceFromVersion(deactivated, JDBCDataSource.class);
        if(jds != null) {
            jds.onDeactivate(deactivated.groupId);
        }

        JDBCDataSourceGroup jdsg = getInstanceFromVersion(deactivated, JDBCDataSourceGroup.class);
        if(jdsg != null) {
            for (Map.Entry<String,Object> ent: jdsg.jdbcDataSources.entrySet()) {
                ((JDBCDataSource)ent.getValue()).onDeactivate(ent.getKey());
            }
        }
    }

    /**
     * Repeats auditReplace's three-way classification, so each name gets the callback whose
     * validation passed during the audit.
     */
    @Override
    public void replaced(Version deactivated, Version activated) {
        JDBCDataSource deactivatingJds = getInstanceFromVersion(deactivated, JDBCDataSource.class);
        JDBCDataSourceGroup deactivatingJdsg = getInstanceFromVersion(deactivated, JDBCDataSourceGroup.class);
        JDBCDataSource activatingJds = getInstanceFromVersion(activated, JDBCDataSource.class);
        JDBCDataSourceGroup activatingJdsg = getInstanceFromVersion(activated, JDBCDataSourceGroup.class);

        Map<String,JDBCDataSource> activatingDataSources = new HashMap<>();
        Map<String,JDBCDataSource> deactivatingDataSources = new HashMap<>();
        Map<String,JDBCDataSource> replacingDataSources = new HashMap<>();

        if(activatingJds != null) {
            activatingDataSources.put(activated.groupId, activatingJds);
        }
        if(activatingJdsg != null) {
            for (Map.Entry<String,Object> ent: activatingJdsg.jdbcDataSources.entrySet()) {
                activatingDataSources.put(ent.getKey(), (JDBCDataSource)ent.getValue());
            }
        }
        if(deactivatingJds != null) {
            if (!activatingDataSources.containsKey(deactivated.groupId)) {
                deactivatingDataSources.put(deactivated.groupId, deactivatingJds);
            }
            else {
                replacingDataSources.put(deactivated.groupId, activatingDataSources.remove(deactivated.groupId));
            }
        }
        if(deactivatingJdsg != null) {
            for (Map.Entry<String,Object> ent: deactivatingJdsg.jdbcDataSources.entrySet()) {
                if (!activatingDataSources.containsKey(ent.getKey())) {
                    deactivatingDataSources.put(ent.getKey(), (JDBCDataSource)ent.getValue());
                }
                else {
                    replacingDataSources.put(ent.getKey(), activatingDataSources.remove(ent.getKey()));
                }
            }
        }

        // Data sources that are going away are deactivated before new ones are activated, and
        // replacements run last, each on the new version's instance.
        for (Map.Entry<String,JDBCDataSource> ent : deactivatingDataSources.entrySet())
            ent.getValue().onDeactivate(ent.getKey());

        for (Map.Entry<String,JDBCDataSource> ent : activatingDataSources.entrySet())
            ent.getValue().onActivate(ent.getKey());

        for (Map.Entry<String,JDBCDataSource> ent : replacingDataSources.entrySet())
            ent.getValue().onReplace(ent.getKey());

    }
}
