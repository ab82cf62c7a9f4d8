/*
 * Subscribes a client to every output stream of the server and writes each dequeued tuple as one
 * line to a per-stream file in the output directory, counting tuples until dequeue returns null.
 * Each file is opened in append mode when the first batch for its stream arrives, and its writer
 * is kept in a map for later batches. All writers are closed when recording ends, whether normally
 * or by an exception.
 */
package com.melnodor.sb.record.runner;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records what a server's output streams emit: subscribes to each output stream of the client's
 * container and appends every tuple, as one CSV line, to the file
 * {@code <outdir><session>.<stream>.csv}, until the server closes the connection.
 */
public class RecordCmdRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger(RecordCmdRunner.class);

    private final StreamBaseClient client;
    private final String name;
    private final String outdir;
    /**
     * Keyed by the stream name that dequeue reports, and the map keeps writers in the order they
     * were opened.
     */
    private final Map<String, Writer> files = new LinkedHashMap<String, Writer>();

    /**
     * @param name the session name, the first part of each file name
     * @param outdir the directory of the files, ending with a separator; it must exist
     */
    public RecordCmdRunner(StreamBaseClient client, String name, String outdir) throws StreamBaseException {
        this.client = client;
        this.name = name;
        this.outdir = outdir;
        if (!new File(outdir).isDirectory()) {
            throw new StreamBaseException("Output directory " + outdir + " does not exist");
        }
    }

    /**
     * Subscribes to the output streams and writes their tuples until the connection ends.
     *
     * @return the number of tuples recorded
     */
    public long record() throws StreamBaseException {
        // The server is asked for its output streams up front, and finding none is an error
        // because there would be nothing to dequeue.
        String[] streams = client.listEntities("output-stream", 0);
        if (streams.length == 0) {
            throw new StreamBaseException("The server at " + client.getURI().safeString() + " has no output streams to record");
        }
        for (String s : streams) {
            StreamProperties props = client.subscribe(s);
            // This only logs the target file; the file is opened when the first tuples for that
            // stream arrive.
            LOGGER.info("Recording {} into {}", props.getPath(), fileFor(props.getPath().toString()));
        }
        long count = 0;
        try {
            StreamBaseClient.DequeueResult r;
            while ((r = client.dequeue()) != null) {
                Writer w = writerFor(r.getStreamName());
                for (Tuple t : r.getTuples()) {
                    w.write(t.toString());
                    w.write(System.lineSeparator());
                    count++;
                }
                // Flushing after each batch pushes the written lines to the file without waiting
                // for close.
                w.flush();
            }
        } catch (IOException e) {
            throw new StreamBaseException("Unable to write recorded tuples: " + e.getMessage(), e);
        } finally {
            close();
        }
        return count;
    }

    private File fileFor(String stream) {
        // Separator characters in the stream path become underscores so each stream maps to one
        // file name. For example, session s and stream a/b on a system whose separator is / give
        // outdir + "s.a_b.csv".
        return new File(outdir + name + "." + stream.replace(File.separatorChar, '_') + ".csv");
    }

    private Writer writerFor(String stream) throws IOException {
        Writer w = files.get(stream);
        if (w == null) {
            // Append mode adds to an existing file from an earlier run with the same session name
            // instead of replacing it.
            w = new OutputStreamWriter(new FileOutputStream(fileFor(stream), true), StandardCharsets.UTF_8);
            files.put(stream, w);
        }
        return w;
    }

    /**
     * A close failure is only logged at debug level, so one bad writer neither stops the others
     * from closing nor replaces the exception record is already throwing.
     */
    private void close() {
        for (Writer w : files.values()) {
            try {
                w.close();
            } catch (IOException e) {
                LOGGER.debug("close failed", e);
            }
        }
        files.clear();
    }
}
