/*
 * Builds the expression module.createTupleStringSafe(dataClass, schema, format), so turning a
 * tuple into text happens in the running module, not in the generator; the Format constant is
 * embedded in the generated code as an enum reference.
 */
package com.melnodor.sb.appgen;

import com.melnodor.sb.codegen.cg.expr.EnumRef;
import com.melnodor.sb.codegen.cg.expr.Expr;

/**
 * Generates the code that turns a tuple's data class into text (for error and trace messages);
 * the module does the formatting at run time (Module.createTupleStringSafe).
 */
public final class TupleStringGen {

    /** How a tuple is written as text. */
    public enum Format {
        /** Comma separated values, as in CSV files. */
        CSV,
        /** The form older error messages used. */
        LEGACY_ERROR,
        /** A JSON object of the fields. */
        JSON
    }

    /**
     * Has static members only, so it is never instantiated.
     */
    private TupleStringGen() {
    }

    /** module.createTupleStringSafe(dataClass, schema, format) */
    public static Expr createTupleString(Expr module, Expr dataClass, Expr schema, Format format) {
        // Only the call expression is returned; the caller decides where it goes, as generateTrace
        // does for trace output.
        return module.call("createTupleStringSafe", dataClass, schema, new EnumRef(format));
    }
}
