/*
 * Routes each TransactionalMemory object to the partition named in its own partition field, and
 * registers that routing with the PartitionManager. install sets a new mapper with partitioning
 * audits ignored; if setMapper hands back a mapper that was already registered for the class, that
 * older one is deleted as a managed object.
 */
package com.melnodor.sb.runtime.dtm;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.highavailability.PartitionMapper;

/** Maps transactional memory objects to partitions */
public class DtmDataMapper extends PartitionMapper {

    /** Private constructor */
    private DtmDataMapper() {
    }

    @Override public String getPartition(Object object) {
        assert object instanceof TransactionalMemory : object;
        TransactionalMemory tm = (TransactionalMemory) object;
        // Both TransactionalMemory constructors turn an empty partition into "__none_", so the
        // name returned here is never empty.
        assert tm.partition != null && !tm.partition.isEmpty() : tm;
        return tm.partition;
    }

    /** Install this mapper */
    public static void install() {
        PartitionMapper.Properties properties = new PartitionMapper.Properties();
        properties.setAudit(PartitionMapper.Properties.Audit.IGNORE_PARTITIONING);
        PartitionMapper old = PartitionManager.setMapper(TransactionalMemory.class, new DtmDataMapper(), properties);
        if (old == null) {
            return;
        }

        assert old instanceof DtmDataMapper : old; 
        ManagedObject.delete(old);
    }
}
