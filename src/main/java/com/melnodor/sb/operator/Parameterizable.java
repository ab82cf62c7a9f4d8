package com.melnodor.sb.operator;

/**
 * Marks an operator whose bean properties are set from the parameters of the application
 * (through {@link com.melnodor.sb.operator.internal.SBIntrospector}).
 */
public interface Parameterizable {
}
