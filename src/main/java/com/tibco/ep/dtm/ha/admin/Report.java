/*
 * Fixed-width table whose column count is set by the constructor; every added row must match it or
 * IllegalArgumentException is thrown. Column names and types are cloned both on the way in and on
 * the way out. Each added row is cloned when stored, and getRows returns a read-only view over
 * those stored copies.
 */
package com.tibco.ep.dtm.ha.admin;

import com.tibco.ep.dtm.management.ColumnType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tabular result of a high-availability administration command: named, typed columns and rows
 * of values in their text form.
 */
public class Report
{
    private final String[] m_columnNames;
    private final ColumnType[] m_columnTypes;
    private final List<String[]> m_rows = new ArrayList<>();

    /**
     * @param columnNames column names
     * @param columnTypes column types, one per name
     */
    public Report(String[] columnNames, ColumnType[] columnTypes)
    {
        // Checked before cloning, so mismatched arrays never create a report; a null array fails
        // here with NullPointerException.
        if (columnNames.length != columnTypes.length)
        {
            throw new IllegalArgumentException("column names and types differ in number");
        }
        m_columnNames = columnNames.clone();
        m_columnTypes = columnTypes.clone();
    }

    /**
     * @param row one value per column
     */
    public void addRow(String[] row)
    {
        if (row.length != m_columnNames.length)
        {
            throw new IllegalArgumentException("row has " + row.length + " values, report has "
                + m_columnNames.length + " columns");
        }
        m_rows.add(row.clone());
    }

    public String[] getColumnNames()
    {
        return m_columnNames.clone();
    }

    public ColumnType[] getColumnTypes()
    {
        return m_columnTypes.clone();
    }

    public List<String[]> getRows()
    {
        // The view reflects later addRow calls, and its row arrays are the stored ones, not fresh
        // copies.
        return Collections.unmodifiableList(m_rows);
    }

    /**
     * @return the report as lines of "name = value" per row
     */
    @Override
    public String toString()
    {
        // Each row becomes one "name = value" line per column followed by a blank line. Columns
        // Name and State with row {p1, ACTIVE} give "Name = p1", "State = ACTIVE", then an empty
        // line. A report with no rows gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (String[] row : m_rows)
        {
            for (int i = 0; i < row.length; i++)
            {
                sb.append(m_columnNames[i]).append(" = ").append(row[i]).append('\n');
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
