package com.melnodor.sb.operator.parameter;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.operator.TypecheckException;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;

/**
 * Describes a property (parameter) of a Java operator: besides the bean property it says whether
 * the property is required, whether its value is an expression over an input port, display hints,
 * and how a parameter string is turned into the setter's argument ({@link #getSetter()}).
 */
public class SBPropertyDescriptor extends PropertyDescriptor {
    /** Hints for tools and logs showing the property. */
    public static class UIHints {
        /** Show the value masked (e.g. a password). */
        public boolean maskStringDisplay;
        /** The property is edited as a multi-line text. */
        public boolean textArea;
    }

    /** Sets a property of a bean from the parameter's string value. */
    public abstract static class Setter {
        public abstract void set(Object bean, SBPropertyDescriptor pd, String value,
                                 SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException;
    }

    /** A setter calling the write method once with the arguments parsed from the string. */
    public abstract static class SingleValueSetter extends Setter {
        protected abstract Object[] parseArgs(SBPropertyDescriptor pd, String val,
                                              SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException;

        @Override
        public void set(Object bean, SBPropertyDescriptor pd, String value, SchemaUtil.SchemaProvider schemaProvider)
                throws TypecheckException {
            invoke(pd.getWriteMethod(), bean, pd, parseArgs(pd, value, schemaProvider));
        }
    }

    private final UIHints uiHints = new UIHints();
    private boolean required;
    private int expressionInputPort = -1;
    private boolean optional = true;

    public SBPropertyDescriptor(String propertyName, Class<?> beanClass) throws IntrospectionException {
        super(propertyName, beanClass);
    }

    public SBPropertyDescriptor(String propertyName, Class<?> beanClass, String readMethod, String writeMethod)
            throws IntrospectionException {
        super(propertyName, beanClass, readMethod, writeMethod);
    }

    public UIHints getUIHints() {
        return uiHints;
    }

    public SBPropertyDescriptor mask() {
        uiHints.maskStringDisplay = true;
        return this;
    }

    public boolean isRequired() {
        return required;
    }

    public SBPropertyDescriptor required() {
        this.required = true;
        this.optional = false;
        return this;
    }

    public SBPropertyDescriptor optional() {
        this.required = false;
        this.optional = true;
        return this;
    }

    public boolean isOptional() {
        return optional;
    }

    /** @return the input port whose fields the property's expression uses, or -1 when it is no expression */
    public int getExpressionInputPort() {
        return expressionInputPort;
    }

    /** Marks the property as an expression over the fields of the input port. */
    public SBPropertyDescriptor expression(int inputPort) {
        this.expressionInputPort = inputPort;
        return this;
    }

    static void invoke(Method m, Object bean, SBPropertyDescriptor pd, Object[] args) throws TypecheckException {
        if (m == null) {
            throw new TypecheckException(MessageFormat.format("Property {0} cannot be written", pd.getName()));
        }
        try {
            m.invoke(bean, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof TypecheckException) {
                throw (TypecheckException) t;
            }
            throw new TypecheckException(MessageFormat.format("Setting property {0}: {1}", pd.getName(), t), t);
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new TypecheckException(MessageFormat.format("Setting property {0}: {1}", pd.getName(), e), e);
        }
    }

    /**
     * Converts a parameter string to a value of the property's type: String, the primitive types
     * and their wrappers, enums (by name), char, and Schema (XML, or the name of a named schema).
     */
    public static Object convert(Class<?> type, String val, String propertyName, SchemaUtil.SchemaProvider schemaProvider)
            throws TypecheckException {
        try {
            if (type == String.class || type == Object.class) {
                return val;
            }
            if (type == int.class || type == Integer.class) {
                return val.trim().isEmpty() && type == Integer.class ? null : Integer.valueOf(val.trim());
            }
            if (type == long.class || type == Long.class) {
                return val.trim().isEmpty() && type == Long.class ? null : Long.valueOf(val.trim());
            }
            if (type == double.class || type == Double.class) {
                return val.trim().isEmpty() && type == Double.class ? null : Double.valueOf(val.trim());
            }
            if (type == float.class || type == Float.class) {
                return Float.valueOf(val.trim());
            }
            if (type == short.class || type == Short.class) {
                return Short.valueOf(val.trim());
            }
            if (type == byte.class || type == Byte.class) {
                return Byte.valueOf(val.trim());
            }
            if (type == boolean.class || type == Boolean.class) {
                String v = val.trim();
                if (v.equalsIgnoreCase("true") || v.equals("1")) {
                    return Boolean.TRUE;
                }
                if (v.equalsIgnoreCase("false") || v.equals("0") || v.isEmpty()) {
                    return Boolean.FALSE;
                }
                throw new TypecheckException(MessageFormat.format("Property {0} must be true or false, not ''{1}''", propertyName, val));
            }
            if (type == char.class || type == Character.class) {
                if (val.length() != 1) {
                    throw new TypecheckException(MessageFormat.format("Property {0} must be a single character, not ''{1}''", propertyName, val));
                }
                return val.charAt(0);
            }
            if (type.isEnum()) {
                for (Object c : type.getEnumConstants()) {
                    if (((Enum<?>) c).name().equalsIgnoreCase(val.trim()) || c.toString().equals(val)) {
                        return c;
                    }
                }
                throw new TypecheckException(MessageFormat.format("Invalid value ''{1}'' for property {0}", propertyName, val));
            }
            if (type == Schema.class) {
                String v = val.trim();
                if (v.isEmpty()) {
                    return null;
                }
                Schema s = schemaProvider == null ? null : schemaProvider.getNamedSchema(v);
                if (s == null) {
                    throw new TypecheckException(MessageFormat.format("Property {0}: no schema named {1}", propertyName, v));
                }
                return s;
            }
        } catch (NumberFormatException e) {
            throw new TypecheckException(MessageFormat.format("Property {0}: ''{1}'' is not a valid {2}", propertyName, val, type.getSimpleName()), e);
        }
        throw new TypecheckException(MessageFormat.format("Property {0} has unsupported type {1}", propertyName, type.getName()));
    }

    /** @return the setter turning parameter strings into values; by default by the property type */
    protected Setter getSetter() throws TypecheckException {
        return new SingleValueSetter() {
            @Override
            protected Object[] parseArgs(SBPropertyDescriptor pd, String val, SchemaUtil.SchemaProvider schemaProvider)
                    throws TypecheckException {
                return new Object[] { convert(pd.getPropertyType(), val, pd.getName(), schemaProvider) };
            }
        };
    }

    /** Sets this property of bean from the parameter value. */
    public void setValue(Object bean, String value, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
        getSetter().set(bean, this, value, schemaProvider);
    }
}
