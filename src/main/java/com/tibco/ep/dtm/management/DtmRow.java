/*
 * Immutable list of column texts, copied on construction, used both for data rows and for the
 * header of DtmResults.
 */
package com.tibco.ep.dtm.management;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One row of a management command's results (or its header): text columns.
 */
public class DtmRow
{
    private final List<String> m_columns;

    public DtmRow(List<String> columns)
    {
        m_columns = Collections.unmodifiableList(new ArrayList<>(columns));
    }

    /**
     * @param index column index, from 0
     */
    public String getColumn(int index)
    {
        // An index outside 0 to size() - 1 throws IndexOutOfBoundsException.
        return m_columns.get(index);
    }

    public List<String> getColumns()
    {
        return m_columns;
    }

    public int size()
    {
        return m_columns.size();
    }

    @Override
    public String toString()
    {
        // Columns are joined by tab characters, so "a" and "b" give "a", a tab, then "b".
        return String.join("\t", m_columns);
    }
}
