/*
 * Turns an already created stream into a declared input stream. modifyApp gives it the declared
 * name, marks it explicit and not internally generated, and sets its schema and scope; the
 * declared schema is also reported as the output schema.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;

/**
 * Encapsulates information about an SSQL input stream definition.
 *
 * 
 */
public class SSQLCreateInputStream extends SSQLExpression {

    private final LocatedString name;
    private final Schema schema;
    private final com.melnodor.sb.runtime.Module.Scope scope;

    public SSQLCreateInputStream(LocatedString name, Schema schema, com.melnodor.sb.runtime.Module.Scope scope) {
        this.name = name;
        this.schema = schema;
        this.scope = scope;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream stream) throws StreamBaseException{
        app.renameStream(stream, Loc.unwrap(this.name));
        stream.setExplicitInputStream(true);
        stream.setSchema(this.schema);
        stream.setInternallyGenerated(false);
        stream.setScope(scope);
        // The stream must already carry a location from where it was created; this is checked only
        // when assertions are enabled.
        assert stream.getLocation() != null : "Stream " + stream.getName() + " lacks a location";
    }

    @Override public Schema getOutputSchema() {
        return this.schema;
    }

}
