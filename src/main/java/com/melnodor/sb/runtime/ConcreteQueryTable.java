package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.DeltaStreamPortIr;
import com.melnodor.sb.ir.TablePartitioningIr;
import com.melnodor.sb.ir.parameters.QueryDataParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.dtm.runtime.DTMTablePartitioning;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A concrete query table implementation containing data.
 */
public class ConcreteQueryTable extends QueryTableImpl implements AppQueryTable {    
    /**
     * Only this many lines of a preload file are checked against the schema; text given inline is
     * checked in full.
     */
    private static final int FILE_LINES_TO_CHECK = 50;
    private final StorageMethod storageMethod;
    private boolean truncateOnStartup;
    private boolean truncateOnShutdown;
    private Optional<String> dataDistributionPolicyName = Optional.empty();
    private Optional<TablePartitioningIr.DataMapperType> dataMapperType = Optional.empty();
    private QueryDataParamsIr.PreloadedData preloadedData = QueryDataParamsIr.PreloadedData.createEmpty();
    private boolean replicated = false;
    private boolean isInput = false;
    private LocatedString tableSchemaName;
    
    /**
     * @param ownerApp The owner of the table.
     * @param name The name of the table.
     * @param description An optional opaque string of user supplied description.
     * @param baseSchema The schema of the underlying table.
     * @param storageMethod The storage method of the table.
     * @param indexes Indexes for this table
     * @param visibility The visibility of the table. 
     * @param delta The delta stream port of the table.
     * @throws StreamBaseException if the table cannot be created.
     */
    public ConcreteQueryTable(App ownerApp, LocatedString name, String description,
            Schema baseSchema, StorageMethod storageMethod, List<? extends TableIndex> indexes,
            TableVisibility visibility, DeltaStreamPortIr delta) throws StreamBaseException {
        super(ownerApp, name, description, baseSchema, indexes, visibility, ownerApp.getErrors(), delta);
        this.storageMethod = storageMethod;
    }

    /**
     * Set the truncate on startup property for this table.
     * If set to true, then the table will be truncated during startup.
     * 
     * @param doTruncate The new truncated setting.
     */
    public void setTruncate(boolean doTruncate) {
        this.truncateOnStartup = doTruncate;
    }
    
    /** 
     * If true, the table will be truncated at module shutdown.
     * 
     * @param truncate The new truncate on shutdown setting.
     */
    @Override
    public void setTruncateOnShutdown(boolean truncate) {
        this.truncateOnShutdown = truncate;
    }

    /**
     * The assert only runs with assertions enabled; without them a null argument fails on the next
     * line instead.
     */
    public void setTablePartitioning(DTMTablePartitioning tablePartitioning) {
        assert tablePartitioning != null;
        // A null policy name leaves the Optional empty, which makes isDataDistributed() return
        // false.
        this.dataDistributionPolicyName = Optional.ofNullable(tablePartitioning.getDataDistributionPolicyName());
        this.dataMapperType = Optional.ofNullable(tablePartitioning.getDataMapperType());
    }

    @Override
    public boolean isInput() {
        return this.isInput;
    }
    
    public void setTableSchemaName(LocatedString tableSchemaName) {
        this.tableSchemaName = tableSchemaName;
    }

    @Override
    public LocatedString getTableSchemaName() {
        return tableSchemaName;
    }

    public void setInput(boolean isInput) {
        this.isInput = isInput;
    }

    /**
     * Return the table's description.
     */
    @Override
    public String getDescription() {
        // A missing description is reported as an empty string, never null.
        return describe() == null ? "" : describe();
    }

    /**
     * Return whether the table's visibility is exposed.
     */
    @Override
    public boolean isShared() {
        return getVisibility().isExposed();
    }

    /**
     * Return the table's data location.
     */
    @Override
    public String getDataLocation() {
        return "Local";
    }

    @Override
    public boolean isDataDistributed() {
      return dataDistributionPolicyName.isPresent();
    }

    @Override
    public String getDataDistributionPolicy() { 
        return dataDistributionPolicyName.orElse("");
    }

    @Override
    public String getDataMapperType() {
        if (!dataMapperType.isPresent()) {
            return "";
        }
        return dataMapperType.get().toString();
    }
    
