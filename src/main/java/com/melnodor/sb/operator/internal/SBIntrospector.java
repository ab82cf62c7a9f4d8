/*
 * Maps string parameters onto an operator's bean properties by reflection. The constructor
 * resolves the descriptors once through getBeanInfo into a name-keyed map, and every instance
 * method reads that map. find is the single lookup and turns an unknown name into a BAD_NAME
 * error. Values are set from text and read back through getters. parseParameters builds the
 * name-to-value map that setParameters consumes.
 */
package com.melnodor.sb.operator.internal;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.parameter.SBBeanInfo;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads and writes the properties (parameters) of a Java operator. The properties are those its
 * BeanInfo ({@code <OperatorClass>BeanInfo}, an {@link SBBeanInfo}) lists, or else the readable
 * and writable bean properties declared below {@link Operator}.
 */
public class SBIntrospector {
    private final Operator operator;
    /**
     * Keeps the BeanInfo's order, so getParameters and getParameterName walk properties in that
     * order; if a name repeats, the later descriptor wins.
     */
    private final Map<String, PropertyDescriptor> properties = new LinkedHashMap<String, PropertyDescriptor>();

    public SBIntrospector(Operator operator) throws TypecheckException {
        this.operator = operator;
        try {
            PropertyDescriptor[] pds = getBeanInfo(operator.getClass()).getPropertyDescriptorsChecked();
            // The fallback BeanInfo returns null when no property qualifies; the map then stays
            // empty and every lookup fails.
            if (pds != null) {
                for (PropertyDescriptor pd : pds) {
                    properties.put(pd.getName(), pd);
                }
            }
        } catch (IntrospectionException e) {
            throw new TypecheckException(MessageFormat.format("Cannot introspect operator class {0}: {1}",
                operator.getClass().getName(), e.getMessage()), e);
        }
    }

