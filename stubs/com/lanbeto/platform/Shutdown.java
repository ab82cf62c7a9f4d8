// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform;

import java.util.ArrayList;
import java.util.List;

/** Objects the node deletes when the engine stops ({@link #deleteAll()}, called by the node's stop). */
public final class Shutdown {
    private static final List<Object> OBJECTS = new ArrayList<>();

    private Shutdown() {
    }

    public static synchronized void deleteOnExit(Object o) {
        StandIn.touch(o);
        OBJECTS.add(o);
    }

    /** Deletes, newest first, the objects given to {@link #deleteOnExit(Object)}. */
    public static void deleteAll() {
        final List<Object> todo;
        synchronized (Shutdown.class) {
            todo = new ArrayList<>(OBJECTS);
            OBJECTS.clear();
        }
        new Transaction("delete on exit") {
            @Override
            protected void run() {
                for (int i = todo.size() - 1; i >= 0; i--) {
                    ManagedObject.delete(todo.get(i));
                }
            }
        }.execute();
    }
}
