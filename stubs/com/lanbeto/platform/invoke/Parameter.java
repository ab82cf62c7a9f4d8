// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.invoke;

import com.lanbeto.platform.StandIn;
import com.lanbeto.platform.annotation.Managed;

import java.io.Serializable;

/** Data handed to a {@link Target} by {@link Dispatcher#dispatch}. */
@Managed
public class Parameter implements Serializable {
    private static final long serialVersionUID = 1L;

    public Parameter() {
        StandIn.register(this);
    }
}
