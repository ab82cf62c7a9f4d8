// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.typedescriptor;

import java.util.ArrayList;
import java.util.List;

/** A key of a run-time type: named, over fields of the type. */
public class KeyDescriptor {
    public String m_name;
    public boolean m_isUnique = true;
    public boolean m_isOrdered = false;
    public boolean m_isMutable = false;
    final List<String> m_fields = new ArrayList<>();

    public KeyDescriptor(String name) {
        m_name = name;
    }

    /** Adds a field of td to the key; the field must be on the descriptor already. */
    public void addField(TypeDescriptor td, String fieldName) {
        if (td.slotOf(fieldName) < 0) {
            throw new IllegalArgumentException("no field " + fieldName + " in type " + td.getName());
        }
        m_fields.add(fieldName);
    }

    public String[] getFields() {
        return m_fields.toArray(new String[0]);
    }
}
