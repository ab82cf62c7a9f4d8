/*
 * Adds a stream of kind "error" under the given name and registers it with the application as
 * either the error input or the error output stream, marking it explicit on the matching side.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocUtil;

/**
 * CREATE ERROR INPUT STREAM name (the stream for errors of unconnected input ports) or CREATE
 * ERROR OUTPUT STREAM name (the stream all error ports write to).
 */
public class SSQLCreateErrorStream extends SSQLStatement {

    private final AST name;
    private final boolean input;

    public SSQLCreateErrorStream(AST name, boolean input) {
        this.name = name;
        this.input = input;
        // Locates the statement at the name token, which is also where modifyApp takes the new
        // stream's location from.
        setLocationFrom(name);
    }

    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        Stream stream = app.addStream(LocUtil.wrap(name), "error");
        stream.setLocation(getLocation());
        if (input) {
            stream.setExplicitInputStream(true);
            app.setErrorInputStream(stream);
        } else {
            stream.setExplicitOutputStream(true);
            app.setErrorOutputStream(stream);
        }
    }
}
