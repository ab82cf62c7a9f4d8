/*
 * Wraps an unnamed schema as an application item, so that visitors and item handling treat it like
 * a named item. The item is given the schema's own name if it has one, or else a made-up name
 * built from its identity hash.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/**
 * An anonymous (unnamed) schema declared in an application.
 */
public class SchemaItem extends ItemImpl {
    private final Schema schema;

    public SchemaItem(App owner, Schema schema, LocatedItem loc) {
        // A null loc is placed at Location.NOWHERE.
        super(owner, LocatedString.wrap(nameOf(schema), loc == null ? Location.NOWHERE : loc.getLocation()), "schema");
        this.schema = schema;
    }

    private static String nameOf(Schema schema) {
        // For example, an identity hash of 0x1a2b gives "schema_1a2b". Identity hash codes are not
        // guaranteed to be unique.
        return schema.getName() != null ? schema.getName() : "schema_" + Integer.toHexString(System.identityHashCode(schema));
    }

    public Schema getSchema() {
        return schema;
    }

    public String describeType() {
        return "schema";
    }

    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitUnnamedSchema(this, visitContext);
    }
}
