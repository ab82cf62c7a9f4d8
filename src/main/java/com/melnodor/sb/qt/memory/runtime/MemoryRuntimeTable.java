/*
 * Heap-stored table kept as a list of in-memory indexes, with index 0 used for scans and size.
 * Inserts fill hidden fields and add the row to every index; deletes remove by key from the
 * primary index and then the row from each other index, and delete-all clears every index.
 * deleteImpl skips position 0 when clearing the others, so the primary index is expected at
 * position 0.
 */
package com.melnodor.sb.qt.memory.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.RuntimeIndex;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Path;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class MemoryRuntimeTable<T extends MemoryRuntimeIndex> extends RuntimeTableImpl<T> {
	
	public MemoryRuntimeTable(com.melnodor.sb.runtime.Module containingModule, Path path, Schema hiddenSchema,
			Schema visibleSchema, boolean truncateOnStartUp, String description, boolean isShared,
			String dataLocation, boolean readOnly) {
		super(containingModule, path, StorageMethod.HEAP, hiddenSchema, visibleSchema, truncateOnStartUp, description, isShared, dataLocation, false,
				"", "", readOnly);
	}
	
	protected final void registerIndex(int indexNum, T index) {
		// new indexes must be added in order
		assert getIndexes().size() == indexNum;
		indexes.add(index);
	}

	@Override
	public List<? extends RuntimeIndex> getIndexes() {
		return indexes;
	}

	/**
	 * Walks index 0 to skip startIndex rows, then wraps up to count rows in fresh tuple adapters.
	 * With 4 rows, startIndex 2 and count 3, rows 2 and 3 are returned; a start past the end gives
	 * an empty array.
	 */
	@Override
	public final Tuple[] unsafeGetRows(int startIndex, int count) {
	    MemoryRuntimeIndex index = (MemoryRuntimeIndex) getIndex(0);
		Iterator<DataClassBase> i = index.iterator();
		int tableIndex;
		for (tableIndex = 0; i.hasNext() && tableIndex < startIndex; ++tableIndex) {
		    i.next();
		}
		if (!i.hasNext()) {
		    return new Tuple[0];
		}
		ArrayList<Tuple> list = new ArrayList<Tuple>(count);
		for (; i.hasNext() && tableIndex < startIndex + count; ++tableIndex) {
		    DataClassTupleBase t = createTupleAdapter();
		    t.setDataClass(i.next());
		    list.add(t);
		}
		return list.toArray(new Tuple[list.size()]);
	}
	
	@Override
	public final void flushLogs() {}

	/**
	 * slowAndAccurate is ignored; the count comes straight from index 0.
	 */
	@Override
	public int size(boolean slowAndAccurate) {
		return indexes.get(0).size();
	}

	@Override
	public final DataClassBase getPrimaryImpl(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope) {
		// The key must be of the same concrete class as a freshly created row.
		assert pkey.getClass().equals(createRow().getClass());
		return getPrimaryIndex().getByKey(pkey);
	}
	

	@Override
	public final void insertImpl(DataClassBase insertValue) throws EvalException {
		// Hidden fields are filled before indexing so every index sees the complete row.
		fillHiddenFields(insertValue);
		for (MemoryRuntimeIndex index : indexes) {
			index.add(insertValue);
		}
	}

	@Override
	public final DataClassBase deleteImpl(DataClassBase pkey, QueryTypecheckInfo.QueryScope queryScope) {
		
		final DataClassBase row = getPrimaryIndex().removeByKey(pkey);
		// When no row matches the key, the other indexes are left untouched and null is returned.
		if (row == null) {
			return row;
		}
		deleteOtherIndexes(0, row);
		return row;
	}

	@Override
	public final void deleteAllImpl(QueryTypecheckInfo.QueryScope queryScope) throws EvalException {
		for (MemoryRuntimeIndex index : indexes) {
			index.clear();
		}
	}

	public final void deleteOtherIndexes(int indexToSkip, DataClassBase row) {
		final int count = indexes.size();
		for(int i=0; i<count; i++) {
			if (i != indexToSkip) {
				indexes.get(i).removeThis(row);
			}
		}
	}

	// delete all on shutdown
	@Override
	public void shutdownCleanup() throws EvalException {
		deleteAllImpl(QueryTypecheckInfo.QueryScope.CLUSTER_WIDE);
	}
}
