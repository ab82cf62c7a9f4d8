/*
 * Query table generator for heap tables whose rows change in place. It adds nothing to
 * QueryTableGen and only passes the item generation context and the relation on.
 */
package com.melnodor.sb.qt.memory.mutable.gen;

import com.melnodor.sb.appgen.ItemGenerationContext;
import com.melnodor.sb.qt.gen.QueryTableGen;
import com.melnodor.sb.runtime.Relation;

/**
 * Generates a heap query table whose rows are changed in place (the default storage of HEAP
 * tables): a {@link com.melnodor.sb.qt.memory.runtime.HeapRuntimeTable}.
 */
public class MutableQueryTableGen extends QueryTableGen {
    public MutableQueryTableGen(ItemGenerationContext itemGenCtxt, Relation relation) {
        super(itemGenCtxt, relation);
    }
}
