/*
 * Pairs a window name with the windowed source it is built from; the storage method stays HEAP
 * until setStorageType parses one, and the location is always the window declaration's.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;

/** CREATE MATERIALIZED WINDOW name AS source[window]: a table kept from a stream's window. */
public class SSQLMaterializedWindowDefinition implements LocatedItem {

    private final String name;
    private final SSQLWinSourceDecl windowDecl;
    private StorageMethod storageType = StorageMethod.HEAP;

    public SSQLMaterializedWindowDefinition(String name, SSQLWinSourceDecl windowDecl) {
        this.name = name;
        this.windowDecl = windowDecl;
    }

    /** The storage named before MATERIALIZED (e.g. MEMORY). */
    public void setStorageType(AST storage) throws SSQLException {
        try {
            // A storage word the parse rejects becomes an SSQLException at the storage token.
            this.storageType = StorageMethod.parse(LocUtil.wrap(storage));
        } catch (TypecheckException e) {
            throw new SSQLException(e, storage);
        }
    }

    public StorageMethod getStorageType() {
        return storageType;
    }

    public String getName() {
        return name;
    }

    public SSQLWinSourceDecl getWindowDecl() {
        return windowDecl;
    }

    @Override
    public Location getLocation() {
        // Errors about the window therefore point at its source declaration, not at its name.
        return windowDecl.getLocation();
    }
}
