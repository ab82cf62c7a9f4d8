package com.melnodor.sb.sbd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.runtime.CompilationInfo;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.SBARGenerator;
import com.melnodor.sb.sbd.net.NetServer;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The example app compiled by sbargen into an archive and served from it, as `sbd app.sbar` does.
 */
class SbarServeTest {

    @Test
    void archiveRecordsNoUnusedEnvironmentAndIsServed(@TempDir Path dir) throws Exception {
        File sbar = dir.resolve("mapfilter.sbar").toFile();
        assertEquals(0, SBARGenerator.mainImpl(new String[] { "examples/mapfilter.sbapp", sbar.getPath() }));
        try (JarFile jar = new JarFile(sbar)) {
            // no conf, so no ${VAR} was substituted: the process environment is not recorded
            assertNull(jar.getManifest().getAttributes(CompilationInfo.MANIFEST_STREAM_BASE_COMPILATION_ENV));
        }
        int port = Util.freePort();
        CountDownLatch up = new CountDownLatch(1);
        StreamBaseServer server = new StreamBaseServer(RuntimeEnv.createEnv(SBDConf.EMPTY_CONF, false, ""),
            sbar.getAbsolutePath(), "", port, false, new NetServer.StateChangeListener() {
                @Override
                public void socketIsSetUp(NetServer acceptor) {
                    up.countDown();
                }

                @Override
                public void serverIsClosed(NetServer acceptor) {
                }
            }, null, false);
        Thread sbd = new Thread(() -> {
            try {
                server.runServer();
            } catch (StreamBaseException e) {
                e.printStackTrace();
            }
        }, "sbd");
        sbd.start();
        assertTrue(up.await(60, TimeUnit.SECONDS), "sbd did not listen");
        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            client.subscribe("Out");
            client.enqueueCSV("In", "A,50", "B,110");
            StreamBaseClient.DequeueResult r = client.dequeue(20000);
            assertNotNull(r);
            assertEquals("B,110,220", r.getTuples().get(0).toString());
            client.shutdown();
        } finally {
            client.close();
            sbd.join(30000);
        }
    }
}
