/*
 * Appends each input tuple as one CSV line to a file, written as UTF-8 and opened in append mode.
 * typecheck requires one input port, a file name and a one-character delimiter. init then builds
 * the line format from that delimiter and opens the writer. processTuple writes and flushes one
 * line per tuple, and shutdown closes the writer. init must run before processTuple, because the
 * format and the writer are set only there and, being transient, are not serialized with the
 * adapter.
 */
package com.melnodor.sb.adapter.csvwriter;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Msg;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The sending end of a container connection to a CSV file ({@code csvfile:///path}): appends
 * each tuple arriving on the input port to FileName as one CSV line (Delimiter, default ",").
 */
public class CSVWriter extends OutputAdapter {
    private static final long serialVersionUID = 1L;

    private String fileName = "";
    /**
     * Must be exactly one character, because init uses only charAt(0) as the field separator.
     */
    private String delimiter = ",";
    private transient Writer out;
    private transient CSV.FormatInfo format;

    public CSVWriter() {
        // One input port and no output ports.
        setPortHints(1, 0);
    }

    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(1);
        if (fileName == null || fileName.isEmpty()) {
            throw new PropertyTypecheckException("FileName", "The CSV file must be given");
        }
        if (delimiter == null || delimiter.length() != 1) {
            throw new PropertyTypecheckException("Delimiter", "The delimiter must be one character");
        }
    }

    @Override
    public void init() throws StreamBaseException {
        // The quote character is the double quote and the separator is the Delimiter character.
        format = new CSV.FormatInfo('"', delimiter.charAt(0), "null", null);
        try {
            // The true argument opens the file for appending, so lines from earlier runs stay and
            // new lines follow them.
            out = new OutputStreamWriter(new FileOutputStream(fileName, true), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new StreamBaseException(Msg.format("{0}: unable to open {1}: {2}", getName(), fileName, e.getMessage()), e);
        }
    }

    @Override
    public synchronized void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // Copies the fields by index, so the columns follow the schema's field order; a schema
        // with no fields gives an empty array.
        Object[] values = new Object[tuple.getSchema().getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = tuple.getField(i);
        }
        try {
            out.write(CSV.writeCSVLine(format, values));
            // The platform line separator ends each record, for example "\n" or "\r\n".
            out.write(System.lineSeparator());
            // Flushing after every tuple means each line reaches the file instead of waiting in
            // the writer's buffer.
            out.flush();
        } catch (IOException e) {
            throw new StreamBaseException(Msg.format("{0}: unable to write {1}: {2}", getName(), fileName, e.getMessage()), e);
        }
    }

    @Override
    public synchronized void shutdown() {
        // out is null when init never opened the file; setting it back to null below makes a
        // second shutdown do nothing.
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                // A failing close is only logged at debug level, so shutdown never throws.
                Msg.debug(e);
            }
            out = null;
        }
    }

    public String getFileName() { return fileName; }
    public void setFileName(String v) { fileName = v; }
    public String getDelimiter() { return delimiter; }
    public void setDelimiter(String v) { delimiter = v; }
}
