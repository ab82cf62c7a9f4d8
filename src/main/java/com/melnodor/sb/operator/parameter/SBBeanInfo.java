package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Base of the BeanInfo classes of Java operators (a class {@code XBeanInfo} beside operator
 * {@code X}). Subclasses list their properties in {@link #getPropertyDescriptorsChecked()}.
 */
public class SBBeanInfo extends SimpleBeanInfo {
    /**
     * @return the operator's property descriptors, or null when the bean has none declared
     * @throws IntrospectionException when a descriptor cannot be built
     */
    public PropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException {
        return null;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            return getPropertyDescriptorsChecked();
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }
}
