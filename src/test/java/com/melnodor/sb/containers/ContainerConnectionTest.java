/*
 * Starts an in-process server on a free port with the example application and adds a second
 * container through the admin client. It then checks that tuples sent into the first container
 * come out of the second one's output stream. The finally block shuts the server down and waits
 * for its thread, so a failing check does not leave the server running.
 */
package com.melnodor.sb.containers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.sb.sbd.InProcessSbd;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.StreamBaseAdminClient;
import com.melnodor.sb.client.StreamBaseClient;
import com.melnodor.sb.client.StreamBaseURI;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.SBDConf;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The example app runs in container "default"; ADD_CONTAINER adds container "b" whose input stream
 * In2 is fed by default.Out through the mapping b.In2=default.Out. Tuples enqueued on default.In
 * come out of b's Out2 with b's field added.
 */
class ContainerConnectionTest {

    /**
     * B's Map keeps all input fields and adds qty3 = qty2 + 1. In2's schema has to match the
     * tuples default.Out delivers.
     */
    private static final String B_APP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<application version=\"11.0.0\">\n"
        + "  <stream name=\"In2\"><schema><field name=\"symbol\" type=\"string\"/><field name=\"qty\" type=\"int\"/>"
        + "<field name=\"qty2\" type=\"int\"/></schema></stream>\n"
        + "  <box name=\"Plus\" type=\"map\"><input port=\"1\" stream=\"In2\"/><output port=\"1\" stream=\"Out2\"/>\n"
        + "    <target-list><item name=\"input\" selection=\"all\"/>"
        + "<expressions><include field=\"qty3\">qty2 + 1</include></expressions></target-list></box>\n"
        + "  <output-stream name=\"Out2\"/>\n"
        + "</application>\n";

    @Test
    void outputOfOneContainerFeedsAnother() throws Exception {
        int port = Util.freePort();
        Thread sbd = InProcessSbd.start(SBDConf.EMPTY_CONF, new File("examples/mapfilter.sbapp").getAbsolutePath(), port);

        StreamBaseAdminClient client = new StreamBaseAdminClient(new StreamBaseURI("localhost", port));
        try {
            // The command's arguments are the container name, the application bytes and the stream
            // mapping, in that order.
            client.invoke(XmlRpcCommands.ADD_CONTAINER.getDescription(), "b",
                B_APP.getBytes(StandardCharsets.UTF_8), "b.In2=default.Out");
            // The client subscribes before enqueuing, so tuples reaching b.Out2 are not missed.
            client.subscribe("b.Out2");
            for (int q : new int[] { 50, 150 }) {
                // Each tuple is built from the schema the server reports for default.In.
                Tuple t = client.getStreamProperties("default.In").getSchema().createTuple();
                t.setString("symbol", "S" + q);
                t.setInt("qty", q);
                client.enqueue("default.In", t);
            }
            // Waits with a timeout of 20000. A null result means nothing arrived.
            StreamBaseClient.DequeueResult r = client.dequeue(20000);
            assertTrue(r != null, "nothing came out of b.Out2");
            assertEquals("b.Out2", r.getStreamName());
            Tuple t = r.getTuples().get(0);
            assertEquals("S150", t.getString("symbol"));
            // For qty 150, qty3 = 301 means default.Out delivered qty2 = 300, and b's Map added 1
            // to it.
            assertEquals(301, t.getInt("qty3"));
            // The qty 50 tuple must never reach b.Out2, so a short second dequeue has to return
            // null.
            assertEquals(null, client.dequeue(500), "the filtered tuple went through");
        } finally {
            client.shutdown();
            client.close();
            // The join has a timeout, so the test cannot hang if the server thread does not end.
            sbd.join(30000);
        }
    }
}
