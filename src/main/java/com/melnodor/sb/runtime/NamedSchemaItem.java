package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/**
 * A named schema. Its name is usable in expressions as a constructor function building a tuple
 * of the schema ({@link ConstantNamedSchemaItem.SchemaConstructor}).
 */
public class NamedSchemaItem extends ConstantNamedSchemaItem {
    final Schema schema;
    private final ExprContext context;
    private SchemaConstructor reference;

    /**
     * @throws StreamBaseException when the schema has no name
     */
    public NamedSchemaItem(App owner, Schema schema, LocatedItem loc) throws com.melnodor.sb.StreamBaseException {
        super(owner, LocatedString.wrap(requireName(schema, loc), loc == null ? Location.NOWHERE : loc.getLocation()),
            "named schema", null);
        this.schema = schema;
        this.context = null;
    }

    /** A named schema outside any application, made for the expression context ctxt. */
    private static String requireName(Schema schema, LocatedItem loc) throws com.melnodor.sb.StreamBaseException {
        if (schema == null || schema.getName() == null || schema.getName().isEmpty()) {
            throw new com.melnodor.sb.StreamBaseException(loc, "Named schemas must have a name but got none");
        }
        return schema.getName();
    }

    public NamedSchemaItem(Schema schema, LocatedString name, ExprContext ctxt) {
        super(null, name, "named schema", null);
        this.schema = schema;
        this.context = ctxt;
    }

    public Schema getSchema() {
        return schema;
    }

    /** @return the expression context the item was made for, or null */
    public ExprContext getContext() {
        return context;
    }

    @Override
    public CExpr getExpr() {
        return getReference();
    }

    @Override
    public synchronized TupleFieldRef getReference() {
        if (reference == null) {
            reference = new SchemaConstructor(getLocatedName().getLocation(), handle, schema);
            reference.setSource(this);
        }
        return reference;
    }

    public String describeType() {
        return "named schema";
    }

    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitNamedSchema(this, visitContext);
    }
}
