/*
 * Estimates memory use for tables on a node. execute picks the tables: every concrete table, those
 * matching a regex list, or a comma-separated list of names. For each table, getOneTable locks the
 * module's parallel root and runs the predicate query into a ReadTableRowConsumer, then adds that
 * table's figures to the running totals. One report line per table and a final summary line are
 * appended to result. The consumer sizes each row from its tuple length, adjusted for strings,
 * lists and nested tuples. An identity map of char arrays marks strings whose backing array was
 * already counted; with shareTables, one map spans every table.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.DataType;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.qt.runtime.PreparedQueryFactory;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.sbd.StreamBaseNode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetTableMetadata {
    private StreamBaseNode node;
    private String tableString;
    private String predicate;
    /**
     * Null unless shareTables is set; otherwise one map is reused by every table's consumer.
     */
    private IdentityHashMap<char[], String> sharedTableStringIdentity = null;

    private List<String> result = new ArrayList<String>();

    private int sharedStringsTotal = 0;
    private long sharedBytesTotal = 0;
    private long serverBytesTotal = 0;
    private int emptyTables = 0;

    private final static Logger logger = LoggerFactory.getLogger(GetTableMetadata.class);

    private final static String REGX_NAME = "regex=";

    // String object itself
    private final static int STRING_OBJECT_SIZE = 24;

    public GetTableMetadata(StreamBaseNode node, String tableString, String predicate,
                            boolean shareTables) throws Exception {
        this.node = node;
        this.tableString = tableString;
        this.predicate = predicate;

        if (shareTables)
            sharedTableStringIdentity = new IdentityHashMap<char[], String>();
    }

    public void execute() throws Exception {
        String[] tables = null;
        // "--all" is matched without regard to case.
        if ("--all".equalsIgnoreCase(tableString))
            tables = node.listEntities("default", EntityType.TABLE_CONCRETE.toString(),
                                       7, CaptureTransformStrategy.FLATTEN);
        else if (tableString.startsWith(REGX_NAME)) {
            // For example, "regex=a.*,b" leaves "a.*,b", which is split into the patterns "a.*"
            // and "b".
            tableString = tableString.substring(REGX_NAME.length());

            String[] regList =  Util.split(",", tableString).toArray(new String[0]);
            Pattern regex [] = new Pattern[regList.length];
            for(int i = 0; i < regList.length; i++) {
                regex[i] = Pattern.compile(regList[i]);
            }

            String[] all = node.listEntities("default", EntityType.TABLE_CONCRETE.toString(),
                                             7, CaptureTransformStrategy.FLATTEN);
            List<String> matchedTables = new ArrayList<String>();
            for (String t : all)
            {
                // matches() requires the whole name to fit the pattern. The break adds a table at
                // most once, even when several patterns match it.
                for (int i = 0; i < regex.length; i++) {
                    if (regex[i].matcher(t).matches()) {
                        matchedTables.add(t);
                        break;
                    }
                }
            }
            tables = matchedTables.toArray(new String[0]);
        }
        else
            tables = Util.split(",", tableString).toArray(new String[0]);

        // A failure on one table adds a problem line and the loop goes on with the next.
        for (int i = 0; i < tables.length; i++) {                   
            try {                                                                                   
                getOneTable(tables[i]);                               
            } catch (Exception e) {
                logger.debug("GetTableMetadata", e);
                result.add(Msg.format("Problem with table \"{0}\": {1}", tables[i], e.getMessage()));                
            }                    
        }                
        
        // Memory usage counts only unshared bytes, while total data adds the shared bytes back.
        // For example, 1000 server bytes and 200 shared bytes report 1000 and 1200.
        String out = Msg.format("Total table memory usage approximately {0} bytes, total table data {1} bytes. {2} empty tables.",
                                serverBytesTotal,
                                serverBytesTotal + sharedBytesTotal,
                                emptyTables);
        logger.debug(out);
        result.add(out);
    }

    private void getOneTable(String tablePath) throws Exception {
        Integer fieldCount;
        ReadTableRowConsumer consumer;
        Path path = new Path(tablePath);
        String tableName = path.getLastComponent();
        Path modulePath = path.getAllButLastComponent();

        com.melnodor.sb.runtime.Module mod;
        // A bare table name resolves in the "default" module.
        if (modulePath.getNumComponents() < 1)
            mod = node.getContainerManager().getModule(new Path("default"));
        else
            mod = node.getContainerManager().getModule(modulePath);
                    
        // The lock covers the table lookup and the query run. The totals are updated after unlock
        // from the local consumer.
        Lock l = mod.getParallelRoot().getLock();
        l.lock();       
        try {
            RuntimeTable table = mod.getTable(tableName, CaptureTransformStrategy.FLATTEN);
            if (table == null)
                throw new StreamBaseException(Msg.format("No such table {0}", Util.quote(tableName)));
            fieldCount = table.getVisibleSchema().getFieldCount();
            // Without sharing, each table gets a fresh map, so sharing is found only within that
            // table.
            consumer = new ReadTableRowConsumer(table.getVisibleSchema(), 
                    (sharedTableStringIdentity != null) ? sharedTableStringIdentity : new IdentityHashMap<char[],String>());
                                                                             
            // The predicate is compiled against an empty argument schema, so the argument tuple
            // carries no values.
            PreparedQuery pq = new PreparedQueryFactory(table)                                    
                    .prepare(predicate, SchemaUtil.EMPTY_SCHEMA, QueryTypecheckInfo.QueryScope.LOCAL_NODE);
            CompiledTuple t = pq.createArgumentTuple();
            pq.execute(t, consumer);                                
        } finally {
            l.unlock();
        }

        // A table whose consumer counted zero bytes, for example one where no row matched the
        // predicate, counts as empty.
        if (consumer.getTotalByes() == 0)
            emptyTables++;        

        sharedStringsTotal += consumer.getSharedStringCount();
        sharedBytesTotal += consumer.getSharedByes();
        serverBytesTotal += consumer.getTotalByes();
        
        // The "#" number pattern prints the figures without grouping separators.
        String out = Msg.format("\"{0}\", FieldCount={1,number,#}, RowCount={2,number,#}, ApproximateBytes={3,number,#}, SharedStrings={4,number,#}, SharedBytes={5,number,#}, RowMin={6,number,#}, RowMax={7,number,#}, RowAvg={8,number,#}",
                                tablePath,
                                fieldCount,
                                consumer.getCount(),
                                consumer.getTotalByes(),
                                consumer.getSharedStringCount(),
                                consumer.getSharedByes(),
                                consumer.getMin(),
                                consumer.getMax(),
                                consumer.getAve());
        logger.debug(out);
        result.add(out);
    }

    public List<String> getResults() throws Exception {
        // execute runs on every call and appends to the same list, so a second call repeats every
        // line.
        execute();
        return result;
    }

    public static class ReadTableRowConsumer implements RowConsumer {
        private int count = 0;
        private int max = 0;
        /**
         * Starts at MAX_VALUE so the first row sets it; getMin reports 0 if no row came.
         */
        private int min = Integer.MAX_VALUE;
        private long tableTotalBytes = 0;

        // Shared stuff
        private int sharedStrings = 0;
        private long sharedBytes = 0;

        /**
         * Reset for each row. It counts string storage only when the backing array was not seen
         * before. reportingAdjustment counts all string storage.
         */
        private int rowAdjustment;
        private final int fieldCount;
        private final Schema.Field fieldTypes[];
        private final IdentityHashMap<char[], String> sharedTableStringIdentity;

        /**
         * getStringAdjustment reads the field at index 0 of this array as a String's backing
         * storage.
         */
        private final Field[] stringObjectfields;

        public ReadTableRowConsumer(Schema schema,
                                    IdentityHashMap<char[], String> sharedTableStringIdentity) {
            this.fieldCount = schema.getFieldCount();
            this.fieldTypes = schema.getFields();
            this.sharedTableStringIdentity = sharedTableStringIdentity;
            this.stringObjectfields = new String().getClass().getDeclaredFields();
            try {
                this.stringObjectfields[0].setAccessible(true);
            } catch (RuntimeException e) {
                // java.lang not open to this module: the reads below fail and fall back
                logger.debug("GetTableMetadata", e);
            }
        }       

        @Override
        public void consume(Tuple row) throws StreamBaseException { 
            count++;
            // The base size of the row, before the adjustments for dynamic fields.
            int s = row.getTupleLength();
            rowAdjustment = 0;

            // Artificially increase size by accounting for any dynamic fields in the row.
            int reportingAdjustment = 0;
            for (int i = 0; i < fieldCount; i++) {
                if (fieldTypes[i].getDataType() == DataType.STRING)
                    reportingAdjustment += getStringAdjustment(row.getField(i));
                else if (fieldTypes[i].getDataType() == DataType.LIST)
                    reportingAdjustment += getListAdjustment(row.getField(i));
                else if (fieldTypes[i].getDataType() == DataType.TUPLE)
                    reportingAdjustment += getTupleAdjustment(row.getField(i));
            }

            // Min and max use the reporting adjustment, which includes shared strings. The table
            // total uses rowAdjustment, which leaves them out.
            if (s + reportingAdjustment > max) max = s + reportingAdjustment;
            if (s + reportingAdjustment < min) min = s + reportingAdjustment;
            tableTotalBytes += s + rowAdjustment;
        }       
        
        private int getStringAdjustment(Object o) {
            if (o == null) return 0;                    
                    
            // The field must hold a String here, since the schema types it STRING.
            String s = (String)o;   
            Object charObject =  null;
            try {
                // If the reflective read fails, charObject stays null and sizing falls back to the
                // string length.
                charObject = this.stringObjectfields[0].get(s); 
            }
            catch (Exception e) {
                logger.debug("GetTableMetadata", e);
            }
            
            // a String holds a byte[] since Java 9: then too the size falls back to the length
            char[] valueArray = charObject instanceof char[] ? (char[]) charObject : null;                    
            
            // That actual String data will be in Tuple.getLength()
            // instead of dynamicDataBytes
            rowAdjustment -= BitOps.roundToWord(s.length());            
            // The length already counted inside the tuple is taken out of both adjustments.
            int reportingAdjustment = -1 * BitOps.roundToWord(s.length());
            
            // String object itself
            rowAdjustment += STRING_OBJECT_SIZE;
            reportingAdjustment += STRING_OBJECT_SIZE;
            
            // 12 bytes plus 2 per char, rounded by BitOps.roundToLong. When the array is
            // unavailable, the string length stands in for its length.
            int charObjectSize = BitOps.roundToLong(12 + ((valueArray != null) ?
                    valueArray.length * 2 : s.length() * 2));            
            reportingAdjustment += charObjectSize;

            // Sharing is by array identity. Two equal strings backed by different arrays both
            // count in full, and the first sight of any array is never shared.
            if ((valueArray != null) && this.sharedTableStringIdentity.containsKey(valueArray)) {
                this.sharedStrings += 1;
                this.sharedBytes += charObjectSize;
            } 
            else {
                // Add the charobject to rowAdjustment only if it isn't shared
                this.sharedTableStringIdentity.put(valueArray, null);
                rowAdjustment += charObjectSize;
            }                                   
            return reportingAdjustment;
        }
        
        private int getListAdjustment(Object object) {
            if (object == null) return 0;
            int reportingAdjustment = 0;
            @SuppressWarnings("unchecked")
            List<Object> l = (List<Object>)object;
            // Elements that are not a String, Tuple or List, including nulls, add nothing.
            for (Object o : l) {
                if (o instanceof String)
                    reportingAdjustment += getStringAdjustment(o);
                else if (o instanceof Tuple)                        
                    reportingAdjustment += getTupleAdjustment(o);
                else if (o instanceof List) 
                    reportingAdjustment += getListAdjustment(o);
            }
            return reportingAdjustment;
        }
        
        private int getTupleAdjustment(Object o) {
            if (o == null) return 0;
            Tuple t = (Tuple)o;
            int reportingAdjustment = 0;
            // The nested tuple's own schema decides how each field is sized, so nesting of any
            // depth is handled by recursion.
            for (Schema.Field f : t.getSchema().getFields()) {
                if (f.getDataType() == DataType.STRING)                        
                    reportingAdjustment += getStringAdjustment(t.getField(f));
                else if (f.getDataType() == DataType.LIST)
                    reportingAdjustment += getListAdjustment(t.getField(f));
                else if (f.getDataType() == DataType.TUPLE)
                    reportingAdjustment += getTupleAdjustment(t.getField(f));
            }
            return reportingAdjustment;
        }
      
        public Integer getCount() {
            return count;
        }

        public Integer getMin() {
            return (min == Integer.MAX_VALUE) ? 0 : min;
        }

        public Integer getMax() {
            return max;
        }

        public Long getTotalByes() {
            return tableTotalBytes;
        }

        public Integer getSharedStringCount() {
            return sharedStrings;
        }

        public Long getSharedByes() {
            return sharedBytes;
        }

        public Long getAve() {
            // Uses integer division and adds shared bytes back. For example, 1000 total plus 200
            // shared over 3 rows gives 400.
            return (count == 0) ? 0 : (tableTotalBytes + sharedBytes) / count;
        }
    }
}
