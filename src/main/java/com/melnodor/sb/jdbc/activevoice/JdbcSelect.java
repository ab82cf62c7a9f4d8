/*
 * Runs a row-returning statement for each input and streams its rows out. execute stores the
 * result set in a field that produceOutputs, commit and close all share. While that field is
 * non-null, commit does nothing, so the rows are read inside the open transaction. produceOutputs
 * then closes the rows and commits in a finally block, so execute has to run before produceOutputs
 * for each input.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base of the generated class of a JDBC operator whose SQL returns rows (a query, or a stored
 * procedure returning a result set in output parameter outputColumn): each tuple sets the
 * statement's parameters (callSetStatement) and executes it; then every row of the result goes
 * out as one tuple (callPushResultsDownstream, which reads {@link #getResultSet()}), or, when
 * there is no row, callPushNullOutput decides whether a tuple of nulls goes out. The
 * transaction is committed once the rows have been read.
 */
public abstract class JdbcSelect extends JdbcBase {

    private final int outputColumn;
    /**
     * Set by execute and cleared by closeResultSet. Null means there are no rows to read.
     */
    private ResultSet resultSet;

    public JdbcSelect(RuntimeEnv runtimeEnv, String sql, DataSourceInfo dataSourceInfo, boolean useCallableStatements,
            boolean usePrepareCall, int outputColumn, String originalDataSourceEncoding, int queryTimeoutMs)
            throws StreamBaseException {
        super(runtimeEnv, sql, dataSourceInfo, useCallableStatements, usePrepareCall, originalDataSourceEncoding,
                queryTimeoutMs);
        this.outputColumn = outputColumn;
    }

    /** Outputs the current row of {@link #getResultSet()} as one tuple. */
    public abstract void callPushResultsDownstream(DataClassBase input) throws EvalException;

    /** The rows of the last execution, positioned on the row being output. */
    public ResultSet getResultSet() {
        return resultSet;
    }

    /** The stored procedure's output parameter holding the result set (0 or less for a plain query). */
    protected int getOutputColumn() {
        return outputColumn;
    }

    @Override
    protected void execute() throws SQLException, StreamBaseException {
        // Any rows left from the previous input are closed first, so one cursor is never kept open
        // across executions.
        closeResultSet();
        // A positive outputColumn selects the stored-procedure path: the rows come from that
        // output parameter of the callable statement, not from execute's return value.
        if (outputColumn > 0) {
            getCallableStatement(outputColumn).execute();
            resultSet = getCallableResultSet(outputColumn);
            return;
        }
        Statement stmt = getStatement();
        // A prepared statement already holds its SQL. A plain Statement is given getSql() on every
        // call, which is how SQL built as text runs.
        if (stmt instanceof PreparedStatement) {
            PreparedStatement ps = (PreparedStatement) stmt;
            // execute returns false when the first result is an update count. resultSet then stays
            // null and the input produces no rows.
            resultSet = ps.execute() ? ps.getResultSet() : null;
        } else {
            resultSet = stmt.execute(getSql()) ? stmt.getResultSet() : null;
        }
    }

    /** The commit after execution waits until the rows have been read (see produceOutputs). */
    @Override
    protected void commit() throws SQLException {
        // With no result set there is nothing to read, so the commit happens at once. Otherwise
        // produceOutputs commits after the last row.
        if (resultSet == null)
            super.commit();
    }

    @Override
    protected void produceOutputs(DataClassBase input) throws SQLException, EvalException {
        // any records whether at least one row went out.
        boolean any = false;
        try {
            while (resultSet != null && resultSet.next()) {
                any = true;
                callPushResultsDownstream(input);
            }
        } finally {
            closeResultSet();
            super.commit();
        }
        // Zero rows, or no result set at all, hands the decision to callPushNullOutput.
        if (!any)
            callPushNullOutput(input);
    }

    private void closeResultSet() {
        if (resultSet != null) {
            try {
                // A failing close is ignored, but the field is still cleared afterwards, so the
                // same result set is never closed twice.
                resultSet.close();
            } catch (SQLException e) {
                // nothing more to do with it
            }
            resultSet = null;
        }
    }

    @Override
    protected void close() {
        // The rows are closed before the base class closes its statement and connection.
        closeResultSet();
        super.close();
    }
}
