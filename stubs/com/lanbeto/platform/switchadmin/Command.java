// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.switchadmin;

/** An administration command of a target: runs with named string parameters. */
public abstract class Command {
    private final String m_identifier;

    protected Command(String identifier) {
        m_identifier = identifier;
    }

    public String getIdentifier() {
        return m_identifier;
    }

    public abstract String execute(java.util.Map<String, String> parameters) throws OperationFailed;
}
