/*
 * Immutable results table whose constructor checks that all widths are equal before storing
 * anything. The column type and identifier lists are copied into read-only lists, while the header
 * and the result set are kept as given.
 */
package com.tibco.ep.dtm.management;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A table of results of a management command: where it comes from, its header, the column
 * types, the identifier columns and the rows. Header, types and every row have the same width.
 */
public class DtmResults
{
    private final String m_source;
    private final DtmRow m_header;
    private final List<ColumnType> m_columnTypes;
    private final List<DtmIdentifierColumn> m_identifierColumns;
    private final DtmResultSet m_resultSet;

    /**
     * @throws IllegalArgumentException if the header, the types and the rows differ in width
     */
    public DtmResults(String source, DtmRow header, List<ColumnType> columnTypes,
        List<DtmIdentifierColumn> identifierColumns, DtmResultSet resultSet)
    {
        // For example, a header of 3 columns with 2 types fails with "header has 3 columns, types
        // 2"; an empty result set always passes the row check.
        if (header.size() != columnTypes.size())
        {
            throw new IllegalArgumentException("header has " + header.size() + " columns, types " + columnTypes.size());
        }
        for (DtmRow row : resultSet.getRows())
        {
            // Each row is compared with the header, which has already matched the types, and the
            // message shows the row's tab-joined text. Identifier columns are not checked against
            // the width.
            if (row.size() != header.size())
            {
                throw new IllegalArgumentException("row " + row + " has " + row.size() + " columns, header " + header.size());
            }
        }
        m_source = source;
        m_header = header;
        m_columnTypes = Collections.unmodifiableList(new ArrayList<>(columnTypes));
        m_identifierColumns = Collections.unmodifiableList(new ArrayList<>(identifierColumns));
        m_resultSet = resultSet;
    }

    public String getSource()
    {
        return m_source;
    }

    public DtmRow getHeader()
    {
        return m_header;
    }

    public List<ColumnType> getColumnTypes()
    {
        return m_columnTypes;
    }

    public List<DtmIdentifierColumn> getIdentifierColumns()
    {
        return m_identifierColumns;
    }

    public DtmResultSet getResultSet()
    {
        return m_resultSet;
    }
}
