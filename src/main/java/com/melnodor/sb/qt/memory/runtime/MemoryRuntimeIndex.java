/*
 * In-memory index that keeps a table's rows in a TreeSet of entries, each pairing a row with the
 * sequence number it got when added. Entries are ordered by the key comparator and, in a
 * non-unique index, then by that number. Rows with equal keys therefore stay in add order, and a
 * key's whole run can be bracketed with sequence 0 and Long.MAX_VALUE. Lookups, removals and
 * ranges all use that bracketing on the set. Cursors are inner classes that compute their whole
 * row list on reset and then hand rows out one at a time; a delete through a cursor goes to the
 * owning table.
 */
package com.melnodor.sb.qt.memory.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.qt.runtime.ComparatorFactory;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.qt.runtime.ReadTransaction;
import com.melnodor.sb.qt.runtime.RuntimeCursor;
import com.melnodor.sb.qt.runtime.RuntimeTableImpl;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * An index of a table on the heap. Rows are kept ordered by their key (compared by the index's
 * key comparator, which looks only at the key fields of two rows); rows with equal keys in a
 * non-unique index are kept in insertion order. The primary index (number 0) is unique.
 */
@SuppressWarnings("unchecked")
public abstract class MemoryRuntimeIndex extends RuntimeIndexImpl {
    /**
     * Pairs a row with its add order; seq breaks ties only in a non-unique index.
     */
    private static final class Entry {
        final DataClassBase row;
        final long seq;

        Entry(DataClassBase row, long seq) {
            this.row = row;
            this.seq = seq;
        }
    }

    private final Comparator<DataClassBase> keyComparator;
    private final boolean unique;
    private final NavigableSet<Entry> entries;
    /**
     * Next sequence number. It starts at 1 so that the bound 0 used by low sits below every real
     * entry.
     */
    private long seq = 1;

