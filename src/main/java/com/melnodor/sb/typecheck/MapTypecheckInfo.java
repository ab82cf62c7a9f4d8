/*
 * Generates code and StreamSQL for a map operator, which has exactly one expression per output
 * field. The generated code evaluates the expressions over input 0 and emits one output tuple per
 * input tuple. rewriteThis replaces the expression list, which is why that field is not final.
 * Both the generator and the printer read the current list when they run.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.DeclareExpr;
import com.melnodor.sb.expr.TargetedExpr;

import java.util.Map;

/**
 * A map operator: each input tuple becomes one output tuple whose field i is the value of
 * expression i over the input.
 */
public class MapTypecheckInfo extends TypecheckInfo {

    private CExprList exprs;
    private final StorageMethod storageMethod;

    public MapTypecheckInfo(Schema outputSchema, CExprList exprs, StorageMethod storageMethod) {
        super(outputSchema);
        // A null output schema skips the check. Otherwise the expression count must equal the
        // field count, for example 3 expressions for 3 fields.
        if (outputSchema != null && exprs.size() != outputSchema.getFieldCount())
            throw new IllegalArgumentException("A map of " + exprs.size() + " expressions to "
                    + outputSchema.getFieldCount() + " fields");
        this.exprs = exprs;
        this.storageMethod = storageMethod;
    }

    /** The value of each output field, in field order. */
    public CExprList getExprs() {
        return exprs;
    }

    public CExpr getExpr(int field) {
        return exprs.get(field);
    }

    /** Moves the expressions' reads of tuple from to tuple to (fields renamed by fieldNameMap). */
    public void rewriteThis(TupleHandle from, TupleHandle to, Map<String, String> fieldNameMap) throws ExprException {
        // The rewrite builds a new list and does not change the old one, so later readers see the
        // rewritten expressions.
        exprs = exprs.rewrite(from, to, fieldNameMap);
    }

    @Override
    public StorageMethod getDataStorageMethod() {
        return storageMethod;
    }

    @Override
    public OpGenerator createGenerator() {
        // Each input tuple: compute the expressions over it and pass them to the output.
        return new OpGenerator() {
            @Override
            protected void generateForwards() {
                callOutputs(newGenerationContext(INPUT(0)), OUTPUT(0), getExprs());
            }
        };
    }

    /** SELECT expr AS field, ... FROM in INTO out. */
    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException {
        // Keyword-quoted identifiers and expression text rebuilt from the parse tree, so it reads back.
        printStreamSQLHonorKeywords(new GenerateSSQL<MapTypecheckInfo>(rep, operator, this) {
            @Override
            public void generate() {
                // The bound expressions carry their field names already; each is printed once, as expr AS field.
                rep.print("SELECT ");
                for (int i = 0; i < exprs.size(); i++) {
                    if (i != 0)
                        rep.print(", ");
                    // The value under its naming wrappers (expr AS name, declared fields).
                    AggregateExpr e = exprs.get(i);
                    // Naming wrappers are stripped here, because the printer adds "AS field" from
                    // the output schema. Printing them too would name the field twice.
                    while (e instanceof TargetedExpr || e instanceof DeclareExpr)
                        e = e.getOnlyChild();
                    // The field name is taken from position i of output schema 0, relying on the
                    // constructor's one-to-one pairing of expressions and fields.
                    rep.print(e, getOutputSchema(0).getField(i).getName(), operator, null, null);
                }
                // With no expressions the SELECT list would be empty, so an empty-tuple selection
                // is printed in its place.
                if (exprs.size() == 0)
                    rep.print("emptytuple().* as *");
                rep.println();
                rep.printFrom(operator).println();
                rep.printInto(operator);
            }
        });
    }
}
