/*
 * Checks that the data source was found before building an Evaluator from the JDBC params, that
 * data source and a schema provider.
 */
package com.melnodor.sb.jdbc;

import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.ir.parameters.JdbcParamsIr;
import com.melnodor.sb.jdbc.activevoice.Evaluator;
import com.melnodor.sb.operator.TypecheckException;

/**
 * Makes the {@link Evaluator} of a JDBC operator or statement from its parameters.
 */
public final class EvaluatorFactory {

    private EvaluatorFactory() {
    }

    public static Evaluator makeEvaluator(JdbcParamsIr params, DataSourceInfo dataSource, SchemaUtil.SchemaProvider schemaProvider)
            throws TypecheckException {
        // A null data source means the configured name did not resolve. The name is passed as the
        // exception's first argument and is also quoted in the message.
        if (dataSource == null)
            throw new TypecheckException(params.getDataSourceName(), "Unknown data source \"" + params.getDataSourceName() + "\"");
        return new Evaluator(params, dataSource, schemaProvider);
    }
}
