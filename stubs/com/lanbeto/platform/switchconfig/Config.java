// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.switchconfig;

import com.lanbeto.platform.StandIn;
import com.lanbeto.platform.annotation.Managed;

/** A configuration object: one element of a loaded configuration (a {@link Version}). */
@Managed
public abstract class Config {
    /** Name of the configuration this object belongs to. */
    public String groupId;
    /** Version of that configuration. */
    public String versionId;
    Version m_version;
    boolean m_contained;

    protected Config() {
        StandIn.register(this);
    }

    /** @return the configuration version holding this object, or null before it is loaded */
    public Version getVersion() {
        return m_version;
    }

    /** @return true when this object is nested inside another object of its configuration */
    public boolean isContained() {
        return m_contained;
    }

    /** @return the kind (type name) of the configuration */
    public String getConfigGroupKind() {
        return m_version != null ? m_version.groupKindId : getClass().getPackage().getName();
    }
}
