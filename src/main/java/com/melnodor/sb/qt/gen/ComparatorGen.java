/*
 * Generates, into a given class, a Comparator over data class rows from an OrderDefinition.
 * makeComparator resolves each ordered element to a field index of the schema. It then writes a
 * compare method that casts both arguments to the row type, compares the fields in sequence and
 * returns at the first nonzero result. An order with no compared field gets the shared no-op
 * comparator instead.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.CG;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.control.If;
import com.melnodor.sb.codegen.cg.control.Return;
import com.melnodor.sb.codegen.cg.expr.Cast;
import com.melnodor.sb.codegen.cg.expr.Op;
import com.melnodor.sb.codegen.cg.expr.VarDecl;
import com.melnodor.sb.codegen.cg.structure.ClassDecl;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.qt.runtime.OrderDefinition.OrderElement;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.util.Msg;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Generates a Comparator over rows of a data class (the rows of a table with the given schema)
 * that orders them by an {@link OrderDefinition}: field by field in the order's sequence, each
 * ascending or descending (an EQUAL field compares ascending), the first difference deciding. The
 * comparator is the class given to the constructor: it is made to implement Comparator and gets
 * the compare method, so it must be a top-level class with a public no-argument constructor.
 */
public class ComparatorGen {
    /**
     * A single shared instance; it also implements Serializable.
     */
    private static final Comparator<Object> NOOP_COMPARATOR = new NoopComparator();

    /** Orders nothing: every two rows compare equal. */
    private static final class NoopComparator implements Comparator<Object>, Serializable {
        private static final long serialVersionUID = 1L;

        public int compare(Object a, Object b) {
            return 0;
        }
    }

    private final ClassDecl clazz;
    private final DataClassGen dataClass;
    private final Schema schema;

    public ComparatorGen(ClassDecl clazz, DataClassGen dataClass, Schema schema) {
        this.clazz = clazz;
        this.dataClass = dataClass;
        this.schema = schema;
    }

    /** @return a comparator that finds all rows equal (used when there is no order) */
    public static Comparator<?> getNoopComparator() {
        return NOOP_COMPARATOR;
    }

    /**
     * Adds the compare method for order to the class.
     *
     * @return the comparator's type, or null when the order compares no field (use
     *         {@link #getNoopComparator()})
     */
    public Type makeComparator(OrderDefinition order) {
        // Parallel lists: entry i of descending gives the direction of field i.
        List<Integer> fields = new ArrayList<Integer>();
        List<Boolean> descending = new ArrayList<Boolean>();
        if (order != null) {
            for (OrderElement elt : order.getElements()) {
                // NONE elements add nothing, so an order made only of NONE elements returns null
                // below.
                if (elt.getDirection() == Direction.NONE) {
                    continue;
                }
                fields.add(fieldIndex(elt));
                // Only DESCENDING reverses the result; any other direction compares ascending.
                descending.add(elt.getDirection() == Direction.DESCENDING);
            }
        }
        // Returns before the class is changed, so a null or empty order leaves the class without
        // Comparator and without compare.
        if (fields.isEmpty()) {
            return null;
        }
        clazz.addImplements(Comparator.class);
        VarDecl a = new VarDecl(Object.class, "a");
        VarDecl b = new VarDecl(Object.class, "b");
        MethodDecl compare = clazz.add(new MethodDecl("compare", Modifier.PUBLIC, Type.INT, a, b));
        GenerationContext ctxt = new GenerationContext(compare, clazz);
        Type rowType = dataClass.getType();
        // Both arguments are cast to the row type, so passing anything other than a row of this
        // data class fails at run time with a ClassCastException.
        VarDecl x = ctxt.add(new VarDecl(rowType, "x", new Cast(rowType, a)));
        VarDecl y = ctxt.add(new VarDecl(rowType, "y", new Cast(rowType, b)));
        VarDecl r = ctxt.add(new VarDecl(Type.INT, "r", CG.literal(0)));
        for (int i = 0; i < fields.size(); i++) {
            int f = fields.get(i);
            // For each field, the generated code stores the field comparison in r and returns as
            // soon as r is nonzero, with descending fields returning 0 - r. If x's field is 3 and
            // y's is 5, r is negative, so a descending field returns a positive value and puts x
            // after y.
            ctxt.add(r.assign(dataClass.getValue(x, f).compareToExpr(dataClass.getValue(y, f), ctxt)));
            new If().addTo(ctxt).addCondition(Op.NOT(Op.EQ(r, CG.literal(0))))
                    .add(new Return(descending.get(i) ? Op.SUBSTRACT(CG.literal(0), r) : r));
        }
        // Reached only when every ordered field compared equal.
        ctxt.add(new Return(CG.literal(0)));
        return clazz.getType();
    }

    /** The field of the row an order element names (by name, or by metadata alias). */
    private int fieldIndex(OrderElement elt) {
        // The name is looked up as given first. Only when it is missing and the element is
        // metadata is its alias mapped to a field name, and a field that is still missing throws
        // IllegalArgumentException at generation time.
        int index = schema.getFieldIndex(elt.getField());
        if (index < 0 && elt.isMetadata()) {
            index = schema.getFieldIndex(MetaDataEntry.getFieldNameForAlias(elt.getField()));
        }
        if (index < 0) {
            throw new IllegalArgumentException(Msg.format("Cannot order by {0}: no such field in {1}", elt.getField(), schema));
        }
        return index;
    }
}
