/*
 * Read-only copy of the rows: later changes to the list passed in do not reach it, and the
 * returned list cannot be modified.
 */
package com.tibco.ep.dtm.management;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The data rows of a management command's results.
 */
public class DtmResultSet
{
    private final List<DtmRow> m_rows;

    public DtmResultSet(List<DtmRow> rows)
    {
        m_rows = Collections.unmodifiableList(new ArrayList<>(rows));
    }

    public List<DtmRow> getRows()
    {
        return m_rows;
    }
}
