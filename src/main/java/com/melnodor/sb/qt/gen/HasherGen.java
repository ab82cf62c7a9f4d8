/*
 * Generates, into a given class, a Hasher over data class rows keyed on a subset of fields.
 * makeHasher first resolves every key field name against the row schema. It then writes
 * hashCode(Object), which combines the key fields' hashes, and equals(Object, Object), which
 * compares them one by one. Both methods cast their arguments to the row type, so they apply only
 * to rows of this data class.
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
import com.melnodor.sb.collections.Hasher;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Modifier;

/**
 * Generates a {@link Hasher} over rows of a data class that hashes and compares rows by a subset
 * of their fields (the key): rows with equal key fields are equal and hash alike. The hasher is
 * the class given to the constructor: it is made to implement Hasher and gets the hashCode and
 * equals methods, so it must be a top-level class with a public no-argument constructor.
 */
public class HasherGen {
    private final ClassDecl clazz;
    private final DataClassGen dataClass;
    private final Schema schema;

    public HasherGen(ClassDecl clazz, DataClassGen dataClass, Schema schema) {
        this.clazz = clazz;
        this.dataClass = dataClass;
        this.schema = schema;
    }

    /**
     * Adds the hashCode(row) and equals(row, row) methods over keyFields (fields of the row schema,
     * by name) to the class.
     *
     * @return the hasher's type
     */
    public Type makeHasher(Schema keyFields) {
        // All names are resolved before the class is changed, so an unknown field throws
        // IllegalArgumentException and leaves the class without Hasher.
        int[] fields = new int[keyFields.getFieldCount()];
        for (int i = 0; i < fields.length; i++) {
            String name = keyFields.getField(i).getName();
            fields[i] = schema.getFieldIndex(name);
            if (fields[i] < 0) {
                throw new IllegalArgumentException(Msg.format("Cannot hash on {0}: no such field in {1}", name, schema));
            }
        }
        clazz.addImplements(Hasher.class);
        Type rowType = dataClass.getType();

        VarDecl o = new VarDecl(Object.class, "o");
        MethodDecl hash = clazz.add(new MethodDecl("hashCode", Modifier.PUBLIC, Type.INT, o));
        GenerationContext ctxt = new GenerationContext(hash, clazz);
        VarDecl x = ctxt.add(new VarDecl(rowType, "x", new Cast(rowType, o)));
        // The generated hash starts at 17 and, for each key field in keyFields order, becomes h *
        // 31 plus that field's hash. With two fields hashing to a and b the result is (17 * 31 +
        // a) * 31 + b, in int arithmetic that wraps on overflow. With no key fields it returns 17.
        VarDecl h = ctxt.add(new VarDecl(Type.INT, "h", CG.literal(17)));
        for (int f : fields) {
            ctxt.add(h.assign(Op.ADD(Op.MULTIPLY(h, CG.literal(31)), dataClass.getValue(x, f).hashExpr(ctxt))));
        }
        ctxt.add(new Return(h));

        VarDecl a = new VarDecl(Object.class, "a");
        VarDecl b = new VarDecl(Object.class, "b");
        MethodDecl equals = clazz.add(new MethodDecl("equals", Modifier.PUBLIC, Type.BOOLEAN, a, b));
        ctxt = new GenerationContext(equals, clazz);
        VarDecl l = ctxt.add(new VarDecl(rowType, "l", new Cast(rowType, a)));
        VarDecl r = ctxt.add(new VarDecl(rowType, "r", new Cast(rowType, b)));
        for (int f : fields) {
            // Returns false at the first key field that differs; later fields are not compared.
            new If().addTo(ctxt).addCondition(Op.NOT(dataClass.getValue(l, f).equalsExpr(dataClass.getValue(r, f), ctxt)))
                    .add(new Return(CG.BOOL_FALSE));
        }
        // Reached when all key fields are equal, so with no key fields any two rows are equal.
        ctxt.add(new Return(CG.BOOL_TRUE));
        return clazz.getType();
    }
}
