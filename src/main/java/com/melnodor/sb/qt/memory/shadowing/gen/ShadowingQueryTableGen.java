/*
 * Adds nothing to QueryTableGen: the constructor hands the generation context and relation to the
 * superclass, so tables of this storage method are generated as heap tables are.
 */
package com.melnodor.sb.qt.memory.shadowing.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.qt.gen.QueryTableGen;
import com.melnodor.sb.runtime.Relation;

/**
 * Generates a heap query table of the SHADOWING storage method. Rows are replaced, never changed
 * in place, by the heap table (an update stores the new row and drops the old one), so the heap
 * table serves this storage as it is.
 */
public class ShadowingQueryTableGen extends QueryTableGen {
    public ShadowingQueryTableGen(ItemGenerationContext itemGenCtxt, Relation relation) {
        super(itemGenCtxt, relation);
    }
}
