/*
 * Base for partition mappers tied to one class name, stored under the unique, unordered
 * ByClassName key on m_className. In this document HashMapper and DynamicPartitionMapper extend
 * it: they look themselves up by this key, clear a conflicting entry with deleteClassMapper, and
 * supply findPartition.
 */
package com.tibco.ep.dtm.ha.mappers;

import com.lanbeto.platform.KeyFieldValueList;
import com.lanbeto.platform.KeyManager;
import com.lanbeto.platform.KeyQuery;
import com.lanbeto.platform.LockMode;
import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.KeyList;
import com.lanbeto.platform.highavailability.Partition;
import com.lanbeto.platform.highavailability.PartitionMapper;

/**
 * PartitionMapper implementation that maps classes to one or more partitions.
 */
@KeyList(keys = { @Key(
        name = "ByClassName",
        fields = { "m_className" },
        ordered = false,
        unique = true) })
public abstract class ClassMapper extends PartitionMapper {

    // Set once in the constructor and used as the lookup key for findMapper and deleteClassMapper.
    private final String m_className;

    protected ClassMapper(@KeyField(fieldName = "m_className") String className) {
        m_className = className;
    }

    public String getName() {
        return m_className;
    }

    @Override
    public String toString() {
        return m_className;
    }

    // Returns the read-locked mapper of any subclass registered for the class name, or null if
    // there is none.
    public static ClassMapper findMapper(String className) {
        KeyManager<ClassMapper> km = new KeyManager<ClassMapper>();
        KeyQuery<ClassMapper> kq = km.createKeyQuery(ClassMapper.class, "ByClassName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_className", className);
        kq.defineQuery(fvl);
        return kq.getSingleResult(LockMode.READLOCK);
    }

    // Takes a write lock before deleting, and does nothing when the name has no mapper. The
    // subclasses' createMapper loops call it after ObjectNotUniqueError and then retry.
    protected static void deleteClassMapper(String className) {
        KeyManager<ClassMapper> km = new KeyManager<ClassMapper>();
        KeyQuery<ClassMapper> kq = km.createKeyQuery(ClassMapper.class, "ByClassName");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_className", className);
        kq.defineQuery(fvl);
        ClassMapper mapper = kq.getSingleResult(LockMode.WRITELOCK);
        if (mapper != null) {
            ManagedObject.delete(mapper);
        }
    }

    // Subclasses map an object, or a bare field value, to its Partition.
    public abstract Partition findPartition(Object data);
}
