// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.switchadmin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Makes the commands of an administration target; creating a factory registers it by identifier. */
public abstract class ModeledCommandFactory {
    private static final Map<String, ModeledCommandFactory> FACTORIES = new ConcurrentHashMap<>();

    private final String m_identifier;

    protected ModeledCommandFactory(String identifier) {
        m_identifier = identifier;
        FACTORIES.put(identifier, this);
    }

    public String getIdentifier() {
        return m_identifier;
    }

    protected abstract Command createCommand(String identifier) throws OperationFailed;

    /** Runs a command of a registered target. */
    public static String run(String target, String command, Map<String, String> parameters) throws OperationFailed {
        ModeledCommandFactory f = FACTORIES.get(target);
        if (f == null) {
            throw new OperationFailed("unknown target " + target);
        }
        return f.createCommand(command).execute(parameters);
    }
}
