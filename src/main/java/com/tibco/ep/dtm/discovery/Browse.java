/*
 * Polls a Lookup on a daemon thread and reports the differences between rounds to an
 * IBrowseMonitor. Each round keys services by name. New names are reported as added, names whose
 * watched property values differ from the last round as changed, and vanished names as removed.
 * The thread then waits out the rest of the lookup timeout.
 */
package com.tibco.ep.dtm.discovery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Watches the services that match filters: a background thread repeats the lookup and tells the
 * monitor of the services that appear, go away, or whose watched properties change.
 */
public class Browse
{
    private final Lookup m_lookup;
    private final IBrowseMonitor m_monitor;
    private Thread m_thread;
    /**
     * Volatile because the browse thread reads it while start and stop write it from other
     * threads; the loop sees a stop at its next check.
     */
    private volatile boolean m_running;

    public Browse(Lookup lookup, IBrowseMonitor monitor)
    {
        m_lookup = lookup;
        m_monitor = monitor;
    }

    /**
     * Starts watching.
     *
     * @param filters filters of the services to watch
     * @param watchedProperties properties whose changes are reported
     * @throws DiscoveryException if browsing already started
     */
    public synchronized void start(Optional<Map<String, String>> filters, Optional<List<String>> watchedProperties)
        throws DiscoveryException
    {
        if (m_running)
        {
            throw new DiscoveryException("browse already started");
        }
        // Set before the thread starts so the loop does not exit at once; stop clears it, after
        // which start may be called again.
        m_running = true;
        List<String> watched = watchedProperties.orElse(List.of());
        m_thread = new Thread(() -> run(filters, watched), "discovery-browse");
        m_thread.setDaemon(true);
        m_thread.start();
    }

    /**
     * Stops watching and waits for the watching thread to end.
     */
    public void stop()
    {
        Thread t;
        synchronized (this)
        {
            m_running = false;
            t = m_thread;
            m_thread = null;
        }
        // Skips the join when a monitor callback calls stop on the browse thread itself, which
        // would otherwise wait on its own end.
        if (t != null && t != Thread.currentThread())
        {
            t.interrupt();
            try
            {
                // Waits at most one lookup timeout plus 1000 ms; after that, stop returns even if
                // the thread is still running.
                t.join(m_lookup.getTimeoutMilliseconds() + 1000);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static Map<String, String> watchedValues(IService s, List<String> watched)
    {
        Map<String, String> values = new HashMap<>();
        for (String name : watched)
        {
            // Only present properties are put in, so a property that disappears shows up as a
            // missing key and counts as a change.
            s.getProperty(name).ifPresent(v -> values.put(name, v));
        }
        return values;
    }

    private void run(Optional<Map<String, String>> filters, List<String> watched)
    {
        Map<String, IService> known = new HashMap<>();
        while (m_running)
        {
            long start = System.currentTimeMillis();
            try
            {
                Map<String, IService> now = new HashMap<>();
                for (IService s : m_lookup.discoverServices(filters).orElse(List.of()))
                {
                    now.put(s.getName(), s);
                }
                for (IService s : now.values())
                {
                    IService before = known.get(s.getName());
                    if (before == null)
                    {
                        m_monitor.serviceAdded(s, watchedValues(s, watched));
                    }
                    else
                    {
                        Map<String, String> previous = watchedValues(before, watched);
                        Map<String, String> current = watchedValues(s, watched);
                        if (!previous.equals(current))
                        {
                            m_monitor.serviceChanged(s, current, previous);
                        }
                    }
                }
                for (IService s : known.values())
                {
                    if (!now.containsKey(s.getName()))
                    {
                        m_monitor.serviceRemoved(s);
                    }
                }
                // Replaced only after a full successful round; on DiscoveryException, known stays
                // as it was, so the next round compares against the last good result.
                known = now;
            }
            catch (DiscoveryException e)
            {
                m_monitor.error(e);
            }
            // Spaces round starts one timeout apart: with a 5000 ms timeout and a 1200 ms lookup
            // it sleeps 3800 ms, and a lookup taking over 5000 ms starts the next round at once.
            long left = m_lookup.getTimeoutMilliseconds() - (System.currentTimeMillis() - start);
            if (left > 0 && m_running)
            {
                try
                {
                    Thread.sleep(left);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
    }
}
