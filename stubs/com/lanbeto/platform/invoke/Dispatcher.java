// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.invoke;

import com.lanbeto.platform.ManagedObject;
import com.lanbeto.platform.ResourceUnavailableException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Calls the target of a name on an engine (all engines are in this process). */
public final class Dispatcher {
    private static final List<Target> TARGETS = new CopyOnWriteArrayList<>();

    private Dispatcher() {
    }

    static void add(Target t) {
        TARGETS.add(t);
    }

    /**
     * @return what the target returned
     * @throws ResourceUnavailableException when no live target of that name is on that engine
     */
    public static Parameter dispatch(String targetName, String engineName, Parameter parameter) {
        for (Target t : TARGETS) {
            if (ManagedObject.isEmpty(t)) {
                TARGETS.remove(t);
                continue;
            }
            if (t.name.equals(targetName) && (engineName == null || engineName.equals(t.engineName))) {
                return t.call(parameter);
            }
        }
        throw new ResourceUnavailableException("no target " + targetName + " on engine " + engineName);
    }
}
