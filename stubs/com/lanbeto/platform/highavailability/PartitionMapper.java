// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.highavailability;

import com.lanbeto.platform.StandIn;
import com.lanbeto.platform.annotation.Managed;

/** Maps an object of the classes it is installed for to a partition name. */
@Managed
public abstract class PartitionMapper {

    /** How installing a mapper checks the objects that already exist. */
    public static class Properties {
        public enum Audit { VERIFY_PARTITIONING, IGNORE_PARTITIONING, VERIFY_DEFER_INSTALL }

        private Audit m_audit = Audit.VERIFY_PARTITIONING;

        public Properties() {
        }

        public Properties(Audit audit) {
            m_audit = audit;
        }

        public void setAudit(Audit audit) {
            m_audit = audit;
        }

        public Audit getAudit() {
            return m_audit;
        }
    }

    protected PartitionMapper() {
        StandIn.register(this);
    }

    public abstract String getPartition(Object obj);
}
