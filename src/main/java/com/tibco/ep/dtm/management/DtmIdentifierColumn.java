/*
 * Immutable description of one result column whose values can be fed back as a command parameter;
 * the fields are only stored and returned.
 */
package com.tibco.ep.dtm.management;

/**
 * A column of results whose value identifies the row's object, and the command parameter that
 * value can be given to (e.g. the service name column and the "servicename" parameter).
 */
public class DtmIdentifierColumn
{
    private final String m_name;
    /**
     * Position within the row; it is stored as given and is not checked against the width of any
     * table.
     */
    private final int m_index;
    private final ColumnType m_type;
    private final String m_parameterName;

    /**
     * @param name column title
     * @param index column index, from 0
     * @param type column type
     * @param parameterName the command parameter the column's values fill
     */
    public DtmIdentifierColumn(String name, int index, ColumnType type, String parameterName)
    {
        m_name = name;
        m_index = index;
        m_type = type;
        m_parameterName = parameterName;
    }

    public String getName()
    {
        return m_name;
    }

    public int getIndex()
    {
        return m_index;
    }

    public ColumnType getType()
    {
        return m_type;
    }

    public String getParameterName()
    {
        return m_parameterName;
    }
}