    @Override
    public String toString() {
        return super.toString() + "[storageMethod=" + storageMethod +
                ", truncateOnStartup=" + truncateOnStartup +
                ", preloadedData=" + preloadedData +
                ", replicated=" + replicated +
                ", dataDistributionPolicyName=" + dataDistributionPolicyName.orElse("") +
                ", dataMapperType=" + (dataMapperType.isPresent() ? dataMapperType.get() : "") +
                ", isInput=" + isInput + "]";
    }

    /**
     * Loads the table with preloaded data: CSV, TSV, or JSON.
     * 
     * @param preloadedData Text, file, or empty
     * @throws StreamBaseException If there is some error processing the preloaded data.
     */
    public void setPreloadData(QueryDataParamsIr.PreloadedData preloadedData) throws StreamBaseException {
        
        // Placeholder (input) tables may only carry EMPTY preload data. This check runs before any
        // state is stored, so a rejected call leaves the table unchanged.
        if (preloadedData.preloadMode().get() != QueryTypecheckInfo.PreloadedMode.EMPTY && isInput()) {
            throw new StreamBaseException(this, "Cannot preload data to a query table that is a placeholder");
        }

        // The data is stored before it is validated, so if validation throws, the table still
        // keeps the new preload settings.
        this.preloadedData = preloadedData;

        Schema schema = getSchema();

        switch (preloadedData.preloadMode().get()) {
        case EMPTY: {
            return;
        }

        case TEXT: {
            switch (preloadedData.format().get()) {
            case CSV:
                validateDelimited(schema, preloadedData.textForRows().getLocated(), CSV.DEFAULT_FORMAT);
                break;
            case TSV:
                validateDelimited(schema, preloadedData.textForRows().getLocated(), CSV.TAB_FORMAT_INFO);
                break;
            case JSON:
                validateJson(schema, preloadedData.textForRows().getLocated());
                break;
            default:
                throw new StreamBaseException("Unrecognized preload format " + preloadedData.format().get());
            }
            break;
        }

        case FILE: {
            // The file name must be relative; a leading "/" is added here so the class-based
            // lookup resolves it from the classpath root.
            assert !preloadedData.fileForRows().get().startsWith("/") : preloadedData.fileForRows().get();

            String resourceName = "/" + preloadedData.fileForRows().get();
            InputStream is = null;
            try {
                // Class.getResourceAsStream returns null if the resource was not found
                is = getClass().getResourceAsStream(resourceName);
                // If the lookup through this class's loader finds nothing, the thread context
                // class loader is tried next.
                if (is == null) {
                    is = Thread.currentThread().getContextClassLoader().getResourceAsStream(preloadedData.fileForRows().get());
                }
                if (is == null) {
                    throw new StreamBaseException("Could not find preload file " + preloadedData.fileForRows().get() + " for table " + getName());
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                switch (preloadedData.format().get()) {
                case CSV:
                    // Only CSV files honor IGNORE header handling. TSV files and inline text never
                    // skip a line, so a header there is validated as data.
                    if (QueryTypecheckInfo.PreloadHeaderHandling.IGNORE == preloadedData.headerHandling().get()) {
                        // In order to skip the header, simply toss this line.
                        try {
                            Msg.debug("Skipping header: ", br.readLine());
                        } catch (IOException e) {
                            throw new StreamBaseException(e);
                        }
                    }
                    // The reader overload stops after FILE_LINES_TO_CHECK lines, so later rows of
                    // the file go unchecked here.
                    validateDelimited(schema, br, preloadedData.fileForRows().getLocation(), CSV.DEFAULT_FORMAT);
                    break;
                case TSV:
                    validateDelimited(schema, br, preloadedData.fileForRows().getLocation(), CSV.TAB_FORMAT_INFO);
                    break;
                case JSON:
                    try {
                        // The whole JSON file is read into memory and given the file's location,
                        // so errors point at the preload file.
                        LocatedString fileContents = 
                                LocatedString.wrap(Util.readStream(br).toString(), preloadedData.fileForRows().getLocated());
                        validateJson(schema, fileContents);
                    } catch (IOException e) {
                        throw new StreamBaseException(e);
                    }
                    break;
                default:
                    throw new StreamBaseException("Unrecognized preload format " + preloadedData.format().get());
                }
            } finally {
                // This closes the resource stream on every path, including when validation throws.
                Util.close(is);
            }
            break;
        }

        // Any other mode is accepted without validation.
        default:
            break;
        }
        
    }
    
    /**
     * @param schema Schema that data should match
     * @param delimitedString Text to check, one row per line.
     * @param formatInfo Format of lines to read
     * @throws StreamBaseException
     */
    public static void validateDelimited(Schema schema, LocatedString delimitedString, CSV.FormatInfo formatInfo) throws StreamBaseException {
        // Lines are numbered from 1 in error messages. Null text is treated as empty. Splitting on
        // "\n" alone leaves a trailing "\r" on each line of CRLF text.
        int lineNumber = 0;
        String input = LocatedString.unwrap(delimitedString);
        for (String line : (input != null ? input : "").split("\n")) {
            lineNumber++;
            validateDelimitedLine(schema, line, lineNumber, delimitedString.getLocation(), formatInfo);
        }
    }

    /**
     * Validate that, for the first n lines of input read from reader,
     * the values match the schema.
     * 
     * @param schema
     * @param reader
     * @param loc The location of the sourced text
     * @param formatInfo Format of lines to read
     */
    public static void validateDelimited(Schema schema, BufferedReader reader, Location loc, CSV.FormatInfo formatInfo) throws StreamBaseException {
        int lineNumber = 0;
        try {
            String line;
            // readLine runs before the count test, so once the limit is reached one extra line is
            // read but not validated.
            while ((line = reader.readLine()) != null && lineNumber < FILE_LINES_TO_CHECK) {
                lineNumber++;
                validateDelimitedLine(schema, line, lineNumber, loc, formatInfo);
            }
        } catch (IOException e) {
            throw new StreamBaseException(e);
        }
    }
    
    public static void validateDelimitedLine(Schema schema, String line, int lineNumber, Location loc, CSV.FormatInfo formatInfo) throws StreamBaseException {
        try {
            String[] toks = CSV.readCSVLine(line, formatInfo);
            // A line that yields no tokens is skipped. The tuple is built only to surface parse
            // errors and is then discarded.
            if (toks.length > 0) {
                schema.createTuple(toks, 0, toks.length, formatInfo);
            }
        } catch (StreamBaseException ex) {
            // For file input, loc is the file's location, so only the line number in the message
            // identifies the bad row.
            throw new TypecheckException(loc, Msg.format("parsing error in line {0} : {1}", lineNumber, ex.getMessage()), ex);
        }
    }
    
    /**
     * Validate that the JSON text can be read as tuples of the schema.
     * 
     * @param schema
     * @param jsonString
     */
    public static void validateJson(Schema schema, LocatedString jsonString) throws StreamBaseException {
        try {
            // The preload JSON holds tuple objects without an enclosing array; they are wrapped in
            // brackets before parsing.
            String fixupJson = fixupInitJson(LocatedString.unwrap(jsonString));
            TupleJSONUtil.getTuplesFromJSON(schema, fixupJson);
        } catch (StreamBaseException e) {
            throw new TypecheckException(jsonString, e);
        } 
    }
    
    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E,O> visitor, O visitContext) throws E {
        visitor.visitConcreteTable(this, visitContext);      
    }
    
