package com.melnodor.sb.runtime;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.functions.Now;
import com.melnodor.sb.qt.gen.QueryMetaData;
import com.melnodor.sb.qt.gen.TableConsumerGen;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An enumeration of the various automatically generated metadata fields
 * of tables.
 *
 * Operation bits: 1 = MODIFY, 2 = QUERY, 4 = WHERE.
 */
public class MetaDataEntry {

    /**
     * A special AggregateExpr and CExpr representing the table modification count of
     * the TableConsumerGen in which it used. Will always calculate to be the
     * table modification count of the embedded tc instance. 
     */
    public static final class TableModifyCountExpr extends CExpr {
        /**
         * The value is read from tc each time the expression is calculated, not when it is built.
         */
        private final TableConsumerGen tc;

        public TableModifyCountExpr(TableConsumerGen tc) {
            super(Location.NOWHERE, CType.LONG);
            this.tc = tc;
        }
        
        @Override
        protected CValue calculateImpl(GenerationContext context) {
            return CType.LONG.fromExternalExpression(context, tc.getTableModifyCount());
        }

        @Override
        protected String getStringRepImpl() {
            return "<generated counter expression>";
        }

        @Override
        public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> newChildren) throws ExprException {
            // There are no children, so the same instance serves as its own copy.
            return this;
        }
    }
    /**
     * A metadatum which holds the table modification count at the time of
     * insertion.
     */
    public static final MetaDataEntry TABLE_MODIFY_COUNT = new MetaDataEntry("tableModificationCount", QueryMetaData.Source.OBJECT, QueryMetaData.TABLE_MODIFY_COUNT_TYPE, 6);
    
    /**
     * A metadata entry which holds the table modification count at the time of
     * update.  Does not materialize if -appgen NO_ROW_MODIFY_COUNT is specified.
     */
    public static final MetaDataEntry ROW_MODIFY_COUNT = new MetaDataEntry("_SB_rowModificationCount", "rowModificationCount", QueryMetaData.Source.TABLE, QueryMetaData.ROW_MODIFY_COUNT_TYPE, 7) {
        @Override
        public TargetedSimpleExpr getUpdateExpression(TableConsumerGen tc) {
            return new TableModifyCountExpr(tc).createNamedSimpleExpr(getAlias());
        }
    };

    /**
     * A metadatum which holds the row number.
     */
    public static final MetaDataEntry ROW_NUMBER = new MetaDataEntry("rowNumber", QueryMetaData.Source.OBJECT, QueryMetaData.ROW_NUMBER_TYPE, 6);

    /**
     * A metadatum which holds the time the item was entered into the table for the first time.
     */
    public static final MetaDataEntry FIRST_TIME = new MetaDataEntry("firstTime", QueryMetaData.Source.OBJECT, CType.TIMESTAMP, 6);

    /**
     * A metadatum that contains the time the most recent update was made to the
     * tuple.
     */
    public static final MetaDataEntry TIMESTAMP = new MetaDataEntry("__internal_time_id__", "timestamp", QueryMetaData.Source.TABLE, CType.TIMESTAMP, 7) {
        // The expression calls Now, so each update stamps the current time. The table's owner app
        // must already be set, because its typecheck environment is used here.
        @Override
        public TargetedSimpleExpr getUpdateExpression(TableConsumerGen tc) {
            ExprContext ctxt = new ExprContext(tc.getPlannableTable().getOwnerApp().getTypecheckEnv());
            try {
                CExpr expr = new Now().instantiate(Location.NOWHERE, ctxt);
                return expr.createNamedSimpleExpr(getAlias());
            } catch (ExprException ee) {
                // Rewrapped as unchecked because this method's signature declares no exception.
                throw new RuntimeException(ee);
            }
        }
    };

    /**
     * A metadatum which holds a uniquely generated sequential id across all
     * keys for every updated value.  Use to isolate new values for a given key
     * or to know relative ordering of changes across the table.
     */
    public static final MetaDataEntry SEQ_ID = new MetaDataEntry(MetaDataEntry.SEQUENCE_ID_NAME, MetaDataEntry.SEQUENCE_ID_ALIAS, QueryMetaData.Source.TABLE, CType.LONG, 7) {
        @Override
        public TargetedSimpleExpr getUpdateExpression(TableConsumerGen tc) {
            // Same source as ROW_MODIFY_COUNT, so the sequence id of an updated row equals the
            // table modification count at that update.
            return new TableModifyCountExpr(tc).createNamedSimpleExpr(getAlias());
        }
    };

    public static final String SEQUENCE_ID_ALIAS = "sequenceId";

    public static final String SEQUENCE_ID_NAME = "__sequence:id";
   
    /**
     * Only materialized when matwin is used for table.  Holds the value of the keys in the partition
     * of the tuples in a matwin. 
     */
    public static final String PARTITION_ALIAS = "partition";
    
    public static final String PARTITION_NAME = "__partition";
    
    /**
     * Only materialized when matwin is used for table.
     * 
     * @see #getMatwinValueEntry(CType)
     */
    public static final String VALUE_ID_ALIAS = "valueId";

    /**
     * The actual underlying tuple field name the value id
     * holds for MATWIN tables.
     */
    public static final String VALUE_ID_NAME = "__value:id";
    
    /**
     * @param newType a count or derived sequence type
     * @return a MetaDataEntry for a "value id" of the given type.
     */
    public static MetaDataEntry getMatwinValueEntry(CType newType) {
        return new MetaDataEntry(VALUE_ID_NAME, VALUE_ID_ALIAS, QueryMetaData.Source.TABLE, newType, 7);
    }
    
    /**
     * @param keyType the (tuple) type of the keys composing the matwin
     * @return a {@link MetaDataEntry} to hold the partition value (key) of the key value pair.
     */
    public static MetaDataEntry getMatwinPartitionEntry(CType keyType) {
        return new MetaDataEntry(PARTITION_NAME, PARTITION_ALIAS, QueryMetaData.Source.TABLE, keyType, 7);
    }
    
    /**
     * The metadata entries generated for a table.
     */
    public static final List<MetaDataEntry> TABLE_METADATA = new ArrayList<MetaDataEntry>();
    
    static {
        // Runs after the constants above because static initialization follows textual order. The
        // flag is read once, when the class is first initialized; changing it later does not
        // change this list.
        TABLE_METADATA.add(TABLE_MODIFY_COUNT);
        
        // ROW_MODIFY_COUNT is only added unless NO_ROW_MODIFY_COUNT is set.
        if (!CompilerProperties.getInstance().APPGEN.NO_ROW_MODIFY_COUNT) {
            TABLE_METADATA.add(ROW_MODIFY_COUNT);
        }
        
        TABLE_METADATA.add(ROW_NUMBER);
    }

    private final String name;
    private final String alias;
    private final int operations;
    private final CType ctype;
    private final QueryMetaData.Source source;

    private MetaDataEntry(String name, QueryMetaData.Source source, CType ctype, int operations) {
        this(name,name,source,ctype,operations);
    }
    
    private MetaDataEntry(String name, String alias, QueryMetaData.Source source, CType ctype, int operations) {
        this.name=name;
        this.alias=alias;
        this.operations=operations;
        this.ctype=ctype;
        this.source = source;
    }

    public int getOperations() {
        return operations;
    }

    public CType getCType() {
        return ctype;
    }

    public boolean hasOperation(int lookupOperation) {
        // Tests whether any bit is shared. For example, an entry with operations 6 gives true for
        // 4 (4 & 6 = 4) and false for 1.
        return (lookupOperation & operations) > 0;
    }

    public String getName() {
        return name;
    }
    
    public String getAlias() {
        return alias;
    }

    private CharSequence operationsAsString() {
        StringBuilder out=new StringBuilder();
        // For example, 6 gives "QUERY|WHERE" and 7 gives "MODIFY|QUERY|WHERE". A value of 0 gives
        // an empty string.
        if ((operations & 1) > 0) {
            out.append("MODIFY");
        }
        if ((operations & 2) > 0) {
            if (out.length() > 0) {
                out.append('|');
            }
            out.append("QUERY");
        }
        if ((operations & 4) > 0) {
            if (out.length() > 0) {
                out.append('|');
            }
            out.append("WHERE");
        }
        return out;
    }

    @Override
    public String toString() {
        return Msg.format("name {0}, alias {1}, type {2}, source {3}, operations {4}", name, alias, ctype.toString(), source, operationsAsString());
    }

    public QueryMetaData.Source getSource() {
    	return source;
    }
    
    public TargetedSimpleExpr getUpdateExpression(TableConsumerGen tc) {
        // Only ROW_MODIFY_COUNT, TIMESTAMP and SEQ_ID override this. Every other entry, including
        // the matwin entries, throws here.
        throw new UnsupportedOperationException(Msg.format("Table metadata type {0} doesn't supported updating", this.getClass()));
    }

    public static List<MetaDataEntry> filterEntries(Collection<MetaDataEntry> values, int operations) {
        List<MetaDataEntry> entries = new ArrayList<MetaDataEntry>();
        for (MetaDataEntry ent : values) {
            // An entry is kept if it shares any bit with operations, in input order. For example,
            // operations 1 keeps only the entries whose value is 7.
            if ((operations & ent.operations) != 0) {
                entries.add(ent);
            }
        }
        return entries;
    }

    public Schema.Field makeField() {
        // The field is named with the internal name, while fieldReference uses the alias.
        return getCType().createField(getName());
    }

    public TupleFieldRef fieldReference(Relation appTable) {
        try {
            // The checked validation failure is rethrown unchecked.
            return new TupleFieldRef(appTable.getMetaDataTupleItem(getOperations()).getTupleHandle(), getCType().toField(getAlias()));
        } catch (ApplicationValidationException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the metadata field name for a given metadata alias or null if
     * none found.
     *
     * @param alias alias of the metadata field
     * @return the name for the field for this alias
     */
    public static String getFieldNameForAlias(String alias) {
        // The matwin aliases are checked first because they have no static entry.
        if (VALUE_ID_ALIAS.equals(alias)) {
            return VALUE_ID_NAME;
        }

        if (PARTITION_ALIAS.equals(alias)) {
            return PARTITION_NAME;
        }

        // Only entries whose name differs from their alias are listed. An alias like "rowNumber"
        // returns null. ROW_MODIFY_COUNT is matched even when it is left out of TABLE_METADATA.
        for (MetaDataEntry entry : new MetaDataEntry[]{TIMESTAMP, SEQ_ID, ROW_MODIFY_COUNT}) {
            if (entry.getAlias().equals(alias)) {
                return entry.getName();
            }
        }

        return null;
    }
}
