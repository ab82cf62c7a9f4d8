/*
 * Converts each name and value pair of the parameter list, in list order, into a module parameter
 * definition and installs the finished set on the application in a single call.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.ir.ModuleParameterDefIr;
import com.melnodor.sb.runtime.ModuleParameters;

/** CREATE PARAMETERS (name [DEFAULT value], ...): the module's parameter definitions. */
public class SSQLCreateParameters extends SSQLStatement {

    private final SSQLParameterList params;

    public SSQLCreateParameters(SSQLParameterList params) {
        this.params = params;
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        // A fresh set on every call, so an empty list installs an empty set.
        ModuleParameters defs = new ModuleParameters();
        for (SSQLParameterPair p : params.getPairs()) {
            defs.addParam(new ModuleParameterDefIr(p.getName(), p.getValue()));
        }
        app.setParameterDefinitions(defs);
    }
}
