/*
 * Records output schemas by port index during typechecking. Setting a port beyond the current size
 * pads the gap with nulls. Reading any port beyond the size returns null instead of throwing.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;

import java.util.ArrayList;
import java.util.List;

/**
 * The output schemas a typechecker has decided so far, by port; a port set later than another
 * leaves the ports before it null until they are set.
 */
public class OutputSchemaContainer {

    private final List<Schema> schemas = new ArrayList<Schema>();

    /** The number of ports set so far (the highest set port + 1). */
    public int getOutputCount() {
        return schemas.size();
    }

    /**
     * A port that was never set, or that lies past the end, gives null. A negative port throws, as
     * List.get does.
     */
    public Schema getOutputSchema(int port) {
        return port < schemas.size() ? schemas.get(port) : null;
    }

    /** Sets the schema of port 0. */
    public void setOutputSchema(Schema schema) {
        setOutputSchema(0, schema);
    }

    public void setOutputSchema(int port, Schema schema) {
        // The list is padded up to the port. For example, setting port 2 on an empty container
        // gives [null, null, s], and getOutputCount is then 3.
        while (schemas.size() <= port)
            schemas.add(null);
        schemas.set(port, schema);
    }

    public Schema[] getOutputSchemas() {
        // The array is a new copy, so changing it leaves the container unchanged. Unset ports
        // appear in it as null.
        return schemas.toArray(new Schema[schemas.size()]);
    }

    public void clear() {
        schemas.clear();
    }
}
