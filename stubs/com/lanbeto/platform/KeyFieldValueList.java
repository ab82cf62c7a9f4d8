// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

import java.util.LinkedHashMap;
import java.util.Map;

/** Field name to value bindings: the equality terms of a key query, or constructor values. */
public class KeyFieldValueList {
    final Map<String, Object> m_values = new LinkedHashMap<>();

    public void add(String fieldName, Object value) {
        m_values.put(fieldName, value);
    }

    @Override
    public String toString() {
        return m_values.toString();
    }
}
