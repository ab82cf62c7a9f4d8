// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.switchconfig;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.Transaction;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.ParseResult;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.Parser;
import com.tibco.ep.dtm.configuration.hocon.parser.hoconloader.Status;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The node's configuration service: loads a configuration text through the engine's
 * {@link Parser}, then audits and activates it with the {@link ConfigurationListener}s of its
 * kind (replacing the active version of the same name), and deactivates configurations.
 */
public final class SwitchConfig {
    private SwitchConfig() {
    }

    /**
     * Loads and activates a configuration.
     * @param data configuration text
     * @param substitutions comma-separated name=value substitution variables (may be empty)
     * @return the activated version
     * @throws ConfigurationException when parsing fails or a listener rejects it
     */
    public static Version load(String data, String substitutions) throws ConfigurationException {
        final Object[] out = new Object[1];
        new Transaction("load configuration") {
            @Override
            protected void run() {
                try {
                    out[0] = loadInTransaction(data, substitutions);
                } catch (ConfigurationException e) {
                    out[0] = e;
                }
            }
        }.execute();
        if (out[0] instanceof ConfigurationException) {
            throw (ConfigurationException) out[0];
        }
        return (Version) out[0];
    }

    private static Parser parser() throws ConfigurationException {
        for (Parser p : ManagedObject.extent(Parser.class)) {
            return p;
        }
        throw new ConfigurationException("no configuration loader is installed on this engine");
    }

    private static Version loadInTransaction(String data, String substitutions) throws ConfigurationException {
        ParseResult r = parser().parse(data, substitutions == null ? "" : substitutions, "");
        if (r.status != Status.Success) {
            throw new ConfigurationException(r.status + ": " + r.errorReason);
        }
        Config[] configs = r.configList == null ? new Config[0] : r.configList;
        markContained(configs);
        Version v = new Version(r.groupId, r.versionId, r.groupKind, configs);
        Version old = active(r.groupId);
        List<ConfigurationListener> listeners = ConfigurationListener.listeners(r.groupKind);
        try {
            for (ConfigurationListener l : listeners) {
                if (old != null) {
                    l.auditReplace(old, v);
                } else {
                    l.auditActivate(v);
                }
            }
        } catch (ConfigurationException | RuntimeException e) {
            drop(v);
            throw e;
        }
        if (old != null) {
            old.setState(Version.State.Inactive);
        }
        v.setState(Version.State.Active);
        for (ConfigurationListener l : listeners) {
            if (old != null) {
                l.replaced(old, v);
            } else {
                l.activated(v);
            }
        }
        if (old != null) {
            drop(old);
        }
        return v;
    }

    /**
     * Deactivates the active configuration of that name and deletes its objects.
     * @throws ConfigurationException when none is active or a listener rejects it
     */
    public static void deactivate(String groupId) throws ConfigurationException {
        final ConfigurationException[] out = new ConfigurationException[1];
        new Transaction("deactivate configuration") {
            @Override
            protected void run() {
                Version v = active(groupId);
                try {
                    if (v == null) {
                        throw new ConfigurationException("configuration " + groupId + " is not active");
                    }
                    List<ConfigurationListener> listeners = ConfigurationListener.listeners(v.groupKindId);
                    for (ConfigurationListener l : listeners) {
                        l.auditDeactivate(v);
                    }
                    v.setState(Version.State.Inactive);
                    for (ConfigurationListener l : listeners) {
                        l.deactivated(v);
                    }
                    drop(v);
                } catch (ConfigurationException e) {
                    out[0] = e;
                }
            }
        }.execute();
        if (out[0] != null) {
            throw out[0];
        }
    }

    /** @return the active version of that name, or null */
    public static Version active(String groupId) {
        for (Version v : ManagedObject.extent(Version.class)) {
            if (v.groupId.equals(groupId) && v.state == Version.State.Active) {
                return v;
            }
        }
        return null;
    }

    private static void drop(Version v) {
        for (Config c : v.getConfigs()) {
            ManagedObject.delete(c);
        }
        ManagedObject.delete(v);
    }

    /** Marks the objects that another object of the same configuration refers to. */
    private static void markContained(Config[] configs) {
        List<Config> all = Arrays.asList(configs);
        for (Config owner : configs) {
            for (Class<?> c = owner.getClass(); c != null && c != Config.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) {
                        continue;
                    }
                    try {
                        f.setAccessible(true);
                        for (Object o : values(f.get(owner))) {
                            if (o != owner && o instanceof Config && all.contains(o)) {
                                ((Config) o).m_contained = true;
                            }
                        }
                    } catch (IllegalAccessException | RuntimeException e) {
                        // not readable: not a containment
                    }
                }
            }
        }
    }

    private static List<Object> values(Object v) {
        List<Object> ret = new ArrayList<>();
        if (v != null && v.getClass().isArray() && !v.getClass().getComponentType().isPrimitive()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                ret.add(Array.get(v, i));
            }
        } else if (v instanceof Iterable) {
            ((Iterable<?>) v).forEach(ret::add);
        } else if (v != null) {
            ret.add(v);
        }
        return ret;
    }
}
