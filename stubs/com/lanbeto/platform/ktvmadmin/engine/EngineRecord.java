// Stand-in for the node runtime: the in-process, single-node replacement of the native platform API.
package com.lanbeto.platform.ktvmadmin.engine;

import com.lanbeto.platform.annotation.Key;
import com.lanbeto.platform.annotation.KeyField;
import com.lanbeto.platform.annotation.Managed;

/** The node's record of an engine: name and the application fragment it runs. */
@Managed
@Key(name = "ByName", fields = {"name"}, unique = true)
public class EngineRecord {
    public final String name;
    public String fragmentType;
    public String eventFlowFragmentURI;

    public EngineRecord(@KeyField(fieldName = "name") String name) {
        this.name = name;
    }
}
