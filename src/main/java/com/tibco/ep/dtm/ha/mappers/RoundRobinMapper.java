package com.tibco.ep.dtm.ha.mappers;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ObjectNotUniqueError;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.highavailability.PartitionMapper;
import com.lanbeto.platform.switchconfig.ConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out partitions in turn, ignoring object content. Because the choice cannot be recomputed
 * from the data, findPartition is unsupported.
 */
public class RoundRobinMapper
    extends ClassMapper
{
    private String [] m_partitions = null;
        
    /* Keep track of next partition to use. For simplicity the implementation is not bound to an instance of the class */
    static class Selector
    {
        /**
         * Static, so one counter is shared by every RoundRobinMapper and every mapped class in the
         * JVM.
         */
        private static int m_nextIndex = 0;

        /**
         * With maxIndex 3, successive calls return 0, 1, 2, 0. If the counter is past a smaller
         * maxIndex, it wraps to 0. maxIndex must be greater than 0.
         */
        static synchronized int getNext(int maxIndex)
        {
            assert(maxIndex > 0);
            if (m_nextIndex >= maxIndex)
            {
                m_nextIndex = 0;
            }
            
            return m_nextIndex++;
        }
    }

    private static RoundRobinMapper createMapper(String className)
    {
        RoundRobinMapper mapper = null;
        
        // Retries after duplicate mappers for the class have been deleted, until a single one is
        // found or created.
        while (mapper == null)
        {
            try
            {
                KeyManager<RoundRobinMapper> km = new KeyManager<>();
                KeyQuery<RoundRobinMapper> kq = km.createKeyQuery(RoundRobinMapper.class, "ByClassName");
                KeyFieldValueList fvl = new KeyFieldValueList();
                fvl.add("m_className", className);
                kq.defineQuery(fvl);

                mapper = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
            }
            catch (ObjectNotUniqueError ex)
            {
                // More than one mapper found. Delete them all and start over
                deleteClassMapper(className);
            }
        }
        return mapper;
    }
    
    /* package */ final static Logger m_logger = LoggerFactory.getLogger(RoundRobinMapper.class);

    RoundRobinMapper(@KeyField(fieldName="m_className")String className)
    {
        super(className);
    }

    @Override
    public String getPartition(Object obj)
    {
        // m_partitions is set by installMapper; a null or empty array cannot be used here.
        int nextIndex = Selector.getNext(m_partitions.length);
        return m_partitions [nextIndex];
    }

    
    /**
     * Install the round robin class mapper for the given managed classes
     *
     * @param managedClasses list of managed classes
     * @param partitions list of partitions
     */
    public static void installMapper(String [] managedClasses, String [] partitions)
    {
        PartitionMapper.Properties mapperProps = new PartitionMapper.Properties(PartitionMapper.Properties.Audit.VERIFY_DEFER_INSTALL);
        for (String className: managedClasses)
        {
            RoundRobinMapper mapper = RoundRobinMapper.createMapper(className);
            // Every class in one call gets the same array reference.
            mapper.m_partitions = partitions;
            m_logger.debug("Setting mapper for class {}", mapper.toString());
            PartitionMapper oldMapper = PartitionManager.setMapper(className, mapper, mapperProps);
            // check to see if old mapper should be deleted - in some cases it could be another
            // instance of this class, which should be left alone, and in other cases the old
            // mapper may be from a hash class and need to be deleted
            Utils.cleanupOldMapper(oldMapper, mapper);
        }
    }

    public static void auditMapper(String className) throws ConfigurationException
    {
        Utils.validateType(className);
    }

    @Override
    public Partition findPartition(Object data)
    {
        // A round-robin choice cannot be derived from the object's data.
        throw new UnsupportedOperationException("findPartition not supported for " + getClass().getName());
    }
}
