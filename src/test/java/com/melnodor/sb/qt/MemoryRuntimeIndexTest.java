/*
 * Checks an in-memory ordered index against a small hand-written row type whose only indexed field
 * is an int key, with the name field used to tell apart rows that share a key. Both tests build
 * indexes through the local subclass, which fixes the schema and comparator and varies only the
 * index number; the tests treat number 0 as the unique index and 1 as a secondary one. Rows are
 * added in a scrambled order so that the results can only be right if the index orders them
 * itself.
 */
package com.melnodor.sb.qt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.qt.memory.runtime.MemoryRuntimeIndex;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.runtime.IndexType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The heap index keeps rows in key order: a unique (primary) index replaces the row with an equal
 * key, a secondary index keeps equal keys in insertion order, and ranges honour exclusive bounds
 * and direction.
 */
public class MemoryRuntimeIndexTest {
    /** A row with an int key and a name. */
    static final class Row extends DataClassBase {
        private static final long serialVersionUID = 1L;
        /**
         * The only field the index comparator reads; name lets the tests see which of two
         * equal-key rows survived.
         */
        int key;
        String name;

        Row(int key, String name) {
            this.key = key;
            this.name = name;
        }

        public String getClassKey() {
            return "Row";
        }

        public void assignThis(IDataClassBase other) {
            key = ((Row) other).key;
            name = ((Row) other).name;
        }

        public String getFieldTypesHash() {
            return "int,string";
        }

        public int getFieldCount() {
            return 2;
        }

        public Schema getSanitizedSchema() {
            return new Schema(null, Schema.createField(DataType.INT, "key"), Schema.createField(DataType.STRING, "name"));
        }

        public int hashCodeImpl() {
            // A null name counts as 0, so a key-only probe such as Row(2, null) hashes to 62.
            return key * 31 + (name == null ? 0 : name.hashCode());
        }

        public void clear() {
            key = 0;
            name = null;
        }

        public int compareTo(Object o) {
            Row r = (Row) o;
            int c = Integer.compare(key, r.key);
            // String.valueOf makes a null name compare as the text "null", so Row(2, null) sorts
            // after Row(2, "a"); the index does not rely on this, since it uses its own key-only
            // comparator.
            return c != 0 ? c : String.valueOf(name).compareTo(String.valueOf(r.name));
        }

        @Override
        public String toString() {
            return key + ":" + name;
        }
    }

    static final class Index extends MemoryRuntimeIndex {
        Index(int number) {
            // Because the comparator reads only key, a probe like new Row(2, null) matches every
            // row with key 2, whatever its name.
            super(null, IndexType.BTREE, new Schema(null, Schema.createField(DataType.INT, "key")), number,
                Arrays.asList("key"), Comparator.comparingInt((DataClassBase r) -> ((Row) r).key));
        }
    }

    /**
     * Keeps the order of the rows it is given, so assertions check order as well as membership.
     */
    private static List<String> names(List<DataClassBase> rows) {
        List<String> ret = new ArrayList<String>();
        for (DataClassBase r : rows) {
            ret.add(((Row) r).name);
        }
        return ret;
    }

    @Test
    public void primaryIndexReplacesEqualKeysAndSecondaryKeepsThem() {
        Index primary = new Index(0);
        Index secondary = new Index(1);
        Row a = new Row(2, "a");
        Row b = new Row(2, "b");
        // b arrives after a with the same key 2, so the primary index ends up holding b and the
        // secondary holds a then b.
        for (Row r : new Row[] { new Row(3, "c"), a, new Row(1, "x"), b }) {
            primary.add(r);
            secondary.add(r);
        }
        // Four adds leave three rows in the primary because b replaced a.
        assertEquals(3, primary.size());
        assertSame(b, primary.getByKey(new Row(2, null)));
        assertEquals(4, secondary.size());
        assertEquals(List.of("a", "b"), names(secondary.getAllByKey(new Row(2, null))));

        // removing one exact row leaves the other with the same key
        assertTrue(secondary.removeThis(a));
        assertEquals(List.of("b"), names(secondary.getAllByKey(new Row(2, null))));
        // removeByKey returns the row it took out, here b, the one that replaced a.
        assertSame(b, primary.removeByKey(new Row(2, null)));
        assertNull(primary.getByKey(new Row(2, null)));
    }

    @Test
    public void rangesHonourBoundsAndDirection() {
        Index index = new Index(1);
        for (int k : new int[] { 5, 1, 4, 2, 3 }) {
            index.add(new Row(k, "r" + k));
        }
        // Lower bound 1 is exclusive and upper bound 4 inclusive, leaving keys 2, 3 and 4.
        assertEquals(List.of("r2", "r3", "r4"),
            names(index.range(new Row(1, null), false, new Row(4, null), true, Direction.ASCENDING)));
        // From 3 inclusive to 5 exclusive gives keys 3 and 4, reported high to low.
        assertEquals(List.of("r4", "r3"),
            names(index.range(new Row(3, null), true, new Row(5, null), false, Direction.DESCENDING)));
        // A null lower bound leaves the range open at the start, so it runs from the least key, 1,
        // up to 2.
        assertEquals(List.of("r1", "r2"), names(index.range(null, true, new Row(2, null), true, Direction.ASCENDING)));
        // A lower bound above the upper bound yields an empty list rather than an error.
        assertEquals(List.of(), names(index.range(new Row(4, null), true, new Row(2, null), true, Direction.ASCENDING)));

        // the primary (unique) index leaves out the rows at exclusive bounds too
        Index primary = new Index(0);
        for (int k : new int[] { 5, 1, 4, 2, 3 }) {
            primary.add(new Row(k, "r" + k));
        }
        assertEquals(List.of("r2", "r3"),
            names(primary.range(new Row(1, null), false, new Row(4, null), false, Direction.ASCENDING)));
        // A null upper bound leaves the range open at the end; with 4 exclusive only key 5
        // remains.
        assertEquals(List.of("r5"), names(primary.range(new Row(4, null), false, null, true, Direction.ASCENDING)));
        assertEquals(List.of("r1"), names(primary.range(null, true, new Row(2, null), false, Direction.ASCENDING)));
    }
}
