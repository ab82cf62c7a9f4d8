/*
 * Starts a StreamBaseServer on its own thread in the test JVM and waits until its socket is up. It
 * also gives callers helpers that dequeue a client's output as tuple text. Callers stop sbd
 * through an admin client's shutdown and then join the returned thread.
 */
package com.melnodor.sb.sbd;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.sbd.net.NetServer;

/** Starts sbd in the test's JVM, the way its command line does, for the tests that talk to it. */
public final class InProcessSbd {

    private InProcessSbd() {
    }

    /** @return the thread running sbd with conf on app, once it listens on port */
    public static Thread start(SBDConf conf, String app, int port) throws Exception {
        // Counted down once by the listener when the server's socket is set up; start waits on it.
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
        // runServer blocks while sbd serves. A StreamBaseException is printed and ends the thread;
        // if that happens before listening, the wait below times out.
        Thread sbd = new Thread(() -> {
            try {
                server.runServer();
            } catch (StreamBaseException e) {
                e.printStackTrace();
            }
        }, "sbd");
        sbd.start();
        // Waits up to 60 s for the socket. Failing here stops the test before any client connects.
        assertTrue(up.await(60, TimeUnit.SECONDS), "sbd did not listen");
        return sbd;
    }

    /** @return the text of the tuples client dequeues, in order, once there are at least n */
    public static List<String> dequeue(StreamBaseClient client, int n) throws StreamBaseException {
        List<String> out = new ArrayList<String>();
        // Each dequeue waits up to 20 s and a null result fails. A result may hold several tuples,
        // so the list can end longer than n.
        while (out.size() < n) {
            StreamBaseClient.DequeueResult r = client.dequeue(20000);
            assertNotNull(r, "missing output; got " + out);
            for (Tuple t : r.getTuples()) {
                out.add(t.toString());
            }
        }
        return out;
    }

    /**
     * @return the text of the tuples client dequeues, by the name of their stream without its
     *         container, once each stream of counts has at least its count (a list for each)
     */
    public static Map<String, List<String>> dequeue(StreamBaseClient client, Map<String, Integer> counts)
            throws StreamBaseException {
        Map<String, List<String>> out = new LinkedHashMap<String, List<String>>();
        for (String stream : counts.keySet()) {
            out.put(stream, new ArrayList<String>());
        }
        // Loops until every stream in counts has its count. Streams not in counts are still
        // collected but never keep the loop going.
        while (counts.entrySet().stream().anyMatch(c -> out.get(c.getKey()).size() < c.getValue())) {
            StreamBaseClient.DequeueResult r = client.dequeue(20000);
            assertNotNull(r, "missing output; got " + out);
            // Keeps what follows the last dot, so default.Out becomes Out and callers key counts
            // by bare stream name.
            String name = r.getStreamName().substring(r.getStreamName().lastIndexOf('.') + 1);
            for (Tuple t : r.getTuples()) {
                out.computeIfAbsent(name, k -> new ArrayList<String>()).add(t.toString());
            }
        }
        return out;
    }
}
