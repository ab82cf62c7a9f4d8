/*
 * Contract by which generators bind a row object's fields into a GenerationContext so expressions
 * can read them. The argument type and row schema describe the logical row, and defineValues binds
 * its fields under the args tuple item. The physical methods describe an optional stored layout; a
 * null physical argument type tells callers there is none, and the other physical methods then
 * return null or define nothing.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.Type;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;

/**
 * Binds the fields of a row object (a generated data class) so that generated code can evaluate
 * expressions over the row: the logical row, as expressions name its fields, and optionally a
 * physical row (the stored layout, e.g. with hidden fields), for which the physical methods
 * return null when there is none.
 */
public interface VariableDefiner {
    /** @return the Java type of the row object */
    Type getArgumentType();

    /** Defines in genCtxt the fields of rowInstance (an object of the argument type). */
    void defineValues(GenerationContext genCtxt, Expr rowInstance);

    /**
     * The schema of the logical row whose fields defineValues binds.
     */
    Schema getRowSchema();

    /** @return the tuple item through which expressions name the row's fields */
    TupleItem getArgsTupleItem();

    /** @return the Java type of the physical row object, or null when there is no physical row */
    Type getPhysicalArgumentType();

    /** Defines in genCtxt the fields of the physical rowInstance; nothing without a physical row. */
    void definePhysicalValues(GenerationContext genCtxt, Expr rowInstance);

    /** @return the physical row's schema, or null */
    Schema getPhysicalRowSchema();

    /** @return the tuple item of the physical row, or null */
    TupleItem getPhysicalArgsTupleItem();
}