    /**
     * @return the BeanInfo of an operator class: its own {@code <Class>BeanInfo} when that is an
     * SBBeanInfo, otherwise one listing the read/write bean properties declared below Operator
     */
    public static SBBeanInfo getBeanInfo(Class<?> clazz) throws IntrospectionException {
        try {
            // Loads and initializes a class named by appending BeanInfo, using the operator's own
            // class loader, so com.x.MyOp looks for com.x.MyOpBeanInfo.
            Class<?> info = Class.forName(clazz.getName() + "BeanInfo", true, clazz.getClassLoader());
            // A class with that name that is not an SBBeanInfo is ignored, and plain introspection
            // runs instead.
            if (SBBeanInfo.class.isAssignableFrom(info)) {
                return (SBBeanInfo) info.getDeclaredConstructor().newInstance();
            }
        } catch (ClassNotFoundException e) {
            // no BeanInfo of its own
        } catch (ReflectiveOperationException e) {
            throw new IntrospectionException("Cannot create the BeanInfo of " + clazz.getName() + ": " + e);
        }
        // Stopping at Operator leaves out the properties of Operator and its superclasses; for
        // Operator itself or a class that is not an operator, the whole hierarchy is read.
        Class<?> stop = Operator.class.isAssignableFrom(clazz) && clazz != Operator.class ? Operator.class : null;
        BeanInfo bi = stop == null ? Introspector.getBeanInfo(clazz) : Introspector.getBeanInfo(clazz, stop);
        final List<PropertyDescriptor> pds = new ArrayList<PropertyDescriptor>();
        for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
            // Only properties with both a getter and a setter become parameters; read-only and
            // write-only ones are dropped.
            if (pd.getReadMethod() != null && pd.getWriteMethod() != null) {
                pds.add(pd);
            }
        }
        return new SBBeanInfo() {
            @Override
            public PropertyDescriptor[] getPropertyDescriptorsChecked() {
                return pds.isEmpty() ? null : pds.toArray(new PropertyDescriptor[0]);
            }
        };
    }

    private PropertyDescriptor find(String name) throws PropertyAssignmentException {
        PropertyDescriptor pd = properties.get(name);
        if (pd == null) {
            throw new PropertyAssignmentException(MessageFormat.format("Operator {0} has no property {1}",
                operator.getClass().getName(), name), name, PropertyAssignmentException.BAD_NAME);
        }
        return pd;
    }

    public Object getParameter(String name) throws TypecheckException {
        PropertyDescriptor pd = find(name);
        Method read = pd.getReadMethod();
        // Reachable only through a custom BeanInfo, because the fallback keeps readable properties
        // only; it throws a plain TypecheckException.
        if (read == null) {
            throw new TypecheckException(MessageFormat.format("Property {0} cannot be read", name));
        }
        try {
            return read.invoke(operator);
        } catch (ReflectiveOperationException e) {
            throw new TypecheckException(MessageFormat.format("Reading property {0}: {1}", name, e), e);
        }
    }

    /** @return the values of all readable properties, by name, in declaration order */
    public Map<String, Object> getParameters() throws TypecheckException {
        Map<String, Object> ret = new LinkedHashMap<String, Object>();
        for (PropertyDescriptor pd : properties.values()) {
            // Write-only properties from a custom BeanInfo are skipped instead of failing the
            // whole read.
            if (pd.getReadMethod() != null) {
                ret.put(pd.getName(), getParameter(pd.getName()));
            }
        }
        return ret;
    }

    public void setParameter(String name, String value) throws TypecheckException {
        setParameter(name, value, null);
    }

    private void setParameter(String name, String value, SchemaUtil.SchemaProvider provider) throws TypecheckException {
        PropertyDescriptor pd = find(name);
        try {
            // An SBPropertyDescriptor converts and assigns the text itself; for any other
            // descriptor, SBPropertyDescriptor.convert produces a value of the property type,
            // which is passed to the setter.
            if (pd instanceof SBPropertyDescriptor) {
                ((SBPropertyDescriptor) pd).setValue(operator, value, provider);
            } else {
                Method write = pd.getWriteMethod();
                if (write == null) {
                    throw new PropertyAssignmentException(MessageFormat.format("Property {0} cannot be written", name),
                        name, PropertyAssignmentException.BAD_NAME);
                }
                Object v = SBPropertyDescriptor.convert(pd.getPropertyType(), value, name, provider);
                write.invoke(operator, v);
            }
        } catch (PropertyAssignmentException e) {
            // Already carries the property and failure type, so it passes through unchanged; this
            // catch has to come before the TypecheckException catch because that is its
            // superclass.
            throw e;
        } catch (TypecheckException e) {
            // A PropertyAssignmentException was caught above, so this wrapper always gets this
            // property's name and BAD_VALUE.
            throw new PropertyAssignmentException(e.getMessage(), e, name);
        } catch (ReflectiveOperationException e) {
            // Unwraps the InvocationTargetException from a setter to report what the setter threw,
            // counted as BAD_ASSIGNMENT.
            Throwable t = e.getCause() != null ? e.getCause() : e;
            throw new PropertyAssignmentException(MessageFormat.format("Setting property {0}: {1}", name, t), name,
                PropertyAssignmentException.BAD_ASSIGNMENT);
        }
    }

    /** Sets every property named in parameters; schema-valued properties are looked up in provider. */
    public void setParameters(Map<String, String> parameters, SchemaUtil.SchemaProvider provider) throws TypecheckException {
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            // A null value becomes the empty string. Entries are applied in map order, and the
            // first failure stops the loop with earlier properties already set.
            setParameter(e.getKey(), e.getValue() == null ? "" : e.getValue(), provider);
        }
    }

    /** @return the name of the property whose display name is displayName (or which is so named) */
    public String getParameterName(String displayName) throws TypecheckException {
        for (PropertyDescriptor pd : properties.values()) {
            // The first property in map order whose display name or name matches wins, so a
            // display name equal to a later property's name shadows that property.
            if (displayName.equals(pd.getDisplayName()) || displayName.equals(pd.getName())) {
                return pd.getName();
            }
        }
        throw new PropertyAssignmentException(MessageFormat.format("Operator {0} has no property {1}",
            operator.getClass().getName(), displayName), displayName, PropertyAssignmentException.BAD_NAME);
    }

    /**
     * Parses parameters written as XML: every element with a {@code name} attribute gives one
     * parameter, whose value is its {@code value} attribute, or else its text.
     */
    public static Map<String, String> parseParameters(String xml) throws TypecheckException {
        Map<String, String> ret = new LinkedHashMap<String, String>();
        // Null or blank input gives an empty map instead of a parse error.
        if (xml == null || xml.trim().isEmpty()) {
            return ret;
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Entity references stay unexpanded and any DOCTYPE is rejected, so the input cannot
            // declare or pull in entities.
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            // The wildcard matches every element in document order at any depth, including the
            // root.
            NodeList all = doc.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element e = (Element) all.item(i);
                if (e.hasAttribute("name")) {
                    // A value attribute wins over text, so <p name="a" value="1">x</p> gives a=1.
                    // Text content gathers all descendant text. A repeated name overwrites the
                    // earlier value but keeps its first position.
                    ret.put(e.getAttribute("name"), e.hasAttribute("value") ? e.getAttribute("value") : e.getTextContent());
                }
            }
            return ret;
        } catch (Exception e) {
            // Any parser or feature error, including a rejected DOCTYPE, becomes a
            // TypecheckException carrying the parser's message.
            throw new TypecheckException("Cannot parse operator parameters: " + e.getMessage(), e);
        }
    }
}
