// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.invoke;

import com.lanbeto.platform.StandIn;
import com.lanbeto.platform.annotation.Managed;

import java.io.Serializable;

/** A named target on an engine that {@link Dispatcher#dispatch} calls; creating it registers it. */
@Managed
public abstract class Target implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Target name. */
    protected final String name;
    /** Engine the target runs on. */
    protected final String engineName;

    protected Target(String name, String engineName) {
        this.name = name;
        this.engineName = engineName;
        StandIn.register(this);
        Dispatcher.add(this);
    }

    public String getName() {
        return name;
    }

    public String getEngineName() {
        return engineName;
    }

    /** Handles one dispatched request. */
    protected abstract Parameter doDispatch(Parameter parameter);

    Parameter call(Parameter parameter) {
        return doDispatch(parameter);
    }
}
