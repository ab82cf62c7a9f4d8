// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.typedescriptor;

/** A field of a run-time type: its name and JVM type signature. */
public class FieldDescriptor {
    public final String m_name;
    public final String m_signature;

    public FieldDescriptor(String name, String signature) {
        m_name = name;
        m_signature = signature;
    }

    public String getName() {
        return m_name;
    }

    public String getSignature() {
        return m_signature;
    }
}
