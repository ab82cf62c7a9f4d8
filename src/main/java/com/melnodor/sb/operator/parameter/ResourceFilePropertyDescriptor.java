package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;

/**
 * A string property naming a resource file of the operator (resolved through the operator's
 * resource search path).
 */
public class ResourceFilePropertyDescriptor extends SBPropertyDescriptor {
    public ResourceFilePropertyDescriptor(String propertyName, Class<?> beanClass) throws IntrospectionException {
        super(propertyName, beanClass);
    }
}
