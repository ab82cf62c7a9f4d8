package com.melnodor.sb.operator.parameter;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.operator.TypecheckException;

import java.beans.IntrospectionException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A string property whose value must be one of a fixed set of options.
 */
public class EnumPropertyDescriptor extends SBPropertyDescriptor {
    private final List<String> options;

    public EnumPropertyDescriptor(String propertyName, Class<?> beanClass, String[] options) throws IntrospectionException {
        super(propertyName, beanClass);
        this.options = Collections.unmodifiableList(Arrays.asList(options.clone()));
    }

    public List<String> getOptions() {
        return options;
    }

    @Override
    protected Setter getSetter() throws TypecheckException {
        return new SingleValueSetter() {
            @Override
            protected Object[] parseArgs(SBPropertyDescriptor pd, String val, SchemaUtil.SchemaProvider schemaProvider)
                    throws TypecheckException {
                if (!options.contains(val)) {
                    throw new TypecheckException(MessageFormat.format(
                        "Invalid value for property {0}; got ''{1}'' expected one of: {2}", getName(), val, options));
                }
                return new Object[] { convert(pd.getPropertyType(), val, pd.getName(), schemaProvider) };
            }
        };
    }
}
