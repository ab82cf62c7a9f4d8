/*
 * Tests the sbrecord recorder against the mapfilter example app, which is served in-process on a
 * free port. In the first test the recorder runs on its own thread because record blocks until the
 * server stops. The test enqueues input until the output file appears, then shuts the server down
 * and compares the recorded lines with record's returned count. The second test runs sbrecord as a
 * separate process and expects exit code 1 when its output directory does not exist.
 */
package com.melnodor.sb.record.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.sbd.InProcessSbd;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.sbd.SbdIntegrationTest;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * sbrecord's recorder against the example app served in the test's JVM: the output stream's
 * tuples end up, one CSV line each, in the session's file; recording ends when the server stops.
 */
class RecordCmdRunnerTest {

    @Test
    void recordsTheOutputStreamUntilTheServerStops(@TempDir Path dir) throws Exception {
        int port = Util.freePort();
        Thread sbd = InProcessSbd.start(SBDConf.EMPTY_CONF, new File("examples/mapfilter.sbapp").getAbsolutePath(), port);

        // The output prefix ends in a separator, so the session name s and the stream name combine
        // into s.default.Out.csv inside the temp directory.
        RecordCmdRunner recorder = new RecordCmdRunner(new StreamBaseClient(new StreamBaseURI("localhost", port)), "s",
            dir.toString() + File.separator);
        // Stays -1 if record throws, so the final count check also fails when recording did not
        // finish normally.
        AtomicLong recorded = new AtomicLong(-1);
        Thread rec = new Thread(() -> {
            try {
                recorded.set(recorder.record());
            } catch (StreamBaseException e) {
                e.printStackTrace();
            }
        }, "sbrecord");
        rec.start();

        File out = dir.resolve("s.default.Out.csv").toFile();
        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            // the recorder subscribes once it has listed the streams; enqueue until its file appears
            for (int i = 0; i < 100 && !out.exists(); i++) {
                client.enqueueCSV("In", "A,50", "B,110");
                Thread.sleep(100);
            }
            assertTrue(out.exists(), "nothing recorded");
            // Shutting the server down is what ends record and lets the recorder thread finish.
            client.shutdown();
        } finally {
            client.close();
            // The server thread is joined even when the assertion fails, so it does not outlive
            // the test.
            sbd.join(30000);
        }
        rec.join(30000);
        List<String> lines = Files.readAllLines(out.toPath());
        // The first recorded line is B's row with the app's derived third field appended.
        assertEquals("B,110,220", lines.get(0));
        // record's return value must equal the number of lines written to the file.
        assertEquals(lines.size(), recorded.get());
    }

    /** sbrecord exits 1 when recording fails after it connected, here for an output directory that is not there. */
    @Test
    void sbrecordExitsNonZeroWhenItCannotRecord(@TempDir Path dir) throws Exception {
        int port = Util.freePort();
        Thread sbd = InProcessSbd.start(SBDConf.EMPTY_CONF, new File("examples/mapfilter.sbapp").getAbsolutePath(), port);
        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            // -o names a directory that does not exist; the server is up, so the failure comes
            // after sbrecord has connected, and waitFor yields its exit code.
            assertEquals(1, SbdIntegrationTest.run(sbrecord.class, dir, "-p", "" + port, "-n", "s", "-o", "none").waitFor());
            client.shutdown();
        } finally {
            client.close();
            sbd.join(30000);
        }
    }
}
