/*
 * Wraps a started process and, from the constructor on, copies its stdout and stderr into two
 * StringBuffers on two daemon threads. waitFor waits for the process and then joins both threads,
 * so the buffers hold the complete output once it returns.
 */
package com.melnodor.sb.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * A started process whose stdout and stderr are read on threads of their own (so it cannot block
 * on a full pipe), to be looked at when it ends.
 */
public class ProcessReader {

    private final Process process;
    /**
     * StringBuffer is synchronized, so the buffers can be read while the reader threads still
     * append to them.
     */
    private final StringBuffer stdout = new StringBuffer();
    private final StringBuffer stderr = new StringBuffer();
    private final Thread outReader;
    private final Thread errReader;

    public ProcessReader(Process process) {
        this.process = process;
        outReader = drain(process.getInputStream(), stdout, "stdout");
        errReader = drain(process.getErrorStream(), stderr, "stderr");
    }

    private static Thread drain(final InputStream in, final StringBuffer into, String what) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try (InputStreamReader r = new InputStreamReader(in, Charset.defaultCharset())) {
                    char[] buf = new char[4096];
                    int n;
                    // read returns -1 at the end of the stream, which ends the loop, and
                    // try-with-resources then closes the stream.
                    while ((n = r.read(buf)) > 0)
                        into.append(buf, 0, n);
                } catch (IOException e) {
                    // On a read error the thread stops, and its buffer keeps what was read up to
                    // then.
                    Msg.debug(e);
                }
            }
        }, "ProcessReader-" + what);
        // Daemon threads do not keep the JVM running when the process never closes its output.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Waits for the process and for all of its output to be read; returns the exit value. */
    public int waitFor() throws InterruptedException {
        int rc = process.waitFor();
        // The process can end before its last output is read, so these joins are what make the
        // buffers complete.
        outReader.join();
        errReader.join();
        return rc;
    }

    public int exitValue() {
        return process.exitValue();
    }

    public void destroy() {
        process.destroy();
    }

    public StringBuffer getStdOut() {
        return stdout;
    }

    public StringBuffer getStdErr() {
        return stderr;
    }
}
