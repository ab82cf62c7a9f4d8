/*
 * Provides the shared base for items that expressions name through a field of their own tuple
 * handle, namely constants and named schemas. Subclasses supply the value expression and the
 * reference. SchemaConstructor is the reference a named schema uses, typed as a function from the
 * schema to its tuple type. Resolving either kind of reference reports the use to an
 * ExprUsageCollector.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.type.CFunctionType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/**
 * The common base of constants and named schemas: both are names that expressions can use, held
 * as a field (named like the item) of a tuple with the item's own tuple handle. The generated
 * constants class fills that field; {@link #getReference()} is the expression naming it.
 */
public abstract class ConstantNamedSchemaItem extends PortableItem {
    /**
     * Each item has its own handle, either given or made in the constructor, and it never changes.
     */
    final TupleHandle handle;

    /**
     * The reference to a named schema: a function-valued field whose call builds a tuple of the
     * schema. The expression context prefers any other variable of the same name over it.
     */
    public static class SchemaConstructor extends TupleFieldRef {
        private final Schema schema;

        public SchemaConstructor(Location loc, TupleHandle handle, Schema schema) {
            // The field is named after the schema, and its type is a function built from the
            // schema and the schema's tuple type.
            super(loc, new CFunctionType(schema, CTupleType.forSchema(schema)), handle, schema.getName());
            this.schema = schema;
        }

        public Schema getSchema() {
            return schema;
        }

        /** Resolving the constructor records the use of the schema (type SCHEMA). */
        @Override
        public void markUsed(ExprUsageCollector collector) {
            super.markUsed(collector);
            if (collector != null) {
                // A null collector skips recording, just as for constants.
                collector.recordUse(ExprUsageCollector.Type.SCHEMA, schema);
            }
        }
    }

    protected ConstantNamedSchemaItem(App owner, LocatedString name, String description, TupleHandle handle) {
        super(owner, name, description);
        // Without a given handle, one is named "Constant_" plus the item's name, so an item named
        // rate gets "Constant_rate".
        this.handle = handle != null ? handle : new TupleHandle("Constant_" + name.getString());
    }

    public TupleHandle getTupleHandle() {
        return handle;
    }

    /** @return the expression whose value the item stands for */
    public abstract CExpr getExpr();

    /** @return the expression referring to this item from other expressions */
    public abstract TupleFieldRef getReference();
}
