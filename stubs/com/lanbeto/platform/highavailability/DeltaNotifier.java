// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.highavailability;

import com.lanbeto.platform.CDRInputStream;
import com.lanbeto.platform.StandIn;
import com.lanbeto.platform.annotation.Managed;

/**
 * Told of replicated creates, updates and deletes of a type's objects on a replica node. The
 * single-node stand-in replicates nothing, so these are never called by it.
 */
@Managed
public abstract class DeltaNotifier {
    protected final String m_typeName;

    protected DeltaNotifier(String typeName) {
        m_typeName = typeName;
        StandIn.register(this);
    }

    public void onCreate(CDRInputStream newValue) {
    }

    public void onUpdate(CDRInputStream oldValue, CDRInputStream newValue) {
    }

    public void onDelete(CDRInputStream oldValue) {
    }
}
