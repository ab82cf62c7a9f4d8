/*
 * Tests a heap table with a hash primary key on symbol and a btree index on price, read and
 * written through TableAccessorImpl, and queried with PreparedQuery classes generated from
 * predicate text. setUp rebuilds the table and accessor before every test and loads the same three
 * rows. Tests then read and write directly, or generate a query class with PreparedQueryGen,
 * instantiate it against the table and execute it with a callback for each matching row. The raw
 * stored row is also inspected through the HIDDEN schema to check the per-row modification count.
 */
package com.melnodor.sb.qt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.qt.gen.PreparedQueryGen;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.memory.runtime.HeapRuntimeTable;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.qt.runtime.TableAccessorImpl;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.typecheck.QueryTypecheckInfo.QueryScope;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A heap table (primary key symbol, secondary btree index on price) written and read through
 * TableAccessorImpl, and queried with generated prepared queries: a range on the secondary
 * index, and a delete by primary key.
 */
public class TableAccessorQueryTest {
    /**
     * Fields a caller sets and reads: the generated queries refer to symbol and price by name, and
     * the sort test orders on qty.
     */
    private static final Schema SCHEMA = new Schema(null, Schema.createField(DataType.STRING, "symbol"),
        Schema.createField(DataType.DOUBLE, "price"), Schema.createField(DataType.INT, "qty"));
    /** The stored rows: the schema plus the row modification count a query table keeps. */
    private static final Schema HIDDEN = new Schema(null, SCHEMA.getField(0), SCHEMA.getField(1), SCHEMA.getField(2),
        Schema.createField(DataType.LONG, QueryMetaData.ROW_MODIFY_COUNT_FIELD));

    /**
     * Recreated by setUp for every test, so changes such as deletes made by one test never reach
     * another.
     */
    private HeapRuntimeTable table;
    private TableAccessorImpl acc;

    @BeforeEach
    void setUp() throws Exception {
        // The key schemas and the index types pair up by position: the first pair (symbol, HASH)
        // is what readPrimary and delete look up by, and the second (price, BTREE) serves the
        // price range query.
        table = new HeapRuntimeTable(new RuntimeEnv(), new Path("test.quotes"), HIDDEN, SCHEMA,
            new Schema[] { new Schema(null, Schema.createField(DataType.STRING, "symbol")),
                new Schema(null, Schema.createField(DataType.DOUBLE, "price")) },
            new IndexType[] { IndexType.HASH, IndexType.BTREE }, false);
        acc = new TableAccessorImpl(table, null);
        // Inserted out of price order (30, 10, 20) so that index order differs from insertion and
        // key order; qty 1, 2, 3 gives the sort test a distinct descending order.
        put("IBM", 30.0, 1);
        put("ABC", 10.0, 2);
        put("XYZ", 20.0, 3);
    }

    /**
     * Fills every user field on a fresh accessor row and writes it with replace; the IBM test
     * shows that replacing an existing key returns the row it displaced.
     */
    private Tuple put(String symbol, double price, int qty) throws Exception {
        Tuple row = acc.createRow();
        row.setField("symbol", symbol);
        row.setField("price", price);
        row.setField("qty", qty);
        return acc.replace(row);
    }

    /**
     * Only the primary key field is set, which is all readPrimary, delete and getPrimary are
     * given.
     */
    private Tuple key(String symbol) throws Exception {
        Tuple k = acc.createRow();
        k.setField("symbol", symbol);
        return k;
    }

    /**
     * Shorthand for an unordered query with limit -1.
     */
    private PreparedQuery prepare(String predicate, Schema args, boolean delete) throws Exception {
        return prepare(predicate, args, delete, OrderDefinition.NONE, -1);
    }

    private PreparedQuery prepare(String predicate, Schema args, boolean delete, OrderDefinition order, int limit)
            throws Exception {
        // Generates a query class for this table's plannable view that binds the argument schema,
        // predicate, delete flag, order and limit, and then instantiates it against the same table
        // and argument schema.
        Class<? extends PreparedQuery> c = new PreparedQueryGen(new TypecheckEnv(), table.getPlannableTable(),
            QueryScope.LOCAL_NODE).setDTMTable(table).setArgs(args).setPredicate(predicate).setDelete(delete)
            .setOrder(order).setLimit(limit).generate();
        return Util.newInstanceForClass(c, table, args);
    }

    /**
     * Collects the symbol of each row the query passes to its callback, in the order they are
     * passed.
     */
    private List<String> symbols(PreparedQuery q, CompiledTuple args) throws Exception {
        List<String> found = new ArrayList<String>();
        q.execute(args, row -> found.add(row.getString("symbol")));
        return found;
    }

