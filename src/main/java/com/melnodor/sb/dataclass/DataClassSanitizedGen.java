/*
 * Hands out a generated data class's fields as selected-field expressions on a given object. Each
 * expression keeps a link back to this generator, so a caller can tell which values came from one
 * data class object.
 */
package com.melnodor.sb.dataclass;

import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.CFieldDecl;

/**
 * The values of a generated data class as seen by generated code: each value selected from a
 * data class object remembers that object and the data class it belongs to, so a caller can see
 * that a whole argument list is exactly one data class object and pass that object on
 * (DataClassMethodDecl's pass-through call sites).
 */
public class DataClassSanitizedGen {
    /**
     * The generated data class whose fields these are.
     */
    private final DataClassGen dataClass;
    /**
     * The fields in value order: getValueCount is its length, and getValue indexes it directly.
     */
    private final CFieldDecl[] fields;

    DataClassSanitizedGen(DataClassGen dataClass, CFieldDecl[] fields) {
        this.dataClass = dataClass;
        this.fields = fields;
    }

    public DataClassGen getDataClassGen() {
        return dataClass;
    }

    public int getValueCount() {
        return fields.length;
    }

    /** The i-th value of the data class object instance. */
    public DataClassSantizedSelectedField getValue(Expr instance, int i) {
        // A new expression per call, so the same value selected twice gives two distinct objects.
        // An index outside 0..getValueCount()-1 throws ArrayIndexOutOfBoundsException.
        return new DataClassSantizedSelectedField(this, fields[i], instance);
    }

    /**
     * One value of a data class object: instance.f&lt;i&gt;.
     */
    public static class DataClassSantizedSelectedField extends CFieldDecl.CSelectedField {
        /**
         * The generator that made this value; callers compare it across values to see whether all
         * of them came from one data class.
         */
        private final DataClassSanitizedGen dataClass;

        DataClassSantizedSelectedField(DataClassSanitizedGen dataClass, CFieldDecl field, Expr instance) {
            super(field, instance);
            this.dataClass = dataClass;
        }

        public DataClassSanitizedGen getDataClass() {
            return dataClass;
        }
    }
}
