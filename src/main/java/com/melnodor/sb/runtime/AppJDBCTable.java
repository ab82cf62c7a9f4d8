/*
 * Describes a JDBC table item of an application. The data source name is read from the construct's
 * JDBC parameters when the object is constructed. An empty name is reported as a typecheck error,
 * and the object is still built. The item exposes no data schemas and dispatches to visitJDBC.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.ir.parameters.JdbcDataParamsIr;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

/**
 * A JDBC table data construct: names the JDBC data source (from the server configuration) that
 * the query operators using it talk to.
 */
public class AppJDBCTable extends DataImpl {
    private final String connectionName;

    public AppJDBCTable(App app, DataConstructIr dataConstruct, TypecheckErrors errors) {
        super(app, dataConstruct);
        // getDataParams casts to JdbcDataParamsIr, so the construct must carry JDBC parameters; a
        // missing name goes into errors to be reported with other typecheck errors instead of
        // failing the constructor.
        connectionName = getDataParams().dataSource().get();
        if (Util.isEmpty(connectionName)) {
            errors.error(new StreamBaseException(dataConstruct,
                Msg.format("JDBC table {0} names no data source", getName())));
        }
    }

    /** @return the name of the JDBC data source */
    public String getJDBCConnectionName() {
        return connectionName;
    }

    @Override
    public JdbcDataParamsIr getDataParams() {
        return (JdbcDataParamsIr) super.getDataParams();
    }

    /** The rows live in the database: no schema is known to the application. */
    public Schema[] getDataSchemas() {
        // Returns a new empty array, never null, so callers can iterate it without a check.
        return new Schema[0];
    }

    public String describeType() {
        return "JDBC table";
    }

    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitJDBC(this, visitContext);
    }
}
