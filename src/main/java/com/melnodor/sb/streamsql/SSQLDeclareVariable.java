/*
 * Turns the optional UPDATE FROM part of a variable declaration into an update statement built at
 * construction, and forwards modifyApp and the error stream to it; without that part both calls do
 * only the base work.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

/**
 * DECLARE name type DEFAULT value [UPDATE FROM (select)]. The module variable itself is added
 * while the tree is walked; this statement adds the optional update.
 */
public class SSQLDeclareVariable extends SSQLStatement {

    private final SSQLUpdateVariable update;

    public SSQLDeclareVariable(Schema.Field field, CExpr defaultValue,
            SSQLExpression updateExpression, Location location) throws SSQLException {
        setLocation(location);
        if (updateExpression != null) {
            // The update is keyed by the field's name and shares the declaration's location, so
            // its errors point at the DECLARE.
            update = new SSQLUpdateVariable(field.getName(), updateExpression);
            update.setLocation(location);
        } else {
            update = null;
        }
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        if (update != null) {
            update.modifyApp(app);
        }
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        if (update != null) {
            update.setErrorStream(s, l);
        }
    }
}
