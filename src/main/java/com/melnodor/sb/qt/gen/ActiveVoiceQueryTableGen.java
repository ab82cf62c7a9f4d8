/*
 * Generates a query table of the ACTIVEVOICE storage method; all generation comes from
 * QueryTableGen, and this class only passes the item generation context and relation to it.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.runtime.Relation;

/**
 * Generates a query table of the ACTIVEVOICE storage method: rows are data classes held in the
 * engine's heap, which is what the heap table does.
 */
public class ActiveVoiceQueryTableGen extends QueryTableGen {
    public ActiveVoiceQueryTableGen(ItemGenerationContext itemGenCtxt, Relation relation) {
        super(itemGenCtxt, relation);
    }
}