    /**
     * @param keyComparator compares the keys of two rows (a key is a row whose key fields are set)
     */
    protected MemoryRuntimeIndex(RuntimeTableImpl<?> table, IndexType type, Schema keySchema, int indexNum,
                                 List<String> indexFields, final Comparator<DataClassBase> keyComparator) {
        super(table, type, keySchema, indexNum, indexFields);
        this.keyComparator = keyComparator;
        // Only index number 0 is unique, whatever its IndexType.
        this.unique = indexNum == 0;
        this.entries = new TreeSet<Entry>(new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                // In a unique index equal keys compare as equal, so the set holds one entry per
                // key and seq is never looked at.
                int c = keyComparator.compare(a.row, b.row);
                if (c != 0 || unique) {
                    return c;
                }
                return Long.compare(a.seq, b.seq);
            }
        });
    }

    public Comparator<DataClassBase> getKeyComparator() {
        return keyComparator;
    }

    public boolean isUnique() {
        return unique;
    }

    /** The lowest and highest entries of a key's run (seq 0 and Long.MAX_VALUE bound it). */
    private Entry low(DataClassBase key) {
        // In a non-unique index, seq 0 sorts before every entry with this key. In a unique index
        // it compares equal to the entry with this key.
        return new Entry(key, 0L);
    }

    private Entry high(DataClassBase key) {
        return new Entry(key, Long.MAX_VALUE);
    }

    /** Adds the row; in a unique index it replaces the row with the same key. */
    public void add(DataClassBase row) {
        Entry e = new Entry(row, seq++);
        // In a unique index remove finds the entry with an equal key, because seq is ignored
        // there. The new row thus replaces it; TreeSet.add alone would keep the old entry.
        if (unique) {
            entries.remove(e);
        }
        entries.add(e);
    }

    /** @return the (first) row whose key equals key's, or null */
    public DataClassBase getByKey(DataClassBase key) {
        // The subset holds every entry whose key equals key's; first() is the one added earliest.
        NavigableSet<Entry> s = entries.subSet(low(key), true, high(key), true);
        return s.isEmpty() ? null : s.first().row;
    }

    /** @return all rows whose key equals key's, in insertion order */
    public List<DataClassBase> getAllByKey(DataClassBase key) {
        List<DataClassBase> ret = new ArrayList<DataClassBase>();
        for (Entry e : entries.subSet(low(key), true, high(key), true)) {
            ret.add(e.row);
        }
        return ret;
    }

    /** Removes and returns the (first) row whose key equals key's, or null. */
    public DataClassBase removeByKey(DataClassBase key) {
        NavigableSet<Entry> s = entries.subSet(low(key), true, high(key), true);
        if (s.isEmpty()) {
            return null;
        }
        // pollFirst on the subset view removes the entry from the backing set too.
        return s.pollFirst().row;
    }

    /** Removes the very row given (by identity); @return whether it was there */
    public boolean removeThis(DataClassBase row) {
        // Only entries with the row's current key are scanned, so the row is found only while its
        // key fields still hold the values it was added with.
        Iterator<Entry> it = entries.subSet(low(row), true, high(row), true).iterator();
        while (it.hasNext()) {
            // Identity comparison, so a distinct row with an equal key is left in place.
            if (it.next().row == row) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    public void clear() {
        entries.clear();
    }

    public int size() {
        return entries.size();
    }

    /** @return the rows in key order */
    public Iterator<DataClassBase> iterator() {
        final Iterator<Entry> it = entries.iterator();
        return new Iterator<DataClassBase>() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public DataClassBase next() {
                return it.next().row;
            }
        };
    }

    /** @return the rows whose key lies between lo and hi (each bound null for none) in the direction */
    public List<DataClassBase> range(DataClassBase lo, boolean loInclusive, DataClassBase hi, boolean hiInclusive,
                                     Direction dir) {
        NavigableSet<Entry> s = entries;
        if (lo != null && hi != null) {
            // Bounds in the wrong order give an empty list here, before subSet is reached;
            // TreeSet.subSet throws IllegalArgumentException for them.
            if (keyComparator.compare(lo, hi) > 0) {
                return Collections.emptyList();
            }
            // An exclusive bound uses the opposite sentinel, so every entry with lo's key, or hi's
            // key, is skipped. Example: keys 1, 2, 2, 3 with lo 2 exclusive and hi 3 inclusive
            // yield only 3.
            s = s.subSet(loInclusive ? low(lo) : high(lo), loInclusive, hiInclusive ? high(hi) : low(hi), hiInclusive);
        } else if (lo != null) {
            s = s.tailSet(loInclusive ? low(lo) : high(lo), loInclusive);
        } else if (hi != null) {
            s = s.headSet(hiInclusive ? high(hi) : low(hi), hiInclusive);
        }
        // Descending order is applied after the bounds, so the same rows come back in reverse.
        if (dir == Direction.DESCENDING) {
            s = s.descendingSet();
        }
        List<DataClassBase> ret = new ArrayList<DataClassBase>(s.size());
        for (Entry e : s) {
            ret.add(e.row);
        }
        return ret;
    }

    /**
     * A cursor over a list of rows worked out when it is reset, so later changes of the table
     * cannot disturb it (it is materialized from the start).
     */
    public abstract class MemoryCursor extends RuntimeCursor {
        /**
         * Empty until the first reset, so next before any reset returns null.
         */
        private List<DataClassBase> rows = Collections.emptyList();
        private int pos;
        private DataClassBase current;

        /** @return the rows the cursor returns, in order */
        protected abstract List<DataClassBase> select() throws EvalException;

        @Override
        public void reset() throws EvalException {
            rows = select();
            pos = 0;
            current = null;
        }

        @Override
        public DataClassBase next() {
            // Past the end next returns null and clears current, so a deleteCurrent after that
            // throws.
            current = pos < rows.size() ? rows.get(pos++) : null;
            return current;
        }

        @Override
        public void deleteCurrent() throws EvalException {
            if (current == null) {
                throw new EvalException("No current row to delete");
            }
            // Deletes through the table, not this index alone. The cursor's list is a separate
            // list, so its remaining rows are still returned.
            getTable().delete(current, com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope.LOCAL_NODE);
            current = null;
        }

        @Override
        public boolean materializeImpl() {
            // Always materialized, because the rows are fixed at reset.
            return true;
        }

        /**
         * Nothing to register, because the rows were already copied at reset.
         */
        @Override
        public void register(ReadTransaction rtxn) {
        }

        @Override
        public boolean hasTransientResults() {
            return false;
        }

        @Override
        public RuntimeTableImpl<?> getConcreteRuntimeTable() {
            return getTable();
        }

        @Override
        public void clearCursor() throws EvalException {
            // The row list is dropped, so the cursor returns nothing until the next reset.
            super.clearCursor();
            rows = Collections.emptyList();
            current = null;
        }
    }

    /** A cursor over the rows with a given key ({@link #setKey}). */
    public class EqualityCursor extends MemoryCursor {
        private DataClassBase key;

        @Override
        public void setKey(DataClassBase key) {
            this.key = key;
        }

        /**
         * With no key set, the cursor yields no rows.
         */
        @Override
        protected List<DataClassBase> select() {
            return key == null ? Collections.<DataClassBase>emptyList() : getAllByKey(key);
        }
    }

    /** A cursor over the rows whose key is one of a set of keys ({@link #setKeys}), key by key. */
    public class InCursor extends MemoryCursor {
        /**
         * Empty by default, so the cursor yields nothing until keys are set.
         */
        private Collection<DataClassBase> keys = Collections.emptyList();

        @Override
        public void setKeys(Collection<DataClassBase> keys) {
            this.keys = keys;
        }

        @Override
        protected List<DataClassBase> select() {
            List<DataClassBase> ret = new ArrayList<DataClassBase>();
            // Rows come grouped by key in the order of the key collection, so a key listed twice
            // has its rows returned twice.
            for (DataClassBase k : keys) {
                ret.addAll(getAllByKey(k));
            }
            return ret;
        }
    }

    /**
     * @return a comparator of the first n key fields of two rows (the whole key when the index
     *         has no field list or n covers all of it)
     */
    public Comparator<DataClassBase> getPrefixComparator(int n) {
        List<String> fields = getIndexFields();
        // With fields (a, b), an n of 2 or 3 returns the full key comparator, and an n of 1 builds
        // a comparator over a alone.
        if (fields == null || n >= fields.size()) {
            return keyComparator;
        }
        // Prefix comparators are built lazily and cached per length under the index's lock, so
        // each length is built once.
        synchronized (this) {
            if (prefixComparators == null) {
                // Sized to the field count; n is below it here, because larger values returned
                // above.
                prefixComparators = new Comparator[fields.size()];
            }
            if (prefixComparators[n] == null) {
                prefixComparators[n] = ComparatorFactory.createComparator(getTable().getHiddenSchema(),
                    new OrderDefinition(fields.subList(0, n).toArray(new String[n]), Direction.ASCENDING));
            }
            return prefixComparators[n];
        }
    }

    private Comparator<DataClassBase>[] prefixComparators;

    /**
     * @return the rows whose first loPrefix key fields are at least lo's and whose first hiPrefix
     *         key fields are at most hi's (a prefix of 0 or a null bound leaves that end open), in
     *         the direction
     */
    public List<DataClassBase> prefixRange(DataClassBase lo, int loPrefix, DataClassBase hi, int hiPrefix, Direction dir) {
        // A null bound or a prefix of 0 or less leaves that end open.
        Comparator<DataClassBase> loCmp = lo == null || loPrefix <= 0 ? null : getPrefixComparator(loPrefix);
        Comparator<DataClassBase> hiCmp = hi == null || hiPrefix <= 0 ? null : getPrefixComparator(hiPrefix);
        List<DataClassBase> ret = new ArrayList<DataClassBase>();
        // Prefix comparators don't fit the seq sentinels, so entries are walked in order, skipping
        // rows before the range and stopping once past it.
        for (Entry e : dir == Direction.DESCENDING ? entries.descendingSet() : entries) {
            // Ascending, rows below lo come first and are skipped; descending, they come last, so
            // the first one ends the scan.
            if (loCmp != null && loCmp.compare(e.row, lo) < 0) {
                if (dir == Direction.DESCENDING) {
                    break;
                }
                continue;
            }
            // Ascending, the first row above hi ends the scan; descending, rows above hi come
            // first and are skipped. Example: keys 1 to 5 with lo 2 and hi 4 ascending give 2, 3,
            // 4 and stop at 5.
            if (hiCmp != null && hiCmp.compare(e.row, hi) > 0) {
                if (dir == Direction.DESCENDING) {
                    continue;
                }
                break;
            }
            ret.add(e.row);
        }
        return ret;
    }

    /** A cursor over a key range ({@link #setRange}; both bounds open by default). */
    public class RangeCursor extends MemoryCursor {
        private final Direction dir;
        private DataClassBase lo;
        private DataClassBase hi;
        /**
         * Both bounds are null and inclusive by default, so a cursor whose range is never set
         * returns all rows.
         */
        private boolean loInclusive = true;
        private boolean hiInclusive = true;
        /**
         * -1 means no prefix; setRange with inclusivity flags sets both back to -1, so select then
         * uses range.
         */
        private int loPrefix = -1;
        private int hiPrefix = -1;

        public RangeCursor(Direction dir) {
            this.dir = dir;
        }

        public void setRange(DataClassBase lo, boolean loInclusive, DataClassBase hi, boolean hiInclusive) {
            this.lo = lo;
            this.loInclusive = loInclusive;
            this.hi = hi;
            this.hiInclusive = hiInclusive;
            this.loPrefix = -1;
            this.hiPrefix = -1;
        }

        /**
         * This form leaves the inclusivity flags as they were, because prefixRange does not read
         * them.
         */
        @Override
        public void setRange(DataClassBase start, int startPrefix, DataClassBase end, int endPrefix) {
            this.lo = start;
            this.loPrefix = startPrefix;
            this.hi = end;
            this.hiPrefix = endPrefix;
        }

        /**
         * A prefix of 0 or more on either end selects prefixRange, where a prefix of 0 leaves its
         * end open.
         */
        @Override
        protected List<DataClassBase> select() {
            if (loPrefix >= 0 || hiPrefix >= 0) {
                return prefixRange(lo, loPrefix, hi, hiPrefix, dir);
            }
            return range(lo, loInclusive, hi, hiInclusive, dir);
        }
    }

    @Override
    public RuntimeCursor createEqualityCursor() {
        return new EqualityCursor();
    }

    @Override
    public RuntimeCursor createInCursor() {
        return new InCursor();
    }

    @Override
    public RuntimeCursor createRangeCursor(Direction dir) {
        return new RangeCursor(dir);
    }

    /**
     * An all-rows cursor is a range cursor whose bounds are never set, so both ends stay open.
     */
    @Override
    public RuntimeCursor createAllRowsCursor(Direction dir) {
        return new RangeCursor(dir);
    }
}
