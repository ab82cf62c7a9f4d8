/*
 * Checks that the discovery responder still answers a valid query after it receives a malformed
 * one. The test binds a probe socket to get a free UDP port and points the discovery port property
 * at it. It then publishes one service and sends a malformed query followed by an encoded query
 * for that service. Only one datagram is read, so the first answer must list that service and
 * nothing else.
 */
package com.tibco.ep.dtm.discovery;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * The discovery responder answers the queries sent to the discovery port.
 */
class ServiceRegistryTest
{
    @Test
    void responderAnswersAfterAMalformedQuery() throws Exception
    {
        int port;
        try (DatagramSocket probe = new DatagramSocket(0))
        {
            port = probe.getLocalPort();
        }
        // The port is set before the service is published, so the responder the client talks to
        // listens on the probed port.
        System.setProperty("com.tibco.ep.dtm.discovery.port", Integer.toString(port));
        new Publish().add("registry-test", "registry-test-type", Optional.empty(), Optional.empty());
        try (DatagramSocket client = new DatagramSocket())
        {
            client.setSoTimeout(5000);
            InetAddress host = InetAddress.getLoopbackAddress();
            // If the responder stopped on this query, the valid query after it would get no answer
            // and receive would time out after the 5000 ms set above.
            byte[] malformed = (ServiceRegistry.QUERY + "\nname=%zz\n").getBytes(UTF_8);
            client.send(new DatagramPacket(malformed, malformed.length, host, port));
            byte[] query = ServiceRegistry.encodeQuery(Map.of("name", "registry-test")).getBytes(UTF_8);
            client.send(new DatagramPacket(query, query.length, host, port));
            // 65507 is the largest UDP payload over IPv4: 65535, minus the 8-byte UDP header and
            // the 20-byte IP header.
            DatagramPacket answer = new DatagramPacket(new byte[65507], 65507);
            client.receive(answer);
            List<IService> services =
                ServiceRegistry.parseAnswer(new String(answer.getData(), 0, answer.getLength(), UTF_8));
            assertEquals(List.of("registry-test"), services.stream().map(IService::getName).toList());
        }
    }
}
