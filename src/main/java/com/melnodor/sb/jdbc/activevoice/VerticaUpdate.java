/*
 * Only forwards its constructor arguments. Execution and the update count come from JdbcUpdate,
 * whose plain-Statement path runs the SQL text that callSetStatement fills in for each input.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.RuntimeEnv;

/**
 * {@link JdbcUpdate} for Vertica data sources: the generated callSetStatement writes each
 * tuple's values into the SQL text (setSql), which runs as a plain Statement.
 */
public abstract class VerticaUpdate extends JdbcUpdate {

    public VerticaUpdate(RuntimeEnv runtimeEnv, ParallelModule parallelModule, String sql, DataSourceInfo dataSourceInfo,
            boolean useCallableStatements, boolean usePrepareCall, String originalDataSourceEncoding, int queryTimeoutMs)
            throws StreamBaseException {
        super(runtimeEnv, parallelModule, sql, dataSourceInfo, useCallableStatements, usePrepareCall,
                originalDataSourceEncoding, queryTimeoutMs);
    }
}
