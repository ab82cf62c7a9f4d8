/*
 * Adds a materialized window from its definition, passing whether it was declared OUTPUT;
 * makeOutputTable has to be called before modifyApp for that flag to reach the application.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;

/** CREATE [OUTPUT] MATERIALIZED WINDOW name AS source[window]. */
public class SSQLCreateMaterializedWindow extends SSQLStatement {

    private final SSQLMaterializedWindowDefinition def;
    /**
     * False until makeOutputTable is called; read only in modifyApp.
     */
    private boolean isOutput;

    public SSQLCreateMaterializedWindow(SSQLApplication app, SSQLMaterializedWindowDefinition def) {
        this.def = def;
        setLocation(def);
    }

    public String getName() {
        return def.getName();
    }

    /** CREATE OUTPUT MATERIALIZED WINDOW: the window is shared with the module's users. */
    public void makeOutputTable() {
        isOutput = true;
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        app.addMaterializedWindow(def, isOutput);
    }
}
