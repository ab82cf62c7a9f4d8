/*
 * Models a tuple built field by field from child expressions, each coerced to its schema field's
 * type at construction. Code generation calculates each child, then exposes a value whose
 * components are the children's components laid end to end, with a constant non-null flag. Runtime
 * evaluation fills a new tuple of the schema. A named tuple renders as its name. Rewriting a tuple
 * made only of one handle's field references returns the replacement whole.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A tuple built from one expression per field of its schema (a stream's current tuple, the
 * result of tuple(...)). Each child is coerced to its field's type.
 */
public class CTupleExpr extends CExpr {

    /**
     * name is null for unnamed tuples; when set, it is the whole text form.
     */
    private final LocatedString name;
    private final Schema schema;

    public CTupleExpr(Location loc, LocatedString name, Schema schema, AggregateExpr[] exprs) {
        super(loc, CTupleType.forSchema(schema), coerceToFields(schema, Arrays.asList(exprs)));
        this.name = name;
        this.schema = schema;
    }

    public CTupleExpr(Location loc, LocatedString name, Schema schema, List<? extends AggregateExpr> exprs) {
        super(loc, CTupleType.forSchema(schema), coerceToFields(schema, exprs));
        this.name = name;
        this.schema = schema;
    }

    public CTupleExpr(Location loc, Schema schema, List<? extends AggregateExpr> exprs) {
        this(loc, null, schema, exprs);
    }

    /** A tuple of a schema whose field names are made valid identifiers first when sanitizeFieldNames. */
    public CTupleExpr(Location loc, Schema schema, List<? extends AggregateExpr> exprs, boolean sanitizeFieldNames) {
        super(loc, CTupleType.forSchema(schema, sanitizeFieldNames), coerceToFields(schema, exprs));
        this.name = null;
        // Read from the type rather than the argument, so the schema kept here has the sanitized
        // field names the type was built with.
        this.schema = ((CTupleType) getType()).getSchema();
    }

    public CTupleExpr(Location loc, Schema schema, AggregateExpr[] exprs) {
        this(loc, null, schema, exprs);
    }

    private static AggregateExpr[] coerceToFields(Schema schema, List<? extends AggregateExpr> exprs) {
        AggregateExpr[] ret = new AggregateExpr[exprs.size()];
        for (int i = 0; i < ret.length; i++) {
            // Child i is matched to field i by position, so the schema needs at least as many
            // fields as there are children.
            CType fieldType = CUtil.toCType(schema.getField(i));
            AggregateExpr e = exprs.get(i);
            // Children that already have the field type are kept as is, so rebuilding from coerced
            // children adds no second coercion.
            ret[i] = e.getType().equals(fieldType) ? e : Coercer.coerce(e, fieldType);
        }
        return ret;
    }

    public Schema getSchema() {
        return schema;
    }

    @Override
    public LocatedString getName() {
        return name;
    }

    /** The field expressions, in schema order. */
    public List<AggregateExpr> getSubExprs() {
        return getChildren();
    }

    /** A tuple of the schema with every field null. */
    public static CValue tupleOfNulls(Location loc, Schema schema, GenerationContext genCtxt) {
        List<AggregateExpr> nulls = new ArrayList<AggregateExpr>();
        for (Schema.Field f : schema.getFields())
            nulls.add(CUtil.toCType(f).createNullValue());
        return new CTupleExpr(loc, schema, nulls).calculate(genCtxt);
    }

    public boolean hasVariable(String fieldName) {
        return schema.hasField(fieldName);
    }

    public List<String> getVariableNames() {
        List<String> ret = new ArrayList<String>();
        for (Schema.Field f : schema.getFields())
            ret.add(f.getName());
        return ret;
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        final CValue[] values = new CValue[getChildCount()];
        for (int i = 0; i < values.length; i++)
            values[i] = getChild(i).calculate(genCtxt).normalize(genCtxt);
        return new CValue(getLocation(), getType()) {
            @Override
            public Expr componentRef(int ref) {
                if (ref == CTupleType.NULL_REF)
                    return CG.BOOL_FALSE;
                // Field components are numbered from 1. With children of 2 and 1 classes, ref 3
                // gives r = 2, passes the first child (r becomes 0) and returns the second child's
                // component 0.
                int r = ref - 1;
                for (CValue v : values) {
                    int n = v.getType().getClassCount();
                    if (r < n)
                        return v.componentRef(r);
                    r -= n;
                }
                throw new IndexOutOfBoundsException("component " + ref + " of " + getType());
            }

            @Override
            protected String getStringRepImpl() {
                return CTupleExpr.this.getStringRep();
            }
        };
    }

    @Override
    protected Object calculateCurrentValue(RuntimeEnv env) throws ExprException, EvalException {
        try {
            com.melnodor.sb.Tuple t = schema.createTuple();
            for (int i = 0; i < getChildCount(); i++) {
                Object v = getChild(i).getCurrentValue(env);
                // A null child value sets the field null explicitly instead of passing null to
                // setField.
                if (v == null)
                    t.setNull(schema.getField(i));
                else
                    t.setField(schema.getField(i), v);
            }
            return t;
        } catch (com.melnodor.sb.TupleException e) {
            // Tuple errors are rethrown as evaluation errors carrying this expression's location.
            throw new EvalException(getLocation(), e.getMessage(), e);
        }
    }

    @Override
    public boolean isPurelyFunctional() {
        for (AggregateExpr c : getChildrenArray()) {
            if (!c.isPurelyFunctional())
                return false;
        }
        return true;
    }

    @Override
    protected String getStringRepImpl() {
        if (name != null)
            return ExprUtil.handleExoticIdentifier(name.getString());
        StringBuilder sb = new StringBuilder("tuple(");
        for (int i = 0; i < getChildCount(); i++) {
            if (i > 0)
                sb.append(", ");
            // For example, children a and b + 1 for fields x and y render as tuple(a AS x, b + 1
            // AS y).
            sb.append(getChild(i).getStringRep()).append(" AS ").append(schema.getField(i).getName());
        }
        return sb.append(')').toString();
    }

    /**
     * A tuple whose fields all read the replaced handle is the replacement itself, so it is null
     * where that is (a gather's input whose tuple never came).
     */
    @Override
    public AggregateExpr rewrite(TupleHandle origTupleHandle, AggregateExpr newExpr) {
        for (AggregateExpr c : getChildrenArray()) {
            // Handles are compared by identity. A single child that is not a reference to this
            // same handle sends the whole tuple through the normal rewrite.
            if (!(c instanceof TupleFieldRef) || ((TupleFieldRef) c).getTupleHandle() != origTupleHandle)
                return super.rewrite(origTupleHandle, newExpr);
        }
        // An empty tuple, for which the loop above checks nothing, also takes the normal rewrite.
        return getChildCount() == 0 ? super.rewrite(origTupleHandle, newExpr) : newExpr;
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        // Keeps name and schema, and the constructor coerces the new children to the field types
        // again.
        return new CTupleExpr(getLocation(), name, schema, children);
    }
}
