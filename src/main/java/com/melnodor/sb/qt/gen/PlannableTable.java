/*
 * Describes a table to the query planner: its schemas, indexes, read filter, tuple handle and
 * preloaded rows, with defaults for the optional parts. MetaDataItems caches, per relation and
 * operations mask, a tuple item whose schema is made of the metadata fields that apply to that
 * mask. The cache is static and synchronized. Its weak keys let entries go once a relation is no
 * longer strongly reachable.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseIllegalArgumentException;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TupleItemFactory;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.runtime.Relation;
import com.melnodor.sb.runtime.TableIndex;
import com.melnodor.sb.util.LocatedString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A table that queries can be planned against (see {@link QueryPlanner}): its schemas, indexes,
 * metadata and tuple handles. Application tables are plannable, and so are running tables seen
 * through {@link com.melnodor.sb.qt.runtime.RuntimePlannableTable}.
 */
public interface PlannableTable extends Relation, TupleItem {
    /** @return the handle under which expressions refer to the current row */
    TupleHandle getTupleHandle();

    /** @return the tuple item of the previous values of a row (for updates) */
    TupleItem getOldTupleItem();

    Schema getVisibleSchema();

    Schema getHiddenSchema();

    TableIndex getPrimaryIndex();

    List<TableIndex> getIndexes();

    /** @return the predicate that limits the rows reads see, or null */
    String getReadFilter();

    /** @return the name of the table schema the table was declared with, or null */
    default LocatedString getTableSchemaName() {
        return null;
    }

    /** @return the rows the table is preloaded with */
    default QueryDataParamsIr.PreloadedData getPreloadedData() {
        return QueryDataParamsIr.PreloadedData.createEmpty();
    }

    /** The metadata tuple items of the tables, made once per table and set of operations. */
    final class MetaDataItems {
        /**
         * Outer keys are relations, held weakly; each inner map is keyed by the operations mask.
         */
        private static final Map<Relation, Map<Integer, TupleItem>> ITEMS =
            new WeakHashMap<Relation, Map<Integer, TupleItem>>();
        /**
         * Handles are kept per row-holding relation, apart from the items, so that every mask of a
         * relation, and its delegate, share one handle.
         */
        private static final Map<Relation, TupleHandle> HANDLES = new WeakHashMap<Relation, TupleHandle>();

        private MetaDataItems() {
        }

        /**
         * Holds the class lock for the whole lookup, so two threads never build two items or two
         * handles for the same key. On a miss the schema is built from the applicable metadata
         * entries, each becoming a field named by its alias.
         */
        public static synchronized TupleItem get(Relation table, int operations) {
            Map<Integer, TupleItem> items = ITEMS.get(table);
            if (items == null) {
                items = new HashMap<Integer, TupleItem>();
                ITEMS.put(table, items);
            }
            TupleItem ti = items.get(operations);
            if (ti == null) {
                // one handle per table: a materialized window and the query table holding its
                // rows read the same metadata fields
                Relation rows = table.getDelegateAppQueryTable() != null ? table.getDelegateAppQueryTable() : table;
                TupleHandle handle = HANDLES.get(rows);
                if (handle == null) {
                    handle = new TupleHandle("PlannableTable.metadataHandle");
                    HANDLES.put(rows, handle);
                }
                List<Schema.Field> fields = new ArrayList<Schema.Field>();
                try {
                    for (MetaDataEntry entry : table.getApplicableMetaData(operations)) {
                        fields.add(entry.getCType().toField(entry.getAlias()));
                    }
                    ti = TupleItemFactory.create(handle, new Schema(null, fields));
                } catch (StreamBaseIllegalArgumentException | ApplicationValidationException e) {
                    // Schema or validation errors are rethrown unchecked. Nothing is stored for
                    // that mask, so a later call tries again.
                    throw new RuntimeException(e);
                }
                items.put(operations, ti);
            }
            return ti;
        }
    }
}
