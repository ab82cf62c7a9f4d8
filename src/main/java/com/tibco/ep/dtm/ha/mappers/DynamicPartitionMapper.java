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
import com.tibco.ep.dtm.ha.AvailabilityZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see PartitionMapper
 *
 * Dynamic mapper supports two different ways of dynamically mapping a class:
 * 1. Key - mapper finds the partition based on the key of the provided object
 * 2. Field - mapper finds the partition based on the value of the provided object's field
 *
 * Partitions are chosen by the PartitionBalancer of the mapper's availability zone.
 */
public class DynamicPartitionMapper extends ClassMapper {

    private PartitionBalancer m_balancer = null;

    /* Only one of two below has to be set, keyName for Key-based mapper, fieldName for the Field-based mapper. */
    private String m_keyName = null;
    private String m_fieldName = null;

    /* Following instance variables are used only for Field-based mapper */
    private int m_fieldIndex = 0;
    private String m_fieldClass = null;

    static final Logger m_logger = LoggerFactory.getLogger(HashMapper.class);

    /**
     * Constructs mapper
     *
     * @param className class name of objects handled by this mapper
     */
    DynamicPartitionMapper(@KeyField(fieldName = "m_className") String className) {
        super(className);
    }

    /**
     * Gets existing or creates a new mapper
     *
     * @param className class name of objects handled by mapper
     * @return mapper that handles objects of the given class
     */
    private static DynamicPartitionMapper createMapper(String className) {
        DynamicPartitionMapper mapper = null;
        // When a mapper of another subclass already holds this class name, the unique key makes
        // getOrCreate throw ObjectNotUniqueError. That mapper is deleted and the lookup retried,
        // so the loop ends once this subclass owns the name.
        while (mapper == null) {
            try {
                KeyManager<DynamicPartitionMapper> km = new KeyManager<DynamicPartitionMapper>();
                KeyQuery<DynamicPartitionMapper> kq = km.createKeyQuery(DynamicPartitionMapper.class, "ByClassName");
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
     * Needs the type descriptor of the mapped class and m_fieldName to be set. Caches the slot
     * index and the slot's class name for later calls.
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
        // A set key name takes precedence. The field path is used only when m_keyName is null.
        if (m_keyName != null) {
            return m_balancer.getPartitionByKey(obj, m_keyName);
        }

        assert m_fieldName != null;
        // Field info is resolved on first use and then reused, since m_fieldClass stays set.
        if (m_fieldClass == null) {
            setFieldInfo();
        }
        assert m_fieldClass != null;

        return m_balancer.getPartitionByField(obj, m_fieldIndex, m_fieldClass);
    }

    /**
     * Sets mapper for a class
     *
     * @param className class name of objects handled by mapper
     * @param keyName the name of the key
     * @param availabilityZone availability zone whose balancer chooses the partitions
     */
    public static void installSingleMapper(String className, String keyName, AvailabilityZone availabilityZone) {
        PartitionMapper.Properties mapperProps = new PartitionMapper.Properties(Properties.Audit.VERIFY_DEFER_INSTALL);
        // Any existing mapper for the class is reused and updated in place, not replaced by a new
        // object.
        DynamicPartitionMapper mapper = createMapper(className);
        mapper.m_balancer = PartitionBalancer.find(availabilityZone);
        // Only the key name is set here, so mappers installed this way take the key-based path.
        mapper.m_keyName = keyName;
        m_logger.debug("Setting mapper for class {}", mapper.toString());
        // setMapper hands back the previously installed mapper, which is passed on for cleanup
        // next to the new one.
        PartitionMapper oldMapper = PartitionManager.setMapper(className, mapper, mapperProps);
        Utils.cleanupOldMapper(oldMapper, mapper);
    }

    /**
     * Audits a dynamic partition map
     *
     * @param className class name of to audit
     * @param keyName name of the key in the class to audit
     * @throws ConfigurationException if the configuration of the mapper is incorrect
     */
    public static void auditMapper(String className, String keyName)
            throws ConfigurationException {

        Utils.validateKey(className, keyName);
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
        // Key-based mappers serialize only the key data. Field-based ones hash only the field of an
        // instance of the mapped class, like getPartition, or else the field value passed. The
        // balancer gets the bytes written, up to position().
        ByteBuffer buf = new ByteBuffer();
        if (m_keyName != null) {
            buf.getKeyData(data);
        } else {
            assert m_fieldName != null;
            if (data != null && data.getClass().getName().equals(getName())) {
                if (m_fieldClass == null) {
                    setFieldInfo();
                }
                buf.getFieldData(data, m_fieldIndex, m_fieldClass);
            } else {
                buf.getObjectData(data);
            }
        }
        // Always requires m_balancer to be set, which installSingleMapper does.
        return m_balancer.findPartition(buf.array(), buf.position());
    }
}
