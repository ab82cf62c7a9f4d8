/*
 * An input adapter configured by the FileName, Schema and Delimiter setters. typecheck checks
 * these settings and parses the Schema XML into the output schema of port 0. init registers read
 * as a runnable, and read streams the file as UTF-8, line by line. Each non-blank line is parsed
 * into a fresh tuple and sent on port 0, and lines that fail to parse are logged and skipped.
 * There are no input ports, so processTuple does nothing.
 */
package com.melnodor.sb.adapter.csvreader;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The receiving end of a container connection from a CSV file ({@code csvfile:///path}): reads
 * FileName once, each line as one tuple of the local stream's Schema (Delimiter, default ","),
 * and sends the tuples on its output port. Lines that don't parse are logged and skipped.
 */
public class CSVReader extends InputAdapter {
    private static final long serialVersionUID = 1L;

    /**
     * Defaults: an empty file name fails typecheck, and the delimiter is a comma.
     */
    private String fileName = "";
    private String schema = "";
    private String delimiter = ",";
    /**
     * transient, so it is not serialized; typecheck or init sets it again.
     */
    private transient Schema outputSchema;

    public CSVReader() {
        // No input ports and one output port.
        setPortHints(0, 1);
    }

    @Override
    public void typecheck() throws TypecheckException {
        if (fileName == null || fileName.isEmpty()) {
            throw new PropertyTypecheckException("FileName", "The CSV file must be given");
        }
        // Exactly one character is required, because read uses only charAt(0).
        if (delimiter == null || delimiter.length() != 1) {
            throw new PropertyTypecheckException("Delimiter", "The delimiter must be one character");
        }
        try {
            // The Schema property is XML text; an empty or malformed value fails here and is
            // reported as a TypecheckException naming the operator.
            outputSchema = new Schema(Xml.parseString(schema).getDocumentElement());
        } catch (StreamBaseException e) {
            // Only the original message is kept; the cause is not attached.
            throw new TypecheckException(Msg.format("{0}: invalid Schema: {1}", getName(), e.getMessage()));
        }
        setOutputSchema(0, outputSchema);
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) {
        // an input adapter has no input ports
    }

    @Override
    public void init() throws StreamBaseException {
        // When typecheck did not set the field on this instance (it is transient), the schema
        // already set on port 0 is used.
        if (outputSchema == null) {
            outputSchema = getOutputSchema(0);
        }
        // The file is read in the registered runnable, not in init, so init returns at once.
        registerRunnable(this::read);
    }

    private void read() {
        // The format is built on each read from the delimiter's single character.
        CSV.FormatInfo format = new CSV.FormatInfo('"', delimiter.charAt(0), "null", null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
            String line;
            int lineNumber = 0;
            // Checked before each line: reading stops at end of file, or once the operator is
            // neither running nor yet to start, so shutdown takes effect at the next line.
            while ((line = in.readLine()) != null && (isRunning() || hasNotYetStarted())) {
                lineNumber++;
                if (line.trim().isEmpty()) {
                    continue;
                }
                // A new tuple for each line, since each sent tuple is handed off.
                Tuple t = outputSchema.createTuple();
                try {
                    CSV.readCSVLine(line, format, t);
                } catch (StreamBaseException e) {
                    // A bad line costs only itself; reading goes on with the next line.
                    Msg.warn("{0}: {1} line {2} skipped: {3}", getName(), fileName, lineNumber, e.getMessage());
                    continue;
                }
                sendOutput(0, t);
            }
        } catch (IOException | StreamBaseException e) {
            Msg.error("{0}: reading {1} failed: {2}", getName(), fileName, e.getMessage());
        }
    }

    /**
     * These getters and setters are the property values that typecheck checks and read uses.
     */
    public String getFileName() { return fileName; }
    public void setFileName(String v) { fileName = v; }
    public String getSchema() { return schema; }
    public void setSchema(String v) { schema = v; }
    public String getDelimiter() { return delimiter; }
    public void setDelimiter(String v) { delimiter = v; }
}
