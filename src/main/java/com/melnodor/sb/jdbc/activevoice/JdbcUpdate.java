/*
 * Runs a statement that returns no rows for each input. execute is the only step overridden here:
 * it takes the prepared or the plain-text path, as the select variant does, and keeps the driver's
 * update count for getLastUpdateCount.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.RuntimeEnv;

import java.sql.SQLException;
import java.sql.Statement;
import java.sql.PreparedStatement;

/**
 * Base of the generated class of a JDBC operator whose SQL returns no rows (insert, update,
 * delete, DDL, or a stored procedure without a result set): each tuple sets the statement's
 * parameters (callSetStatement), executes it once and commits, then outputs one tuple of nulls
 * (callPushNullOutput) so that downstream sees the statement ran.
 */
public abstract class JdbcUpdate extends JdbcBase {

    private final ParallelModule parallelModule;
    /**
     * Stays -1 until the first execution. JDBC's getUpdateCount also returns -1 when the result is
     * a result set or no results remain.
     */
    private int lastUpdateCount = -1;

    public JdbcUpdate(RuntimeEnv runtimeEnv, ParallelModule parallelModule, String sql, DataSourceInfo dataSourceInfo,
            boolean useCallableStatements, boolean usePrepareCall, String originalDataSourceEncoding, int queryTimeoutMs)
            throws StreamBaseException {
        super(runtimeEnv, sql, dataSourceInfo, useCallableStatements, usePrepareCall, originalDataSourceEncoding,
                queryTimeoutMs);
        this.parallelModule = parallelModule;
    }

    /** The module (parallel region) the operator runs in. */
    protected ParallelModule getParallelModule() {
        return parallelModule;
    }

    /** The number of rows the last execution changed (-1 when not known). */
    public int getLastUpdateCount() {
        return lastUpdateCount;
    }

    @Override
    protected void execute() throws SQLException, StreamBaseException {
        Statement stmt = getStatement();
        // A prepared statement runs with its bound parameters. A plain Statement is given the
        // current getSql() text.
        if (stmt instanceof PreparedStatement) {
            PreparedStatement ps = (PreparedStatement) stmt;
            ps.execute();
            // execute's boolean result is ignored, and the count comes from getUpdateCount: an
            // UPDATE that changed three rows stores 3.
            lastUpdateCount = ps.getUpdateCount();
        } else {
            stmt.execute(getSql());
            lastUpdateCount = stmt.getUpdateCount();
        }
    }
}
