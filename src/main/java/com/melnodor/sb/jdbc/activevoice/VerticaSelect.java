/*
 * Only forwards its constructor arguments. Execution, row output and the deferred commit all come
 * from JdbcSelect, whose plain-Statement path runs the text that callSetStatement builds.
 */
package com.melnodor.sb.jdbc.activevoice;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.jdbc.DataSourceInfo;
import com.melnodor.sb.runtime.RuntimeEnv;

/**
 * {@link JdbcSelect} for Vertica data sources: the generated callSetStatement writes each
 * tuple's values into the SQL text (setSql), which runs as a plain Statement.
 */
public abstract class VerticaSelect extends JdbcSelect {

    public VerticaSelect(RuntimeEnv runtimeEnv, String sql, DataSourceInfo dataSourceInfo, boolean useCallableStatements,
            boolean usePrepareCall, int outputColumn, String originalDataSourceEncoding, int queryTimeoutMs)
            throws StreamBaseException {
        // outputColumn is passed unchanged, so the stored-procedure path stays available.
        super(runtimeEnv, sql, dataSourceInfo, useCallableStatements, usePrepareCall, outputColumn,
                originalDataSourceEncoding, queryTimeoutMs);
    }
}
