// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.switchconfig;

import com.lanbeto.platform.StandIn;
import com.lanbeto.platform.annotation.Managed;

import java.util.Date;

/** One loaded version of a named configuration, with its objects and activation state. */
@Managed
public class Version {
    public enum State { Inactive, Active, Deactivating, Activating }

    public final String groupId;
    public final String versionId;
    public final String groupKindId;
    public State state = State.Inactive;
    public Date stateChangeDateTime = new Date();
    private final Config[] m_configs;

    Version(String groupId, String versionId, String groupKindId, Config[] configs) {
        this.groupId = groupId;
        this.versionId = versionId;
        this.groupKindId = groupKindId;
        m_configs = configs.clone();
        for (Config c : m_configs) {
            c.m_version = this;
            c.groupId = groupId;
            c.versionId = versionId;
        }
        StandIn.register(this);
    }

    public Config[] getConfigs() {
        return m_configs.clone();
    }

    /** @return the configuration name */
    public String getName() {
        return groupId;
    }

    void setState(State s) {
        state = s;
        stateChangeDateTime = new Date();
    }

    @Override
    public String toString() {
        return groupKindId + " " + groupId + " " + versionId + " " + state;
    }
}
