package com.melnodor.sb.operator.parameter;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.beans.IntrospectionException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * A property descriptor for a set of values derived from the Java names
 * of static fields of a given enumeration.
 */
public class JavaEnumPropertyDescriptor<T extends Enum<T>> extends EnumPropertyDescriptor {
	private final Class<T> enumClass;
	/**
	 * Create a property descriptor whose value can be any Java constant name
	 * of the supplied enumeration class.
	 * 
	 * @param propertyName The name of this property; should begin with a capital letter.
	 * @param beanClass The bean class, or interface, defining the corresponding setter
	 *        and getter methods.
	 * @param enumClass The enumeration class with the Java constant names as valid default
	 *        values of this property.
	 * @throws IntrospectionException
	 */
	public JavaEnumPropertyDescriptor(String propertyName, Class<?> beanClass, Class<T> enumClass) throws IntrospectionException {
		// Valid values are the string forms of every constant of enumClass, in declaration order.
		super(propertyName, beanClass, Util.toStrings(enumClass.getEnumConstants()));
		this.enumClass = enumClass;
	}
	
	/**
	 * Create a property descriptor whose value is restricted to the supplied
	 * set of Java constant names of the supplied enumeration class.
	 * 
	 * @param propertyName The name of this property; should begin with a capital letter.
	 * @param beanClass The bean class, or interface, defining the corresponding setter
	 *        and getter methods.
	 * @param enumClass The enumeration class with the Java constant names as valid default
	 *        values of this property.
	 * @param validOptions The subset of Java constant names which are to be listed as
	 *        valid values of this property.  If empty, the constant names of
	 *        <code>enumClass</code> will be used.
	 * @throws IntrospectionException
	 */
	@SafeVarargs
	public JavaEnumPropertyDescriptor(String propertyName, Class<?> beanClass, Class<T> enumClass, T... validOptions) throws IntrospectionException {
		// An empty validOptions lists every constant, as the two-argument form does.
		super(propertyName, beanClass, Util.isEmpty(validOptions) ? Util.toStrings(enumClass.getEnumConstants()) : Util.toStrings(validOptions));
		this.enumClass = enumClass;
	}
	
	/**
	 * The enumeration class is taken from the set's first element, so the set must hold at least
	 * one constant.
	 */
	public JavaEnumPropertyDescriptor(String propertyName, Class<?> beanClass, EnumSet<T> valueSet) throws IntrospectionException, IllegalArgumentException {
		super(propertyName, beanClass, Util.toStrings(valueSet.toArray()));
		
		// Java requires the super call first, so an empty set has already been passed to the
		// superclass before this check rejects it.
		if(valueSet.size() == 0)
			throw new IllegalArgumentException("ValueSet must not be empty");
		
		// Declaring enumeration class of the first element; the emptiness check above
		// guarantees there is one.
		this.enumClass = valueSet.iterator().next().getDeclaringClass();
	}

	public Class<T> getEnumClass() { return enumClass; }
	
	@Override protected SBPropertyDescriptor.Setter getSetter() throws TypecheckException { return new EnumSetter(); }

	/**
	 * Converts the text of the property into exactly one enumeration constant.
	 */
	private class EnumSetter extends SBPropertyDescriptor.SingleValueSetter {
		@Override
		protected Object[] parseArgs(SBPropertyDescriptor pd, String val, SchemaUtil.SchemaProvider schemaProvider) throws TypecheckException {
			// With a null default, text that matches no constant gives null and is reported below.
			T t = Util.extractEnum(enumClass, val, null);
			if (t == null) {
				// The message lists every constant of enumClass as expected values.
				throw new TypecheckException(MessageFormat.format("Invalid enumeration value for property {0}; got ''{1}'' expected: {2}", getName(), val, Arrays.asList(enumClass.getEnumConstants())));
			}
			return new Object[]{ t };
		}
	}
}
