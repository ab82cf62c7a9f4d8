/*
 * Registers a lock set under the statement's name with the given key schema when the statement is
 * added to the application.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.LocatedString;

/** CREATE LOCKSET name (key schema): a set of locks keyed by tuples of that schema. */
public class SSQLCreateLockSet extends SSQLStatement {

    private final String name;
    private final Schema keySchema;

    public SSQLCreateLockSet(String name, Schema keySchema) {
        this.name = name;
        this.keySchema = keySchema;
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        // The plain name gets this statement's location, so errors about the lock set point at the
        // statement.
        app.addLockset(LocatedString.wrap(name, getLocation()), keySchema);
    }
}
