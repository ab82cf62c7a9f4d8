package com.tibco.ep.dtm.management;

/**
 * ColumnType identifies the datatype for a DtmRow cell definition.
 *
 */
public enum ColumnType
{
    /** column contents is boolean type, boolean.class */
    BOOLEAN(1),
    /** column contents is integer type, Integer.class */
    INT(3),
    /** column contents is long type, Long.class */
    LONG(4),
    /** column contents is double type, Double.class */
    DOUBLE(2),
    /** column contents is string type, String.class */
    STRING(5),
    /** column contents is timestamp type, Timestamp.class */
    TIMESTAMP(6)
    ;

    /**
     * Create enum element given an integer value.
     * @param value integer value of the enum
     */
    private ColumnType(int value)
    {
        // The codes are not in declaration order (DOUBLE is 2, INT is 3). asInt and fromInt use
        // these codes, never ordinal().
        m_value = value;
    }

    /**
     * For the given enum element, return the integer value.
     * @return the enumeration value as an integer value
     */
    public int asInt()
    {
        return m_value;
    }

    /**
     * For the given integer value, return the enum element.
     * @param value integer value of the enum element
     * @return the value interpreted as an enum element
     */
    public static ColumnType fromInt(int value)
    {
        for (ColumnType columnType : ColumnType.values())
            if (columnType.m_value == value)
                return columnType;
        // A code with no matching constant, such as 0 or 7, returns null rather than throwing.
        return null;
    }

    private int m_value;
}
