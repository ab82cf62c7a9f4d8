/*
 * The view of a query-table index used by code generation and by query planning. It describes the
 * key in two forms: the schema users see and the schema the generated code stores. It also gives
 * the order in which rows come back. For expression keys it adds hidden fields to the row, and
 * genFillHiddenFields generates the code that fills them. sameAs ignores the number, so together
 * with withNumber, indexes can be compared and renumbered whatever their position.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.cg.expr.Expr;
import com.melnodor.sb.codegen.cg.structure.MethodDecl;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * An index of a query table: a key schema (fields of the row, or expressions over them) and an
 * index type. Index number 0 is the primary key.
 */
public interface TableIndex extends LocatedItem {
    IndexType getType();

    int getNumber();

    boolean isPrimary();

    boolean isVisible();

    boolean isMetaDataIndex();

    /** @return the schema of the key */
    Schema getKeySchema();

    /** @return the schema of the key as the generated code stores it */
    Schema getGenKeySchema();

    /** @return the order in which the index returns rows */
    OrderDefinition getOrder();

    OrderDefinition transformOrder(OrderDefinition order) throws ExprException;

    /** @return whether the index has the same type and key fields as other, whatever its number */
    boolean sameAs(TableIndex other);

    /** @return a copy of this index with another number */
    TableIndex withNumber(int number);

    Schema.Field findMatchingIndexField(LocatedString locKey) throws ExprException;

    Schema.Field findMatchingIndexField(LocatedString locKey, int schemaFieldIndex) throws ExprException;

    /** Adds the hidden fields that store the values of the key expressions. */
    void addHiddenFields(List<Schema.Field> hiddenFields);

    void genFillHiddenFields(MethodDecl m, DataClassGen dbc, Schema hiddenSchema, GenerationContext genCtxt, TupleItem ti);

    TupleFieldRef getInnerFieldReference(AggregateExpr expr, TupleHandle predHandle) throws ExprException;

    String getOriginalField(int keySchemaFieldIndex);

    Expr createIndexFieldArray();

    /**
     * @return the expression value (for key field key) typed to match the indexed field, named key
     */
    default com.melnodor.sb.expr.TargetedSimpleExpr createNamedExpr(LocatedString key, LocatedString value,
                                                                     com.melnodor.sb.expr.ExprContext ctxt) throws ExprException {
        // The default parses value in ctxt and asks the parsed expression for a simple expression
        // named key. Parse errors reach the caller as ExprException.
        com.melnodor.sb.expr.CExpr expr = ctxt.parse(value);
        return expr.createNamedSimpleExpr(key);
    }
}
