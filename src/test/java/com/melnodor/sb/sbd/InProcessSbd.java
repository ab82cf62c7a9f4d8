package com.melnodor.sb.sbd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.sbd.net.NetServer;

/** Starts sbd in the test's JVM, the way its command line does, for the tests that talk to it. */
public final class InProcessSbd {

    private InProcessSbd() {
    }

    /** @return the thread running sbd with conf on app, once it listens on port */
    public static Thread start(SBDConf conf, String app, int port) throws Exception {
        CountDownLatch up = new CountDownLatch(1);
        StreamBaseServer server = new StreamBaseServer(RuntimeEnv.createEnv(conf, false, ""),
            app, "", port, false, new NetServer.StateChangeListener() {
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
        return sbd;
    }
}