    @Override
    public AppQueryTable getDelegateAppQueryTable() {
        return this;
    }

    @Override
    public boolean truncateOnStartup() {
        return truncateOnStartup;
    }

    @Override
    public boolean truncateOnShutdown() {
        return truncateOnShutdown;
    }

    @Override
    public QueryDataParamsIr.PreloadedData getPreloadedData() {
        return preloadedData;
    }

    @Override
    public StorageMethod getStorageMethod() {
        return storageMethod;
    }
    
    @Override
    public String describeForError() {
        return getName();
    }

    /** Adds the items produced by query table replication
     * to those of the base post processing.
     */
    @Override
    public List<Item> postProcess() throws TypecheckException {
        List<Item> result = super.postProcess();

        List<Item> additionalItems = new QueryTableReplication(this).process();

        // If the base result is null or empty, the replication list is returned as is, which may
        // be null. Otherwise both lists are copied into a new list so the base list is never
        // modified.
        if (result == null || result.isEmpty()) {
            result = additionalItems;
        } else if (additionalItems != null && !additionalItems.isEmpty()) {
            result = new ArrayList<>(result);
            result.addAll(additionalItems);
        }

        return result; 
    }

    @Override
    public boolean isReplicated() {
        return this.replicated;
    }
    
    @Override
    public void markReplicated() {
        this.replicated = true;
    }
    

    /**
     * Example: ' {"a":1},{"a":2} ' becomes '[{"a":1},{"a":2}]'. A null argument throws
     * NullPointerException from trim().
     */
    public static String fixupInitJson(String json) {
        return "[" + json.trim() + "]"; 
    }
}
