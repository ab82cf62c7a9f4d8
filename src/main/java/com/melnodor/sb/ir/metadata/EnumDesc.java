/*
 * Attribute descriptor that also carries the enum class, which AttrEnum uses to resolve text.
 * Instances come only from the two factories: one takes the class from a default constant, the
 * other takes it explicitly for attributes without a default.
 */
package com.melnodor.sb.ir.metadata;

/**
 * Descriptor of an enum attribute; knows the enum class so strings can be parsed.
 */
public class EnumDesc<E extends Enum<E>> extends Desc<E>
{
    private final Class<E> enumClass;

    private EnumDesc(String name, E defaultValue, Class<E> enumClass)
    {
        super(name, defaultValue);
        this.enumClass = enumClass;
    }

    public static <E extends Enum<E>> EnumDesc<E> create(String name, E defaultValue)
    {
        // The default must not be null, since the class is read from it; getDeclaringClass keeps
        // constants with bodies mapped to the enum type.
        return new EnumDesc<E>(name, defaultValue, defaultValue.getDeclaringClass());
    }

    /**
     * An enum attribute with no default.
     */
    public static <E extends Enum<E>> EnumDesc<E> create(String name, Class<E> enumClass)
    {
        return new EnumDesc<E>(name, null, enumClass);
    }

    public Class<E> getEnumClass()
    {
        return enumClass;
    }

    /**
     * Each builder method is overridden only to narrow the return type, so a chain such as
     * create(...).noSerializeDefault() still yields an EnumDesc.
     */
    @Override public EnumDesc<E> required() { super.required(); return this; }
    @Override public EnumDesc<E> required(String resourceString) { super.required(resourceString); return this; }
    @Override public EnumDesc<E> required(RequiredAttr req) { super.required(req); return this; }
    @Override public EnumDesc<E> xmlAttr() { super.xmlAttr(); return this; }
    @Override public EnumDesc<E> noSerializeDefault() { super.noSerializeDefault(); return this; }
    @Override public EnumDesc<E> xmlCData() { super.xmlCData(); return this; }
    @Override public EnumDesc<E> identifier() { super.identifier(); return this; }
    @Override public EnumDesc<E> property() { super.property(); return this; }
    @Override public EnumDesc<E> altNames(String... altNames) { super.altNames(altNames); return this; }
    @Override public EnumDesc<E> expr() { super.expr(); return this; }
}
