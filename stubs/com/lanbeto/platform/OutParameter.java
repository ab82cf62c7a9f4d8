// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

/** A value returned through a parameter. */
public class OutParameter<T> {
    private T m_value;

    public OutParameter() {
    }

    public void setValue(T value) {
        m_value = value;
    }

    public T getValue() {
        return m_value;
    }
}
