/*
 * Exposes a named schema as an application item whose expression value is a constructor function.
 * getExpr builds the function's text from the schema's fields on first use, parses it in the
 * item's context, the owner app's or a builtin one, and caches the result. When that fails it
 * falls back to a SchemaConstructor reference, which is also built once. Both caches are filled
 * under the item's lock. Two constructors reject a schema without a name; the context-only one
 * takes the name it is given.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/**
 * A named schema. Its name is usable in expressions as a constructor function building a tuple
 * of the schema ({@link ConstantNamedSchemaItem.SchemaConstructor}).
 */
public class NamedSchemaItem extends ConstantNamedSchemaItem {
    /**
     * Package-private, so other classes of this package read it directly.
     */
    final Schema schema;
    private final ExprContext context;
    /**
     * Created on the first getReference call and reused afterwards, so every caller shares one
     * reference whose source is this item.
     */
    private SchemaConstructor reference;

    /**
     * @throws StreamBaseException when the schema has no name
     */
    public NamedSchemaItem(App owner, Schema schema, LocatedItem loc) throws com.melnodor.sb.StreamBaseException {
        this(owner, schema, loc, null);
    }

    /** As above, with the given tuple handle (null for the item's own), as an imported copy keeps. */
    public NamedSchemaItem(App owner, Schema schema, LocatedItem loc, TupleHandle handle)
            throws com.melnodor.sb.StreamBaseException {
        // requireName runs before the superclass constructor, so a nameless schema fails before
        // any item state exists. A null loc gives Location.NOWHERE.
        super(owner, LocatedString.wrap(requireName(schema, loc), loc == null ? Location.NOWHERE : loc.getLocation()),
            "named schema", handle);
        this.schema = schema;
        // No context of its own, so constructorFunction parses in the owner app's context or a
        // builtin one.
        this.context = null;
    }

    private static String requireName(Schema schema, LocatedItem loc) throws com.melnodor.sb.StreamBaseException {
        // A null schema, a null name and an empty name all throw; loc may be null here.
        if (schema == null || schema.getName() == null || schema.getName().isEmpty()) {
            throw new com.melnodor.sb.StreamBaseException(loc, "Named schemas must have a name but got none");
        }
        return schema.getName();
    }

    /** A named schema outside any application, made for the expression context ctxt. */
    public NamedSchemaItem(Schema schema, LocatedString name, ExprContext ctxt) {
        // No owner app, and the given name is used as it stands, without being checked against the
        // schema's own name.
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

    /**
     * @return the value of the schema's name as a constant: the constructor function taking the
     *         schema's fields as arguments and returning a tuple of them, written as a function
     *         literal ("function(a int, b string) { tuple(a AS a, b AS b) }"); the reference
     *         itself when the schema cannot be written so (field names that are not identifiers,
     *         field types without a parameter syntax)
     */
    @Override
    public synchronized CExpr getExpr() {
        // constructor stays null when building fails, so each later call tries the build again
        // before falling back to the reference.
        if (constructor == null) {
            constructor = constructorFunction();
        }
        return constructor != null ? constructor : getReference();
    }

    private CExpr constructor;

    private CExpr constructorFunction() {
        // A null schema or one with no fields gets no function, and getExpr returns the reference
        // instead.
        if (schema == null || schema.getFieldCount() == 0) {
            return null;
        }
        StringBuilder params = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < schema.getFieldCount(); i++) {
            Schema.Field f = schema.getField(i);
            String name = f.getName();
            // A field named, for example, "my field" or "2x" fails the pattern, and the whole
            // function is given up.
            if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                return null;
            }
            if (i > 0) {
                params.append(", ");
                values.append(", ");
            }
            // For fields a int and b string, params becomes "a int, b string" and values "a AS a,
            // b AS b", with each type written as CUtil.toCType gives it.
            params.append(name).append(' ').append(CUtil.toCType(f));
            values.append(name).append(" AS ").append(name);
        }
        String text = "function(" + params + ") { tuple(" + values + ") }";
        try {
            // Tries the item's own context first, then the owner app's, then a context over the
            // static builtin typecheck environment.
            ExprContext ctxt = context != null ? context
                : getOwnerApp() != null ? getOwnerApp().newExprContext()
                : new ExprContext(TypecheckEnv.getStaticBuiltinTypecheckEnv());
            return ctxt.parse(LocatedString.wrap(text, getLocatedName().getLocation()));
        } catch (Exception | AssertionError e) {
            Msg.debug("No constructor function for schema {0} ({1}): {2}", schema.getName(), text, e);
            return null;
        }
    }

    @Override
    public synchronized TupleFieldRef getReference() {
        if (reference == null) {
            // Uses the superclass's handle, so an imported copy built with a given handle keeps it
            // in its reference.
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
