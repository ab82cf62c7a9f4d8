/*
 * Batches statements built as text. addBatchItem fills the SQL with one input's values and appends
 * that text to the statement's batch. executeBatch sends the whole batch, then commits.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.RuntimeEnv;

import java.sql.SQLException;

/**
 * {@link JdbcBatchUpdate} for Vertica data sources: each batched tuple's values are written
 * into the SQL text (the generated callSetStatement calls setSql), and the texts are sent as
 * one JDBC batch of a plain Statement.
 */
public abstract class VerticaBatchUpdate extends JdbcBatchUpdate {

    public VerticaBatchUpdate(RuntimeEnv runtimeEnv, ParallelModule parallelModule, String sql,
            DataSourceInfo dataSourceInfo, boolean useCallableStatements, boolean usePrepareCall,
            String originalDataSourceEncoding, int queryTimeoutMs) throws StreamBaseException {
        super(runtimeEnv, parallelModule, sql, dataSourceInfo, useCallableStatements, usePrepareCall,
                originalDataSourceEncoding, queryTimeoutMs);
    }

    @Override
    protected void addBatchItem(DataClassBase input) throws SQLException, StreamBaseException {
        // getSql is read only after callSetStatement, so each batch item carries this input's
        // values rather than the previous input's.
        callSetStatement(input);
        getStatement().addBatch(getSql());
    }

    @Override
    protected void executeBatch() throws SQLException, StreamBaseException {
        getStatement().executeBatch();
        // The commit follows the batch, so all the batched statements are committed together.
        commit();
    }
}
