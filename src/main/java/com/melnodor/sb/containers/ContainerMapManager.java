/*
 * Keeps the name-to-container map as an unmodifiable snapshot in a volatile field. Readers take
 * the current snapshot without locking, while add, remove and clear build a new map under this
 * object's lock and publish it in a single write. Each snapshot is a LinkedHashMap copy, so
 * iteration follows the order in which containers were added.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.runtime.NoSuchComponentException;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.util.Util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The containers of a ContainerManager by name. Readers get an unmodifiable snapshot (get) and
 * need no lock; changes copy the map under this object's lock.
 */
class ContainerMapManager {
    /**
     * Volatile, so a snapshot published by a synchronized writer is seen by readers that never
     * take the lock.
     */
    private volatile Map<String, Container> containers = Collections.emptyMap();

    /** @return the current name to container map; it does not change */
    Map<String, Container> get() {
        return containers;
    }

    synchronized void addContainerToMap(Container container) {
        // Adding a name that is already present replaces its container but keeps that name's
        // original position in the order.
        Map<String, Container> m = new LinkedHashMap<String, Container>(containers);
        m.put(container.getName(), container);
        containers = Collections.unmodifiableMap(m);
    }

    synchronized void removeContainerFromMap(String name) {
        // Removing an unknown name publishes nothing, and the current snapshot stays as it is.
        if (containers.containsKey(name)) {
            Map<String, Container> m = new LinkedHashMap<String, Container>(containers);
            m.remove(name);
            containers = Collections.unmodifiableMap(m);
        }
    }

    synchronized void clear() {
        // Only drops the map's references; the containers themselves are not touched here.
        containers = Collections.emptyMap();
    }

    /**
     * @return the stream, in any started container, whose properties have this hash
     * @throws NoSuchComponentException if none has
     */
    StreamInfo getStreamInfoForHash(byte[] streamHash) throws NoSuchComponentException {
        // The loop walks one snapshot, so containers added or removed meanwhile do not affect it.
        // Containers not started are skipped, and the first match in insertion order wins.
        for (Container c : containers.values()) {
            MainModule m;
            try {
                m = c.getModule();
            } catch (ContainerNotStartedException e) {
                continue;
            }
            StreamInfo info = m.getMetaData().getStreamByHash(streamHash);
            if (info != null) {
                return info;
            }
        }
        throw new NoSuchComponentException("stream with hash " + Util.toHexString(streamHash));
    }
}
