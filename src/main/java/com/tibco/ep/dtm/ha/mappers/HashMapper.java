package com.tibco.ep.dtm.ha.mappers;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ObjectNotUniqueError;
import com.lanbeto.platform.TypeDescriptor;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionManager;
import com.lanbeto.platform.highavailability.PartitionMapper;
import com.lanbeto.platform.switchconfig.ConfigurationException;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PartitionMapper class that hashes obj fields to partitions.
 */
public class HashMapper extends ClassMapper {

    private String m_fieldName = null;
    private int m_fieldIndex = 0;
    private String m_fieldClass = null;
    private String[] m_staticPartitions = null;

    static final Logger m_logger = LoggerFactory.getLogger(HashMapper.class);

    /**
     * Construct mapper
     *
     * @param className class name of objects handled by this mapper
     */
    HashMapper(@KeyField(fieldName = "m_className") String className) {
        super(className);
    }

    /**
     * Gets existing or creates a new mapper
     *
     * @param className class name of objects handled by mapper
     * @return mapper that handles objects of the given class
     */
    private static HashMapper createMapper(String className) {
        HashMapper mapper = null;
        while (mapper == null) {
            try {
                KeyManager<HashMapper> km = new KeyManager<HashMapper>();
                KeyQuery<HashMapper> kq = km.createKeyQuery(HashMapper.class, "ByClassName");
                KeyFieldValueList fvl = new KeyFieldValueList();
                fvl.add("m_className", className);
                kq.defineQuery(fvl);
                mapper = kq.getOrCreateSingleResult(LockMode.WRITELOCK, null);
            } catch (ObjectNotUniqueError ex) {
                // pre-remove old mapper
                deleteClassMapper(className);
            }
        }

        return mapper;
    }

    /**
     * Requires the class's type descriptor and m_fieldName. Stores the slot index and the slot's
     * class name for getPartition.
     */
    private void setFieldInfo() {
        TypeDescriptor td = TypeDescriptor.getDescriptor(getName());
        m_fieldIndex = td.getSlotIndex(m_fieldName);
        Class<?> fieldClass = td.getSlotClass(m_fieldIndex);
        assert fieldClass != null;

        m_fieldClass = fieldClass.getName();
    }

    @Override
    public String getPartition(Object obj) {
        ByteBuffer buf = new ByteBuffer();
        assert m_fieldName != null;
        if (m_fieldClass == null) {
            setFieldInfo();
        }
        assert m_fieldClass != null;
        buf.getFieldData(obj, m_fieldIndex, m_fieldClass);
        // The mask clears the sign bit so the modulo below is never negative. For example, a hash
        // of -5 becomes 2147483643, which gives index 0 with three partitions. Without the mask,
        // -5 % 3 is -2, an invalid index.
        int hash = MurmurHash3.hash(buf.array(), buf.position()) & 0x7fffffff;

        // Only the field's bytes are hashed, so equal field values always map to the same
        // partition name. An empty partition array makes this modulo throw ArithmeticException.
        int idx = hash % m_staticPartitions.length;
        assert idx >= 0 && idx < m_staticPartitions.length;
        return m_staticPartitions[idx];
    }

    /**
     * Set mapper for a class
     *
     * @param deferMappings if true, the field information is resolved on first use
     * @param className class name of objects handled by mapper
     * @param fieldName field of objects to hash in order to determine the correct partition for those objects
     * @param partitions names of the partitions to hash into
     */
    public static void installSingleMapper(boolean deferMappings, String className, String fieldName,
            String[] partitions) {

        PartitionMapper.Properties mapperProps = new PartitionMapper.Properties(Properties.Audit.VERIFY_DEFER_INSTALL);
        // Reuses the class's existing mapper, or removes one of another subclass first, before
        // overwriting its fields.
        HashMapper mapper = createMapper(className);
        mapper.m_fieldName = fieldName;
        mapper.m_staticPartitions = partitions;

        // Deferring leaves m_fieldClass null, so the first getPartition resolves the field. This
        // lets installation go ahead before the field can be looked up.
        if (deferMappings) {
            mapper.m_fieldClass = null;
        } else {
            mapper.setFieldInfo();
        }
        m_logger.debug("Setting mapper for class {}", mapper.toString());
        PartitionMapper oldMapper = PartitionManager.setMapper(className, mapper, mapperProps);
        Utils.cleanupOldMapper(oldMapper, mapper);
    }

    public static void auditMapper(String className, String fieldName)
            throws ConfigurationException {
        Utils.validateField(className, fieldName);
    }

    /**
     * Given an object, finds its partition.
     *
     * @param data the object to analyze in order to find the partition to which it belongs.
     *
     * @return the partition to which the object belongs.
     */
    @Override
    public Partition findPartition(Object data) {
        ByteBuffer buf = new ByteBuffer();
        // Like getPartition, an instance of the mapped class hashes only the configured field;
        // callers may also pass the field value itself, which hashes to the same bytes.
        if (data != null && data.getClass().getName().equals(getName())) {
            if (m_fieldClass == null) {
                setFieldInfo();
            }
            buf.getFieldData(data, m_fieldIndex, m_fieldClass);
        } else {
            buf.getObjectData(data);
        }

        // The array is read once, so the length and the index below come from the same array.
        String[] partitions = m_staticPartitions;
        int hash = MurmurHash3.hash(buf.array(), buf.position()) & 0x7fffffff;
        int idx = hash % partitions.length;
        assert idx >= 0 && idx < partitions.length;
        return PartitionManager.getPartition(partitions[idx]);
    }

    @Override
    public String toString() {
        return "HashMapper [m_fieldName=" + m_fieldName + ", m_fieldIndex=" + m_fieldIndex + ", m_fieldClass="
                + m_fieldClass + ", m_staticPartitions=" + Arrays.toString(m_staticPartitions) + "]";
    }

}
