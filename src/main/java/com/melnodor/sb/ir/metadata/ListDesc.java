/*
 * Fixed name and item class of a list, plus two optional settings added by chained calls after
 * creation. One setting makes the list required; the other gives it a friendlier name for
 * messages. The name comes from the item class's ElementDescriptor or is given explicitly.
 */
package com.melnodor.sb.ir.metadata;

/**
 * Describes a list: its name (the param name of param-style lists) and its element class.
 */
public class ListDesc<T>
{
    private final String name;
    private final Class<T> itemClass;

    private ListDesc(String name, Class<T> itemClass)
    {
        this.name = name;
        this.itemClass = itemClass;
    }

    /**
     * A list of elements; the name is the element name of the item class, or its simple name.
     */
    public static <T> ListDesc<T> create(Class<T> itemClass)
    {
        // Falls back to the simple class name when the item class has no ElementDescriptor.
        ElementDescriptor desc = itemClass.getAnnotation(ElementDescriptor.class);
        return new ListDesc<T>(desc != null ? desc.name() : itemClass.getSimpleName(), itemClass);
    }

    /**
     * A list with an explicit name.
     */
    public static <T> ListDesc<T> create(String name, Class<T> itemClass)
    {
        return new ListDesc<T>(name, itemClass);
    }

    /**
     * A list stored as indexed params: name.0, name.1, ...
     */
    public static <T> ListDesc<T> createParam(String name, Class<T> itemClass)
    {
        // Builds the same object as create(name, itemClass); nothing here records the indexed
        // form.
        return new ListDesc<T>(name, itemClass);
    }

    private RequiredAttr requiredAttr;
    private String friendlyName;

    /**
     * The list must not be empty; reported with the default required message.
     */
    public ListDesc<T> required()
    {
        // Builds a temporary Desc marked required only to obtain its default RequiredAttr; that
        // Desc is then dropped.
        return required(new Desc<T>(name).required().getRequireAttr());
    }

    public ListDesc<T> required(RequiredAttr req)
    {
        this.requiredAttr = req;
        return this;
    }

    /**
     * The name used in messages (the list name by default).
     */
    public ListDesc<T> friendlyName(String value)
    {
        this.friendlyName = value;
        return this;
    }

    public boolean isRequired()
    {
        // Required exactly when a RequiredAttr has been set; passing null to
        // required(RequiredAttr) turns it off again.
        return requiredAttr != null;
    }

    public RequiredAttr getRequiredAttr()
    {
        return requiredAttr;
    }

    public String getFriendlyName()
    {
        return friendlyName != null ? friendlyName : name;
    }

    public String getName()
    {
        return name;
    }

    public Class<T> getItemClass()
    {
        return itemClass;
    }

    @Override
    public String toString()
    {
        // For example, "dimension-type<AggregateDimensionIr>".
        return name + "<" + itemClass.getSimpleName() + ">";
    }
}
