/*
 * Describes a query table index by number, type, visibility and key schema; MetaDataIndex builds
 * its key from metadata entries instead of row fields. withNumber returns the same object when the
 * number is unchanged, and otherwise a copy of the same subclass with the new number.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.util.LocatedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An index whose key is a plain set of fields of the row.
 */
public class IndexImpl extends IndexImplBase {
    private final Schema keySchema;

    /**
     * An index over the fields of the metadata entries (e.g. the row modification count) that
     * the runtime keeps in hidden fields of each row. It is always a BTREE.
     */
    public static class MetaDataIndex extends IndexImpl {
        private final List<MetaDataEntry> entries;

        public MetaDataIndex(int number, List<MetaDataEntry> entries, LocatedItem loc) {
            // Metadata indexes are always BTREE and never visible.
            super(number, keySchemaFor(entries), IndexType.BTREE, false, loc);
            // Copied and made unmodifiable, so getEntries can hand it out and the caller's list
            // cannot change afterwards.
            this.entries = Collections.unmodifiableList(new ArrayList<MetaDataEntry>(entries));
        }

        private static Schema keySchemaFor(List<MetaDataEntry> entries) {
            // One key field per entry, in entry order, named after the entry and typed by its
            // CType.
            Schema.Field[] fields = new Schema.Field[entries.size()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = entries.get(i).getCType().createField(entries.get(i).getName());
            }
            return new Schema(null, fields);
        }

        public List<MetaDataEntry> getEntries() {
            return entries;
        }

        @Override
        public boolean isMetaDataIndex() {
            return true;
        }

        @Override
        public IndexImpl withNumber(int number) {
            // Overridden so renumbering keeps the subclass and its entries; the inherited version
            // would build a plain IndexImpl.
            return number == this.number ? this : new MetaDataIndex(number, entries, loc);
        }
    }

    public IndexImpl(int number, Schema keySchema, IndexType type, boolean visible, LocatedItem loc) {
        super(number, type, loc, visible);
        this.keySchema = keySchema;
    }

    public Schema getKeySchema() {
        return keySchema;
    }

    public IndexImpl withNumber(int number) {
        return number == this.number ? this : new IndexImpl(number, keySchema, type, visible, loc);
    }
}
