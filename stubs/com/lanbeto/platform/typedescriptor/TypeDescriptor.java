// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.typedescriptor;

import com.lanbeto.platform.StandIn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A managed type defined at run time: fields (slots) and keys. Registered types are found by name. */
public class TypeDescriptor {
    private static final Map<String, TypeDescriptor> TYPES = new ConcurrentHashMap<>();

    private final String m_name;
    private final String m_superName;
    private final List<FieldDescriptor> m_fields = new ArrayList<>();
    private final List<KeyDescriptor> m_keys = new ArrayList<>();
    private Field[] m_fieldCache;

    public TypeDescriptor(String name, String superName) {
        m_name = name;
        m_superName = superName;
    }

    public String getName() {
        return m_name;
    }

    public String getSuperName() {
        return m_superName;
    }

    public void addField(FieldDescriptor field) {
        m_fields.add(field);
    }

    public void addKey(KeyDescriptor key) {
        m_keys.add(key);
    }

    public FieldDescriptor[] getFieldList() {
        return m_fields.toArray(new FieldDescriptor[0]);
    }

    public KeyDescriptor[] getKeyList() {
        return m_keys.toArray(new KeyDescriptor[0]);
    }

    /** @return the slot of a field, or -1 */
    public int slotOf(String fieldName) {
        for (int i = 0; i < m_fields.size(); i++) {
            if (m_fields.get(i).m_name.equals(fieldName)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the keys in the form the object store uses */
    public Map<String, StandIn.KeyInfo> keys() {
        Map<String, StandIn.KeyInfo> ret = new LinkedHashMap<>();
        for (KeyDescriptor k : m_keys) {
            ret.put(k.m_name, new StandIn.KeyInfo(k.m_name, k.getFields(), k.m_isUnique, k.m_isOrdered));
        }
        return ret;
    }

    /** @return the row-class fields bound to the slots: value fields, then null-flag fields */
    public Field[] getFieldCache() {
        return m_fieldCache;
    }

    public static TypeDescriptor getType(String name) {
        return TYPES.get(name);
    }

    /**
     * Registers the type. With replace a type of that name is replaced; without it an existing
     * type of the same fields and keys is kept (with its objects), and a different one is an error.
     */
    public static void createTypeDescriptor(TypeDescriptor td, boolean replace) {
        TypeDescriptor old = TYPES.putIfAbsent(td.getName(), td);
        if (old != null && old != td) {
            if (replace) {
                TYPES.put(td.getName(), td);
            } else if (!old.shape().equals(td.shape())) {
                throw new IllegalStateException("type " + td.getName() + " already exists with other fields or keys");
            }
        }
    }

    private String shape() {
        StringBuilder sb = new StringBuilder(m_superName);
        for (FieldDescriptor f : m_fields) {
            sb.append(' ').append(f.m_name).append(f.m_signature);
        }
        for (KeyDescriptor k : m_keys) {
            sb.append(' ').append(k.m_name).append(k.m_fields).append(k.m_isUnique).append(k.m_isOrdered);
        }
        return sb.toString();
    }

    public static void removeType(TypeDescriptor td) {
        TYPES.remove(td.getName(), td);
    }

    /** Binds the slots of a type to the fields of the row class it is copied from and to. */
    public static void initFieldCache(TypeDescriptor td, Field[] fields) {
        for (Field f : fields) {
            if (f != null) {
                f.setAccessible(true);
            }
        }
        td.m_fieldCache = fields.clone();
    }
}
