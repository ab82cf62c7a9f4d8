// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.switchconfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Told when configurations of one kind (type name) are activated, replaced or deactivated. Each
 * change is first audited (an audit may reject it with {@link ConfigurationException}) and then
 * reported. Creating a listener registers it.
 */
public abstract class ConfigurationListener {
    private static final Map<String, List<ConfigurationListener>> LISTENERS = new ConcurrentHashMap<>();

    private final String m_typeName;

    protected ConfigurationListener(String typeName) {
        m_typeName = typeName;
        LISTENERS.computeIfAbsent(typeName, k -> new CopyOnWriteArrayList<>()).add(this);
    }

    public String getTypeName() {
        return m_typeName;
    }

    /** Stops notifications to this listener. */
    public void unregister() {
        List<ConfigurationListener> l = LISTENERS.get(m_typeName);
        if (l != null) {
            l.remove(this);
        }
    }

    static List<ConfigurationListener> listeners(String typeName) {
        return LISTENERS.getOrDefault(typeName, List.of());
    }

    public void auditActivate(Version activating) throws ConfigurationException {
    }

    public void auditDeactivate(Version deactivating) throws ConfigurationException {
    }

    public void auditReplace(Version deactivating, Version activating) throws ConfigurationException {
    }

    public void activated(Version activating) {
    }

    public void deactivated(Version deactivating) {
    }

    public void replaced(Version deactivating, Version activating) {
    }
}