    @Test
    void writesAndReadsThroughTheAccessor() throws Exception {
        assertEquals(3, acc.size(true));
        assertEquals(30.0, acc.readPrimary(key("IBM")).getDouble("price"));
        // Overwrites the existing IBM row; the returned tuple is the replaced row, hence price
        // 30.0 below.
        Tuple old = put("IBM", 31.0, 5);
        // the stored row keeps the table's modification count when it was written (3 writes before)
        DataClassTupleBase stored = DataClassFactories.getTupleFactory(HIDDEN, null).newDataClassTuple();
        stored.setDataClass(table.getPrimary(((DataClassTupleBase) key("IBM")).getDataClass(), QueryScope.LOCAL_NODE));
        assertEquals(3L, stored.getField(QueryMetaData.ROW_MODIFY_COUNT_FIELD));
        assertEquals(30.0, old.getDouble("price"));
        assertEquals(5, acc.readPrimary(key("IBM")).getInt("qty"));
        assertEquals(3, acc.size(true));
        // delete returns the removed row; deleting the same key again finds nothing and returns
        // null.
        assertEquals(10.0, acc.delete(key("ABC")).getDouble("price"));
        assertNull(acc.readPrimary(key("ABC")));
        assertNull(acc.delete(key("ABC")));
        assertEquals(2, acc.size(true));
    }

    @Test
    void preparedRangeQueryReturnsMatchingRowsInIndexOrder() throws Exception {
        Schema args = new Schema(null, Schema.createField(DataType.DOUBLE, "min"));
        // With min 15, ABC (10) is excluded, and XYZ (20) precedes IBM (30) because rows come back
        // in ascending price order from the btree.
        PreparedQuery q = prepare("price >= input.min", args, false);
        CompiledTuple a = q.createArgumentTuple();
        a.setField("min", 15.0);
        List<String> found = new ArrayList<String>();
        q.execute(a, row -> found.add(row.getString("symbol")));
        assertEquals(List.of("XYZ", "IBM"), found);

        // The same query instance and argument tuple are reused with only the argument changed;
        // 100 is above every price, so nothing matches.
        a.setField("min", 100.0);
        found.clear();
        q.execute(a, row -> found.add(row.getString("symbol")));
        assertEquals(List.of(), found);
    }

    @Test
    void preparedDeleteByPrimaryKeyRemovesTheRow() throws Exception {
        Schema args = new Schema(null, Schema.createField(DataType.STRING, "s"));
        // With delete set, each matched row is passed to the callback and removed from the table,
        // which takes the size from 3 to 2.
        PreparedQuery q = prepare("symbol == input.s", args, true);
        CompiledTuple a = q.createArgumentTuple();
        a.setField("s", "XYZ");
        List<Double> found = new ArrayList<Double>();
        q.execute(a, row -> found.add(row.getDouble("price")));
        assertEquals(List.of(20.0), found);
        assertNull(acc.readPrimary(key("XYZ")));
        assertEquals(2, acc.size(true));
    }

    @Test
    void orAndInTermsReturnEachRowOnceAndSortAndLimitApply() throws Exception {
        Schema args = new Schema(null, Schema.createField(DataType.STRING, "a"), Schema.createField(DataType.STRING, "b"));
        // The repeated input.a term must not make IBM appear twice; the result is sorted because
        // only its contents are asserted, not its order.
        PreparedQuery or = prepare("symbol == input.a || symbol == input.b || symbol == input.a", args, false);
        CompiledTuple a = or.createArgumentTuple();
        a.setField("a", "IBM");
        a.setField("b", "ABC");
        List<String> found = symbols(or, a);
        found.sort(null);
        assertEquals(List.of("ABC", "IBM"), found);

        Schema listArgs = new Schema(null, new Schema.Field("syms", CompleteDataType.forList(CompleteDataType.forString())));
        // Each listed symbol is matched against the table; NONE has no row and adds nothing.
        PreparedQuery in = prepare("contains(input.syms, symbol)", listArgs, false);
        CompiledTuple l = in.createArgumentTuple();
        l.setField("syms", List.of("XYZ", "NONE", "IBM"));
        found = symbols(in, l);
        found.sort(null);
        assertEquals(List.of("IBM", "XYZ"), found);

        // price > 0 matches all three rows; sorting by qty descending gives XYZ (3), ABC (2), IBM
        // (1), and the limit of 2 drops IBM.
        PreparedQuery sorted = prepare("price > 0", Schema.EMPTY_SCHEMA, false,
            new OrderDefinition(new String[] { "qty" }, Direction.DESCENDING), 2);
        assertEquals(List.of("XYZ", "ABC"), symbols(sorted, sorted.createArgumentTuple()));
    }
}
