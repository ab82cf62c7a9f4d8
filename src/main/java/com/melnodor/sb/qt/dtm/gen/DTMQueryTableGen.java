package com.melnodor.sb.qt.dtm.gen;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.AppGenerationException;
import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.qt.gen.QueryTableGen;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.util.Msg;

/**
 * Generates a query table kept in the node's transactional memory (storage methods
 * TRANSACTIONAL_MEMORY, DTM and DISK). Such tables live in the node runtime (system property
 * {@value #ENGINE_PROPERTY}); an engine running without it cannot hold them, and generation
 * fails with an error naming the table.
 */
public class DTMQueryTableGen extends QueryTableGen {
    /** The system property naming the node engine; set only when the node runtime runs the engine. */
    public static final String ENGINE_PROPERTY = "com.lanbeto.platform.engine.name";

    public DTMQueryTableGen(ItemGenerationContext itemGenCtxt, Relation relation) {
        super(itemGenCtxt, relation);
    }

    @Override
    public void generate() throws StreamBaseException {
        if (System.getProperty(ENGINE_PROPERTY) == null) {
            throw new AppGenerationException(Msg.format(
                "Table {0} uses storage method {1}, which needs the node runtime (transactional memory); "
                    + "this engine runs without it. Use storage method HEAP (memory) instead.",
                getTableName(), getTable().getStorageMethod()));
        }
        throw new AppGenerationException(Msg.format(
            "Table {0}: tables in transactional memory are not supported by this build yet", getTableName()));
    }
}
