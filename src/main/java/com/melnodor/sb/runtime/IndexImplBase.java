/*
 * Supplies the behaviour shared by table indexes whose subclasses supply the key schema: identity
 * by number, type and key fields, the sort order a BTREE index gives, and matching a possibly
 * qualified field name against a key field. Index number 0 marks the primary index. Hooks for
 * hidden fields, code generation and aggregate field references are no-ops or plain delegations
 * here, so an index built from plain fields needs no extra work; subclasses that store expressions
 * in hidden fields override them.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;

import java.util.Arrays;
import java.util.List;

public abstract class IndexImplBase implements TableIndex {
    protected final int number;
    protected final IndexType type;
    protected final boolean visible;
    protected final LocatedItem loc;

    public IndexImplBase(int number, IndexType type, LocatedItem loc, boolean visible) {
        this.number = number;
        this.type = type;
        this.loc = loc;
        this.visible = visible;
    }
    
    @Override
    public IndexType getType() {
        return type;
    }

    @Override
    public int getNumber() {
        return number;
    }

    @Override
    public boolean isPrimary() {
        // Number 0 is reserved for the primary index.
        return getNumber() == 0;
    }

    @Override
    public OrderDefinition getOrder() {
        // Only a BTREE index yields an ordering: ascending over every key field, tagged with the
        // metadata qualifier when this is a metadata index; any other type gives
        // OrderDefinition.NONE.
        if (getType() == IndexType.BTREE) {
            return new OrderDefinition(getKeySchema(), Direction.ASCENDING, isMetaDataIndex() ? "metadata" : ""); //$NON-NLS-1$
        } else {
            return OrderDefinition.NONE;
        }
    }

    @Override
    public OrderDefinition transformOrder(OrderDefinition order) throws ExprException {
        // Key fields here are plain table fields, so an order needs no renaming.
        return order;
    }

    @Override
    public Schema getGenKeySchema() {
        return getKeySchema();
    }


    @Override
    public String toString() {
        String type = getType().toString();
        Schema keySchema = getKeySchema();
        int keySchemaFieldCount = keySchema.getFieldCount();
        String[] fields = new String[keySchemaFieldCount];
        for (int i = 0; i < keySchemaFieldCount; i++) {
            fields[i] = keySchema.getField(i).getName();
        }
        // For a key of fields a and b the result reads Index(<type> a,b).
        return "Index(" + type + " " + Util.join(",", Arrays.asList(fields)) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public Location getLocation() {
        return loc.getLocation();
    }


    @Override
    public boolean equals(Object other) {
      if (!(other instanceof TableIndex)) {
        return false;
      }
      TableIndex o = (TableIndex) other;
      // Two indexes are equal when sameAs holds and their numbers match, so the same fields under
      // another number are a different index.
      return sameAs(o) && (number == o.getNumber());
    }

    @Override
    public int hashCode() {
        // Mixes key schema, number and type ordinal, the same three things equals compares.
        return getKeySchema().hashCode() + 17 * number + 19 * type.ordinal();
    }

    /**
     * Final so every subclass compares by type and key field set only, ignoring number and
     * visibility.
     */
    @Override
    public final boolean sameAs(TableIndex other) {
        if (this == other) {
            return true;
        }
        if (getType() != other.getType()) {
            return false;
        }
        if (!getKeySchema().sameFieldsAs(other.getKeySchema())) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isMetaDataIndex() {
      return false;
    }

    @Override
  public Schema.Field findMatchingIndexField(LocatedString locKey)
      throws ExprException {
    // Tries each key position in turn and returns the first match, or null when none matches; the
    // call is virtual, so a subclass override of the two-argument form applies on every step.
    for (int i = 0; i < getKeySchema().getFieldCount(); i++) {
      Schema.Field field = findMatchingIndexField(locKey, i);
      if (field != null)
        return field;
    }
    return null;
  }

    @Override
    public Schema.Field findMatchingIndexField(LocatedString locKey, int schemaFieldIndex) throws ExprException {
      Schema keySchema = getKeySchema();
      // A position beyond the key schema is reported as an error rather than as no match.
      if (keySchema.getFieldCount() <= schemaFieldIndex) {
        throw new ExprException(locKey, "Index-field with name "
            + locKey.getString() + " does not exist");
      }

      Path p = new Path(Loc.unwrap(locKey));
      Schema.Field field = getKeySchema().getField(schemaFieldIndex);
        // A key qualified with metadata can only match a metadata index; any other qualifier is
        // accepted and only the last path component is compared.
        boolean matches = qualifierMatchesIndex(p);
        if (matches) {
            String fieldName = field.getName();
            // Strips the #"..." quoting, so a field named #"my field" matches the key my field.
            if (fieldName.startsWith("#\"") && fieldName.endsWith("\"")) {
                fieldName = fieldName.substring(2, fieldName.length() - 1);
            }
            // Example: key metadata.ts against a non-metadata index gives null; key t.ts against a
            // field named ts gives that field.
            matches = fieldName.equals(p.getLastComponent());
        }
        return matches ? field : null;
    }


    private boolean qualifierMatchesIndex(Path p) {
        if (p.getFirstComponent().equals("metadata")) { //$NON-NLS-1$
            return isMetaDataIndex();
        }
        else
            return true;
    }

    /**
     * The default implementation does nothing.  See IndexImplWithExprs for the specialized implementation.
     */
    @Override
    public void addHiddenFields(List<Schema.Field> hiddenFields) {
        // Do nothing
    }

    /**
     * Plain-field indexes have no hidden fields to fill.
     */
    @Override
    public void genFillHiddenFields(MethodDecl m, DataClassGen dbc,
            Schema hiddenSchema, GenerationContext genCtxt, TupleItem ti) {
        // nothing
    }

    @Override
    public TupleFieldRef getInnerFieldReference(final AggregateExpr expr,
            TupleHandle predHandle) throws ExprException {
        // Without hidden fields, the aggregate keeps its own inner field reference.
        return expr.getInnerFieldReference();
    }

    @Override
  public String getOriginalField(int keySchemaFieldIndex) {
        // Here the key field name is also the text the index was declared with.
        return getKeySchema().getField(keySchemaFieldIndex).getName();
    }

    @Override
    public Expr createIndexFieldArray() {
        // Generated code receives a null literal instead of a list of declared field names.
        return CG.Null;
    }

}
