/*
 * Visits the rows whose index key matches any of a collection of key rows. It collects every match
 * when reset runs and then returns them in order, key by key.
 */
package com.melnodor.sb.qt.dtm.runtime;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.QueryScope;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A cursor over the rows of a transactional-memory table whose index key is one of a set of
 * keys, key by key.
 */
public class DTMInRuntimeCursor extends DTMCursor {
    /**
     * Starts empty, so a cursor reset before setKeys yields no rows.
     */
    private Collection<DataClassBase> keys = Collections.emptyList();

    public DTMInRuntimeCursor(DTMIndex index, QueryScope queryScope) {
        super(index.getTable(), index, queryScope);
    }

    public void setKeys(Collection<DataClassBase> keys) {
        // A null collection is treated as empty, so createIterator never loops over null.
        this.keys = keys == null ? Collections.<DataClassBase>emptyList() : keys;
    }

    @Override
    protected Iterator<ManagedObject> createIterator() {
        // All matches are gathered eagerly on reset. A key listed twice, or two keys that match
        // the same row, put that object in the list more than once.
        List<ManagedObject> all = new ArrayList<ManagedObject>();
        for (DataClassBase key : keys) {
            Iterator<ManagedObject> it = index.equalityIterator(key, queryScope);
            // A key whose lookup returns no iterator adds nothing, and null objects are dropped.
            while (it != null && it.hasNext()) {
                ManagedObject o = it.next();
                if (o != null) {
                    all.add(o);
                }
            }
        }
        return all.iterator();
    }
}
