/*
 * Sends one UDP query per round and merges the answers with services published in this process,
 * keyed by service name. Local results from ServiceRegistry.find come first and win over network
 * answers of the same name, so each service is listed once. Answers are collected until the
 * timeout, measured from the end of sending. When nothing is found the result is an empty
 * Optional, not an empty list.
 */
package com.tibco.ep.dtm.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Finds services over IPv4 with the discovery protocol (see {@link ServiceRegistry}): the query is
 * sent to the discovery port of the given hosts (broadcast when none are given) and answers are
 * collected until the timeout. Services published in this process are found directly.
 */
public class IPv4Lookup extends Lookup
{
    private final int m_port;
    private final List<String> m_hosts;

    /**
     * @param timeoutMilliseconds how long to collect answers
     * @param port discovery port (default: the configured discovery port)
     * @param hosts hosts to ask (default: broadcast)
     */
    public IPv4Lookup(Optional<Long> timeoutMilliseconds, Optional<Integer> port, Optional<List<String>> hosts)
    {
        super(timeoutMilliseconds);
        // Absent values fall back to the configured discovery port and to an empty host list,
        // which means broadcast.
        m_port = port.orElse(ServiceRegistry.discoveryPort());
        m_hosts = hosts.orElse(List.of());
    }

    public IPv4Lookup(Optional<Long> timeoutMilliseconds)
    {
        this(timeoutMilliseconds, Optional.empty(), Optional.empty());
    }

    @Override
    public Optional<List<IService>> discoverServices(Optional<Map<String, String>> filters) throws DiscoveryException
    {
        Map<String, String> f = filters.orElse(Map.of());
        Map<String, IService> found = new LinkedHashMap<>();
        for (IService s : ServiceRegistry.find(f))
        {
            found.put(s.getName(), s);
        }
        byte[] query = ServiceRegistry.encodeQuery(f).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket())
        {
            socket.setBroadcast(true);
            List<String> hosts = new ArrayList<>(m_hosts);
            // Empty host names are dropped, and a list made only of empty names falls back to
            // broadcast.
            hosts.removeIf(String::isEmpty);
            if (hosts.isEmpty())
            {
                hosts.add("255.255.255.255");
            }
            for (String host : hosts)
            {
                try
                {
                    // A failed send to one host is skipped, including an unknown host name,
                    // because getByName throws UnknownHostException, which is an IOException.
                    socket.send(new DatagramPacket(query, query.length, InetAddress.getByName(host), m_port));
                }
                catch (IOException e)
                {
                    // an unreachable host does not stop the others
                }
            }
            long deadline = System.currentTimeMillis() + getTimeoutMilliseconds();
            // 65507 bytes is the largest UDP payload over IPv4, so no answer is cut short.
            byte[] buffer = new byte[65507];
            for (long left = getTimeoutMilliseconds(); left > 0; left = deadline - System.currentTimeMillis())
            {
                // The timeout is at least 1 ms, because a socket timeout of 0 would block without
                // limit; for example, 3000 ms left sets a 3000 ms wait.
                socket.setSoTimeout((int) Math.max(1, left));
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try
                {
                    socket.receive(packet);
                }
                catch (SocketTimeoutException e)
                {
                    // The first wait that times out ends the collecting, and answers that arrive
                    // later are not read.
                    break;
                }
                List<IService> services =
                    ServiceRegistry.parseAnswer(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
                if (services != null)
                {
                    for (IService s : services)
                    {
                        // putIfAbsent keeps the first answer for each name, including the local
                        // services found above.
                        found.putIfAbsent(s.getName(), s);
                    }
                }
            }
        }
        catch (IOException e)
        {
            // Failures of the socket itself, such as opening or configuring it, become a
            // DiscoveryException; per-host send errors never reach here.
            throw new DiscoveryException("discovery lookup failed: " + e.getMessage(), e);
        }
        return found.isEmpty() ? Optional.empty() : Optional.of(new ArrayList<>(found.values()));
    }
}
